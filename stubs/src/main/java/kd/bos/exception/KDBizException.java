// Stand-in for the host platform (kd.bos): an error the business logic reports to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(cause, code, args);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
