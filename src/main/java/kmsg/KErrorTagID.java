/*
 * Kourier error for an unknown tag ID; getId returns the inherited error data.
 */
package kmsg;

public class KErrorTagID extends KourierError {
    public KErrorTagID(Object data) {
        super(KourierErrorCode.KOURIER_ERROR_UNKNOWN_TAGID, data);
    }

    public Object getId() {
        return mErrorData;
    }
}
