package kmsg;

/**
 * A tag on the wire is 4 meta bytes (tag ID, type code, data length high byte, data length low
 * byte) followed by the data bytes. Tags can be chained through mNextTag.
 */
public class KTag {

	public static final int KTAG_META_LEN = 4;
	public static final int KTAG_DATA_LIMIT = 1024;

	public static final int KMSG_META_LEN = 2;
	public static final int KMSG_DATA_LIMIT = 1024;

	public enum KTagType {
		KT_NULL, KT_STRING, KT_UINT32, KT_UINT16, KT_UINT8, KT_BYTES, KT_FLOAT
	}
	
	/**
	 * These integers are the type codes written to and read from the wire. getTag maps each
	 * KTagType to one of them, and parseTag switches on them.
	 */
	public static final int KTAG_TYPE_NULL   = 0;
	public static final int KTAG_TYPE_STRING = 1;
	public static final int KTAG_TYPE_UINT32 = 2;
	public static final int KTAG_TYPE_UINT16 = 3;
	public static final int KTAG_TYPE_UINT8  = 4;
	public static final int KTAG_TYPE_BYTES  = 5;
	public static final int KTAG_TYPE_FLOAT  = 6;

	protected short mTagID;
	public KTagType mType;
	protected int mDataLength;
	protected Buffer mData;
	protected KTag mNextTag;

	/**
	 * 
	 * @param tag_id
	 *            : Tag Identifier
	 * @param t
	 *            Tag type. Derived classes set the data and its length
	 *            through setData.
	 */
	protected KTag(short tag_id, KTagType t) {
		mTagID = tag_id;
		mDataLength = 0;
		mType = t;
		mData = null;
		mNextTag = null;
	}

	/**
	 * The recorded length is capped at KTAG_DATA_LIMIT while the buffer itself is stored as given.
	 * For example, a 1500-byte buffer gives mDataLength 1024.
	 */
	protected void setData(Buffer d) {
		if (d.Length() > KTAG_DATA_LIMIT) {
			mDataLength = KTAG_DATA_LIMIT;
		} else {
			mDataLength = d.Length();
		}

		mData = d;
	}

	

	/**
	 *  Reports the overall length of this tag (meta info + data)
	 * @return  Meta length + data length
	 */
	public int getLength() {
		// Example: 10 data bytes give 4 + 10 = 14.
		return KTAG_META_LEN + mDataLength;
	}

	/**
	 *  Reports the data length of this tag
	 * @return  Data length
	 */
	public int getDataLength() {
		return mDataLength;
	}

	/**
	 *  Reports the type of this tag
	 * @return  KTAG_TYPE_*
	 */
	public KTagType getTagType() {
		return mType;
	}

	/**
	 *  Reports the ID of this tag
	 * @return Tag ID
	 */
	public short getTagID() {
		return mTagID;
	}
 
	/**
	 * Retrieve the tag data
	 * @param tagData  the reconstructed tag  
	 * @return  the tag length, or 0 if the tag does not fit
	 */
	public int getTag(byte[] tagData, int size) {
		// tagData must hold at least every byte the Buffer variant wrote, which is getLength()
		// bytes on success.
		Buffer buf = new Buffer();
		int retval = getTag(buf, size);

		for (int i = 0; i < buf.Length(); i++) {
			tagData[i] = (byte) buf.Get(i);
		}

		return retval;
	}
 
