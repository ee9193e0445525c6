/*
 * Holds a message id, its required-tag count and its tag list; the list is kept by reference, and
 * the count is not checked against its size.
 */
package com.elranix.kmsg.kourier;

import java.util.ArrayList;

public class KourierMsgDef {
    int mMsgID;
    int mReqCount;
    ArrayList<ITag> mReqTags;

    public KourierMsgDef(int msgId, int reqCount, ArrayList<ITag> reqTags) {
        this.mMsgID = msgId;
        this.mReqCount = reqCount;
        this.mReqTags = reqTags;
    }

    public int getMessageId() {
        return mMsgID;
    }

    public int getRequiredCount() {
        return mReqCount;
    }

    public ArrayList<ITag> getMessageTags() {
        return mReqTags;
    }
}
