/*
 * Runs a tree list of external data models, where each model is either "new" or "old" according to
 * its appversion field. beforeDoOperation checks each toolbar operation against the current
 * selection. When a prompt is needed, it cancels the operation and shows a confirm dialog;
 * confirmCallBack then re-invokes the same operation with an option variable set, so the second
 * pass skips the prompt. afterDoOperation does the actual work: delete, publish, enable, disable,
 * JSON sample, copy, table name and export. upload imports a zip migration file and export writes
 * one for download. Editor tabs opened from the list are tracked in a page-cache map keyed by
 * model id, and a custom data provider adds a computed version label column.
 */
package kd.fi.v2.fah.formplugin.extdata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.zip.ZipFile;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.constant.ModelOperateMessage;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.constant.enums.StatusEnum;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.dao.log.BgTaskLogDao;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.migration.common.DataMigrationContext;
import kd.fi.v2.fah.migration.common.IDataMigrationLogHandler;
import kd.fi.v2.fah.migration.datamodels.DataModelMigrationLogHandler;
import kd.fi.v2.fah.migration.datamodels.DataModelZipMigrationHandler;
import kd.fi.v2.fah.migration.zip.ZipFormatMigrationHelper;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.task.status.TaskStatusEnum;
import kd.fi.v2.fah.util.ExtDataModelUtils;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;

import org.apache.commons.io.FileUtils;

public class FahExtDataModelTreeList extends AbstractTreeListPlugin implements UploadListener {

