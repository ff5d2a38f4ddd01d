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
    private final java.util.Map<Object, String> billNos = new java.util.LinkedHashMap<>();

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

    /** The bill numbers of the rows worked on, by id. */
    public java.util.Map<Object, String> getBillNos() {
        return billNos;
    }

    /** The error infos among the messages, the same objects. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> out = new ArrayList<>();
        for (IOperateInfo info : allErrorOrValidateInfo) {
            if (info instanceof OperateErrorInfo) {
                out.add((OperateErrorInfo) info);
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", pks=" + successPkIds
            + (message == null ? "" : ", message=" + message) + (allErrorOrValidateInfo.isEmpty() ? "" : ", errors=" + allErrorOrValidateInfo) + "}";
    }
}
