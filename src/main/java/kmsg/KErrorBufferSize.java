/*
 * Kourier error built with the buffer-size code; getLen returns the inherited error data.
 */
package kmsg;

public class KErrorBufferSize extends KourierError {
    public KErrorBufferSize(Object data) {
        super(KourierErrorCode.KOURIER_ERROR_BUFFER_SIZE, data);
    }

    public Object getLen() {
        return mErrorData;
    }
}
