package kmsg;

/**
 * Float tag with a 4-byte payload.
 */
public class KTagFloat extends KTag
{
  /*
   * Class constructor that reconstructs the data associated with the Kourier tag.
   *
   * @param: tag_id Tag Identifier
   * @param: value The serialized data
   */

public KTagFloat( short tag_id, float value) {
		super(tag_id, KTagType.KT_FLOAT);
		setData(new Buffer(value));
	}

public int getMaxDataLength() {
	    return 4;
	  }

  public float getValue()
  {
	// Returns 0 when no data was ever set.
	if (mData == null)
		return 0;
  return mData.getDataFloat();
  }
}
