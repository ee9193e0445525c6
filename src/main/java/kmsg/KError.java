package kmsg;

/**
 * Holds an error code and an optional payload; the payload may be null.
 */
public class KError {

    /*
     * Constructor
     *
     * param: code - error code
     *        data - optional error data
     */
    public KError(int code, Object data) {

        mErrorCode = code;
        mErrorData = null;

        if (data != null)
            mErrorData = data;
    }




    /*
     * Fields
     */

    int mErrorCode;
    Object mErrorData;
}
