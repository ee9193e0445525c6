/*
 * Describes a Kourier dictionary: its id and version plus the message, tag and meta definitions it
 * contains. The public constructor copies each array into a new ArrayList, so later writes to the
 * arrays do not reach the dictionary, while the getters hand back those lists themselves. The
 * three counts are stored as given and not checked against the list sizes.
 */
package com.elranix.kmsg.kourier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KourierDictDef {
    short mDictID;
    short mDictVer;
    int mMsgsCount;
    int mTagsCount;
    int mMetasCount;
    List<KourierMsgDef> mMsgs;
    List<KourierTagDef> mTags;
    List<KourierMetaDef> mMetas;

    public KourierDictDef(short dictId, short dictVer, int msgsCount, int tagsCount, int metasCount, KourierMsgDef[] msgs, KourierTagDef[] tags, KourierMetaDef[] metas) {
        this.mDictID = dictId;
        this.mDictVer = dictVer;
        this.mMsgsCount = msgsCount;
        this.mTagsCount = tagsCount;
        this.mMetasCount = metasCount;
        // A null array makes Arrays.asList throw NullPointerException.
        this.mMsgs = new ArrayList<>(Arrays.asList(msgs));
        this.mTags = new ArrayList<>(Arrays.asList(tags));
        this.mMetas = new ArrayList<>(Arrays.asList(metas));
    }

    KourierDictDef(int dictId, int dictVer, int msgsCount, int tagsCount, int metasCount, KourierMsgDef[] msgs, KourierTagDef[] tags, KourierMetaDef[] metas) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public short getDictionaryId() {
        return mDictID;
    }

    public short getDictionaryVersion() {
        return mDictVer;
    }

    public int getMessageCount() {
        return mMsgsCount;
    }

    public int getTagCount() {
        return mTagsCount;
    }

    public int getMetaCount() {
        return mMetasCount;
    }

    public List<KourierMsgDef> getMessageDefinitions() {
        return mMsgs;
    }

    public List<KourierTagDef> getTagDefinitions() {
        return mTags;
    }

    public List<KourierMetaDef> getMetaDefinitions() {
        return mMetas;
    }
}
