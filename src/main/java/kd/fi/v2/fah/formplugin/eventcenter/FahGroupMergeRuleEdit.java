/*
 * Drives the edit form for a voucher summary and merge rule. On new data it either fills the main
 * entry with one locked row per VchValueSetFieldEnum constant, or, when a "historydata" JSON
 * parameter is passed, rebuilds the header, the custom-field entry and the main entry from a
 * GroupAndMergeRuleModel and hides the save and revision-log buttons. Clicks on the custom merge
 * text and the value-expression text open modal forms, and closedCallBack writes their results
 * back into the model. Property changes keep must-input flags, dependent fields and each row's
 * srcfieldenable flag in step with the summary type and the grouping checkboxes. Before save,
 * grouping flags are reset for non-match types and changed existing records get ischange.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.constant.enums.event.VchSummaryTypeEnum;
import kd.fi.v2.fah.constant.enums.event.VchValueSetFieldEnum;
import kd.fi.v2.fah.models.event.mergerule.CustomSummaryFieldDto;
import kd.fi.v2.fah.models.groupmerge.CustomMergeFieldConfig;
import kd.fi.v2.fah.models.groupmerge.GroupAndMergeRuleModel;
import kd.fi.v2.fah.models.groupmerge.ReBuildFieldConfig;
import kd.fi.v2.fah.utils.LicenseUtil;

/**
 * @MethodName FahGroupMergeRuleEdit.java
 * @Description 核算目的-凭证事件-汇总合并规则UI插件
 */
public class FahGroupMergeRuleEdit extends AbstractFormPlugin {

    /**
     * 自定义字段汇总
     */
    private static final String CUSTOM_FIELD_SUMMARY = "customfieldsummary";
    /**
     * 自定义字段分录
     */
    private static final String CUSTOM_ENTRY_ENTITY = "customentryentity";
    /**
     * 自定义字段
     */
    private static final String CUSTOM_FIELD = "customfield";
    /**
     * 自定义字段描述
     */
    private static final String CUSTOM_FIELD_DESC = "customfielddesc";
    /**
     * 自定义字段-文本
     */
    private static final String CUSTOM_MERGE_FIELD = "custommergefield";
    /**
     * 自定义字段-英文
     */
    private static final String CUSTOM_FIELD_EN = "customfielden";

    /**
     * 自定义多单据汇总字段
     */
    private static final String FAH_CUSTOMSUMMARYFIELD = "fah_customsummaryfield";

    /**
     * 主表分录
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * 主表分路-源字段 文本
     */
    private static final String SRC_FIELD = "srcfield";

    /**
     * 主表分路-源字段 对应字段key
     */
    private static final String SRC_FIELDKEY = "srcfieldkey";

    /**
     * 主表分路-源字段 对应字段 类型
     */
    private static final String SRC_FIELD_DATATYPE = "datatype";

    /**
     * 主表分路-源字段 对应字段 是否可编辑
     */
    private static final String SRC_FIELD_ENABLE = "srcfieldenable";

    /**
     * 主表分路-取值表达式 文本
     */
    private static final String FIELD_SET = "fieldset";

    /**
     * 主表分路-取值表达式 实际取值
     */
    private static final String FIELD_SET_VAL = "fieldsetval";

    /**
     * 主表分路-取值表达式 值的类型
     */
    private static final String FIELD_SET_TYPE = "fieldsettype";

    /**
     * 汇总类型
     */
    private static final String SUMMARY_TYPE = "summarytype";

    /**
     * 分组字段-账务日期汇总
     */
    private static final String BOOK_DATE_SUMMARY = "bookdatesummary";

    /**
     * 分组字段-业务日期汇总
     */
    private static final String BIZ_DATE_SUMMARY = "bizdatesummary";

    /**
     * 分组字段-创建人汇总
     */
    private static final String CREATOR_SUMMARY = "creatorsummary";

    /**
     * 分组字段-单据编号汇总
     */
    private static final String BILL_NO_SUMMARY = "billnosummary";

    /**
     * 自定义字段-英文-是否启用
     */
    private static final String CUSTOM_FIELD_OP = "customfieldop";

