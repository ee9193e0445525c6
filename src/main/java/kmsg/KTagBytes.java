package kmsg;

/**
 * Tag holding raw bytes. Its payload length on the wire is capped at KTAG_DATA_LIMIT by setData.
 */
public class KTagBytes extends KTag 
{
  /*
   * Class constructor that reconstructor the data associated with the Kourier tag.
   *
   * @param: tag_id Tag Identifier
   * @param: value The serialized data
   */

  public KTagBytes(short tag_id,Buffer value) {
	  
	  super(tag_id, KTagType.KT_BYTES);
	  setData(new Buffer(value));
	  
  }

  public int getMaxDataLength() {
    return KTAG_DATA_LIMIT;
  }

  /*
   * Returns the reconstructor tag data.
   *
   * @return a Buffer containing the byte data.
   */

  public Buffer getbufValue()
  {
    return mData;
  }

/*
 * @name getValue
 * @purpose gets the data associated with the Kourier tag 
 * @param
 * @return a byte[] containing the tag data
 */
public byte[] getValue() {
	byte[] bytes = new byte[mData.Length()];
	for (int i=0;i < mData.Length();i++)
	{
		// The (byte) cast keeps the low 8 bits of each stored value.
		bytes[i] = (byte)mData.Get(i); 
	}
	return bytes;
	
}
}
