/*
 * Runs a bill operation off the request thread and reports how it ended to a distributed cache
 * entry that the page polls. The constructor captures the request context and every input the run
 * needs. run installs that context and executes the operation with the options built by option().
 * It then collects the serialized result, the ids that succeeded and any error text, and sets
 * progress to 100 both on success and after a runtime exception. The entry is written only when it
 * already exists under taskId, so the caller must create it before scheduling the task.
 */
package kd.fi.ai.formplugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Background task of the voucher generation tip: runs the voucher-generating operation on the
 * given bills under the captured request context, then writes the end of the run (progress 100,
 * the operation result, the bills done and any error) to the cache entry the tip polls.
 */
class MyTask implements Runnable {
    /**
     * The operation that runs when operateKey is null or empty.
     */
    private static final String GENERATE_VOUCHER = "generatevoucher";

    private final RequestContext rc;
    private final String pageId;
    private final Set<Object> idSet;
    private final String entityId;
    private final String taskId;
    private final String operateKey;
    private final String optionStr;

    MyTask(RequestContext rc, String pageId, Set<Object> idSet, String entityId, String taskId, String operateKey,
           String optionStr) {
        this.rc = rc;
        this.pageId = pageId;
        this.idSet = idSet;
        this.entityId = entityId;
        this.taskId = taskId;
        this.operateKey = operateKey;
        this.optionStr = optionStr;
    }

    @Override
    public void run() {
        // Puts the caller's request context, captured by the constructor on the calling thread,
        // onto this thread before any service call.
        RequestContext.set(rc);
        Map<String, Object> progress = new HashMap<>(8);
        try {
            OperationResult result = OperationServiceHelper.executeOperate(
                StringUtils.isEmpty(operateKey) ? GENERATE_VOUCHER : operateKey, entityId, idSet.toArray(), option());
            progress.put("OperationResult", SerializationUtils.toJsonString(result));
            progress.put("billids", SerializationUtils.toJsonString(result.getSuccessPkIds()));
            // A failed or partial result has already recorded its successful ids above. The error
            // text joins the result's message with every error or validation message.
            if (!result.isSuccess()) {
                progress.put("currProgress_error", errorOf(result));
            }
        } catch (RuntimeException e) {
            progress.put("currProgress_error", e.getMessage());
        }
        progress.put("currProgress", 100);
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        // Writes only while the entry still exists. A task whose entry is gone leaves no new entry
        // behind, so the caller has to put the entry before starting the task.
        if (cache.get(taskId) != null) {
            cache.put(taskId, SerializationUtils.toJsonString(progress));
        }
    }

    /** The caller's options, then the ones that tie the run to this task and page. */
    @SuppressWarnings("unchecked")
    private OperateOption option() {
        // The caller's options are applied first, so GenerateProcessKey and pageid, set after
        // them, overwrite any values of the same name from optionStr. Each value is stored as its
        // String.valueOf text, so a null value becomes "null".
        OperateOption option = OperateOption.create();
        if (StringUtils.isNotEmpty(optionStr)) {
            Map<String, Object> options = SerializationUtils.fromJsonString(optionStr, Map.class);
            for (Map.Entry<String, Object> e : options.entrySet()) {
                option.setVariableValue(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        option.setVariableValue("GenerateProcessKey", taskId);
        option.setVariableValue("pageid", pageId);
        return option;
    }

    private static String errorOf(OperationResult result) {
        // Starts from the result's message, or empty text when it is null, and adds each error or
        // validation message. A newline goes in only once there is text. For example, message null
        // with infos A and B gives "A\nB".
        StringBuilder sb = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append(sb.length() == 0 ? "" : "\n").append(info.getMessage());
        }
        return sb.toString();
    }
}
