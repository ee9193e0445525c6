package kmsg;

public class KTagString extends KTag
{
  /*
   * Class constructor that reconstructs the data associated with the Kourier tag.
   *
   * @param: tag_id Tag Identifier
   * @param: value The serialized data
   */

public KTagString( short tag_id, String value) {
	super(tag_id, KTagType.KT_STRING);
	// At 1024 characters or more, position 1023 becomes NUL. setData then caps the encoded length
	// at 1024.
	if (value.length() >= KTAG_DATA_LIMIT) {
		char[] ca = value.toCharArray();
		ca[KTAG_DATA_LIMIT - 1] = '\0';
		value = new String(ca);
	}
	
	// Makes sure there is a NUL terminator. For example, "abc" is stored as 4 characters.
	if (!value.endsWith("\0")){
		value = value + "\0";
	} 
	setData(new Buffer(value));
}

public int getMaxDataLength() {
	    return KTAG_DATA_LIMIT;
	  }

  /*! \brief Returns the reconstructor tag data */
  public String getValue()
  {
	
	  // NULs are removed and the string is trimmed only when it ends in NUL. Any exception from
	  // getDataStr yields "".
	  try {  
		String v = mData.getDataStr();
		if(v.endsWith("\0")){ 
			v = v.trim().replace("\0","");			
		}
		return v;
	
	} catch (Exception e) {
		return "";
	}
  }
}
