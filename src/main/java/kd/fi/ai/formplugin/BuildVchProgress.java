/*
 * Runs a progress dialog for building vouchers, with the progress bar's polling callback acting as
 * a small state machine over a distributed cache. On the first tick it launches an asynchronous
 * build of the schemes passed in the form parameters. Later ticks turn the build's counters into a
 * percentage. Once the worker marks the run finished, a tick returns the result as JSON to the
 * parent form and closes. The UI side and the worker share state only through cache entries keyed
 * by the page id plus one of the suffix constants below, and the worker writes the finish flag
 * last.
 */
package kd.fi.ai.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.BuildVchService;
import kd.fi.ai.mservice.builder.BuildVchServiceImpl;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.builder.SelectedSourceBill;
import kd.fi.ai.mservice.service.MergeGLVoucherServiceUtil;
import kd.fi.ai.mservice.service.helper.SelectTemplateUtil;
import kd.fi.ai.util.EventVchTemplateUtil;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.FahSerializeHelper;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 监听进度事件显示进度
 */
public class BuildVchProgress extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Used by the worker for exceptions and by the template lookup for diagnostic messages.
     */
    private static Log log = LogFactory.getLog(BuildVchProgress.class);

    /**
     * Also passed as the pool name to ThreadPools.executeOnce when the build is started.
     */
    public static final String AI_BUILDVCH_PROGRESS = "ai_buildvch_progress";
    private static final String KEY_PROGRESSBAR = "progressbarap";
    private static final String KEY_LABELAP = "labelap";
    /**
     * Each key suffix is appended to the page id, so every dialog instance with its own page id
     * reads and writes a separate set of cache entries.
     */
    public static final String ERROR_MSG = "errorMsg";
    public static final String SUCCESS_MSG = "successMsg";
    public static final String IS_FINISH = "isFinish";
    public static final String IS_SUCCESS = "isSuccess";
    public static final String PROGRESS = "progress";
    public static final String SCHEME_BUILT_COUNT = "schemeBuiltCount";
    public static final String TASK_COUNT = "taskCount";

    /**
     * This class only reads these two counters in calcProgress and removes them after each scheme;
     * it never writes them.
     */
    public static final String TASK_DONE_COUNT = "taskDoneCount";

    public static final String PARAM_PAGE_ID = "pageId";

    /**
     * Must be a nonzero integer, because calcProgress divides 100 by it.
     */
    public static final String PARAM_SCHEMA_COUNT = "schemaCount";

    /**
     * Holds a JSON array of BuildVchScheme; when it is missing or empty, the run is marked
     * finished without building anything.
     */
    public static final String PARAM_SCHEMA_LIST = "schemalist";
    /**
     * Keys of the map handed back to the parent form by finishTask.
     */
    public static final String PARAM_ERROR = "error";
    public static final String PARAM_SUCCESS = "success";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached here so that the bar's ticks reach onProgress once
        // afterBindData starts the bar.
        ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
        // 注册进度条监听
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Polling begins only after data binding, so the custom parameters are available on the
        // first tick.
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }


    @Override
    public void onProgress(ProgressEvent evt) {
        int curProgress;
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.aiBuildVchWizard);
        String pageId = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_PAGE_ID);
        // A missing PROGRESS entry means no run has started for this page; startTask writes "0"
        // before launching, so the next tick takes the else branch.
        String progressCache = distributeCache.get(pageId + PROGRESS);
        if (null == progressCache) {
            //缓存看不到pageId+PROGRESS字段则进入
            curProgress = 0;
            startTask(distributeCache, pageId);//开启异步去生成
        } else {
            //获取缓存中是否生成的字段  boolean
            boolean isFinish = ObjectConverterFactory.getBoolean(distributeCache.get(pageId + IS_FINISH), false);
            // IS_FINISH is written as true only by the worker after its loop, or by startTask when
            // there is nothing to build.
            if (isFinish) {
                curProgress = 100;
                finishTask(distributeCache, pageId);//生成完成后结束，向前台返回数据并清除缓存
            } else {
                //刷新进度条   任务计数/总数    当前方案进度+已完成的*每个方案平均进度
                curProgress = calcProgress(distributeCache, pageId, progressCache);
            }
        }
        //不输出值前端没法初始化进度条
        evt.setProgress(curProgress);
    }

    /**
     * Blocks closing only while IS_FINISH exists and is false, which is the window between
     * startTask and the end of the worker. Because finishTask clears the cache before calling
     * close, its own close is not cancelled.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String pageId = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_PAGE_ID);
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.aiBuildVchWizard);
        String isFinish = distributeCache.get(pageId + IS_FINISH);
        if (StringUtils.isNotEmpty(isFinish) && !ObjectConverterFactory.getBoolean(isFinish, false)) {
            getView().showTipNotification(ResManager.loadKDString("凭证生成中，请勿关闭。", "BuildVchProgress_0", "fi-ai-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    private void startTask(DistributeCache distributeCache, String pageId) {
        // Removes entries left from an earlier run under the same page id, then seeds the finish
        // flag and progress so that beforeClosed blocks closing and later ticks compute progress.
        clearCache(distributeCache, pageId);
        distributeCache.put(pageId + IS_FINISH, Boolean.FALSE.toString());
        distributeCache.put(pageId + PROGRESS, "0");

        String schemaListStr = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_SCHEMA_LIST);
        if (StringUtils.isNotEmpty(schemaListStr)) {
            // isSingleBill holds only for exactly one scheme with one selected book that has one
            // selected source bill entry; that entry may still contain several bill ids.
            List<BuildVchScheme> schemaList = FahSerializeHelper.fromJsonArrayString(schemaListStr, BuildVchScheme.class);
            //判断是不是单据单制单
            boolean isSingleBill = schemaList.size() == 1 && schemaList.get(0).getSelectedBooks().size() == 1
                    && schemaList.get(0).getSelectedBooks().get(0).getSelectedSourceBills().size() == 1;
            //开启异步去执行
            ThreadPools.executeOnce(AI_BUILDVCH_PROGRESS, () -> asyncBuildVch(schemaList, isSingleBill, pageId));
        } else {
            // Nothing to build: the next tick goes straight to finishTask, and no IS_SUCCESS or
            // message has been written.
            distributeCache.put(pageId + IS_FINISH, Boolean.TRUE.toString());
        }
    }

    /**
     * Processes the schemes in order on a pool thread. Any failure writes ERROR_MSG and IS_SUCCESS
     * false and breaks out of the loop, as does either outcome of the direct operation path.
     * Whichever way the loop ends, IS_FINISH is set true afterwards.
     */
    private void asyncBuildVch(List<BuildVchScheme> schemaList, boolean isSingleBill, String pageId) {
        //方案做的任务
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.aiBuildVchWizard);
        int builtCount = 0;
        for (BuildVchScheme scheme : schemaList) {
            scheme.setAsyncId(pageId);
            // Requires each scheme to have at least one book with one source bill. This first
            // entry supplies the entity number for the operation lookup, the merge task and the
            // merge save.
            SelectedSourceBill selectedSourceBill = scheme.getSelectedBooks().get(0).getSelectedSourceBills().get(0);
            // 单据单制单 调用单据单制单生成凭证 并记录日志
            if (isSingleBill) {
                //判断单据是否已经生成过凭证     单据一一对应凭证
                Set<Object> billIds = selectedSourceBill.getBillIds();
                // The duplicate check runs only when the single bill entry holds exactly one id.
                if (billIds.size() == 1) {
                    Object billid = billIds.iterator().next();
                    List<QFilter> filterList = new ArrayList<>();
                    filterList.add(new QFilter("sourcebillid", "=", billid));
                    DapVoucherUtil.addBillTypeFilter(selectedSourceBill.getEntityNumber(), filterList);
                    //凭证跟踪
                    DynamicObject[] daptrackers = BusinessDataServiceHelper.load("ai_daptracker",
                            "voucherid", filterList.toArray(new QFilter[0]));
                    // Collects the ids of vouchers that the tracking records link to this source
                    // bill.
                    Set<Long> vchids = new HashSet<>(daptrackers.length);
                    for (DynamicObject dtk : daptrackers) {
                        vchids.add(dtk.getLong("voucherid"));
                    }
                    //查询凭证，并判断凭证账簿是否相同
                    long bookid = scheme.getSelectedBooks().get(0).getBookId();
                    QFilter bookFilter = new QFilter("book", "=", bookid);
                    QFilter idFilter = new QFilter("id", "in", vchids);
                    // A voucher among the tracked ones that belongs to the selected book means
                    // this bill was already posted there, so the run stops with that voucher's
                    // number in the error.
                    DynamicObject v = BusinessDataServiceHelper.loadSingle("gl_voucher", "id,billno", new QFilter[]{idFilter, bookFilter});
                    if (v != null) {
                        cache.put(pageId + ERROR_MSG, String.format(ResManager.loadKDString("单据在该账簿下已生成过总账凭证“%s”，不能重复生成。", "BuildVchProgress_1", "fi-ai-formplugin", new Object[0]), v.getString("billno")));
                        cache.put(pageId + IS_SUCCESS, Boolean.FALSE.toString());
                        break;
                    }
                }
            }

            BuildVchService svc;
            svc = new BuildVchServiceImpl();
            try {
                //查找单据上类型为生成凭证的操作
                List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(selectedSourceBill.getEntityNumber());
                // Scans the entity's operations for one of type generatevoucher; if several match,
                // the last one's key wins, and if none match, the name stays "generatevoucher".
                boolean hasGenerateVoucherOpt = false;
                String genVoucherOptName = "generatevoucher";
                for (Map<String, Object> opt : opts) {
                    String opt_key = (String) opt.get("type");
                    if (opt_key.equalsIgnoreCase("generatevoucher")) {
                        hasGenerateVoucherOpt = true;
                        genVoucherOptName = (String) opt.get("key");
                    }
                }
                scheme.setOpr(genVoucherOptName);
                scheme.setBuildType("C");
                //当单据单制单 and 该单据有生成凭证操作 and 源单单制单
                if (isSingleBill && hasGenerateVoucherOpt && GLVoucherUnionType.Single == selectedSourceBill.getUnionType()) {
                    // Direct path: the source bill's own generate-voucher operation is executed,
                    // with the serialized scheme passed in the option variables. It is used only
                    // for a single bill whose entity has such an operation and whose union type is
                    // Single, and it ends the loop whether or not it succeeds.
                    OperateOption op = OperateOption.create();
                    op.setVariableValue("scheme", SerializationUtils.toJsonString(scheme));
                    op.setVariableValue("ai_buildvchwizard", "1");
                    op.setVariableValue("build_mode","false");
                    //通过操作名称执行“生成凭证”操作
                    OperationResult result = OperationServiceHelper.executeOperate(genVoucherOptName,
                            selectedSourceBill.getEntityNumber(), selectedSourceBill.getBillIds().toArray(), op);
                    //操作结束生成成功与否
                    if (result.isSuccess()) {
                        cache.put(pageId + SUCCESS_MSG, ResManager.loadKDString("生成凭证成功。", "BuildVchProgress_2", "fi-ai-formplugin", new Object[0]));
                        cache.put(pageId + IS_SUCCESS, Boolean.TRUE.toString());
                        break;
                    } else {
                        //收集错误字符串
                        cache.put(pageId + ERROR_MSG, collectErrorResult(result));
                        cache.put(pageId + IS_SUCCESS, Boolean.FALSE.toString());
                        break;
                    }
                }
                //查询相匹配的模板id放进实体中,后续凭证生成只允许用该实体中的模板
                try {
                    // Template ids are resolved before locking, so the build only uses the
                    // templates stored on the scheme's source bills.
                    getVchTemplateIds(scheme);
                    //对方案内的单据加锁
                    List<SelectedAcctBook> selectedBooks = scheme.getSelectedBooks();
                    Set<Long> ids = new HashSet<>(16);
                    for (SelectedAcctBook selectedBook : selectedBooks) {
                        List<SelectedSourceBill> selectedSourceBills = selectedBook.getSelectedSourceBills();
                        for (SelectedSourceBill selectedBill : selectedSourceBills) {
                            // requireMutex returns the ids it actually locked. These replace the
                            // bill ids, so the build, the merge task and the release in finally
                            // work only on locked bills.
                            Set<Object> bills = MutexRequireUtil.requireMutex(selectedBill.getBillIds(), selectedBill.getEntityNumber());
                            selectedBill.setBillIds(bills);//将真实获取到的单据id放进去
                            ids.addAll(bills.stream().map(billId -> Long.parseLong(billId.toString()))
                                    .collect(Collectors.toSet()));
                        }
                    }
                    //将真实单据id装入内存合并对象
                    GenVoucherMemoryMergeTask gvMemory = new GenVoucherMemoryMergeTask(
                            UUID.randomUUID().toString(), ids, selectedSourceBill.getEntityNumber());
                    scheme.setGvMemory(gvMemory);
                    // BuildVoucher fills gvMemory as it works; the vouchers it queued for merging
                    // are then saved together using the sort and sequence data it collected.
                    String transId = svc.BuildVoucher(scheme);//返回唯一值,生成凭证,
                    Map<Long, Integer> glVoucher_seq_entry = gvMemory.getGlVoucher_seq_entry();

                    //合并保存待合并的凭证
                    MergeGLVoucherServiceUtil.mergeGLVouchers(gvMemory.getCurr_task_needMergeVoucher(),
                            selectedSourceBill.getEntityNumber(),
                            gvMemory.getVch_tpl_entry_sort(),
                            gvMemory.getTrackersNotToSave(),
                            glVoucher_seq_entry);

                    this.getPageCache().put("trans", transId);
                } catch (Exception e) {
                    // A DapException only gets an exception report before the break, so no
                    // ERROR_MSG or IS_SUCCESS is written for it. A KDException passes on its own
                    // message. Any other exception gets a generic message that points to the
                    // report.
                    if (e instanceof DapException) {
                        DapVoucherUtil.generateNewExceptionReport(e, null, ResManager.loadKDString("生成凭证异常。", "BuildVchProgress_4", "fi-ai-formplugin", new Object[0]), null, null);
                        break;
                    } else if (e instanceof KDException) {
                        cache.put(pageId + ERROR_MSG, e.getMessage());
                        cache.put(pageId + IS_SUCCESS, Boolean.FALSE.toString());
                    } else {
                        cache.put(pageId + ERROR_MSG, ResManager.loadKDString("生成凭证失败，请查看凭证生成报告。", "BuildVchProgress_3", "fi-ai-formplugin", new Object[0]));
                        cache.put(pageId + IS_SUCCESS, Boolean.FALSE.toString());
                    }
                    DapVoucherUtil.generateNewExceptionReport(e, null, ResManager.loadKDString("生成凭证异常。", "BuildVchProgress_4", "fi-ai-formplugin", new Object[0]), null, null);
                    break;
                } finally {
                    // Runs on every exit from the inner try, including the breaks, so locks are
                    // released before the loop ends. Bills that were not reached by the locking
                    // step are released with their original ids.
                    List<SelectedAcctBook> selectedBooks = scheme.getSelectedBooks();
                    for (SelectedAcctBook selectedBook : selectedBooks) {
                        List<SelectedSourceBill> selectedSourceBills = selectedBook.getSelectedSourceBills();
                        for (SelectedSourceBill selectedBill : selectedSourceBills) {
                            //清除当前事物 所持有的锁
                            MutexRequireUtil.batchReleaseForScheme(selectedBill.getBillIds(), selectedBill.getEntityNumber());
                        }
                    }
                }
            } catch (RuntimeException e) {
                // Reached by exceptions outside the inner try, such as the operation lookup, the
                // direct operation call or the lock release.
                log.error(e);
                String msg = e.getMessage();
                // Keeps only the text after the marker plus one following character. For example,
                // "java.lang.RuntimeException: bad data" becomes "bad data". Math.min guards a
                // message that ends at the colon.
                if (msg != null && msg.contains("RuntimeException:")) {
                    int index = msg.indexOf("RuntimeException:");
                    msg = msg.substring(Math.min(index + 18, msg.length()));
                }
                cache.put(pageId + ERROR_MSG, msg);
                cache.put(pageId + IS_SUCCESS, Boolean.FALSE.toString());
                break;
            } catch (Exception e) {
                log.error(e);
                cache.put(pageId + ERROR_MSG, e.getMessage());
                cache.put(pageId + IS_SUCCESS, Boolean.FALSE.toString());
                break;
            }
            // The task counters are cleared before the built count is raised. Otherwise a tick
            // between the two writes could add a full extra scheme share for a finished scheme.
            cache.remove(pageId + TASK_COUNT);//任务计数
            cache.remove(pageId + TASK_DONE_COUNT);//任务已完成计数
            cache.put(pageId + SCHEME_BUILT_COUNT, ++builtCount + "");//完成的方案数++
        }
        // 结束，向前台返回进度条终点标记
        cache.put(pageId + IS_FINISH, Boolean.TRUE.toString());
    }

    /**
     * Each scheme gets 100 / count percent. For example, count 3 gives 33, and with 1 scheme built
     * and 4 of 10 tasks done the result is 33 + 33 × 0.4 → 46. Results are capped at 99 and never
     * drop below the last stored value.
     */
    private int calcProgress(DistributeCache distributeCache, String pageId, String progressCache) {
        int count = (int) this.getView().getFormShowParameter().getCustomParam(PARAM_SCHEMA_COUNT);//方案总数
        int builtCountInt;     //已完成的方案数
        int taskCountInt = 0;  //任务计数

        int taskDoneInt = 0;   //任务已完成计数
        String builtCount = distributeCache.get(pageId + SCHEME_BUILT_COUNT);
        if (null == builtCount) {
            builtCountInt = 0;
        } else {
            builtCountInt = Integer.parseInt(builtCount);
        }
        String taskCount = distributeCache.get(pageId + TASK_COUNT);
        if (null != taskCount) {
            taskCountInt = Integer.parseInt(taskCount);
        }
        String taskDone = distributeCache.get(pageId + TASK_DONE_COUNT);
        if (null != taskDone) {
            taskDoneInt = Integer.parseInt(taskDone);
        }
        //每个方案完成的进度
        int schemeProgress = 100 / count;
        if (schemeProgress < 1) {
            // With more than 100 schemes the integer division gives 0, so each scheme is still
            // given at least 1 percent.
            schemeProgress = 1;
        }
        //当前方案任务已完成的进度
        int currentSchemeProgressInt;
        // Missing counters, either at the start of a scheme or after the worker removed them,
        // count as no progress within the current scheme.
        if (taskCountInt == 0 || taskDoneInt == 0) {
            currentSchemeProgressInt = 0;
        } else if (taskCountInt == taskDoneInt) {
            currentSchemeProgressInt = schemeProgress;  //当前方案都已完成
        } else {
            BigDecimal t = new BigDecimal(taskDoneInt);
            BigDecimal c = new BigDecimal(taskCountInt);
            // The ratio is kept to four decimals with HALF_UP; intValue then truncates the
            // product, so 33 × 0.4000 gives 13.
            BigDecimal ratio = t.divide(c, 4, RoundingMode.HALF_UP);
            BigDecimal sp = new BigDecimal(schemeProgress);
            currentSchemeProgressInt = sp.multiply(ratio).intValue();
            // Guards against a done count above the task count pushing one scheme past its share.
            if (currentSchemeProgressInt > schemeProgress) {
                currentSchemeProgressInt = schemeProgress;
            }
        }
        //当前累计的进度=已完成的方案数*每个方案占进度比+当前方案任务完成的进度
        int progressInt = builtCountInt * schemeProgress + currentSchemeProgressInt;
        if (progressInt >= 100) {
            // Only the finished branch of onProgress reports 100.
            progressInt = 99;   //未全部完成，不能达到100%
        }
        // The previously stored value acts as a floor, so the bar never moves backwards between
        // ticks.
        int progressCacheInt = ObjectConverterFactory.getInteger(progressCache, 0);
        if (progressInt < progressCacheInt) {
            progressInt = progressCacheInt;  //进度不可倒退
        }
        distributeCache.put(pageId + PROGRESS, progressInt + "");
        return progressInt;
    }

    /**
     * Builds the reply from the cache: page id, success flag, and either the success message or
     * the error message, each only if present. A missing or unparsable IS_SUCCESS is read as
     * false.
     */
    private void finishTask(DistributeCache distributeCache, String pageId) {
        Map<String, String> data = new HashMap<>();
        data.put(PARAM_PAGE_ID, pageId);
        Boolean isSuccess = ObjectConverterFactory.getBoolean(distributeCache.get(pageId + IS_SUCCESS), false);
        data.put(IS_SUCCESS, isSuccess.toString());
        if (isSuccess) {
            String successMsg = distributeCache.get(pageId + SUCCESS_MSG);
            if (null != successMsg) {
                data.put(PARAM_SUCCESS, successMsg);
            }
        } else {
            String errorMsg = distributeCache.get(pageId + ERROR_MSG);
            if (null != errorMsg) {
                data.put(PARAM_ERROR, errorMsg);
            }
        }
        //设置文本控件内容
        Label tipLabel = this.getView().getControl(KEY_LABELAP);
        tipLabel.setText(ResManager.loadKDString("生成凭证结束。", "BuildVchProgress_5", "fi-ai-formplugin", new Object[0]));
        //传递视图参数给父窗体
        this.getView().returnDataToParent(SerializationUtils.toJsonString(data));
        // Clearing removes IS_FINISH, which lets beforeClosed allow the close that follows. It
        // also means a later tick would find no PROGRESS entry.
        clearCache(distributeCache, pageId);//清除获取到的数据
        this.getView().close();    //最后关闭当前窗体
    }

    private void clearCache(DistributeCache distributeCache, String pageId) {
        distributeCache.remove(pageId + IS_FINISH);
        distributeCache.remove(pageId + IS_SUCCESS);
        distributeCache.remove(pageId + ERROR_MSG);
        distributeCache.remove(pageId + SUCCESS_MSG);
        distributeCache.remove(pageId + SCHEME_BUILT_COUNT);
        distributeCache.remove(pageId + TASK_COUNT);
        distributeCache.remove(pageId + TASK_DONE_COUNT);
        distributeCache.remove(pageId + PROGRESS);
    }


    /**
     * Returns "" for a null or successful result. Otherwise it prefers the overall message;
     * failing that, it joins the detail messages, adding "," between them and "。" after the last
     * unless a message already ends in either. For example, "A", "B。", "C" gives "A,B。C。".
     */
    private String collectErrorResult(OperationResult opResult) {
        if (opResult != null && !opResult.isSuccess()) {
            StringBuilder errorCol = new StringBuilder();
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(opResult.getMessage())) {
                errorCol.append(opResult.getMessage());
            } else {
                List<OperateErrorInfo> errorInfos = opResult.getAllErrorInfo();
                // The index counts blank messages too, so when the last message is blank the
                // previous one keeps its trailing comma.
                int i = 0;
                for (OperateErrorInfo errorInfo : errorInfos) {
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(errorInfo.getMessage())) {
                        if (errorInfo.getMessage().endsWith("。") || errorInfo.getMessage().endsWith(",")) {
                            errorCol.append(errorInfo.getMessage());
                        } else {
                            if (i == errorInfos.size() - 1) {
                                errorCol.append(errorInfo.getMessage()).append("。");
                            } else {
                                errorCol.append(errorInfo.getMessage()).append(",");
                            }
                        }
                    }
                    i++;
                }
            }
            return errorCol.toString();
        } else {
            return "";
        }
    }

    /**
     * For each selected book, reads the book type and accounting organization from the cached
     * gl_accountbook records; books missing either are skipped and their bills keep their template
     * ids. Each source bill then gets the enabled templates for its bill type that are available
     * to the organization and match the book type or have none.
     */
    private void getVchTemplateIds(BuildVchScheme scheme) {
        List<Long> bookIds = scheme.getSelectedBooks().stream().map(SelectedAcctBook::getBookId).collect(Collectors.toList());
        //得到：gl_accountbook表里每一条对应的“账簿类型”和“核算组织”
        Map<Object, DynamicObject> bookTypeMap = BusinessDataServiceHelper.loadFromCache("gl_accountbook",
                StringUtils.join(new String[]{"bookstype", "org"}, ","), new QFilter[]{new QFilter("id", "in", bookIds)});
        //对于勾选的每一个账簿

        for (SelectedAcctBook selectedBook : scheme.getSelectedBooks()) {
            DynamicObject accBook = bookTypeMap.get(selectedBook.getBookId());
            Long bookTypeId = Optional.ofNullable(accBook).map((b) -> b.getDynamicObject("bookstype")).map((bt) -> bt
                    .getLong("id")).orElse(null);
            Long acctOrgId = Optional.ofNullable(accBook).map((b) -> b.getDynamicObject("org")).map((org) -> org
                    .getLong("id")).orElse(null);
            if (bookTypeId != null && acctOrgId != null) {
                for (SelectedSourceBill selectedSourceBill : selectedBook.getSelectedSourceBills()) {
                    //获取凭证模板，过滤：是否启用、是否用户有权限
                    String billEntityNumber = selectedSourceBill.getEntityNumber();

                    QFilter billTypeFilter = new QFilter("fsourcebill", "=", billEntityNumber);//    ai_vchtemplate表内字段fsourcebill「源单据类型」
                    QFilter bookTypeFilter = (new QFilter("booktype.fbasedataid.masterid", "in", new Long[]{bookTypeId}))
                            .or(new QFilter("booktype.fbasedataid", "is null", null));
                    QFilter enableFilter = new QFilter("enable", "!=", "0");   // 本条记录是否有效，"0"为无效，"1"有效

                    // 核算组织可用的凭证模板
                    List<Long> templateid = EventVchTemplateUtil.getTemplate(acctOrgId, "ai_vchtemplate");
                    // Adds the template ids from the base data filter for the organization to
                    // those from EventVchTemplateUtil; a null value adds nothing.
                    Object value = BaseDataServiceHelper.getBaseDataIdInFilter(
                            "ai_vchtemplate", acctOrgId).getValue();

                    if (value != null) {
                        @SuppressWarnings("unchecked")
                        Collection<Long> cc = (Collection<Long>) value;
                        templateid.addAll(cc);
                    }
                    QFilter filter = new QFilter("id", "in", templateid);

                    List<QFilter> filterList = new ArrayList<>();
                    filterList.add(billTypeFilter);
                    filterList.add(enableFilter);
                    filterList.add(filter);
                    filterList.add(bookTypeFilter);

                    List<VCHTemplate> tps = null;//筛选到的模板集合
                    Set<Object> billIds = selectedSourceBill.getBillIds();
                    //该方案业务表单下的真实单据
                    if (billIds != null && !billIds.isEmpty()) {
                        tps = SelectTemplateUtil.getTemplateToList(billEntityNumber, billIds, filterList);
                        Deque<Long> newtps = new LinkedList<>();
                        if (tps.isEmpty()) {
                            log.info("####find the vchtemplate --QFilter:" + filterList + ";  org:" + acctOrgId);
                        } else {
                            // Templates created by the book's own organization go to the front, in
                            // reverse order of discovery. For example, t1 and t2 from the
                            // organization and t3 from another give [t2, t1, t3].
                            for (VCHTemplate t : tps) {
                                if (Objects.equals(t.getCreateOrgId(), acctOrgId)) {
                                    newtps.addFirst(t.getId());
                                } else {
                                    newtps.addLast(t.getId());
                                }
                            }
                        }

                        log.info("---BuildVchWizardEdit---newtps:" + newtps);
                        selectedSourceBill.setTemplateIds(newtps);//放模板id
                    }
                }
            }
        }
    }


}