    /**
     * Custom parameter key. A non-blank JSON value makes afterCreateNewData load a saved rule
     * instead of seeding default rows.
     */
    public static final String HISTORY_DATA = "historydata";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Without these listeners click() would never see the two text fields. Item clicks on
        // "tbmain" reach itemClick, which only calls super.
        addClickListeners(CUSTOM_MERGE_FIELD, FIELD_SET);
        addItemClickListeners("tbmain");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        IDataModel model = this.getModel();

        // Runs before any rows exist, so the must-input flags follow the default values of the two
        // checkboxes.
        this.setFieldMustInput();

        // Empties the main entry first, so the rows added by either branch below are the only
        // rows.
        model.deleteEntryData(ENTRY_ENTITY);

        String historyData = (String) this.getView().getFormShowParameter().getCustomParam(HISTORY_DATA);

        if (StringUtils.isBlank(historyData)) {
            // Adds one row per constant, in declaration order. Later code addresses rows by
            // VchValueSetFieldEnum.getIndex(), so that index has to match the row position created
            // here.
            for (VchValueSetFieldEnum fieldEnum : VchValueSetFieldEnum.values()) {
                int rowIndex = model.createNewEntryRow(ENTRY_ENTITY);
                model.setValue(SRC_FIELD, fieldEnum.getName(), rowIndex);//源字段
                getView().setEnable(false, rowIndex, SRC_FIELD);
                model.setValue(SRC_FIELDKEY, fieldEnum.getCode(), rowIndex);//对应字段描述
                model.setValue(SRC_FIELD_DATATYPE, String.valueOf(fieldEnum.getDataValueType().getCode()), rowIndex);//数据类型
            }
        } else {
            // When a history rule is shown, the save and revision-log buttons are hidden.
            getView().setVisible(Boolean.FALSE, "bar_save", "btn_revisionlog");
            // Order matters: the header is set first, then the custom entry (which also builds the
            // merge text), then the main entry rows.
            GroupAndMergeRuleModel ruleMode = JSON.parseObject(historyData, GroupAndMergeRuleModel.class);
            this.setHeaderFiled(ruleMode);
            this.setCustomMergeFiledEntry(ruleMode);
            this.setReBuildFiledEntry(ruleMode);
        }
    }

    /**
     * Copies the header values, storing the merge type as its code. The BitSet is read by
     * position: bit 0 book date, 1 business date, 2 creator, 3 bill number, 4 exchangerate, 5
     * unitprice, 6 dc, 7 custom field summary, 8 custom field op. BitSet.get returns false past
     * the set's length, so a shorter set leaves the later flags unchecked.
     */
    private void setHeaderFiled(GroupAndMergeRuleModel ruleMode) {

        IDataModel model = this.getModel();

        model.setValue("number", ruleMode.getNumber());
        model.setValue("name", ruleMode.getName());
        model.setValue("group", ruleMode.getAcctPurposeId());
        model.setValue("passtogl", ruleMode.getIsClearZeroAmount());
        model.setValue("description", ruleMode.getDescription());
        model.setValue(SUMMARY_TYPE, ruleMode.getMergeType().getCode());
        model.setValue(CUSTOM_FIELD_EN, ruleMode.getEntryMergeField());

        BitSet groupField = ruleMode.getGroupDimensionAndReCalField();
        model.setValue(BOOK_DATE_SUMMARY, groupField.get(0));
        model.setValue(BIZ_DATE_SUMMARY, groupField.get(1));
        model.setValue(CREATOR_SUMMARY, groupField.get(2));
        model.setValue(BILL_NO_SUMMARY, groupField.get(3));
        model.setValue("exchangerate", groupField.get(4));
        model.setValue("unitprice", groupField.get(5));
        model.setValue("dc", groupField.get(6));
        model.setValue(CUSTOM_FIELD_SUMMARY, groupField.get(7));
        model.setValue(CUSTOM_FIELD_OP, groupField.get(8));
    }

    /**
     * Builds the summary text from the custom entry as "billTypeName：desc；" per row, then trims it
     * through getDescription. Example: rows A/x and B/y give "A：x；B：y；", then "A：x；B：y". A null or
     * empty entry leaves the text as it was.
     */
    private void setCustomMergeField() {
        DynamicObjectCollection customEntity = this.getModel().getEntryEntity(CUSTOM_ENTRY_ENTITY);
        if (null != customEntity && !customEntity.isEmpty()) {
            StringBuilder desc = new StringBuilder();
            for (DynamicObject row : customEntity) {
                desc.append(row.getString("srcbilltype.name")).append("：").append(row.getString(CUSTOM_FIELD_DESC)).append("；");
            }
            String description = getDescription(desc);
            this.getModel().setValue(CUSTOM_MERGE_FIELD, description);
        }
    }

    /**
     * Recreates the custom entry from the saved configs in list order. Only when at least one row
     * was added does it rebuild the merge text, so a null or empty list changes nothing.
     */
    private void setCustomMergeFiledEntry(GroupAndMergeRuleModel ruleMode) {
        IDataModel model = this.getModel();

        List<CustomMergeFieldConfig> mergeFieldConfigs = ruleMode.getCustomMergeFields();

        if (null != mergeFieldConfigs && !mergeFieldConfigs.isEmpty()) {
            for (CustomMergeFieldConfig mergeFieldConfig : mergeFieldConfigs) {
                int newEntryRow = model.createNewEntryRow(CUSTOM_ENTRY_ENTITY);
                model.setValue("srcbilltype", mergeFieldConfig.getSrcBillType(), newEntryRow);
                model.setValue(CUSTOM_FIELD, mergeFieldConfig.getCustomField(), newEntryRow);
                model.setValue(CUSTOM_FIELD_DESC, mergeFieldConfig.getCustomFieldDesc(), newEntryRow);
            }
            this.setCustomMergeField();
        }
    }

    /**
     * Adds one main-entry row per saved config, in array order. The visible source-field name is
     * set only when the stored key resolves to a VchValueSetFieldEnum; otherwise the row keeps its
     * key but shows no name.
     */
    private void setReBuildFiledEntry(GroupAndMergeRuleModel ruleMode) {

        ReBuildFieldConfig[] param = ruleMode.getParam();

        IDataModel model = this.getModel();

        for (ReBuildFieldConfig reBuildField : param) {

            int rowIndex = model.createNewEntryRow(ENTRY_ENTITY);

            String srcField = reBuildField.getSrcField();

            getView().setEnable(false, rowIndex, SRC_FIELD);
            model.setValue(SRC_FIELDKEY, srcField, rowIndex);//对应字段描述
            model.setValue(SRC_FIELD_DATATYPE, String.valueOf(reBuildField.getDataType().getCode()), rowIndex);//数据类型
            model.setValue(SRC_FIELD_ENABLE, reBuildField.isEnabled(), rowIndex);//是否可编辑
            model.setValue(FIELD_SET_TYPE, String.valueOf(reBuildField.getSetType().getCode()), rowIndex);//设置类型
            model.setValue(FIELD_SET, reBuildField.getDescription(), rowIndex);//取值表达式描述
            model.setValue(FIELD_SET_VAL, reBuildField.getValue(), rowIndex);//取值表达式真实值

            VchValueSetFieldEnum fieldEnum = VchValueSetFieldEnum.getEnum(srcField);
            if (null != fieldEnum) {
                model.setValue(SRC_FIELD, fieldEnum.getName(), rowIndex);//源字段文本
            }
        }
    }

    /**
     * The enable state is a view setting and is not stored, so every row's source field is locked
     * again after binding. The merge text is rebuilt and the must-input flags are reapplied.
     * Clearing the dirty flag last keeps these programmatic writes from counting as user edits,
     * which matters for the ischange check on save.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < entity.size(); i++) {
            this.getView().setEnable(false, i, SRC_FIELD);
        }
        this.setCustomMergeField();
        this.setFieldMustInput();
        this.getModel().setDataChanged(false);
    }

    private void setFieldMustInput() {

        // The checkbox value is cast straight to Boolean and passed to setMustInput.
        Boolean customFieldSummary = (Boolean) this.getModel().getValue(CUSTOM_FIELD_SUMMARY);
        // 是否多单据汇总
        ((FieldEdit) this.getView().getControl(CUSTOM_MERGE_FIELD)).setMustInput(customFieldSummary);

        Boolean customFieldOp = (Boolean) this.getModel().getValue(CUSTOM_FIELD_OP);
        // 在分录中使用
        ((FieldEdit) this.getView().getControl(CUSTOM_FIELD_EN)).setMustInput(customFieldOp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The action id matches the CloseCallBack ids set in click(), which routes each modal's
        // result to the branch below.
        Object returnData = event.getReturnData();
        // 多单据汇总字段
        if (CUSTOM_MERGE_FIELD.equals(event.getActionId()) && null != returnData) {

            // The entry is emptied before deserializing. A null list therefore clears the rows but
            // keeps the old merge text.
            this.getModel().deleteEntryData(CUSTOM_ENTRY_ENTITY);

            String data = (String) returnData;
            // The modal returns a Base64-serialized list, the same encoding click() uses to send
            // the current rows.
            List<CustomSummaryFieldDto> dataList = (List<CustomSummaryFieldDto>) SerializationUtils.deSerializeFromBase64(data);

            if (null != dataList) {

                StringBuilder desc = new StringBuilder();

                for (CustomSummaryFieldDto fieldDto : dataList) {
                    int entryRow = this.getModel().createNewEntryRow(CUSTOM_ENTRY_ENTITY);
                    this.getModel().setValue("srcbilltype", fieldDto.getSrcBillType(), entryRow);
                    this.getModel().setValue(CUSTOM_FIELD, fieldDto.getCustomField(), entryRow);
                    this.getModel().setValue(CUSTOM_FIELD_DESC, fieldDto.getCustomFieldDesc(), entryRow);
                    Long entryId = fieldDto.getEntryId();
                    // Carries the original row id over to the recreated row. A null or 0 id leaves
                    // the id the new row was created with.
                    if (null != entryId && 0 != entryId) {
                        DynamicObject row = this.getModel().getEntryRowEntity(CUSTOM_ENTRY_ENTITY, entryRow);
                        row.set("id", entryId);
                    }
                    // Uses the bill type name from the DTO, in the same "name：desc；" format as
                    // setCustomMergeField.
                    desc.append(fieldDto.getSrcBillTypeName()).append("：").append(fieldDto.getCustomFieldDesc()).append("；");
                }

                String description = getDescription(desc);

                this.getModel().setValue(CUSTOM_MERGE_FIELD, description);
            }
        }
        // 源字段 取值表达式
        if (FIELD_SET.equals(event.getActionId()) && null != returnData) {
            // 展示字段、取值类型、取值表达式
            Map<String, String> result = (Map<String, String>) returnData;
            // Writes go to the model's current entry row, as the reads in click() do. Setting a
            // blank displayName triggers propertyChanged, which clears value and type, but the
            // next two lines then overwrite them.
            this.getModel().setValue(FIELD_SET, result.get("displayName"));
            this.getModel().setValue(FIELD_SET_VAL, result.get("value"));
            this.getModel().setValue(FIELD_SET_TYPE, result.get("valueSetType"));
        }
    }

    /**
     * Returns "" for an empty builder. Otherwise it drops the last character, the trailing "；"
     * separator. Text longer than 200 characters is cut to 197 characters plus "...", so a
     * 250-character result becomes exactly 200.
     */
    private static String getDescription(StringBuilder desc) {

        if (StringUtils.isEmpty(desc)) return "";

        String description = desc.deleteCharAt(desc.length() - 1).toString();
        if (description.length() > 200) {
            description = description.substring(0, 200 - 3) + "...";
        }
        return description;
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (CUSTOM_MERGE_FIELD.equals(key)) {
            // Opens fah_customsummaryfield as a modal. Current rows are passed as Base64 under
            // "data", each carrying its row id so the ids survive the round trip. With no rows, no
            // "data" parameter is sent.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(FAH_CUSTOMSUMMARYFIELD);
            parameter.getOpenStyle().setShowType(ShowType.Modal);

            DynamicObjectCollection customEntity = this.getModel().getEntryEntity(CUSTOM_ENTRY_ENTITY);

            if (null != customEntity && !customEntity.isEmpty()) {
                List<CustomSummaryFieldDto> data = new ArrayList<>();
                for (DynamicObject row : customEntity) {
                    CustomSummaryFieldDto fieldDto = new CustomSummaryFieldDto(
                            row.getLong("id"),
                            row.getString("srcbilltype.number"),
                            row.getString("srcbilltype.name"),
                            row.getString(CUSTOM_FIELD),
                            row.getString(CUSTOM_FIELD_DESC));
                    data.add(fieldDto);
                }
                parameter.setCustomParam("data", SerializationUtils.serializeToBase64(data));
            }
            parameter.setCloseCallBack(new CloseCallBack(this, CUSTOM_MERGE_FIELD));
            this.getView().showForm(parameter);
        }
        if (FIELD_SET.equals(key)) {
            // Opens the expression modal with the current row's field key, data type, stored value
            // and set type, so it can show the existing setting.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fah_vchfield_reset");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("fieldkey", this.getModel().getValue(SRC_FIELDKEY));//字段key
            parameter.setCustomParam("datatype", this.getModel().getValue(SRC_FIELD_DATATYPE));//字段类型
            parameter.setCustomParam("fieldvalue", this.getModel().getValue(FIELD_SET_VAL));//字段值
            parameter.setCustomParam("fieldsettype", this.getModel().getValue(FIELD_SET_TYPE));//字段取值类型
            parameter.setCloseCallBack(new CloseCallBack(this, FIELD_SET));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();

        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            // Unticking clears the English field. Must-input then follows the new value.
            case CUSTOM_FIELD_OP:
                if (Boolean.FALSE.equals(newValue)) {
                    this.getModel().setValue(CUSTOM_FIELD_EN, "");
                }
                //控制必填
                ((FieldEdit) this.getView().getControl(CUSTOM_FIELD_EN)).setMustInput((Boolean) newValue);
                break;
            case CUSTOM_FIELD_SUMMARY:
                // Setting the text to "" here fires the CUSTOM_MERGE_FIELD case below, which
                // deletes the custom entry rows as well.
                if (Boolean.FALSE.equals(newValue)) {
                    this.getModel().setValue(CUSTOM_MERGE_FIELD, "");
                }
                //控制必填
                ((FieldEdit) this.getView().getControl(CUSTOM_MERGE_FIELD)).setMustInput((Boolean) newValue);
                break;
            case CUSTOM_MERGE_FIELD:
                //当文本为空 删除分录
                if (StringUtils.isBlank(newValue)) {
                    this.getModel().deleteEntryData(CUSTOM_ENTRY_ENTITY);
                }
                break;
            case FIELD_SET:
                // Clearing the expression text also clears its stored value and type, so no hidden
                // value remains.
                if (StringUtils.isBlank(newValue)) {
                    this.getModel().setValue(FIELD_SET_VAL, "");
                    this.getModel().setValue(FIELD_SET_TYPE, "");
                }
                break;
            case SUMMARY_TYPE:
                setSrcFieldEnableBySumType(newValue);
                break;
            // Each grouping checkbox updates only its own row, through setSrcFieldEnable.
            case BOOK_DATE_SUMMARY:
                setSrcFieldEnable(newValue, VchValueSetFieldEnum.BOOKDATE.getIndex());
                break;
            case BIZ_DATE_SUMMARY:
                setSrcFieldEnable(newValue, VchValueSetFieldEnum.BIZDATE.getIndex());
                break;
            case CREATOR_SUMMARY:
                setSrcFieldEnable(newValue, VchValueSetFieldEnum.CREATOR.getIndex());
                break;
            default:
                break;
        }
    }

    /**
     * An unknown code does nothing. ONE_FOR_ONE sets srcfieldenable false on every row, and both
     * all-summary types set it true on every row. The two match types set it true on the
     * attachment row, and on the book date, business date and creator rows unless grouping by that
     * field is ticked; other rows are left as they are. Example: MULTI_MATCH_SUMMARY with book
     * date ticked gives false on the BOOKDATE row.
     */
    private void setSrcFieldEnableBySumType(Object newValue) {
        VchSummaryTypeEnum typeEnum = VchSummaryTypeEnum.getEnum(String.valueOf(newValue));
        if (null != typeEnum) {

            DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY_ENTITY);

            switch (typeEnum) {
                case ONE_FOR_ONE:
                    for (int i = 0; i < entity.size(); i++) {
                        this.getModel().setValue(SRC_FIELD_ENABLE, false, i);
                    }
                    break;

                case MULTI_ALL_SUMMARY:
                case SINGLE_ALL_SUMMARY:
                    for (int i = 0; i < entity.size(); i++) {
                        this.getModel().setValue(SRC_FIELD_ENABLE, true, i);
                    }
                    break;

                case SINGLE_MATCH_SUMMARY:
                case MULTI_MATCH_SUMMARY:
                    this.getModel().setValue(SRC_FIELD_ENABLE, true, VchValueSetFieldEnum.ATTACHMENT.getIndex());//附件数量 始终为true

                    boolean bookDateSummary = (boolean) this.getModel().getValue(BOOK_DATE_SUMMARY);
                    this.getModel().setValue(SRC_FIELD_ENABLE, !bookDateSummary, VchValueSetFieldEnum.BOOKDATE.getIndex());//账务日期

                    boolean bizDateSummary = (boolean) this.getModel().getValue(BIZ_DATE_SUMMARY);
                    this.getModel().setValue(SRC_FIELD_ENABLE, !bizDateSummary, VchValueSetFieldEnum.BIZDATE.getIndex());//业务日期

                    boolean creatorSummary = (boolean) this.getModel().getValue(CREATOR_SUMMARY);
                    this.getModel().setValue(SRC_FIELD_ENABLE, !creatorSummary, VchValueSetFieldEnum.CREATOR.getIndex());//创建人
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The row is disabled only when the checkbox is ticked and the summary type is a match type.
     * Example: creator ticked under SINGLE_ALL_SUMMARY gives flag false, so the CREATOR row is set
     * true.
     */
    private void setSrcFieldEnable(Object newValue, int index) {

        String type = (String) this.getModel().getValue(SUMMARY_TYPE);

        boolean flag = Boolean.TRUE.equals(newValue) &&
                (VchSummaryTypeEnum.SINGLE_MATCH_SUMMARY.getCode().equals(type) || VchSummaryTypeEnum.MULTI_MATCH_SUMMARY.getCode().equals(type));

        this.getModel().setValue(SRC_FIELD_ENABLE, !flag, index);

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-changes prompt when the form closes.
        e.setCheckDataChange(false);
    }

    //判断是否编辑
    private boolean isEdit() {
        Object id = this.getModel().getValue("id");
        // A record counts as existing when it has a non-zero id.
        return id != null && (Long) id != 0;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (args.getSource() instanceof Save) {
            LicenseUtil.checkFahLicenseWithTips(getView());
            // For non-match types the five grouping flags are forced to false. Each write fires
            // propertyChanged: the book date, business date and creator cases re-enable their
            // rows, and clearing custom summary empties the merge text and deletes the custom
            // entry rows.
            String summaryType = (String) this.getModel().getValue(SUMMARY_TYPE);
            if (!VchSummaryTypeEnum.SINGLE_MATCH_SUMMARY.getCode().equals(summaryType)
                    && !VchSummaryTypeEnum.MULTI_MATCH_SUMMARY.getCode().equals(summaryType)) {
                this.getModel().setValue(BOOK_DATE_SUMMARY, false);
                this.getModel().setValue(BIZ_DATE_SUMMARY, false);
                this.getModel().setValue(CREATOR_SUMMARY, false);
                this.getModel().setValue(BILL_NO_SUMMARY, false);
                this.getModel().setValue(CUSTOM_FIELD_SUMMARY, false);
            }
        }

        // Only an existing record whose model is dirty since afterBindData is flagged with
        // ischange.
        if (args.getSource() instanceof Save && this.isEdit()) {
            if (this.getModel().getDataChanged()) {
                this.getModel().setValue("ischange", Boolean.TRUE);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }

}
