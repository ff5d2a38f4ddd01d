// Stand-in for the host platform (kd.bos): the result a web API returns to its caller.
package kd.bos.entity.api;

public class ApiResult {
    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.success = true;
        r.errorCode = "0";
        r.data = data;
        return r;
    }

    public static ApiResult fail(String message) {
        return fail(message, "1");
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult r = new ApiResult();
        r.success = false;
        r.message = message;
        r.errorCode = errorCode;
        return r;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ApiResult{success=" + success + ", errorCode=" + errorCode
            + (message == null ? "" : ", message=" + message) + (data == null ? "" : ", data=" + data) + "}";
    }
}
