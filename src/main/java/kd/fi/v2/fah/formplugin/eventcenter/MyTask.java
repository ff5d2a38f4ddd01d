/*
 * Runs a form operation on a set of entity ids, under a request context captured by the caller, so
 * it can run on another thread. If no operation key is given, it looks through the entity's
 * operations for one whose type is reverseglandacctje (when reversing) or generatevoucher and uses
 * that operation's key. Caller options given as a serialized map are copied into the operation
 * options, then the task id, build mode and entity id are added before the call.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.v2.fah.utils.FahSerializeHelper;

class MyTask implements Runnable {
    private RequestContext rc;
    private Set<Object>    idSet;
    private String         entityId;
    private String         taskId;
    private String         operateKey;
    private String         optionStr;
    private boolean        isReverse;


    public MyTask(RequestContext rc, Set<Object> idSet, String entityId, String taskId, String operateKey,
            String optionStr,
            boolean isReverse) {
        this.rc = rc;
        this.idSet = idSet;
        this.entityId = entityId;
        this.taskId = taskId;
        this.operateKey = operateKey;
        this.optionStr = optionStr;
        this.isReverse = isReverse;
    }

    @Override
    public void run() {
        // The caller's context is bound to the running thread before any service call, because
        // this runs away from the thread that created the task.
        RequestContext.set(this.rc);
        this.doTask();
    }

    private void doTask() {
        List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(this.entityId);
        String genVoucherOptName = this.operateKey;
        if (StringUtils.isEmpty(genVoucherOptName)) {
            String keyName = this.isReverse ? "reverseglandacctje" : "generatevoucher";
            // The loop does not stop at the first match, so the last operation of the wanted type
            // wins; if none matches, the key stays empty.
            for (Map<String, Object> opt : opts) {
                String optKey = (String) opt.get("type");
                if (optKey.equalsIgnoreCase(keyName)) {
                    genVoucherOptName = (String) opt.get("key");
                }
            }
        }
        OperateOption create = OperateOption.create();
        if (null != this.optionStr) {
            Map<String, String> optionMap = (Map) FahSerializeHelper.getInstance().parse(this.optionStr, Map.class);
            for (Map.Entry<String, String> entrySet : optionMap.entrySet()) {
                create.setVariableValue(entrySet.getKey(), entrySet.getValue());
            }
        }
        // These three variables are set after the caller's options, so they override any
        // same-named keys in optionStr.
        create.setVariableValue("GenerateProcessKey", this.taskId);
        create.setVariableValue("build_mode", "true");
        create.setVariableValue("entityId", this.entityId);
        OperationServiceHelper.executeOperate(genVoucherOptName, this.entityId, this.idSet.toArray(), create);
    }
}
