// Stand-in for the host platform (kd.bos): what an operation did: success, the ids it worked on and its messages.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OperationResult implements Serializable {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return allErrorOrValidateInfo;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", pks=" + successPkIds
            + (message == null ? "" : ", message=" + message) + (allErrorOrValidateInfo.isEmpty() ? "" : ", errors=" + allErrorOrValidateInfo) + "}";
    }
}
