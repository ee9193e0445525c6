/*
 * Pairs the parse error code with a KourierError, so callers pass no arguments.
 */
package kmsg;

/**
 * Message parsing error; it carries no payload.
 */
public class KErrorMsgParse extends KourierError {
    public KErrorMsgParse() {
        super(KourierErrorCode.KOURIER_ERROR_MSG_PARSE, null);
    }
}