    /**
     * Key of the add button. registerListener registers a click listener for it, beforeClick
     * limits it to the root node, and treeNodeClick disables it on DEFAULT_NODE_ID.
     */
    private static final String BTNNEW = "btnnew";
    private static final String BTNEDIT = "btnedit";
    private static final String BTNDEL = "btndel";
    /**
     * Tree node id compared with the focused node: NEW refuses to add a model while this node is
     * focused, and the add button is allowed only while it is focused.
     */
    private static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * Page-cache key for the Base64 map that showVchTemplateRefessrence writes and the
     * show_vchtemp_ref branch of confirmCallBack reads back.
     */
    private static final String VCH_TEMPLATE_REF = "VCH_TEMPLATE_REF";
    /**
     * Page-cache key for the serialized map from model primary key to the page id of the editor
     * tab opened for it.
     */
    private static final String PAGEID = "pageid";
    private static final Log logger = LogFactory.getLog(FahExtDataModelTreeList.class);
    /**
     * Operation keys compared with FormOperate.getOperateKey() in beforeDoOperation and
     * afterDoOperation. NEW, COPY and DELETE also serve as confirm callback ids.
     */
    private static final String NEW = "new";
    private static final String COPY = "copydonothing";
    private static final String DELETE = "delmodel";
    private static final String PUBLISH = "publish";
    private static final String ENABLE = "enabledonothing";
    private static final String DISENABLE = "disenable";
    private static final String JSONEXAMPLE = "jsonexample";
    private static final String VIEWTABLENAME = "viewtablename";
    private static final String VERSIONRECORD = "versionrecord";
    private static final String EXPORT = "export";
    private static final String VIEW_MIGRATE_LOG = "viewmigratelog";
    /**
     * Tree node on which the add, edit and delete buttons are disabled.
     */
    private static final String DEFAULT_NODE_ID = "1012377";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Checks the license each time the list opens and shows a tip through the view.
        LicenseUtil.checkFahLicenseWithTips(this.getView());
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        // Every node except DEFAULT_NODE_ID enables the three buttons. Clicking that node disables
        // all three until another node is clicked.
        boolean enable = !DEFAULT_NODE_ID.equals(e.getNodeId());
        this.getView().setEnable(enable,BTNNEW, BTNEDIT, BTNDEL);
    }

    /**
     * Sets the tree model's query order to ascending id before a node reloads, so sibling entries
     * keep a stable order.
     */
    public void refreshNode(RefreshNodeEvent e) {
        final TreeListModel treeModel = (TreeListModel) this.getTreeModel();
        treeModel.getQueryParas().put("order", "id asc");
    }

    /**
     * Imports models from an uploaded zip. The user must first hold the checked permission on
     * fah_ext_datamodel for all orgs or at least one org; otherwise the upload is cancelled with
     * an error naming the entity.
     */
    public void upload(UploadEvent evt) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
                "2FMS=8GUFGGN", "fah_ext_datamodel", "0URT+QS1+LDR");
        // A null result, or one with neither all-org permission nor any permitted org, counts as
        // no permission.
        if (null == result || (!result.hasAllOrgPerm() && result.getHasPermOrgs().isEmpty())) {
            String billName = EntityMetadataCache.getDataEntityType("fah_ext_datamodel").getDisplayName().toString();
            String msg = String.format(ResManager.loadKDString("无“%1$s”的“迁入”权限，请联系管理员。",
                    "FahExtDataModelTreeList_56", "fi-ai-formplugin", new Object[0]), billName);
            this.getView().showErrorNotification(msg);
            evt.setCancel(true);
            return;
        }
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is processed, and an empty URL array does nothing.
        if (urls.length > 0) {
            String url = (String) urls[0];
            TempFileCache fileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            IDataMigrationLogHandler logHandler = new DataModelMigrationLogHandler();
            // Takes one new id from the t_fah_bgtask_log sequence as the task id, so that every
            // log entry of this import is grouped under one task.
            long taskId = DBServiceHelper.genLongIds("t_fah_bgtask_log", 1)[0];
            DataMigrationContext context = new DataMigrationContext(taskId, BackgroundTaskTypeEnum.Ext_DataModel_Migration_Import);
            ZipFormatMigrationHelper<DataModelCfg> migrationHelper = new ZipFormatMigrationHelper<>(context, logHandler);
            ZipFile zipFile = null;
            // The stream is closed by try-with-resources. zipFile is declared outside the try so
            // that finally can delete its backing file even after a failure.
            try (InputStream is = fileCache.getInputStream(url)) {
                zipFile = (ZipFile) migrationHelper.inputStreamToMigrationFile(is);
                // 解析迁移文件
                DataModelZipMigrationHandler migrationHandler = new DataModelZipMigrationHandler();
                // The same handler instance is passed in both handler roles that
                // parseMigrationFile takes.
                migrationHelper.parseMigrationFile(zipFile, migrationHandler, migrationHandler);
                // The task status picks the message: COMPLETED shows success; WAIN means the
                // import succeeded but publishing failed, shown as a tip for 10000; anything else
                // is a failure pointing to the migration log.
                TaskStatusEnum taskStatus = migrationHelper.getTaskContext().getTaskStatus();
                if (TaskStatusEnum.COMPLETED == taskStatus) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("外部数据模型迁入成功。", "FahExtDataModelTreeList_52", "fi-ai-formplugin", new Object[0]));
                } else if (TaskStatusEnum.WAIN == taskStatus) {
                    this.getView().showTipNotification(ResManager.loadKDString("外部数据模型迁入成功，发布失败，具体原因请查看迁入迁出日志。",
                            "FahExtDataModelTreeList_55", "fi-ai-formplugin", new Object[0]), 10000);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("外部数据模型迁入失败，具体原因请查看迁入迁出日志。",
                            "FahExtDataModelTreeList_54", "fi-ai-formplugin", new Object[0]));
                }
                this.refresh();
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("迁入外部数据模型失败：%s。",
                        "FahExtDataModelTreeList_51", "fi-ai-formplugin", new Object[0]), e.getMessage()));
            } finally {
                // zipFile is still null if converting the stream failed. A failure to delete the
                // file is only logged and does not hide the import result.
                if (zipFile != null) {
                    try {
                        FileUtils.delete(zipFile.getFile());
                    } catch (IOException e) {
                        logger.error(e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        switch (keyName) {
            // Reached only after confirmation, with exactly one selected model of the new kind;
            // old models are sent to the platform "delete" operation instead.
            case DELETE:
                Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
                // deleteModel returns a two-element array: index 0 is the set of model numbers
                // that succeeded, index 1 maps failed numbers to messages. The casts below depend
                // on that layout.
                Object[] message = DataModelDaoImpl.deleteModel(ids);
                // The ids are read from the selection before it is cleared. The list is refreshed
                // before the result is shown.
                this.refresh();
                this.clearSelection();
                this.showErrorMessage((Set<String>) message[0], (Map<String, String>) message[1],
                        ResManager.loadKDString("删除", "FahExtDataModelTreeList_0", "fi-ai-formplugin", new Object[0]));
                break;
            case PUBLISH:
                // 发布
                publish();
                // Refreshes after publishing so the list shows the new status and version label.
                this.refresh();
                break;
            case ENABLE:
                // 启用
                enable();
                this.refresh();
                break;
            case DISENABLE:
                // 禁用
                disEnable();
                this.refresh();
                break;
            case JSONEXAMPLE:
                // 快速生成 json 示例
                try {
                    // An IOException from jsonExample is only logged; the user sees no error for
                    // it.
                    jsonExample();
                } catch (IOException e) {
                    logger.error("jsonExample() error", e);
                }
                break;
            case VIEWTABLENAME:
                // 查看表名
                Object modelId = this.getSelectedRows().get(0).getPrimaryKeyValue();
                viewTableName(modelId);
                break;
            case VERSIONRECORD:
                // 版本记录
                versionRecord();
                break;
            case COPY:
                // In new-model mode without a license, the first pass has no COPY option variable:
                // it asks for confirmation and returns. confirmCallBack re-invokes COPY with the
                // variable set, so the second pass reaches copy().
                if (isNew()) {
                    RefObject<String> addConfirm = new RefObject<>();
                    if (!LicenseUtil.hasFahLicense() && !operateInfo.getOption().tryGetVariableValue(COPY, addConfirm)) {
                        String showMessage = ResManager.loadKDString("新版本外部数据接入需要购买会计事件库许可，否则后续流程无法使用，是否确认复制模型？", "FahExtDataModelTreeList_1",
                                "fi-ai-formplugin", new Object[0]);
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(COPY, this);
                        this.getView().showConfirm(showMessage, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                        return;
                    }
                    copy();
                    break;
                }

                // Old-model mode: beforeDoOperation has ensured the single selected row is an old
                // model, which opens in the ai_eventclass bill with the isCopy flag.
                final Object primaryKey = this.getSelectedRows().get(0).getPrimaryKeyValue();
                final BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("ai_eventclass");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setPkId(primaryKey);
                showParameter.setCustomParam("isCopy",true);
                showParameter.setHasRight(true);
                showParameter.setStatus(OperationStatus.EDIT);
                getView().showForm(showParameter);
                break;
            case EXPORT:
                export();
                break;
            default:
                break;
        }
    }

    /**
     * Exports the selected models as one zip. The whole export is refused if any selected model is
     * disabled. Otherwise the zip is built on local disk, stored in the temp file cache with
     * timeout argument 60, logged as a completed export task and downloaded.
     */
    private void export() {
        final Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
        QFilter filter = new QFilter("id", "in", ids);
        // Matches selected ids whose enable field is "0". A single match blocks the whole export,
        // e.g. three rows selected with one disabled exports nothing.
        filter.and(new QFilter("enable", "in", "0"));
        DynamicObjectCollection datas = QueryServiceHelper.query("fah_ext_datamodel", "id", filter.toArray());
        if (!datas.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("只有启用状态的模型才能迁出。",
                    "FahExtDataModelTreeList_30", "fi-ai-formplugin", new Object[0]));
            return;
        }
        // Fourteen-digit timestamp that makes each zip name unique to the second.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        final String currDateTime = dateFormat.format(new Date());
        final String zipFileName = String.format(ResManager.loadKDString("外部数据模型_%s.zip",
                "FahExtDataModelTreeList_49", "fi-ai-formplugin", new Object[0]), currDateTime);
        // A relative path, resolved against the process working directory. finally deletes it on
        // both success and failure.
        final File tmpZipFile = new File(zipFileName);
        final DataModelZipMigrationHandler migrationHandler = new DataModelZipMigrationHandler();
        // This helper gets no log handler, unlike the one in upload. The export log is written
        // directly through BgTaskLogDao below.
        final ZipFormatMigrationHelper<DataModelCfg> migrationHelper = new ZipFormatMigrationHelper<>(null);
        RequestContext requestContext = RequestContext.getOrCreate();
        // Creator is recorded as "userName:userId" inside the migration file.
        String creatorInfo = String.format("%s:%s", requestContext.getUserName(), requestContext.getCurrUserId());
        InputStream file = null;
        try {
            ZipFile zipFile = (ZipFile) migrationHelper.createMigrationFile(migrationHandler, tmpZipFile,
                    creatorInfo, this.getSelectedRows().getPrimaryKeyValues());
            // The stream is kept in the outer variable so finally can close it before the local
            // file is deleted.
            file = Files.newInputStream(zipFile.getFile().toPath());
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(zipFileName, file, 60);
            String msg = String.format(ResManager.loadKDString("外部数据模型迁出成功，编码如下：%s",
                    "FahExtDataModelTreeList_53", "fi-ai-formplugin", new Object[0]),
                    StringUtils.join(this.getSelectedRows().stream().map(ListSelectedRow::getNumber).toArray(), ", "));
            // Writes one log row at Info level for the completed export task.
            BgTaskLogDao.saveTaskLog(BackgroundTaskTypeEnum.Ext_DataModel_Migration_Export, TaskStatusEnum.COMPLETED, Collections.singletonList(new Object[]{LogLevelEnum.Info, TaskStatusEnum.COMPLETED, msg}));
            this.getView().download(url);
        } catch (Exception e) {
            // On failure, writes one Error row with the exception message and shows the same
            // message, so nothing is downloaded.
            BgTaskLogDao.saveTaskLog(BackgroundTaskTypeEnum.Ext_DataModel_Migration_Export, TaskStatusEnum.FAILURE, Collections.singletonList(new Object[]{LogLevelEnum.Error, TaskStatusEnum.FAILURE, e.getMessage()}));
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("迁出外部数据模型失败：%s。",
                    "FahExtDataModelTreeList_50", "fi-ai-formplugin", new Object[0]), e.getMessage()));
        } finally {
            // The stream is closed and the local zip deleted; a close failure is ignored.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    // 关闭失败时忽略
                }
            }
            FileUtils.deleteQuietly(tmpZipFile);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (VIEW_MIGRATE_LOG.equals(itemKey)) {
            ListShowParameter param = new ListShowParameter();
            param.setBillFormId("fah_bgtask_log");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCustomParam("tasktype", Arrays.asList(BackgroundTaskTypeEnum.Ext_DataModel_Migration_Export.getStringValue(),
                    BackgroundTaskTypeEnum.Ext_DataModel_Migration_Import.getStringValue()));
            this.getView().showForm(param);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        IFormView view = this.getView();
        Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
        String selectModel = null;
        // With nothing selected these checks are skipped, e.g. NEW with an empty selection goes
        // straight to the switch.
        if (ids.length > 0) {
            selectModel = checkNewAndOldModel(ids);
            if (StringUtils.isEmpty(selectModel)) {
                args.setCancel(true);
                return;
            }
            String message = ModelOperateMessage.getMessage(keyName);
            if (("old".equals(selectModel)) && !StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                args.setCancel(true);
                return;
            }
        }
        switch (keyName) {
            // Models cannot be added under the root node. In old mode the platform operation is
            // cancelled and ai_eventclass opens with the focused group id instead. In new mode
            // without a license, the first pass asks for confirmation; the "addnew" callback
            // re-invokes NEW with addConfirm set so the second pass continues.
            case NEW:
                TreeView treeview = view.getControl("treeview");
                String treeNode = treeview.getTreeState().getFocusNodeId();
                if (ROOT_ID.equals(treeNode)) {
                    view.showTipNotification(ResManager.loadKDString("请选择明细外部数据模型分组进行新增。", "FahExtDataModelTreeList_2", "fi-ai-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (!isNew()) {
                    args.setCancel(true);
                    final FormShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("ai_eventclass");
                    showParameter.setCustomParam("group_id", treeNode);
                    // closedCallBack only reacts to "isShowForCopy", so closing this form does not
                    // refresh the list.
                    showParameter.setCloseCallBack(new CloseCallBack(this, "oldModel"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setHasRight(true);
                    view.showForm(showParameter);
                } else {
                    RefObject<String> addConfirm = new RefObject<>();
                    if (!LicenseUtil.hasFahLicense() && !operateInfo.getOption().tryGetVariableValue("addConfirm",
                            addConfirm)) {
                        String message = ResManager.loadKDString("新版本外部数据接入需要购买会计事件库许可，否则后续流程无法使用，是否确认新建模型？", "FahExtDataModelTreeList_3", "fi-ai-formplugin", new Object[0]);
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("addnew", this);
                        view.showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                        args.setCancel(true);
                    }
                }
                break;
            case DELETE:
                // This repeats the first gate's check, which cancels an empty or null selection
                // for every key.
                if (StringUtils.isEmpty(selectModel)) {
                    args.setCancel(true);
                    return;
                }
                // Old models are removed by the platform "delete" operation, which is invoked here
                // while this operation is cancelled.
                if (("old".equals(selectModel))) {
                    {
                        this.getView().invokeOperation("delete");
                        args.setCancel(true);
                        return;
                    }
                }
                // Only one new model can be deleted at a time.
                if (ids.length > 1) {
                    view.showTipNotification(ResManager.loadKDString("不支持批量删除，请选择一个新模型。",
                            "FahExtDataModelTreeList_4", "fi-ai-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // A non-null map means voucher templates reference this model. The references are
                // shown and deletion stops.
                Map<Long, Set<String>> checkMap = DataModelDaoImpl.getCheckVchTemplateRefessrence(ids[0]);
                if (checkMap != null) {
                    DynamicObject model = QueryServiceHelper.queryOne("fah_ext_datamodel", "number",
                            new QFilter[]{new QFilter("id", "=", ids[0])});
                    this.showVchTemplateRefessrence(model, checkMap);
                    args.setCancel(true);
                    return;
                }
                // Ids of entries that still use the model. When there are any, they are passed as
                // JSON to the warning form and deletion stops.
                Set<Long> entryIds = DataModelDaoImpl.checkDataModelQuote(ids);
                if (entryIds.size() > 0) {
                    FormShowParameter parameters = new FormShowParameter();
                    parameters.getOpenStyle().setShowType(ShowType.Modal);
                    parameters.setFormId("fah_warring_message");
                    parameters.setCustomParam("isDataModelDelete", true);
                    parameters.setCustomParam("entryIds", SerializationUtils.toJsonString(entryIds));
                    view.showForm(parameters);
                    args.setCancel(true);
                    return;
                }
                // Always 1 here, because multi-selection was rejected above.
                int count = this.getSelectedRows().size();
                RefObject<String> afterConfirm = new RefObject<>();
                // On the first pass the afterconfirm variable is absent, so the prompt is shown
                // and the operation is cancelled. The DELETE callback re-invokes with afterconfirm
                // "true", so the second pass reaches break and afterDoOperation performs the
                // delete.
                if (!operateInfo.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                    String message = String.format(ResManager.loadKDString("删除选中的“%1$s”条记录后将无法恢复，确定要删除该记录吗？", "FahExtDataModelTreeList_5",
                            "fi-ai-formplugin", new Object[0]), count);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELETE, this);
                    view.showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBacks);
                    args.setCancel(true);
                    return;
                }
                break;
            case PUBLISH:
                // Publishing handles exactly one row; publish() reads only index 0.
                if ((this.getSelectedRows().size()) != 1) {
                    view.showTipNotification(ResManager.loadKDString("仅支持单选发布数据。", "FahExtDataModelTreeList_6",
                            "fi-ai-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            case JSONEXAMPLE:
                if (this.getSelectedRows().size() != 1) {
                    view.showTipNotification(ResManager.loadKDString("请选择一条数据导出。", "FahExtDataModelTreeList_7",
                            "fi-ai-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            case VIEWTABLENAME:
                if (this.getSelectedRows().size() != 1) {
                    view.showTipNotification(ResManager.loadKDString("请选择一条数据查看表名。",
                            "FahExtDataModelTreeList_8", "fi-ai-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Table names exist only for published models, so a missing or unpublished model
                // cancels with an error.
                Object modelId = this.getSelectedRows().get(0).getPrimaryKeyValue();
                DynamicObject model = QueryServiceHelper.queryOne("fah_ext_datamodel", "status",
                        new QFilter[]{new QFilter("id", "=", modelId)});
                if (model == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("模型不存在。", "FahExtDataModelTreeList_9",
                            "fi-ai-formplugin", new Object[0]));
                    args.setCancel(true);
                    // break here has the same effect as return, because nothing follows the
                    // switch.
                    break;
                }
                if (model.getString("status").equals(StatusEnum.UNPUBLISHED.getCode())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("只有已发布的模型，才能查看表名。",
                            "FahExtDataModelTreeList_10", "fi-ai-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case COPY:
                // Copying needs one row whose model kind matches the current mode: new mode copies
                // only new models, old mode only old ones.
                if ((this.getSelectedRows().size()) != 1) {
                    view.showTipNotification(ResManager.loadKDString("请选择一条数据复制。",
                            "FahExtDataModelTreeList_11", "fi-ai-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                Object primaryKey = this.getSelectedRows().get(0).getPrimaryKeyValue();
                if (isNew()) {
                    if (!DataModelDaoImpl.isNewModel(primaryKey)) {
                        view.showTipNotification(ResManager.loadKDString("仅支持复制、新增新模型。", "FahExtDataModelTreeList_12", "fi-ai-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                } else {
                    if (DataModelDaoImpl.isNewModel(primaryKey)) {
                        view.showTipNotification(ResManager.loadKDString("只允许复制、新增旧模型。",
                                "FahExtDataModelTreeList_13", "fi-ai-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        if (DELETE.equals(event.getCallBackId())) {
            if (result == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation(DELETE, operateOption);
            }
        } else if (event.getCallBackId().equals("show_vchtemp_ref")) {
            if (MessageBoxResult.Yes.equals(result)) {
                // 查看凭证模板引用数据
                final FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("fah_vchtemplate_fldref");
                // Passes on the Base64 string that showVchTemplateRefessrence stored, unchanged.
                parameter.setCustomParam("map", this.getPageCache().get(VCH_TEMPLATE_REF));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
            }
        } else if ("addnew".equals(event.getCallBackId())) {
            if (result == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("addConfirm", "true");
                this.getView().invokeOperation(NEW, operateOption);
            }
        } else if (COPY.equals(event.getCallBackId())) {
            if (result == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(COPY, "true");
                this.getView().invokeOperation(COPY, operateOption);
            }
        }
    }

    /**
     * The global parameter decides whether NEW and COPY take the new-model path or the
     * ai_eventclass path.
     */
    private boolean isNew() {
        return ParamUtils.useNewExtDataModel();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNNEW);
        Toolbar toolbarAp = this.getControl("toolbarap");
        toolbarAp.addUploadListener(this);
    }

    /**
     * Runs two exists queries on the selected ids: one for new-app models, one for old-app models.
     * It returns NEW ("new") or "old" when only one kind is found. It returns null when both are
     * found (after a tip) or when neither is found, e.g. ids {a new, b old} gives both and returns
     * null.
     */
    private String checkNewAndOldModel(Object[] ids) {
        QFilter qFilterNew = new QFilter("id", "in", ids);
        qFilterNew.and(new QFilter("appversion", "=", String.valueOf(AppVersionEnum.NEW_APP.getCode())));
        final QFilter qFilterOld = new QFilter("id", "in", ids);
        qFilterOld.and(new QFilter("appversion", "=", String.valueOf(AppVersionEnum.OLD_APP.getCode())));
        boolean isExistNew = false, isExistOld = false;
        String selectModel = null;
        if (QueryServiceHelper.exists("fah_ext_datamodel", new QFilter[]{qFilterNew})) {
            isExistNew = true;
            selectModel = NEW;
        }
        if (QueryServiceHelper.exists("fah_ext_datamodel", new QFilter[]{qFilterOld})) {
            isExistOld = true;
            selectModel = "old";
        }
        if (isExistNew && isExistOld) {
            this.getView().showTipNotification(ResManager.loadKDString("新旧模型不能同时操作。", "FahExtDataModelTreeList_14",
                    "fi-ai-formplugin", new Object[0]));
            return null;
        }
        return selectModel;
    }

    /**
     * Publishes the single selected model. If that row is unpublished it is published itself;
     * otherwise the unpublished record sharing its masterid is published. A null result means
     * success, a String is an error message, and a Map lists voucher template references.
     */
    private void publish() {
        Object idObj = this.getSelectedRows().getPrimaryKeyValues()[0];

        Long id = ObjectConverterFactory.getLong(idObj);
        DynamicObject obj = DataModelDaoImpl.loadSingleDataModelById(id);
        DynamicObject model;
        if (StatusEnum.UNPUBLISHED.getCode().equals(obj.getString("status"))) {
            model = obj;
        } else {
            model = DataModelDaoImpl.queryUnpublishedRecord(obj.getLong("masterid"));
        }
        Object publish = DataModelDaoImpl.publish(model);
        if (publish == null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "FahExtDataModelTreeList_15",
                    "fi-ai-formplugin", new Object[0]));
        } else if (publish instanceof String) {
            this.getView().showErrorNotification((String) publish);
        } else if (publish instanceof Map) {
            this.showVchTemplateRefessrence(model, (Map<Long, Set<String>>) publish);
        }
    }

    private void showVchTemplateRefessrence(DynamicObject model, Map<Long, Set<String>> result) {
        // Wraps the references in a one-entry map keyed by model number, so the reference form
        // receives the number and its references together.
        Map<String, Map<Long, Set<String>>> map = Collections.singletonMap(model.getString("number"),
                (Map<Long, Set<String>>) result);
        // Stores the map in the page cache because the confirm callback runs in a later request
        // and reads it back from there.
        this.getPageCache().put(VCH_TEMPLATE_REF, SerializationUtils.serializeToBase64(map));
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("show_vchtemp_ref", this);
        // Relabels the dialog buttons as Close and View template reference. Only a Yes result
        // opens the reference form in confirmCallBack.
        final Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("关闭", "FahExtDataModelTreeList_16", "fi-ai-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("查看模板引用", "FahExtDataModelTreeList_17", "fi-ai-formplugin", new Object[0]));
        String msg = ExtDataModelUtils.getMsgOfResult(result, model.getString("number"));
        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel,
                ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    /**
     * An empty error map gives one success toast, even when successSet is also empty. A single
     * failure with no successes gives that message as an error toast. Any other mix opens
     * bos_operationresult, e.g. 3 successes and 2 failures give a title reporting 5 records, 3
     * succeeded, 2 failed, plus two "number：message" lines.
     */
    private void showErrorMessage(Set<String> successSet, Map<String, String> errorMap, String opName) {
        if (errorMap.isEmpty()) {
            String successMsg = String.format(ResManager.loadKDString("%s成功。",
                    "FahExtDataModelTreeList_19", "fi-ai-formplugin", new Object[0]), opName);
            this.getView().showSuccessNotification(successMsg);
            return;
        }
        if (successSet.isEmpty() && errorMap.size() == 1) {
            for (String value : errorMap.values()) {
                this.getView().showErrorNotification(value);
            }
            return;
        }
        String titleMsg = ResManager.loadKDString("共“%1$s”条数据，“%2$s”成功“%3$s”条，失败“%4$s”条。",
                "FahExtDataModelTreeList_20", "fi-ai-formplugin", new Object[0]);
        String title = String.format(titleMsg, successSet.size() + errorMap.size(), opName,
                successSet.size(), errorMap.size());
        List<String> list = new LinkedList<>();
        for (Map.Entry<String, String> entry : errorMap.entrySet()) {
            StringBuilder sb = new StringBuilder();
            sb.append(entry.getKey()).append("：").append(entry.getValue());
            list.add(sb.toString());
        }
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("title", title);
        parameters.setCustomParam("errorMsg", list);
        this.getView().showForm(parameters);
    }

    /**
     * Enables the selected models one at a time under a distributed lock keyed by model number.
     * Models that are not published, or already have enable "1", are added to errorMap; those with
     * enable "0" are switched. One summary is shown at the end through showErrorMessage.
     */
    private void enable() {
        final Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
        DynamicObject model;
        final Map<String, String> errorMap = new HashMap<>();
        final Set<String> successSet = new HashSet<>();
        for (Object id : ids) {
            model = DataModelDaoImpl.loadSingleDataModelById(ObjectConverterFactory.getLong(id));
            String lockKey = getLockKey(model.getString("number"));
            // try-with-resources releases the lock at the end of each iteration, including on
            // continue. A lock that cannot be taken stops the loop with an exception, so no
            // summary is shown.
            try (DLock lock = DLock.create(lockKey).fastMode()) {
                if (!lock.tryLock()) {
                    throw new KDBizException(ResManager.loadKDString("分布式事务锁加锁失败。", "FahExtDataModelTreeList_23", "fi-ai-formplugin", new Object[0]));
                }
                if (!model.getString("status").equals(StatusEnum.PUBLISHED.getCode())) {
                    errorMap.put(model.getString("number"), ResManager.loadKDString("只有发布状态的模型才能启用。",
                            "FahExtDataModelTreeList_21", "fi-ai-formplugin", new Object[0]));
                    continue;
                }
                if (model.getString("enable").equals("1")) {
                    errorMap.put(model.getString("number"), ResManager.loadKDString("数据已为启用状态。",
                            "FahExtDataModelTreeList_22", "fi-ai-formplugin", new Object[0]));
                    continue;
                }
                if (model.getString("enable").equals("0")) {
                    DataModelDaoImpl.switchEnable("1", ObjectConverterFactory.getLong(id));
                }
                successSet.add(model.getString("number"));
            } catch (Exception e) {
                throw e;
            }
        }
        this.showErrorMessage(successSet, errorMap, ResManager.loadKDString("启用", "FahExtDataModelTreeList_24", "fi-ai-formplugin", new Object[0]));
    }

    /**
     * Disables the selected models under the same per-number lock as enable. enable "0" counts as
     * an error. A published model with enable "1" is switched to "0". Every other model is still
     * added to successSet without a switch call.
     */
    private void disEnable() {
        final Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
        DynamicObject model;
        final Map<String, String> errorMap = new HashMap<>();
        final Set<String> successSet = new HashSet<>();
        for (Object id : ids) {
            model = DataModelDaoImpl.loadSingleDataModelById(ObjectConverterFactory.getLong(id));
            String lockKey = getLockKey(model.getString("number"));
            try (DLock lock = DLock.create(lockKey).fastMode()) {
                if (!lock.tryLock()) {
                    throw new KDBizException(ResManager.loadKDString("分布式事务锁加锁失败。", "FahExtDataModelTreeList_23", "fi-ai-formplugin", new Object[0]));
                }
                if (model.getString("enable").equals("0")) {
                    errorMap.put(model.getString("number"),
                            ResManager.loadKDString("数据已为禁用状态。", "FahExtDataModelTreeList_25",
                                    "fi-ai-formplugin", new Object[0]));
                    continue;
                }
                if (model.getString("status").equals(StatusEnum.PUBLISHED.getCode()) && model.getString("enable").equals("1")) {
                    DataModelDaoImpl.switchEnable("0", ObjectConverterFactory.getLong(id));
                }
                successSet.add(model.getString("number"));
            } catch (Exception e) {
                throw e;
            }
        }
        this.showErrorMessage(successSet, errorMap,
                ResManager.loadKDString("禁用", "FahExtDataModelTreeList_26", "fi-ai-formplugin", new Object[0]));
    }

    /**
     * Both enable and disEnable build the same key for a model, e.g. number M001 gives
     * "lockKey$datamodel$M001", so the two cannot run on it at once.
     */
    private static String getLockKey(String number) {
        return "lockKey$datamodel$" + number;
    }

    /**
     * Builds a sample JSON document for the selected model, pretty-printed with null fields kept.
     * It is saved as UTF-8 text in the temp file cache with timeout argument 500 and opened by
     * URL. If the model row is not found, nothing happens.
     */
    public void jsonExample() throws IOException {
        Long primaryKey = (Long) this.getSelectedRows().get(0).getPrimaryKeyValue();
        DynamicObject eventClass = QueryServiceHelper.queryOne("fah_ext_datamodel",
                "number,name", new QFilter[]{new QFilter("id", "=", primaryKey)});
        if (null != eventClass) {
            JSONObject rootJson = DataModelUtils.buildJsonTemplate(primaryKey, 1);

            String dataModelJson = JSON.toJSONString(rootJson, SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue);
            // Each "\n" in the text is rewritten as "\r\n", e.g. "{\n" becomes "{\r\n".
            dataModelJson = dataModelJson.replaceAll("(?!\\r)\\n", "\r\n");
            // The file name combines the model name and number.
            String fileName = String.format(ResManager.loadKDString("%1$s_%2$s_Json导出格式示例.txt",
                    "FahExtDataModelTreeList_27", "fi-ai-formplugin", new Object[0]),
                    eventClass.getString("name"), eventClass.getString("number"));
            try (InputStream input = new ByteArrayInputStream(dataModelJson.getBytes(StandardCharsets.UTF_8))) {
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().
                        saveAsUrl(fileName, input, 500);
                this.getView().openUrl(url);
            } catch (Exception e) {
                logger.error("jsonExample() error", e);
            }
        }
    }

    /**
     * Shows the model's table names in a modal fah_ext_datatable form, with the model id passed as
     * the "id" parameter.
     */
    public void viewTableName(Object modelId) {
        FormShowParameter viewTableName = new FormShowParameter();
        viewTableName.setFormId("fah_ext_datatable");
        viewTableName.getOpenStyle().setShowType(ShowType.Modal);
        viewTableName.setCustomParam("id", modelId);
        this.getView().showForm(viewTableName);
    }

    public void versionRecord() {
        FormShowParameter versionRecord = new FormShowParameter();
        versionRecord.setFormId("fah_ext_model_hist");
        versionRecord.getOpenStyle().setShowType(ShowType.Modal);
        // The selected ids go to the history form as a JSON array under the key "idArrey", and the
        // form opens read-only.
        versionRecord.setCustomParam("idArrey", SerializationUtils.toJsonString(this.getSelectedRows().getPrimaryKeyValues()));
        versionRecord.setStatus(OperationStatus.VIEW);
        this.getView().showForm(versionRecord);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String keyName = (((Control) evt.getSource()).getKey());
        if (BTNNEW.equals(keyName)) {
            TreeView treeview = this.getView().getControl("treeview");
            String treeNode = treeview.getTreeState().getFocusNodeId();
            if (!ROOT_ID.equals(treeNode)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持在根节点增加外部数据模型分组。",
                        "FahExtDataModelTreeList_28", "fi-ai-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * New-model copy opens the first selected model in fah_ext_datamodel with the isCopy flag.
     */
    private void copy() {
        final Object primaryKey = this.getSelectedRows().get(0).getPrimaryKeyValue();
        this.isShowForCopy(true, primaryKey);
    }

    /**
     * Opens fah_ext_datamodel for an existing model, or shows an error if its id no longer exists.
     * For editing (isCopy false), a cached page id whose view is still alive is reused so the open
     * tab is brought back instead of duplicated. Copies always get a fresh page that is not
     * cached. Closing either reaches closedCallBack, which refreshes the list.
     */
    private void isShowForCopy(boolean isCopy, Object primaryKey) {
        DynamicObjectCollection dyns = QueryServiceHelper.query("fah_ext_datamodel",
                "id", new QFilter[]{new QFilter("id", "=", primaryKey)});
        if (dyns != null && !dyns.isEmpty()) {
            final FormShowParameter showParameter = new BillShowParameter();
            Map<Object, String> pageIdMap = getPageId();
            String pageId = pageIdMap.get(primaryKey);
            if (!isCopy && !StringUtils.isEmpty(pageId) && this.getView().getViewNoPlugin(pageId) != null) {
                showParameter.setPageId(pageId);
            }
            showParameter.setFormId("fah_ext_datamodel");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("id", primaryKey);
            if (isCopy) {
                showParameter.setCustomParam("isCopy", true);
            }
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setHasRight(true);
            showParameter.setCloseCallBack(new CloseCallBack(this, "isShowForCopy"));
            this.getView().showForm(showParameter);
            if (!isCopy) {
                // The page id is read after showForm so the id the platform assigned is cached.
                pageIdMap.put(primaryKey, showParameter.getPageId());
                cachePageId(pageIdMap);
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("模型不存在。", "FahExtDataModelTreeList_9",
                    "fi-ai-formplugin", new Object[0]));
        }
    }

    /**
     * Returns the cached primary-key-to-page-id map, or caches and returns a new empty map when
     * the cache entry is missing or empty. Callers that add to it must call cachePageId again to
     * keep the change.
     */
    private Map<Object, String> getPageId() {
        final Map<Object, String> pageIdMap;
        if (!StringUtils.isEmpty(this.getPageCache().get(PAGEID))) {
            pageIdMap = (Map<Object, String>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(PAGEID));
        } else {
            pageIdMap = new HashMap<>();
            cachePageId(pageIdMap);
        }
        return pageIdMap;
    }

    private void cachePageId(Map<Object, String> pageIdMap) {
        this.getPageCache().put(PAGEID, SerializationUtils.serializeToBase64(pageIdMap));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("isShowForCopy".equals(closedCallBackEvent.getActionId())) {
            // Only editors opened through isShowForCopy trigger a reload.
            this.refresh();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
        BillList billList = this.getControl("BillListAp");
        if ("number".equals(hyperClick.getFieldName())) {
            args.setCancel(true);
            Object primaryKey = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            DynamicObject dataModel = QueryServiceHelper.queryOne("fah_ext_datamodel",
                    "appversion", new QFilter[]{new QFilter("id", "=", primaryKey)});
            if (dataModel == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("模型不存在。", "FahExtDataModelTreeList_9",
                        "fi-ai-formplugin", new Object[0]));
                return;
            }
            // appversion is read as a string and converted to a byte before it is compared with
            // the enum's code.
            byte appVersion = ObjectConverterFactory.getByte(dataModel.getString("appversion"));
            if (appVersion == AppVersionEnum.OLD_APP.getCode() ) {
                final BillShowParameter showParameter = new BillShowParameter();
                Map<Object, String> pageIdMap = getPageId();
                String pageId = pageIdMap.get(primaryKey);
                if (!StringUtils.isEmpty(pageId) && this.getView().getViewNoPlugin(pageId) != null) {
                    showParameter.setPageId(pageId);
                }
                showParameter.setFormId("ai_eventclass");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setPkId(primaryKey);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
                pageIdMap.put(primaryKey, showParameter.getPageId());
                cachePageId(pageIdMap);
            } else {
                isShowForCopy(false, primaryKey);
            }
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter filter = new QFilter("appversion", "=", ObjectConverterFactory.getCharacter(AppVersionEnum.NEW_APP.getCode()));
        QFilter filter1 = new QFilter("latestversion", "=", "1");
        filter1.and(new QFilter("status", "=", StatusEnum.PUBLISHED.getCode()));
        filter1.or(new QFilter("versionnum", "=", 1)
                .and(new QFilter("status", "=", StatusEnum.UNPUBLISHED.getCode())));
        filter.and(filter1);
        filter.or(new QFilter("appversion", "=", ObjectConverterFactory.getCharacter(AppVersionEnum.OLD_APP.getCode())));
        e.getQFilters().add(filter);
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the list's data provider so each loaded page gets the computed versionname
        // column.
        args.setListDataProvider(new MyListDataProvider());
    }

    /**
     * After each page is loaded, it adds a string versionname property to the row type and fills
     * it: empty for old-app rows, the "unpublished" label for unpublished rows, and otherwise
     * versionnum, e.g. 3 shows as 3.
     */
    private static class MyListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            // The property is added to the row type of the returned collection so that
            // set("versionname", …) works on every row of this page.
            rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("versionname", String.class, ""));
            for (DynamicObject row : rows) {
                if (row.getString("appversion").equals(String.valueOf(AppVersionEnum.OLD_APP.getCode()))) {
                    row.set("versionname", "");
                } else if (StatusEnum.UNPUBLISHED.getCode().equals(row.getString("status"))) {
                    row.set("versionname", ResManager.loadKDString("未发布", "FahExtDataModelTreeList_29",
                            "fi-ai-formplugin", new Object[0]));
                } else {
                    row.set("versionname", row.getInt("versionnum"));
                }
            }
            return rows;
        }
    }

    private void refresh() {
        // Reloads the whole tree list view, not only the focused node.
        this.getTreeListView().refresh();
    }
}
