/*
 * Shows a progress dialog for a voucher-generation run and polls a distributed cache entry for its
 * status. afterCreateNewData creates a per-page tag. The first poll that finds no entry under that
 * tag writes an initial status and starts MyTask on a pool thread with the ids, entity, operation
 * key, option and tag. Later polls read the progress, info text and error from that entry. At 100
 * or on error the dialog hands the results to its parent, removes the entry and closes. Closing
 * marks the entry with a stop flag if it still exists.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPools;

public class GenVoucherTip extends AbstractFormPlugin implements ProgresssListener {
    public static final String AI_GENVCHTIP = "ai_genvchtip";
    /**
     * Map key of the progress number inside the cached status JSON; the code reads and writes it
     * with the same literal.
     */
    private static final String currTaskKey = "currProgress";
    private static final String TASKID = "taskid";
    private static final String KEY_PROGRESSBAR = "progressbarap";
    public static final String CACHEKEY_PROGRESS = "progress";
    public static final String CACHEKEY_STARTPROPGRESS = "startprogress";
    /**
     * Page-cache key under which the distributed-cache tag for this dialog is kept.
     */
    public static final String PROGRESS_TAG = "progress_tag_cache";
    public static final String ErrorMsg = "errormsg";
    public static final String PARAM_IDS = "ids";
    public static final String PARAM_ENTITYID = "entityid";
    public static final String PARAM_OPERATEKEY = "operateKey";
    public static final String PARAM_OPTION = "option";
    public static final String PARAM_PAGEID = "pageid";
    public static final String PARAM_OPERATION_RESULT = "OperationResult";
    public static final String PARAM_BILLIDS = "billids";
    public static final String PARAM_ERROR_MSG = "error";

    public GenVoucherTip() {
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = (ProgressBar)this.getView().getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    public void initialize() {
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tag is made once per page; a later call finds it and keeps the same tag.
        String progress_tag = (String)this.getPageCache().get("progress_tag_cache");
        if (progress_tag == null) {
            Object pageid = this.getView().getFormShowParameter().getCustomParam("pageid");
            // The tag joins a generated id, "-dap-" and the opener's pageid or a random UUID, e.g.
            // id "12" and pageid "p1" give "12-dap-p1".
            String newPageId = pageid != null ? pageid.toString() : UUID.randomUUID().toString();
            String curr_task_tag = DBServiceHelper.genStringId() + "-dap-" + newPageId;
            this.getPageCache().put("progress_tag_cache", curr_task_tag);
        }

    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
        // Starting the bar begins the periodic onProgress calls that drive the whole flow.
        bar.start();
    }

    public void onProgress(ProgressEvent arg0) {
        String progress_tag = (String)this.getPageCache().get("progress_tag_cache");
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        String currProgress = (String)distributeCache.get(progress_tag);
        // No status yet means the job has not been started, so the first poll starts it; start
        // writes the entry, so later polls take the other branch.
        if (currProgress == null) {
            arg0.setProgress(0);
            this.start();
            this.setProgressTip(ResManager.loadKDString("正在分批处理，请稍候。", "GenVoucherTip_0", "fi-ai-formplugin", new Object[0]));
        } else {
            Map<String, Object> cacheDataMap = new HashMap(8);
            cacheDataMap = (Map)SerializationUtils.fromJsonString(currProgress, Map.class);
            // Missing progress or info values default to 0 and an empty message.
            int currprogress = 0;
            String message = "";
            Object progress = cacheDataMap.get("currProgress");
            Object info = cacheDataMap.get("currProgress_info");
            Object error = cacheDataMap.get("currProgress_error");
            if (progress != null) {
                currprogress = (Integer)progress;
            }

            if (info != null) {
                message = (String)info;
            }

            // At 100 or more, or on an error, the results and any error are sent to the parent with the
            // pageid, the cache entry is removed, and the dialog closes.
            if (currprogress >= 100 || error != null) {
                Object operationResult = cacheDataMap.get("OperationResult");
                Object billidstr = cacheDataMap.get("billids");
                Map<String, String> data = new HashMap();
                data.put("pageid", this.getView().getFormShowParameter().getCustomParam("pageid"));
                if (operationResult != null) {
                    data.put("OperationResult", operationResult.toString());
                }

                if (billidstr != null) {
                    data.put("billids", billidstr.toString());
                }

                if (error != null) {
                    data.put("error", error.toString());
                }

                // Removing the entry first means the stop call made while the dialog closes finds
                // nothing and writes no stop flag after completion.
                distributeCache.remove(progress_tag);
                this.getView().returnDataToParent(SerializationUtils.toJsonString(data));
                this.getView().close();
            }

            // An error replaces the info text and forces the bar to 100.
            if (error != null) {
                message = (String)error;
                currprogress = 100;
            }

            arg0.setProgress(currprogress);
            this.setProgressTip(message);
        }
    }

    private void setProgressTip(String tip) {
        Label lblTip = (Label)this.getControl("labelap");
        lblTip.setText(tip);
    }

    /**
     * Writes the initial status before launching the task, so the next poll sees progress 0 with
     * the start message. The ids parameter is read as a JSON set.
     */
    private void start() {
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        Map<String, Object> result = new HashMap(8);
        result.put("startprogress", "true");
        result.put("currProgress", 0);
        result.put("currProgress_info", ResManager.loadKDString("开始执行生成凭证，正在调用生成凭证操作，正在校验待生成凭证数据。", "GenVoucherTip_1", "fi-ai-formplugin", new Object[0]));
        String progress_tag = (String)this.getPageCache().get("progress_tag_cache");
        distributeCache.put(progress_tag, SerializationUtils.toJsonString(result));
        ProgressBar progressBar = (ProgressBar)this.getView().getControl("progressbarap");
        progressBar.setPercent(0);
        String idstr = (String)this.getView().getFormShowParameter().getCustomParam("ids");
        Set<Object> idSet = (Set)SerializationUtils.fromJsonString(idstr, Set.class);
        String entityid = (String)this.getView().getFormShowParameter().getCustomParam("entityid");
        String opKey = (String)this.getView().getFormShowParameter().getCustomParam("operateKey");
        String optionStr = (String)this.getView().getFormShowParameter().getCustomParam("option");
        // The request context is passed explicitly because the task runs on a pool thread.
        MyTask myTask = new MyTask(RequestContext.get(), this.getView().getPageId(), idSet, entityid, progress_tag, opKey, optionStr);
        ThreadPools.executeOnce("GenVoucherTip", myTask);
    }

    private String getTaskId() {
        return (String)this.getPageCache().get("taskid");
    }

    /**
     * Adds "stop": true to the existing status JSON and writes it back; nothing is written when
     * the entry is already gone.
     */
    private void stop() {
        String progress_tag = (String)this.getPageCache().get("progress_tag_cache");
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        String currProgress = (String)distributeCache.get(progress_tag);
        if (currProgress != null) {
            Map<String, Object> cacheDataMap = new HashMap(8);
            cacheDataMap = (Map)SerializationUtils.fromJsonString(currProgress, Map.class);
            cacheDataMap.put("stop", true);
            distributeCache.put(progress_tag, SerializationUtils.toJsonString(cacheDataMap));
        }

    }

    /**
     * Runs on every close, whether by the user or after completion, so an unfinished run gets its
     * stop flag.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.stop();
    }
}
