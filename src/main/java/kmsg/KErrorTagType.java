/*
 * Kourier error built with the tag-type code; getId returns the inherited error data.
 */
package kmsg;

public class KErrorTagType extends KourierError {
    public KErrorTagType(Object data) {
        super(KourierErrorCode.KOURIER_ERROR_TAG_TYPE, data);
    }

    public Object getId() {
        return mErrorData;
    }
}
