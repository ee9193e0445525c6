package kmsg;

public class KTagUInt16 extends KTag
{
  /*! \brief Class constructor that reconstructs the data associated with
   * the Kourier tag.
   *
   * \param tag_id Tag Identifier
   * \param value The tag value
   */
  public KTagUInt16( short tag_id,int value) {
	  // The value is carried in a 2-byte payload on the wire.
	  super(tag_id, KTagType.KT_UINT16);
	  setData(new Buffer(value));
  }

  public int getMaxDataLength() {
    return 2;
  }

  /*! \brief Returns the reconstructor tag data */
  public int getValue()
  {
	// Returns 0 when no data was ever set.
	if (mData == null)
		return 0;
	return mData.getDataUint16();
  }
}
