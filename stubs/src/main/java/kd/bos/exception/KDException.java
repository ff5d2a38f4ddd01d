// Stand-in for the host platform (kd.bos): an error of the host.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code == null ? String.valueOf(cause) : code.getMessage(), cause);
    }

    public KDException(ErrorCode code, Object... args) {
        super(code == null ? null : code.getMessage());
    }
}
