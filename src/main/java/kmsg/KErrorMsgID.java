/*
 * Kourier error for an unknown message ID; getId returns the inherited error data.
 */
package kmsg;

public class KErrorMsgID extends KourierError {
    public KErrorMsgID(Object data) {

        super(KourierErrorCode.KOURIER_ERROR_UNKNOWN_MSGID, data);
    }

    public Object getId() {
        return mErrorData;
    }
}
