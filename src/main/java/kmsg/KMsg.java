package kmsg;

/**
 * A message with an id, a sequence byte whose bit 7 means "more segments follow", and a linked tag
 * list. The list can be split into a chain of segment messages.
 */
public class KMsg {

    /*
     * Constructor
     */
    public KMsg(int msgID) {

        mMsgID = (short) (msgID & 0xffff);
        mTagCount = 0;
        mTagBytes = 0;
        mFirstTag = null;
        mCurrentTag = null;
        mMsgSeq = 0; // default last segment
        mSegments = null;
        mCurrentSegment = null;
        mNext = null;

    }

    /**
     * Keeping only 7 bits also clears bit 7, so this marks the message as the last segment: 0x85
     * becomes 0x05.
     */
    public void setMsgSeq(int mMsgSeq) {
        this.mMsgSeq = mMsgSeq & 0x7f;
    }

    public int getMsgSeq() {
        return this.mMsgSeq & 0x7f;
    }

    /**
     * Moves every tag into new segments, leaving mFirstTag null. A tag is added only while 2 +
     * total < maxSize; with maxSize 10 and tags of 4 bytes, each segment holds one tag. A tag
     * longer than maxSize - 2 still gets a segment of its own. An empty message yields a single
     * empty last segment.
     */
    public void segmentMessage(int maxSize) {


        /* Move all tags into new segments */
        /* Create new segment if no more space for the tag */

        KMsg currentSegment;

        KTag firstTag = null;

        /* start with first segment */
        currentSegment = new KMsg(mMsgID);
        this.mSegments = currentSegment;
        currentSegment.setMsgSeq(this.mMsgSeq);


        /* two bytes already taken as space for message id, the segment count */
        int currentSize = KTag.KMSG_META_LEN;

        /* Go through all tags and add them to the segments */
        while (mFirstTag != null) {

            // take the first tag off the list
            firstTag = this.mFirstTag;
            // Read the next tag before addTag, because addTag clears this tag's link.
            mFirstTag = firstTag.getNextTag();

            /* Test will it fit to the segment; a tag too big for one goes alone into an empty one */
            if (currentSize + firstTag.getLength() < maxSize || currentSize == KTag.KMSG_META_LEN) {
                currentSize += firstTag.getLength();
                currentSegment.addTag(firstTag);
            } else {
                /* start a new segment and add the tag to it */
                currentSegment.setLastSegment(false);
                // The previous segment is flagged not-last before the chain moves on; only the
                // final segment keeps bit 7 clear.
                KMsg nextSegment = new KMsg(mMsgID);
                currentSegment.mNext = nextSegment;
                currentSegment = nextSegment;
                currentSegment.setMsgSeq(this.mMsgSeq);
                /* add tag and set sizes */
                currentSize = KTag.KMSG_META_LEN + firstTag.getLength();
                currentSegment.addTag(firstTag);
            }
        }
        currentSegment.setLastSegment(true);

        /* reset segments as current segment */
        mCurrentSegment = mSegments;
    }

    /**
     * gotoLast puts the cursor on the tail, because addTag links after the cursor. The segment's
     * tags are moved, not copied.
     */
    public void addSegment(KMsg segment) {
        gotoLast();
        while (segment.mFirstTag != null) {
            KTag firstTag = segment.mFirstTag;
            // The next tag is read first because addTag clears firstTag's link.
            segment.mFirstTag = firstTag.getNextTag();
            addTag(firstTag);
        }
    }

    public void resetSegment() {
        this.mCurrentSegment = mSegments;
    }

    /**
     * Returns the current segment and advances; null after the last one until resetSegment.
     */
    public KMsg getNextSegment() {
        KMsg ret = this.mCurrentSegment;
        if (ret != null)
            this.mCurrentSegment = this.mCurrentSegment.mNext;
        return ret;
    }

    /**
     * Last when bit 7 is clear: 0x05 is last, 0x85 is not.
     */
    public boolean isLastSegment() {
        return (mMsgSeq & 0xff) < 128;
    }

    /**
     * Takes a Boolean, so passing null throws NullPointerException on unboxing.
     */
    public void setLastSegment(Boolean last) {
        if (last) {
            mMsgSeq &= ~(1 << 7);
        } else {
            mMsgSeq |= (1 << 7);
        }
    }


    /*
     * Constructor
     */
    public KMsg(short msgID) {

        mMsgID = msgID;
        mTagCount = 0;
        mTagBytes = 0;
        mFirstTag = null;
        mCurrentTag = null;
        mMsgSeq = 0; // default last segment
        mSegments = null;
        mCurrentSegment = null;
        mNext = null;

    }

    /*
     * addTag
     *
     * Added a tag to the message.
     *
     * param: tag - tag to add
     *
     * return: tag count so far
     */
    public short addTag(KTag tag) {

        // A null tag is ignored and the count is unchanged.
        if (tag == null)
            return mTagCount;

        // Links after the cursor, not after the tail. Any tags past the cursor are dropped, and a
        // null cursor makes this tag the new head. Call gotoLast first on a non-empty list.
        if (mCurrentTag == null)
            mFirstTag = tag;
        else
            mCurrentTag.setNextTag(tag);

        mCurrentTag = tag;
        // Clears the tag's own link so it carries no chain from another list.
        mCurrentTag.setNextTag(null);
        mTagBytes += tag.getLength();
        mTagCount++;

        return mTagCount;
    }




