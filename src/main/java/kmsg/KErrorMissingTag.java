/*
 * Kourier error built with the missing-tag code; getId returns the inherited error data.
 */
package kmsg;

public class KErrorMissingTag extends KourierError {
    public KErrorMissingTag(Object data) {
        super(KourierErrorCode.KOURIER_ERROR_MISSING_TAG, data);
    }

    public Object getId() {
        return mErrorData;
    }
}
