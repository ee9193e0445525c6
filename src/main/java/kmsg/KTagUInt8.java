package kmsg;

public class KTagUInt8 extends KTag
{
  /*
   * Class constructor that reconstructs the data associated with the Kourier tag.
   *
   * @param tag_id Tag Identifier
   * @param value The tag value
   */

public KTagUInt8( short tag_id,short value) {
	// The value is carried in a 1-byte payload, in the range 0..255 as parsed.
	super(tag_id, KTagType.KT_UINT8);
	setData(new Buffer(value));
	
}

public int getMaxDataLength() {
	    return 1;
	  }

  /*! \brief Returns the reconstructor tag data */
  public short getValue()
  {
	// Returns 0 when no data was ever set.
	if (mData == null)
		return 0;
	return mData.getDataUint8();
  }
}