    /*
     * getTag
     *
     * Get the next tag in the list.
     *
     * return: tag - current tag data
     */
    public KTag getTag() {

        // Returns the cursor tag and advances; returns null at the end.
        KTag tag = mCurrentTag;

        if (mCurrentTag != null)
            mCurrentTag = mCurrentTag.getNextTag();

        return tag;
    }




    /*
     * getCurrentTag
     *
     * Return current tag without moving to the next
     */
    public KTag getCurrentTag() {

        return mCurrentTag;
    }



    /*
     * gotoFirst
     */
    public KTag gotoFirst() {

        mCurrentTag = mFirstTag;

        return mCurrentTag;
    }




    /*
     * gotoLast
     *
     * Return: last tag in list
     */
    public KTag gotoLast() {

        // On an empty list, returns null and leaves the cursor unchanged.
        if (mFirstTag == null)
            return null;

        mCurrentTag = mFirstTag;

        // loop until last tag is reached
        while (mCurrentTag.getNextTag() != null)
            mCurrentTag = mCurrentTag.getNextTag();

        return mCurrentTag;
    }




    /*
     * getTagCount
     *
     * return: tag count
     */
    public short getTagCount() {

        return mTagCount;
    }




    /*
     * getTagBytes
     *
     * return: byte count of tags
     */
    public int getTagBytes() {

        return mTagBytes;
    }




    /*
     * getMsgBytes
     *
     * return: byte count of tags + headers
     */
    public int getMsgBytes() {

        //TODO: internal max segment size (1024 now )
        //TODO: Segment count must be fixed
        return mTagBytes + KTag.KMSG_META_LEN;
    }




    /*
     * getMsg
     *
     * Return the message bytes.
     *
     * param: msgBuf - buffer to hold bytes
     *
     * return: msg - byte count
     */
    public int getMsg(Buffer msgBuf) {

        // Tags start at offset 2, after the id at 0 and the sequence byte at 1.
        int byteOffset = KTag.KMSG_META_LEN;
        //TODO: Maximu segment size (1024 now )
        int MaxBufferSize = KTag.KMSG_DATA_LIMIT;
        // The whole message must fit in 1024 bytes; 1023 tag bytes + 2 = 1025 returns 0.
        if (mTagBytes + KTag.KMSG_META_LEN > MaxBufferSize)
            return 0;

        // copy the msg id
        msgBuf.current_pos = 0;
        msgBuf.Add(mMsgID);
        /* add segments */
        msgBuf.current_pos = 1;
        // Written with bit 7 included, so the receiver can see whether more segments follow.
        msgBuf.Add(mMsgSeq);
        msgBuf.current_pos = 2;

        /* tags are not shared between messages, move to the first pointer in the list */
        if (gotoFirst() == null)
            return 0;

        // step through the tag list and add the tag bytes to the array
        do {
            // Advances the cursor, so the loop leaves it null and a later addTag would start a new
            // list. A message with no tags returns 0.
            KTag tag = getTag();
            if (tag != null) {
                int length = tag.getLength();

                // get tag bytes
                tag.getTag(msgBuf, MaxBufferSize-byteOffset);

                // The result is 2 plus all tag lengths: tags of 5 and 3 bytes give 10.
                byteOffset += length;
            }
        } while (getCurrentTag() != null);

        return byteOffset;
    }

    public short getMsgID() {
        return mMsgID;
    }

    /* get message header from the buffer and add to the list*/
    public static KMsg parseMsg(Buffer buffer) {

        KTag tag = null;

        // Starts at the full buffer length and shrinks by each parsed tag's length. Parsing stops
        // at the first null tag.
        int byteCount = buffer.Length();
        /* get message id and segment count */
        KMsg msg = new KMsg(buffer.Get(0));
        // Kept raw and assigned directly afterwards, because setMsgSeq would strip the
        // last-segment bit.
        short segSeq = buffer.Get(1);
        /* move current pointer to the first tag */
        buffer.current_pos = 2;
        /* Add tags in loop until no more tags are found */
        do {
            tag = KTag.parseTag(buffer, byteCount);
            if (tag != null) {
                byteCount -= tag.getLength();
                msg.addTag(tag);
            }
        } while (tag != null);
        /* add segment set, including the last-segment bit */
        msg.mMsgSeq = segSeq;
        return msg;
    }

    /*
     * Fields
     */
    private short mMsgID;
    private short mTagCount;
    private int mTagBytes;




    /**
     * One cursor serves both reading (getTag) and appending (addTag).
     */
    private KTag mFirstTag;
    private KTag mCurrentTag;

    /* segments array */
    private int mMsgSeq;
    /**
     * Head of the chain built by segmentMessage; each segment links to the next through mNext.
     */
    private KMsg mSegments;
    private KMsg mCurrentSegment;
    private KMsg mNext;
}
