/*
 * Package-private Kourier error for a tag-count mismatch; getDiff returns its error data.
 */
package kmsg;

class KErrorTagCount extends KourierError {
    public KErrorTagCount(Object data) {
        super(KourierErrorCode.KOURIER_ERROR_TAG_COUNT, data);
    }

    Object getDiff() {
        return mErrorData;
    }
}
