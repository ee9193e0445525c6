package kmsg;

/**
 * The overload is chosen by the Java type of the value: none gives Null, String gives String, long
 * gives UInt32, float gives Float, int gives UInt16, short gives UInt8, and Buffer or byte[] gives
 * Bytes. An int literal value therefore makes a UInt16 tag.
 */
public class KTagFactory {

	/**
	 * Creates a KTag of the same type as in and sets its value to its value.
	 * 
	 * @param in Type cast as KTag specified by the tag type
	 * @return KTag pointer to a tag
	 * 
	 * @see KTag for information on tag data arrays, ID, etc.
	 */
	public KTag createKTag(KTag in) {
		// A null input returns null. The casts rely on getTagType matching the concrete subclass;
		// a mismatch throws ClassCastException.
		Buffer b = new Buffer();

		if (in == null) {
			return null;
		}

		switch (in.getTagType()) {
		case KT_NULL:
			return new KTagNull(in.getTagID());
		case KT_STRING: {
			String s = ((KTagString) in).getValue();
			return new KTagString(in.getTagID(), s);
		}
		case KT_UINT32: {
			KTagUInt32 ui32 = (KTagUInt32) in;
			return new KTagUInt32(in.getTagID(), ui32.getValue());
		}
		case KT_FLOAT: {
			KTagFloat ktf = (KTagFloat) in;
			return new KTagFloat(in.getTagID(), ktf.getValue());
		}
		case KT_UINT16: {
			KTagUInt16 ui16 = (KTagUInt16) in;
			return new KTagUInt16(in.getTagID(), ui16.getValue());
		}
		case KT_UINT8: {
			KTagUInt8 ui8 = (KTagUInt8) in;
			return new KTagUInt8(in.getTagID(), ui8.getValue());
		}
		case KT_BYTES: {
			b = ((KTagBytes) in).getbufValue();

			return new KTagBytes(in.getTagID(), b);
		}
		default:
			return null;
		}
	}

//////////KTagNull
	/* 
	@<{tag_id=tag to be created}/>
	*/

	public KTag createKTag(short tag_id) {
		return new KTagNull(tag_id);
	}

	/**
	 * The (short) cast keeps the low 16 bits of the ID. For example, 70000 becomes 4464.
	 */
	public KTag createKTag(int tag_id) {
		return createKTag((short) tag_id);
	}

/////////KTagString	
	/*
	@<{tag_id=tag to be created}
	@<{value=the string}/>
	 */

	public KTag createKTag(short tag_id, String value) {
		return new KTagString(tag_id, value);
	}

	public KTag createKTag(int tag_id, String value) {
		return createKTag((short) tag_id, value);
	}

/////////KTagUInt32
	
	/* 
	@<{tag_id=tag to be created}
	@<{value=tag value}/>
	 */
	
	public KTag createKTag(short tag_id, long value) {
		return new KTagUInt32(tag_id, value);
	}

	public KTag createKTag(int tag_id, long value) {
		return createKTag((short) tag_id, value);
	}

	/////////KTagFloat
	/* 
	@<{tag_id=tag to be created}
	@<{value=tag value}/>
	 */

	public KTag createKTag(short tag_id, float value) {
		return new KTagFloat(tag_id, value);
	}

	public KTag createKTag(int tag_id, float value) {
		return createKTag((short) tag_id, value);
	}

	/////////KTagUInt16
	/* 
	@param: tag_id = tag to be created
	@param: value= tag value 
	*/

	public KTag createKTag(short tag_id, int value) {
		return new KTagUInt16(tag_id, value);
	}

	public KTag createKTag(int tag_id, int value) {
		return createKTag((short) tag_id, value);
	}

	/////////KTagUInt8
	/*
	@param: tag_id = tag to be created
	@param: value= tag value 
	 */

	public KTag createKTag(short tag_id, short value) {
		return new KTagUInt8(tag_id, value);
	}

	public KTag createKTag(int tag_id, short value) {
		return createKTag((short) tag_id, value);
	}
	
	/////////KTagBytes
	/* 
	@param: tag_id = tag to be created
	@param: value= KTag data 
	@param: length= length of value
	*/
	 

	public KTag createKTag(short tag_id, Buffer value, int length) {
		// length is not used. The tag's data length comes from value.
		return new KTagBytes(tag_id, value);
	}
	
	public KTag createKTag(int tag_id, Buffer value,int length) {
		return createKTag((short) tag_id, value, length);
	}
	
	/////////KTagBytes
	public KTag createKTag(short tag_id, byte[] value, int length){
		Buffer buff = new Buffer(value);
		return new KTagBytes(tag_id, buff);
	}
	public KTag createKTag( int tag_id, byte[] value, int length){
		return createKTag((short) tag_id,value,length);
	}
	
	public KTag createKTag( int tag_id, byte[] value){
		// A null value throws NullPointerException here.
		return createKTag((short) tag_id,value,value.length);
	}
}
