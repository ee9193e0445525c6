/*
 * Groups tags under one identifying tag. The id tag's ID becomes the object ID, and later tags are
 * appended in arrival order.
 */
package kmsg;

import java.util.ArrayList;

public class KourierObject {
	ArrayList<KTag> mTags;
	short mObjectID;
	KTag mIDTag;

	public KourierObject(KTag id_tag) {
		mTags = new ArrayList<KTag>();
		if (id_tag != null) {
			mObjectID = id_tag.getTagID();
			mIDTag = id_tag;
		} else {
			// With no id tag, mObjectID keeps its default of 0.
			mIDTag = null;
		}
		mTags.clear();
	}

	public short getID() {
		return mObjectID;
	}

	public short getTagCount() {
		return (short) mTags.size();
	}

	public ArrayList<KTag> getTags() {
		return mTags;

	}

	void addTag(KTag tag) {
		mTags.add(tag); // Adds to the end

	}

}
