/*
 * Singly linked node pairing one object with the next node; KList chains these.
 */
package kmsg;

class KListNode {

    /*
     * Fields
     */

    Object mData;
    KListNode mNext;





    /*
     * Constructor
     */
    public KListNode(Object data) {

        mData = data;
        // A new node starts unlinked, so it ends any chain it joins.
        mNext = null;
    }




    public void setNext(KListNode next) {

        mNext = next;
    }

    public KListNode getNext() {

        return mNext;
    }

    public Object getData() {

        return mData;
    }
}
