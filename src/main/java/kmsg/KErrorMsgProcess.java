/*
 * Pairs the processing error code with a KourierError, so callers pass no arguments.
 */
package kmsg;

/**
 * Message processing error; it carries no payload.
 */
public class KErrorMsgProcess extends KourierError {
    public KErrorMsgProcess() {
        super(KourierErrorCode.KOURIER_ERROR_MSG_PROCESS, null);
    }
}
