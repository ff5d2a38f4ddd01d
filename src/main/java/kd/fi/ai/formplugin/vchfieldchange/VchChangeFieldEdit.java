/*
 * Bill plugin for editing a field-change configuration. The app and bill F7 pickers are limited to
 * bill-form entities whose voucher flag is set and whose app has deploy status "2". After binding,
 * each entry row gets a display name by reverse lookup in VchChangeSelectEdit.getFieldMap. The
 * "addfield" toolbar item opens the modal ai_vchselectfield with the fields already chosen, and
 * closedCallBack adds the returned name/field pairs as new entry rows. Changing applyapp clears
 * applybill.
 */
package kd.fi.ai.formplugin.vchfieldchange;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.enums.CheckBoxEnum;

/**
 * 单据变更字段编辑页面
 */
public class VchChangeFieldEdit extends AbstractBillPlugIn {

    private static final String VOUCHER_FIELD_NAME = "voucherfieldname";
    private static final String VOUCHER_FIELD = "voucherfield";
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("addfield");
        addItemClickListeners("fieldtoolbarap");
        MulBasedataEdit applyBill = (MulBasedataEdit) this.getControl("applybill");
        // The bill picker is filtered by the chosen apps only when some are chosen; the
        // voucher-entity id filter and the BillFormModel filter are always added.
        applyBill.addBeforeF7SelectListener(evt -> {
            ListShowParameter listParam = (ListShowParameter) evt.getFormShowParameter();
            DynamicObjectCollection applyApps = (DynamicObjectCollection) getModel().getValue("applyapp");
            Set<String> appIds = new HashSet<>();
            if( !(applyApps == null || applyApps.isEmpty()) ) {
                for (Object applyAppItem1 : applyApps) {
                    DynamicObject applyAppItem = (DynamicObject) applyAppItem1;
                    // fbasedataid_id is the id column of each item in the multi-basedata
                    // collection.
                    appIds.add(applyAppItem.getString("fbasedataid_id"));
                }
                listParam.getListFilterParameter().getQFilters().add(new QFilter("bizappid", "in", appIds));
            }
            Set<Object> bills = getDapBillInfo(Boolean.FALSE);
            listParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", bills));
            listParam.getListFilterParameter().getQFilters().add(new QFilter("modeltype", "=", "BillFormModel"));
        });

        MulBasedataEdit applyApp = (MulBasedataEdit) this.getControl("applyapp");
        applyApp.addBeforeF7SelectListener(evt -> {
            // The app picker offers only apps that own at least one qualifying bill entity.
            Set<Object> appIds = getDapBillInfo(Boolean.TRUE);
            ListShowParameter listParam = (ListShowParameter) evt.getFormShowParameter();
            listParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", appIds));
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entity = getModel().getEntryEntity(ENTRYENTITY);
        if (null != entity && !entity.isEmpty()){
            Map<String, String> fieldMap = VchChangeSelectEdit.getFieldMap();
            // Swaps keys and values so that a stored voucherfield code finds its name; if two keys
            // share one value, the one iterated last wins.
            Map<String, String> newFieldMap = new HashMap<>(fieldMap.size());
            for(Map.Entry<String, String> entry : fieldMap.entrySet()){
                newFieldMap.put(entry.getValue(), entry.getKey());
            }
            for (int i = 0; i < entity.size(); i++) {
                DynamicObject row = entity.get(i);
                String voucherField = row.getString(VOUCHER_FIELD);
                String fieldName = newFieldMap.get(voucherField);
                // Rows whose code has no mapped name keep their current voucherfieldname.
                if (StringUtils.isNotBlank(fieldName)){
                    getModel().setValue(VOUCHER_FIELD_NAME, fieldName, i);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("addfield".equals(key)){
            showSelectField();
        }
    }

    /**
     * 显示单据字段
     */
    private void showSelectField(){
        FormShowParameter param = new FormShowParameter();
        param.setFormId("ai_vchselectfield");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback comes back to closedCallBack with action id "vchSelectField".
        param.setCloseCallBack(new CloseCallBack(this, "vchSelectField"));
        Map<String, Object> map = new HashMap<>();
        // The codes already in the entry grid are sent to the dialog as a JSON array.
        map.put("selectField", SerializationUtils.toJsonString(getSelectFeild()));
        param.setCustomParams(map);
        getView().showForm(param);
    }

    /**
     * 获取选择了的字段
     */
    private Set<String> getSelectFeild(){
        IDataModel model = getModel();
        int row = model.getEntryRowCount(ENTRYENTITY);
        Set<String> field = new HashSet<>(row);
        for (int i = 0; i < row; i++) {
            // Concatenating with "" turns an empty cell into the string "null" rather than
            // skipping it.
            field.add(model.getValue(VOUCHER_FIELD,i) +"");
        }
        return field;
    }

    /**
     * 选择单据字段确定回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closed) {
        super.closedCallBack(closed);
        String actionId = closed.getActionId();
        // Return data is turned to text and parsed as a JSON map of display name to field code; a
        // cancelled dialog returns null and is ignored.
        if ("vchSelectField".equals(actionId) && closed.getReturnData() != null) {
            dealFieldMap(SerializationUtils.fromJsonString(closed.getReturnData()+"", Map.class));
        }
    }

    /**
     * Each map entry becomes one appended row, with the key in voucherfieldname and the value in
     * voucherfield; existing rows stay as they are and are not deduplicated here.
     */
    private void dealFieldMap(Map<String, String> fieldmap){
        TableValueSetter vs = new TableValueSetter();
        vs.addField("voucherfieldname");
        vs.addField("voucherfield");
        fieldmap.forEach((k,v) -> vs.addRow(new Object[]{k,v}));

        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Rows are created between beginInit and endInit, and updateView then refreshes the entry
        // grid explicitly.
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        model.endInit();
        getView().updateView(ENTRYENTITY);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        IDataModel model = getModel();
        if("applyapp".equals(name)) {
            // The bill choices depend on the chosen apps, so any earlier bill selection is
            // cleared.
            model.setValue("applybill", null);
        }
    }


    /**
     * Queries bos_entityobject for bill-form entities with the voucher flag set in apps with
     * deploy status "2", sorted by app number. It returns either the app ids (isAppId true) or the
     * entity ids, with duplicates removed by the set.
     */
    private Set<Object> getDapBillInfo(Boolean isAppId) {
        QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
        QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
        QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");
        DynamicObjectCollection query = QueryServiceHelper.query("bos_entityobject"
                , "id,bizappid.id"
                , new QFilter[]{voucherQfilter, modeltypeQfilter, appFilter}
                , "bizappid.number");

        Set<Object> objs = new HashSet<>();
        // isAppId is a Boolean, so passing null would throw NullPointerException on unboxing.
        if (isAppId) {
            for (DynamicObject dyo : query) {
                objs.add(dyo.get("bizappid.id"));
            }
        } else {
            for (DynamicObject dyo : query) {
                objs.add(dyo.get("id"));
            }
        }
        return objs;
    }
}
