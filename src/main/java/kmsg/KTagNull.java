package kmsg;

/**
 * Tag without data. Its wire form is only the 4 meta bytes.
 */
public class KTagNull extends KTag
{
  /*! \brief Class constructor for a Kourier tag without data.
   *
   * \param tag_id Tag Identifier
   */

public KTagNull(short tag_id) {
	super(tag_id, KTagType.KT_NULL);
	
}
public int getMaxDataLength() {
    return 0;
  }
}
