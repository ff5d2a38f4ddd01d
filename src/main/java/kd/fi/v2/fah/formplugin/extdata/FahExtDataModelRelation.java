/*
 * Backs the form that links an external data model and a preceding external data model through one
 * field on each, plus a prestatus value. In edit mode, loading caches the original master ids and
 * prestatus and fills the two display fields as "number,name". The display fields open a modal
 * selector whose close callback writes the field number and its display text back. Model changes
 * are rejected when both sides share a master, and the field display is cleared when a master
 * changes. Save checks for a conflicting prestatus, a duplicate field pair and mismatched field
 * types. In edit mode it then cancels and asks for confirmation, and a confirmed save deletes the
 * old event block using the cached values.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.util.EventObject;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.utils.LicenseUtil;

/**
 * kd.fi.v2.fah.formplugin.extdata.FahExtDataModelRelation
 * 检测前置事件字段关系界面
 */
public class FahExtDataModelRelation extends AbstractFormPlugin implements Consumer<BeforeF7ViewDetailEvent> {
    /**
     * Page-cache keys. The values are written only by afterBindData in edit mode and read by
     * beforeDoOperation on the confirmed pass, so they hold what the record had when the form
     * loaded, not later user edits.
     */
    private static final String DATAMODELMASTERID = "dataModelMasterId";
    private static final String PREDATAMODELMASTERID = "preDataModelMasterId";
    private static final String PRESTATUS = "prestatus";

