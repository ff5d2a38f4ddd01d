// Stand-in for the host platform (kd.bos): the host's own error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "系统异常");
}
