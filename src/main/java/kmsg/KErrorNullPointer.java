/*
 * Pairs the null pointer error code with a KourierError, so callers pass no arguments.
 */
package kmsg;

/**
 * Null pointer error; it carries no payload.
 */
public class KErrorNullPointer extends KourierError {
    public KErrorNullPointer() {
        super(KourierErrorCode.KOURIER_ERROR_NULL_POINTER, null);
    }
}