	/**
	 * 
	 * @param buf
	 * @param size
	 * @return the size if >0, otherwise if 0 then wrong size
	 * 
	 */
	public int getTag(Buffer buf, int size) {
	
		// Both early returns happen before anything is added to buf, so a tag is never half
		// written.
		if (buf == null || size <= 0) {
			return 0;
		}

		// size must cover the meta bytes as well as the data.
		if (getLength() > size) {
			return 0;
		}

		buf.Add(mTagID);
		buf.current_pos++;
		switch (mType) {
		case KT_NULL:
			buf.Add((short) KTAG_TYPE_NULL); break;
		case KT_STRING:
			buf.Add((short) KTAG_TYPE_STRING); break;
		case KT_UINT32:
			buf.Add((short) KTAG_TYPE_UINT32); break;
		case KT_UINT16:
			buf.Add((short) KTAG_TYPE_UINT16); break;
		case KT_UINT8:
			buf.Add((short) KTAG_TYPE_UINT8); break;
		case KT_BYTES:
			buf.Add((short) KTAG_TYPE_BYTES); break;
		case KT_FLOAT:
			buf.Add((short) KTAG_TYPE_FLOAT); break;
		default:
			buf.Add((short) KTAG_TYPE_NULL); break;
		}
		buf.current_pos++;
		
		// data length as high byte, low byte
		buf.Add((short) (mDataLength / 0x100));
		buf.current_pos++;
		// This is the low byte, as the remainder after the high byte. Example: a length of 300 is
		// written as 1, then 44. Because lengths are capped at 1024, the high byte is at most 4.
		buf.Add((short) (mDataLength - (mDataLength / 0x100) * 0x100));
		buf.current_pos++;
		// Null tags and tags with empty data write only the 4 meta bytes; data past the capped
		// length is not written.
		for (int i = 0; i < mDataLength; i++) {
			buf.Add(mData.Get(i));
			buf.current_pos++;
		}

		return getLength();
	}


	
	
	
	/**
	 * Parses the tag and returns one.
	 * 
	 * @param tag_data buffer to be parsed as a Kourier tag, read from its current position
	 * @param size the number of available bytes in the buffer
	 * @return KTag  the parsed tag (null if parsing fails)
	 */
	public static KTag parseTag(Buffer tag_data, int size) {
		// Reading starts at current_pos and advances it past every byte consumed. size counts the
		// bytes available from that position, meta included.
		if (size < KTAG_META_LEN) return null;

		int len = 0;

		short tag_id = tag_data.Get(tag_data.current_pos);
		tag_data.current_pos++;
		
		
		short tag_type = tag_data.Get(tag_data.current_pos);
		tag_data.current_pos++;
		
		// The length is big-endian. For example, 0x01 then 0x2C give 300.
		len = len + tag_data.Get(tag_data.current_pos) * 0x100;
		tag_data.current_pos++;
		
		len = len + tag_data.Get(tag_data.current_pos);
		tag_data.current_pos++;
		// Check if there is enough data for parsing based on length
		if (size < KTAG_META_LEN + len) {
			return null;
		}
		KTagFactory factory = new KTagFactory();
		KTag tag = null;
		byte[] stringb; 
		String input_string;

		// An unknown type code leaves tag null. The numeric types read a fixed width whatever len
		// says: 4 bytes for UINT32 and FLOAT, 2 for UINT16, 1 for UINT8.
		switch (tag_type) {
		case KTAG_TYPE_NULL :
			tag = factory.createKTag(tag_id);
			break;
		case KTAG_TYPE_STRING :
			// A trailing NUL in the payload stays in the string, so KTagString does not append a
			// second one. new String(byte[]) decodes with the platform default charset.
			stringb = new byte[len];
			for (int i = 0; i < len; i++)
			{
				stringb[i] = (byte) tag_data.Get(tag_data.current_pos);
				tag_data.current_pos++;
			}
			
			input_string = new String(stringb);
		    tag = factory.createKTag(tag_id, input_string);
			break;
		case KTAG_TYPE_UINT32 :
			long uint32_value = 0;
			// Each byte is masked to 0..255 and the value is built in a long, so values above
			// 0x7FFFFFFF stay positive. For example, 80 00 00 01 gives 2147483649.
			int temp32 = (int) tag_data.Get(tag_data.current_pos) & 0xff;
			uint32_value = (long)temp32 << (3*8);
			tag_data.current_pos++;
			temp32 = (int) tag_data.Get(tag_data.current_pos) & 0xff;
			uint32_value = uint32_value + ((long)temp32 << (2*8));
			tag_data.current_pos++;
			temp32 = (int) tag_data.Get(tag_data.current_pos) & 0xff;
			uint32_value = uint32_value + ((long)temp32 << (1*8));
			tag_data.current_pos++;
			temp32 = (int) tag_data.Get(tag_data.current_pos) & 0xff;
			uint32_value = uint32_value + (long)temp32;
			tag_data.current_pos++;
		    tag = factory.createKTag(tag_id, uint32_value);
			break;
		case KTAG_TYPE_UINT16 :
			int temp16;
			// Big-endian. For example, 0x01 then 0x02 give 258.
			temp16 = (tag_data.Get(tag_data.current_pos) & 0xff) << (1*8);
			tag_data.current_pos++;
			temp16 = temp16 + (tag_data.Get(tag_data.current_pos) & 0xff);
			tag_data.current_pos++;
		    tag = factory.createKTag(tag_id, temp16);
			break;
		case KTAG_TYPE_UINT8 :
			short temp8;
			temp8 = (short)(tag_data.Get(tag_data.current_pos) & 0xff);
			tag_data.current_pos++;
		    tag = factory.createKTag(tag_id, temp8);
			break;
		case KTAG_TYPE_BYTES :
			Buffer buffer;
			buffer = new Buffer();
			for (int i = 0; i < len; i++)
			{
				buffer.Add (tag_data.Get(tag_data.current_pos));
				tag_data.current_pos++;
			}
		    tag = factory.createKTag(tag_id, buffer, len);
			break;
		case KTAG_TYPE_FLOAT :
			long float_bits;
			// The four bytes form a big-endian IEEE 754 bit pattern, which Float.intBitsToFloat
			// turns into the value.
			float_bits = (long)tag_data.Get(tag_data.current_pos) << (3*8) & 0xFF000000L;
			tag_data.current_pos++;
			float_bits = float_bits | (long)tag_data.Get(tag_data.current_pos) << (2*8) & 0x00FF0000L;
			tag_data.current_pos++;
			float_bits = float_bits | (long)tag_data.Get(tag_data.current_pos) << (1*8) & 0x0000FF00L;
			tag_data.current_pos++;
			float_bits = float_bits | (long)tag_data.Get(tag_data.current_pos);
			tag_data.current_pos++;
		    tag = factory.createKTag(tag_id, Float.intBitsToFloat((int)float_bits));
			break;
		}

		return tag;
	}


	public KTag getNextTag() {
		return mNextTag;
	}
	public void setNextTag(KTag kTag) {
		
		mNextTag = kTag;
	}
	/**
	 * The base class reports 0. Subclasses override this with their maximum payload size.
	 */
	public int getMaxDataLength() {
		
		return 0;
	}

}
