package kd.fi.ai.exception;

/**
 * A failure of voucher generation that is reported in the build report rather than to the user.
 */
public class DapException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DapException(String message) {
        super(message);
    }

    public DapException(String message, Throwable cause) {
        super(message, cause);
    }
}
