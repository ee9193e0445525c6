package kmsg;

/**
 * A singly linked FIFO with one cursor. add appends at mEnd, pull removes from mStart, and
 * step/get walk the cursor.
 */
public class KList {

    /*
     * Fields
     */

    KListNode mStart;
    KListNode mCurrent;
    KListNode mEnd;

    int mNodeCount;





    /*
     * Constructor
     */
    public KList() {

        mStart = null;
        mCurrent = null;
        mEnd = null;

        mNodeCount = 0;
    }




    /*
     * add
     *
     * Add an object to the list.
     *
     * param: data - object to add
     */
    public void add(Object data) {

        KListNode newNode = new KListNode(data);

        // A null mEnd means the list is empty, and the first add also puts the cursor on the new
        // node. Once the cursor has stepped past the end, add leaves it null.
        if (mEnd == null) {
            mStart = newNode;
            mCurrent = newNode;
        } else {
            mEnd.setNext(newNode);
        }

        mEnd = newNode;
        mNodeCount++;
    }




    /*
     * step
     *
     * Step forward one node.  If we hit the end of the list, return false.
     *
     * return: true - success, false - no more nodes
     */
    public boolean step() {

        // Returns false both when the cursor is already null and when it moves off the last node.
        // After that, get returns null until reset.
        if (mCurrent == null)
            return false;

        mCurrent = mCurrent.getNext();

        if (mCurrent == null)
            return false;

        return true;
    }




    /*
     * get
     *
     * return: getData() or null
     */
    public Object get() {

        if (mCurrent != null)
            return mCurrent.getData();

        return null;
    }

    public Object getfirst() {

        if (mStart != null)
            return mStart.getData();

        return null;
    }

    /*
     * pull
     *
     * return: Pulls 'first' data or null if none
     */
    public Object pull() {

        Object data = null;

        if (mStart != null) {
            data = mStart.getData();

            // Removing the only node also clears mEnd, so the next add starts a new list. pull
            // always moves the cursor to the new front.
            if (mEnd == mStart)
                mEnd = null;

            mStart = mStart.getNext();
            mCurrent = mStart;

            mNodeCount--;
        }

        return data;
    }




    /*
     * reset
     *
     * Reset the list pointer to the front
     */
    public void reset() {

        mCurrent = mStart;
    }

    public boolean empty() {

        return mStart == null;
    }

    int size() {

        return mNodeCount;
    }
}
