/*
 * Pairs a tag's numeric id with its KTag type; the constructor keeps only the int from the ITag,
 * so a null tagId throws NullPointerException.
 */
package com.elranix.kmsg.kourier;

import kmsg.KTag;

public class KourierTagDef {
    private int mTagID; // ITag.intValue()

    private KTag.KTagType mTagType;

    public KourierTagDef(ITag tagId, KTag.KTagType tagType) {
        this.mTagID = tagId.intValue();
        this.mTagType = tagType;
    }

    public int getTagId() {
        return mTagID;
    }

    public KTag.KTagType getTagType() {
        return mTagType;
    }
}
