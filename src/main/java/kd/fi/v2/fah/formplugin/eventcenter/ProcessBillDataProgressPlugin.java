/*
 * Drives a progress page for a batch bill operation through a record in a distributed cache, keyed
 * by a tag held in the page cache. afterCreateNewData creates the tag and afterBindData starts the
 * bar's polling. The first onProgress call finds no record, so start() writes one and launches the
 * background task. Later polls read percent, info and error from the record to set the bar and
 * label. At 100 percent or more the page removes the record, returns a JSON result to its parent
 * and closes; beforeClosed adds a stop flag to any record that is still there.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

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
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPools;

public class ProcessBillDataProgressPlugin  extends AbstractFormPlugin implements ProgresssListener {
    /**
     * Key of the integer percent in the cached map; with "_info" and "_error" appended it also
     * names the message and error entries.
     */
    private static final String CURRTASKKEY = "currProgress";
    private static final String KEY_PROGRESSBAR = "progressbarap";
    public static final String CACHEKEY_STARTPROPGRESS = "startprogress";
    public static final String PROGRESS_TAG = "progress_tag_cache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar pb = getView().getControl(KEY_PROGRESSBAR);
        pb.addProgressListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tag is created only once per page cache, so later calls keep polling the same cache
        // entry.
        String progressTag = this.getPageCache().get(PROGRESS_TAG);
        if (progressTag == null) {
            Object pageId = this.getView().getFormShowParameter().getCustomParam("pageId");
            // For example, pageId "abc" gives "<generated id>-XLA-abc"; if pageId is absent, a
            // random UUID is used in its place.
            String newPageId = pageId != null ? pageId.toString() : UUID.randomUUID().toString();
            String currTaskTag = DBServiceHelper.genStringId() + "-XLA-" + newPageId;
            this.getPageCache().put(PROGRESS_TAG, currTaskTag);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
        // Starting the bar begins the polling that calls onProgress.
        bar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String progressTag = this.getPageCache().get(PROGRESS_TAG);
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);

        String currProgress = distributeCache.get(progressTag);
        if (null == currProgress) { //还没有进度缓存数据
            // 进入到这里一定是打开了本进度条页面，第1次通过轮询来查询进度，此时需要启动进度
            progressEvent.setProgress(0);
            // start() writes the record before returning, so the next poll finds it and does not
            // launch a second task.
            start();
            setProgressTip(ResManager.loadKDString("正在分批处理，请稍候。", "ProcessBillDataProgressPlugin_01", "fi-ai-formplugin", new Object[0]));
            return;
        }
        // The record is a JSON map; the percent is cast to Integer, so whoever writes it must
        // store a whole number.
        Map<String, Object> cacheDataMap = SerializationUtils.fromJsonString(currProgress, Map.class);
        // 当前进度
        int currprogress = 0;
        String message = "";
        Object progress = cacheDataMap.get(CURRTASKKEY);
        Object info = cacheDataMap.get(CURRTASKKEY + "_info");
        Object error = cacheDataMap.get(CURRTASKKEY + "_error");

        if (progress != null) {
            currprogress = (Integer) progress;
        }

        if (info != null) {
            message = (String) info;
        }
        // On completion the parent receives pageId plus whichever of operationResult, billIds and
        // error are present. The cache entry is removed first, so a later close finds no record
        // and stop() writes nothing.
        if (currprogress >= 100) {
            Object operationResult = cacheDataMap.get("operationResult");
            Object billIdStr = cacheDataMap.get("billIds");
            Map<String, String> data = new HashMap<>();
            data.put("pageId", (String) this.getView().getFormShowParameter().getCustomParam("pageId"));
            if (operationResult != null) {
                data.put("operationResult", operationResult.toString());
            }
            if (billIdStr != null) {
                data.put("billIds", billIdStr.toString());
            }
            if (error != null) {
                data.put("error", error.toString());
            }
            distributeCache.remove(progressTag);
            this.getView().returnDataToParent(SerializationUtils.toJsonString(data));
            this.getView().close();
        }
        // Error text, when present, replaces the info message in the label.
        if (error != null) {
            message = (String) error;
        }
        progressEvent.setProgress(currprogress);
        setProgressTip(message);

    }

    private void setProgressTip(String tip) {
        Label lblTip = getControl("labelap");
        lblTip.setText(tip);
    }

    /**
     * Writes the initial record (percent 0, start flag, and a message chosen by isReverse), then
     * reads the operation inputs from the show parameters and submits a task that gets the request
     * context and the progress tag, which links the task to this page's polls.
     */
    private void start() {
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        Map<String, Object> result = new HashMap<>(8);
        result.put(CACHEKEY_STARTPROPGRESS, "true");
        result.put(CURRTASKKEY, 0);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        boolean isReverse = "true".equals(showParameter.getCustomParam("isReverse"));
        if (isReverse) {//冲销提示信息
            result.put(CURRTASKKEY + "_info", ResManager.loadKDString("开始执行冲销事件及会计分录，正在校验待冲销事件及会计分录数据。",
                    "ProcessBillDataProgressPlugin_03", "fi-ai-formplugin", new Object[0]));
        } else {
            result.put(CURRTASKKEY + "_info", ResManager.loadKDString("开始执行生成子分类账，正在调用子分类账操作，正在校验待生成子分类账数据。",
                    "ProcessBillDataProgressPlugin_02", "fi-ai-formplugin", new Object[0]));
        }
        String progressTag = (String) this.getPageCache().get(PROGRESS_TAG);
        // The record is stored before the task is submitted, so polling never sees a missing
        // record once start() has run.
        distributeCache.put(progressTag, SerializationUtils.toJsonString(result));
        ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
        //默认进度条未开始
        progressBar.setPercent(0);
        String idStr = (String) showParameter.getCustomParam("ids");
        // The "ids" parameter must be a JSON array; it is read as a Set, so duplicate ids
        // collapse.
        Set<Object> idSet = (Set<Object>) SerializationUtils.fromJsonString(idStr, Set.class);
        String entityId = (String) showParameter.getCustomParam("entityId");
        String opKey = (String) showParameter.getCustomParam("operateKey");
        String optionStr = (String) showParameter.getCustomParam("option");
        MyTask myTask = new MyTask(RequestContext.get(), idSet, entityId, progressTag, opKey, optionStr, isReverse);
        // executeOnce runs the task on the pool named "fah_build_xla_gl_tip".
        ThreadPools.executeOnce("fah_build_xla_gl_tip", myTask);
    }

    /**
     * 页面关闭前在缓存中写入停止标记
     */
    private void stop() {
        String progressTag = (String) this.getPageCache().get(PROGRESS_TAG);
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        String currProgress = distributeCache.get(progressTag);
        // If there is no record, either polling never started or completion already removed it;
        // returning here keeps a closed page from recreating it.
        if (currProgress == null) {
            return;
        }
        Map<String, Object> cacheDataMap = SerializationUtils.fromJsonString(currProgress, Map.class);
        // Read, modify and write keeps the existing percent and message entries and only adds the
        // stop flag.
        cacheDataMap.put("stop", true);
        distributeCache.put(progressTag, SerializationUtils.toJsonString(cacheDataMap));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        stop();
    }
}
