package kmsg;

public class KTagUInt32 extends KTag 
{
  /*
   * Class constructor that reconstructs the data associated with the Kourier tag.
   *
   * @param tag_id Tag Identifier
   * @param value The tag value
   */
  public KTagUInt32(short tag_id,long value) {
	  
	  // The value is carried in a 4-byte payload and returned as a long, so it stays positive.
	  super(tag_id, KTagType.KT_UINT32);
	  setData(new Buffer(value));
	  
  }

  public int getMaxDataLength() {
	    return 4;
	  }

  /*
   * Returns the reconstructor tag data
   */
  public long getValue()
  {
	// Returns 0 when no data was ever set.
	if (mData == null)
		return 0;
	return mData.getDataUint32();
  }
}
