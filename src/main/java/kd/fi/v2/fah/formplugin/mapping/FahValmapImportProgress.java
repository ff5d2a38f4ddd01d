/*
 * A progress dialog that imports mapping-value data from an uploaded Excel file while showing a
 * progress bar. afterBindData starts the bar and runs executeTask on a background thread, which
 * reads the file by its "url" parameter, builds a workbook and hands it to FahUploadDataValUtil.
 * The worker and the dialog share state only through a FahTaskStatusPushService keyed by "taskId":
 * the worker publishes a percent and a JSON message, and onProgress polls them on each bar
 * refresh. onProgress also advances a simulated percent in the page cache, and it closes the view
 * one refresh after 100 is reached. beforeClosed then reports success and the messages to the
 * parent.
 */
package kd.fi.v2.fah.formplugin.mapping;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.v2.fah.constant.enums.ImportLogStatusEnum;
import kd.fi.v2.fah.dao.FahImportLogDao;
import kd.fi.v2.fah.task.FahTaskStatus;
import kd.fi.v2.fah.task.FahTaskStatusPushService;
import kd.fi.v2.fah.util.FahUploadDataValUtil;
import kd.fi.v2.fah.utils.StringUtils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FahValmapImportProgress extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(FahValmapImportProgress.class);

    /**
     * JSON keys used both in the published status message and in the map returned to the parent.
     */
    private static final String MSG = "msg";
    private static final String ERR_MSG = "errMsg";
    /**
     * Both the percent published when the task starts and the step by which the simulated progress
     * advances on each refresh.
     */
    private static final int PROGRESS_VAL = 10;

    @Override
    public void initialize() {
        super.initialize();
        // The listener must be registered here so that the bar calls onProgress on each refresh.
        ProgressBar bar = getProgressBar();
        bar.addProgressListener(this);
    }

    /**
     * 该方法在每一次进度盘刷新时调用
     * @param progressEvent
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        FahTaskStatusPushService service = getTaskStatusPushService(taskId);
        FahTaskStatus taskStatus = service.getStatus();
        // A missing status is shown as 0%.
        int pct = null == taskStatus ? 0 : taskStatus.getPercent();
        // 界面进度
        Label progress = getControl("progress");
        Label status = getControl("taskstatus");
        if (taskStatus != null && StringUtils.isNotEmpty(taskStatus.getMsg())) {
            status.setText(JSON.parseObject(taskStatus.getMsg()).getString(MSG));
            // The cache holds the simulated percent. The first refresh with a message stores 10
            // and keeps the task's own percent. Later refreshes raise pct to the cached value and
            // then add 10 while both stay under 100. For example, a cached 30 with a task at 10
            // shows 40 and caches 40. A cached 90 stays at 90, because 100 is not under 100.
            String percent = getPageCache().get("percent");
            if (StringUtils.isEmpty(percent)) {
                getPageCache().put("percent",String.valueOf(PROGRESS_VAL));
            } else {
                if (Integer.parseInt(percent) < 100) {
                    int newProgress = Integer.parseInt(percent) + PROGRESS_VAL;
                    if (pct < Integer.parseInt(percent)) {
                        pct = Integer.parseInt(percent);
                    }
                    if(pct < 100 && newProgress < 100){
                        pct=newProgress;
                        getPageCache().put("percent",Integer.toString(newProgress));
                    }
                }
            }
        }
        // 到达100时先显示99，下一次刷新再关闭界面
        if (pct >= 100) {
            String finish = getPageCache().get("finish");
            if (Boolean.TRUE.toString().equals(finish)) {
                this.getView().close();
            } else {
                pct = 99;
                getPageCache().put("finish", Boolean.TRUE.toString());
            }
        }
        progress.setText(pct + "%");
        progressEvent.setProgress(pct);
    }

    private static FahTaskStatusPushService getTaskStatusPushService(Long taskId) {
        // The worker and the dialog both build the service from this fixed name plus taskId, which
        // is how they read the same status.
        return new FahTaskStatusPushService("FahDataValMapImportTask", taskId);
    }

    /**
     * 生命周期方法，数据绑定后调用
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = getProgressBar();
        bar.start();

        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        // 启动一个异步线程，去执行导入校验逻辑
        ThreadService.execute(() -> {
                executeTask(taskId);
        }, TaskType.FAH_MASTER_DATA_VALIDATE);
    }

    private void executeTask(Long taskId) {
        FahTaskStatusPushService f = getTaskStatusPushService(taskId);
        // The message carries taskId, msg and pageId, plus errMsg on failure, and is published as
        // a JSON string.
        Map<String, String> msgMap = new HashMap<>(8);
        msgMap.put("taskId", taskId.toString());
        msgMap.put(MSG, ResManager.loadKDString("任务执行中。","FahValmapImportProgress_0","fi-ai-formplugin"));
        msgMap.put("pageId", getView().getPageId());
        f.updateStatus(PROGRESS_VAL, JSON.toJSONString(msgMap));
        String url = (String)this.getView().getFormShowParameter().getCustomParam("url");
        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream inputStream = null;
        Workbook workbook = null;
        try {
            inputStream = service.getInputStream(url);
            // The extension is taken from the last dot: HSSF reads ".xls" and XSSF reads ".xlsx".
            String extStr = url.substring(url.lastIndexOf("."));
            if(".xls".equals(extStr)){
                workbook = new HSSFWorkbook(inputStream);
            }else if(".xlsx".equals(extStr)){
                workbook = new XSSFWorkbook(inputStream);
            }
            String failure = FahUploadDataValUtil
                .uploadDataVal((String)this.getView().getFormShowParameter().getCustomParam("billFormId"),workbook,taskId);
            // A non-null return is a failure text. Throwing it sends it to the catch block, so it
            // ends up in errMsg like any other error.
            if (failure != null) {
                throw new KDBizException(failure);
            }
        } catch (Exception e) {
            msgMap.put(ERR_MSG,String.format(ResManager.loadKDString("导入失败，%s","FahValmapImportProgress_2","fi-ai-formplugin"),e.getMessage()));
            logger.error(e);
        } finally {
            // The workbook is closed before its stream; closeQuietly only logs errors, so a close
            // failure cannot stop the final status update.
            closeQuietly(workbook);
            closeQuietly(inputStream);
        }
        String endMsg = ResManager.loadKDString("任务执行结束。","FahValmapImportProgress_1","fi-ai-formplugin");
        msgMap.put(MSG, endMsg);
        // 100 is published after both success and failure, which is what lets onProgress finish
        // and close the dialog.
        f.updateStatus(100, JSON.toJSONString(msgMap));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Map<String,Object> returnData = new HashMap<>(2);
        // 将导入结果返回给父界面
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        // Success depends only on the import log status matching the SUCCEED code, not on the
        // presence of errMsg.
        String status = FahImportLogDao.queryImportLog(taskId);
        boolean success =  ImportLogStatusEnum.SUCCEED.getCode().equals(status);
        returnData.put("success", success);
        FahTaskStatus taskStatus = getTaskStatusPushService(taskId).getStatus();
        // The message fields are copied only when the task published a message; errMsg is null
        // when the task set none.
        if (null != taskStatus && StringUtils.isNotEmpty(taskStatus.getMsg())) {
            returnData.put(MSG, JSON.parseObject(taskStatus.getMsg()).getString(MSG));
            returnData.put(ERR_MSG, JSON.parseObject(taskStatus.getMsg()).getString(ERR_MSG));
        }
        this.getView().returnDataToParent(returnData);

        ProgressBar bar = getProgressBar();
        bar.stop();
    }

    private ProgressBar getProgressBar() {
        return getControl("progressbarap");
    }

    /**
     * Null is ignored, and any exception thrown while closing is logged and not rethrown.
     */
    private static void closeQuietly(AutoCloseable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            logger.error(e);
        }
    }
}
