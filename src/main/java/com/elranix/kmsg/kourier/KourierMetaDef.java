/*
 * Holds a meta tag's id, its required-tag count and the required tags; the list is kept by
 * reference, and the count is not checked against its size.
 */
package com.elranix.kmsg.kourier;

import java.util.ArrayList;

public class KourierMetaDef {
    int mTagID;
    int mReqCount;
    ArrayList<ITag> mReqTags;

    public KourierMetaDef(int tagId, int reqCount, ArrayList<ITag> reqTags) {
        this.mTagID = tagId;
        this.mReqCount = reqCount;
        this.mReqTags = reqTags;
    }

    public int getTagId() {
        return mTagID;
    }

    public int getRequiredTagCount() {
        return mReqCount;
    }

    public ArrayList<ITag> getRequiredTags() {
        return mReqTags;
    }
}