    @Override
    public void initialize() {
        super.initialize();
        // Without these registrations beforeClick and click would never receive events from the
        // two display fields.
        addClickListeners("datafieldshow", "predatafieldshow");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit dataModel = this.getView().getControl("datamodel");
        // This plugin is itself the Consumer for view-detail on both basedata fields, so accept
        // serves both and finds the right field from the source control's key.
        dataModel.addBeforeF7ViewDetailListener(this);
        BasedataEdit preDataModel = this.getView().getControl("predatamodel");
        preDataModel.addBeforeF7ViewDetailListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only edit mode reads the stored values; the casts below assume both basedata fields are
        // already filled.
        if (isEdit()) {
            Long dataModelId = ((DynamicObject) this.getModel().getValue("datamodel")).getLong("masterid");
            Long preDataModelId = ((DynamicObject) this.getModel().getValue("predatamodel")).getLong("masterid");
            this.getPageCache().put(DATAMODELMASTERID, String.valueOf(dataModelId));
            this.getPageCache().put(PREDATAMODELMASTERID, String.valueOf(preDataModelId));
            this.getPageCache().put(PRESTATUS, String.valueOf(this.getModel().getValue(PRESTATUS)));
            String dataModelNumber = (String) this.getModel().getValue("datafield");
            ORM orm = ORM.create();
            // Looks up the field name by number across all entries whose model has this master id,
            // ordered by status then version number descending with a limit of one. Example: field
            // "amt" named "Amount" shows "amt,Amount"; with no matching entry only "amt" is shown.
            DynamicObjectCollection datamodel = orm.query("fah_ext_dataentry",
                    "id,name",
                    new QFilter[]{new QFilter("model.masterid", "=", dataModelId)
                            .and(new QFilter("number", "=", dataModelNumber))},
                    "model.status desc,model.versionnum desc", 1);
            if (!datamodel.isEmpty()) {
                this.getModel().setValue("datafieldshow", dataModelNumber + "," + ((DynamicObject) datamodel.get(0)).getString("name"));
            } else {
                this.getModel().setValue("datafieldshow", dataModelNumber);
            }

            String preDataModelNumber = (String) this.getModel().getValue("predatafield");
            DynamicObjectCollection preDatamodel = orm.query("fah_ext_dataentry",
                    "id,name",
                    new QFilter[]{new QFilter("model.masterid", "=", preDataModelId)
                            .and(new QFilter("number", "=", preDataModelNumber))},
                    "model.status desc,model.versionnum desc", 1);
            if (!preDatamodel.isEmpty()) {
                this.getModel().setValue("predatafieldshow", preDataModelNumber + "," + ((DynamicObject) preDatamodel.get(0)).getString("name"));
            } else {
                this.getModel().setValue("predatafieldshow", preDataModelNumber);
            }
            // The display values set above would otherwise mark the form as changed right after
            // loading.
            this.getView().getModel().setDataChanged(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change-set entry is read, which is enough for single header fields.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        IDataModel iDataModel = this.getModel();
        if ("datamodel".equals(propertyName)) {
            // Master ids are compared rather than objects, so two versions of the same model count
            // as the same model and are refused.
            if (newValue != null && iDataModel.getValue("predatamodel") != null &&
                    ((DynamicObject) newValue).getLong("masterid") == ((DynamicObject) iDataModel.getValue("predatamodel")).getLong("masterid")) {
                this.getView().showTipNotification(ResManager.loadKDString("外部数据模型与前置外部数据模型不能设置为同一模型。", "FahExtDataModelRelation_0", "fi-ai-formplugin"));
                // Restoring the old value fires propertyChanged again for this same field.
                iDataModel.setValue("datamodel", oldValue);
            } else {
                // The chosen field belongs to a model master, so its display is cleared when the
                // master changes or either value is null; switching to another version of the same
                // master keeps it.
                if (newValue == null || oldValue == null || ((DynamicObject) newValue).getLong("masterid") != ((DynamicObject) oldValue).getLong("masterid")) {
                    iDataModel.setValue("datafieldshow", null);
                }
            }
        } else {
            // Same rules as above, mirrored for the preceding model and its field display.
            if ("predatamodel".equals(propertyName)) {
                if (newValue != null && iDataModel.getValue("datamodel") != null &&
                        ((DynamicObject) newValue).getLong("masterid") == ((DynamicObject) iDataModel.getValue("datamodel")).getLong("masterid")) {
                    this.getView().showTipNotification(ResManager.loadKDString("外部数据模型与前置外部数据模型不能设置为同一模型。", "FahExtDataModelRelation_0", "fi-ai-formplugin"));
                    iDataModel.setValue("predatamodel", oldValue);
                } else {
                    if (newValue == null || oldValue == null || ((DynamicObject) newValue).getLong("masterid") != ((DynamicObject) oldValue).getLong("masterid")) {
                        iDataModel.setValue("predatafieldshow", null);
                    }
                }
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Cancelling here stops click from running, and click reads the model value without a null
        // check.
        String key = ((Control) evt.getSource()).getKey();
        if ("datafieldshow".equals(key)) {
            if (this.getModel().getValue("datamodel") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择外部数据模型。", "FahExtDataModelRelation_1", "fi-ai-formplugin"));
                evt.setCancel(true);
            }
        } else {
            if ("predatafieldshow".equals(key) && this.getModel().getValue("predatamodel") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择前置外部数据模型。", "FahExtDataModelRelation_2", "fi-ai-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        RefObject<String> afterConfirm = new RefObject();
        // The "afterconfirm" variable is set only by confirmCallBack. That second pass skips all
        // checks and lets the save go ahead.
        if (operateInfo.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
            if (this.isEdit()) {
                // Uses the values cached at load time, not the current form values, because the
                // user may have changed the models or prestatus before saving.
                DataModelDaoImpl.deleteEventBlock(Long.parseLong(this.getPageCache().get(PREDATAMODELMASTERID)), Long.parseLong(this.getPageCache().get(DATAMODELMASTERID)),
                        this.getPageCache().get(PRESTATUS));
            }
        } else {
            // Only Save operations are checked; any other operation passes through unchanged.
            if (operateInfo instanceof Save) {
                LicenseUtil.checkFahLicenseWithTips(this.getView());
                Long dataModelMasterId = ((DynamicObject) this.getModel().getValue("datamodel")).getLong("masterid");
                String fieldNumber = (String) this.getModel().getValue("datafield");
                Long predataModelMasterId = ((DynamicObject) this.getModel().getValue("predatamodel")).getLong("masterid");
                String preFieldNumber = (String) this.getModel().getValue("predatafield");
                String prestatus = (String) this.getModel().getValue(PRESTATUS);
                // First check: a row with the same master and preceding master but a different
                // prestatus. Example: a stored row (A, B, X) makes saving (A, B, Y) fail, while
                // saving (A, B, X) passes this check.
                SqlBuilder checkSql = new SqlBuilder();
                checkSql.append("select fid from t_ai_preevent where fid = ?", new Object[]{dataModelMasterId})
                        .append(" and fpreeventclass = ?", new Object[]{predataModelMasterId})
                        .append(" and fprestatus <> ?", new Object[]{prestatus});
                // In edit mode both checks exclude the record's own entry id, so the record does
                // not clash with itself. The same builder is appended to both queries.
                SqlBuilder excludeSql = new SqlBuilder();
                excludeSql.append(" and fentryid <> ?", new Object[]{this.getModel().getValue("id")});
                if (this.isEdit()) {
                    checkSql.appendSqlBuilder(excludeSql);
                }

                DataSet preEventData = DataModelDaoImpl.checkRelation(this.getClass().getName(), checkSql);
                Throwable preEventFailure = null;

                // The try/finally closes the DataSet on every path, including the early return. If
                // the body threw, a failure while closing is attached to that exception as
                // suppressed.
                try {
                    if (preEventData.hasNext()) {
                        this.getView().showTipNotification(ResManager.loadKDString("相同的模型和前置模型仅支持配置一种状态。", "FahExtDataModelRelation_3", "fi-ai-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                } catch (Throwable caught) {
                    preEventFailure = caught;
                    throw caught;
                } finally {
                    if (preEventData != null) {
                        if (preEventFailure != null) {
                            try {
                                preEventData.close();
                            } catch (Throwable suppressed) {
                                preEventFailure.addSuppressed(suppressed);
                            }
                        } else {
                            preEventData.close();
                        }
                    }

                }

                // Second check: the same two masters already linked through the same pair of field
                // numbers.
                checkSql = new SqlBuilder();
                checkSql.append("select fid from t_ai_preevent where fid = ?", new Object[]{dataModelMasterId})
                        .append(" and fpreeventclass = ?", new Object[]{predataModelMasterId})
                        .append(" and fevtfield = ?", new Object[]{fieldNumber})
                        .append(" and fpreevtfield = ?", new Object[]{preFieldNumber});
                if (this.isEdit()) {
                    checkSql.appendSqlBuilder(excludeSql);
                }

                DataSet fieldRelationData = DataModelDaoImpl.checkRelation(this.getClass().getName(), checkSql);
                Throwable fieldRelationFailure = null;
                try {
                    if (fieldRelationData.hasNext()) {
                        this.getView().showTipNotification(ResManager.loadKDString("同样的字段关系在两个模型之间仅支持配置一次。", "FahExtDataModelRelation_4", "fi-ai-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                } catch (Throwable caught) {
                    fieldRelationFailure = caught;
                    throw caught;
                } finally {
                    if (fieldRelationData != null) {
                        if (fieldRelationFailure != null) {
                            try {
                                fieldRelationData.close();
                            } catch (Throwable suppressed) {
                                fieldRelationFailure.addSuppressed(suppressed);
                            }
                        } else {
                            fieldRelationData.close();
                        }
                    }

                }
                // getFieldType returns "" when a field is not found, so two missing fields compare
                // equal here; one missing and one found differ.
                String fieldType = this.getFieldType(dataModelMasterId, fieldNumber);
                String preFieldType = this.getFieldType(predataModelMasterId, preFieldNumber);
                if (!Objects.equals(fieldType, preFieldType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("关联字段的类型需要校验一致。", "FahExtDataModelRelation_5", "fi-ai-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // Loads the fah_ext_datamodel rows whose id equals each master id and writes them
                // into the form. The saved references therefore point to those rows, whichever
                // version the user had picked.
                DynamicObject dataModelForMasterid = BusinessDataServiceHelper.loadSingle("fah_ext_datamodel", new QFilter[]{new QFilter("id", "=", dataModelMasterId)});
                DynamicObject predatamodelForMasterid = BusinessDataServiceHelper.loadSingle("fah_ext_datamodel", new QFilter[]{new QFilter("id", "=", predataModelMasterId)});
                this.getModel().setValue("datamodel", dataModelForMasterid);
                this.getModel().setValue("predatamodel", predatamodelForMasterid);
                // In edit mode this pass always cancels and shows a wait-style OK/Cancel
                // confirmation. The edit is saved only when confirmCallBack re-invokes save; new
                // records save straight away.
                if (this.isEdit()) {
                    String message = ResManager.loadKDString("修改关系后，会按照新的关系进行校验，确认是否修改？", "FahExtDataModelRelation_6", "fi-ai-formplugin");
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("isEdit", this);
                    this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Wait, confirmCallBacks);
                    args.setCancel(true);
                }
            }
        }

    }

    /**
     * Joins model fields to event classes and keeps only the version flagged latest with status
     * 'C' for this master. It reads the first distinct fdatatype for the field number and returns
     * "" when there is none.
     */
    private String getFieldType(Long dataModelMasterId, String fieldNumber) {
        SqlBuilder checkSql = new SqlBuilder();
        checkSql.append(" SELECT DISTINCT field.fdatatype fdatatype FROM t_fah_ext_modflds field")
                .append(" INNER JOIN t_ai_eventclass eventclass ON field.fmodelid =eventclass.fid")
                .append(" WHERE eventclass.fmasterid =?", new Object[]{dataModelMasterId})
                .append(" AND (eventclass.flatestversion = '1' AND eventclass.fstatus = 'C') ")
                .append(" AND field.fnumber =?", new Object[]{fieldNumber});
        DataSet data = DataModelDaoImpl.checkRelation(this.getClass().getName(), checkSql);
        Throwable failure = null;
        try {
            return data.hasNext() ? (String) data.next().get("fdatatype") : "";
        } catch (Throwable caught) {
            failure = caught;
            throw caught;
        } finally {
            if (data != null) {
                if (failure != null) {
                    try {
                        data.close();
                    } catch (Throwable suppressed) {
                        failure.addSuppressed(suppressed);
                    }
                } else {
                    data.close();
                }
            }
        }
    }

    /**
     * On Yes, re-invokes save with "afterconfirm" so beforeDoOperation takes its first branch. Any
     * other result leaves the edit unsaved, since the first save was cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (StringUtils.equals("isEdit", evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("afterconfirm", "true");
            this.getView().invokeOperation("save", operateOption);
        }
    }

    /**
     * Reads the status the form was opened with, not whether the model holds data.
     */
    private boolean isEdit() {
        return OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus());
    }

    /**
     * Finds the id of the preferred version of the selected master, ordered by status then version
     * number descending. It loads that model through the DAO and passes it Base64-serialized to a
     * modal selector, along with the clicked control key. beforeClick has already cancelled the
     * click when the model is empty.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection dataModels;
        if ("datafieldshow".equals(key)) {
            dataModels = QueryServiceHelper.query("fah_ext_datamodel", "id",
                    new QFilter[]{new QFilter("masterid", "=", ((DynamicObject) dataModel.getValue("datamodel")).getLong("masterid"))},
                    "status desc,versionnum desc", 1);
        } else {
            if (!"predatafieldshow".equals(key)) {
                return;
            }
            dataModels = QueryServiceHelper.query("fah_ext_datamodel", "id",
                    new QFilter[]{new QFilter("masterid", "=", ((DynamicObject) dataModel.getValue("predatamodel")).getLong("masterid"))},
                    "status desc,versionnum desc", 1);
        }
        DynamicObject extDataModel = (DynamicObject) dataModels.get(0);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fah_ext_model_select");
        param.setCloseCallBack(new CloseCallBack(this, "FahExtDataModelRelation"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("CONTROL_KEY", key);
        param.setCustomParam("datamodel", SerializationUtils.serializeToBase64(DataModelDaoImpl.loadFromDBById(extDataModel.getLong("id"))));
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent backEvent) {
        super.closedCallBack(backEvent);
        // Only returns from the selector opened in click are handled; a null return, such as
        // closing without choosing, changes nothing.
        if ("FahExtDataModelRelation".equals(backEvent.getActionId()) && backEvent.getReturnData() != null) {
            String[] returnData = (String[]) SerializationUtils.fromJsonString((String) backEvent.getReturnData(), String[].class);
            if (returnData != null) {
                // Element 0 is the display control key sent as CONTROL_KEY; dropping its last four
                // characters gives the stored field key. Example: ["datafieldshow", "amt",
                // "Amount"] sets datafield to "amt" and datafieldshow to "amt,Amount".
                this.getModel().setValue(returnData[0].substring(0, returnData[0].length() - 4), returnData[1]);
                this.getModel().setValue(returnData[0], returnData[1] + "," + returnData[2]);
            }
        }
    }

    /**
     * Always cancels the built-in detail view and opens the preferred version of the same master
     * instead.
     */
    @Override
    public void accept(BeforeF7ViewDetailEvent evt) {
        evt.setCancel(true);
        Object dataModel = this.getModel().getValue(((BasedataEdit) evt.getSource()).getKey());
        // An empty field leaves the master id at 0, so the query below normally finds no row and
        // the error path runs.
        Long dataModelMasterId = 0L;
        if (dataModel != null) {
            dataModelMasterId = ((DynamicObject) dataModel).getLong("masterid");
        }
        DynamicObjectCollection dataModels = QueryServiceHelper.query("fah_ext_datamodel", "id",
                new QFilter[]{new QFilter("masterid", "=", dataModelMasterId)},
                "status desc,versionnum desc", 1);
        if (dataModels != null && !dataModels.isEmpty()) {
            // Opens that model in view mode on a new main tab, passing its id as a custom
            // parameter and granting access to the form.
            FormShowParameter showParameter = new BillShowParameter();
            Long dataModelId = ((DynamicObject) dataModels.get(0)).getLong("id");
            showParameter.setFormId("fah_ext_datamodel");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("id", dataModelId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("模型不存在。","FahExtDataModelRelation_7", "fi-ai-formplugin"));
        }

    }
}
