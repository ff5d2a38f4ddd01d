/*
 * Backs a dialog that maps one field of a source bill to one field of a related target bill, each
 * chosen as bill, entry and field. On open it reads bill and field paths from the caller's custom
 * params, fills the entry combos from them and, if a JSON "data" mapping is also passed, restores
 * all six values. Clicking a field control opens the fah_billfieldtree modal, whose close callback
 * stores the chosen field key and caption. Changing a bill or entry clears what depends on it. A
 * successful OK operation returns the mapping to the parent as JSON and closes the dialog.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.models.event.eventrule.EvtRuleRelationFieldMappingDto;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;

public class FahEvtRelationFieldSetEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String Key_btnOK = "btnok";
    private static final String Key_btnCancel = "btncancel";

    /**
     * Each key names both a model field and its control; the _VAL fields keep the field key that
     * is saved, while the plain field fields show its caption.
     */
    private static final String SOURCE_BILL = "sourcebill";
    private static final String SOURCE_ENTRY = "sourceentry";
    private static final String SOURCE_FIELD = "sourcefield";
    private static final String SOURCE_FIELD_VAL = "sourcefieldval";
    private static final String TARGET_BILL = "targetbill";
    private static final String TARGET_ENTRY = "targetentry";
    private static final String TARGET_FIELD = "targetfield";
    private static final String TARGET_FIELD_VAL = "targetfieldval";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two field controls get click listeners so that a click opens the field tree, as
        // handled in click.
        this.addClickListeners(Key_btnOK, Key_btnCancel, SOURCE_FIELD, TARGET_FIELD);
        BasedataEdit targetBillType = this.getControl(TARGET_BILL);
        // Only the target bill gets the F7 listener, so only its selection list is filtered in
        // beforeF7Select.
        targetBillType.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel model = this.getModel();
        String sourceBill = (String)this.getView().getFormShowParameter().getCustomParam(SOURCE_BILL);
        String sourceField = (String) this.getView().getFormShowParameter().getCustomParam(SOURCE_FIELD);
        // Without both source params nothing more is filled, so the target params and the "data"
        // restore are also skipped.
        if(StringUtils.isEmpty(sourceBill) || StringUtils.isEmpty(sourceField)) {
            return;
        }
        model.setValue(SOURCE_BILL, sourceBill);
        setSourceComboItems(sourceBill, sourceField, SOURCE_ENTRY);

        String targetBill = (String)this.getView().getFormShowParameter().getCustomParam(TARGET_BILL);
        String targetField = (String) this.getView().getFormShowParameter().getCustomParam(TARGET_FIELD);
        if(StringUtils.isEmpty(targetBill) || StringUtils.isEmpty(targetField)) {
            return;
        }
        model.setValue(TARGET_BILL, targetBill);
        // Runs after the target bill is set, because that change makes propertyChanged fill the
        // target entry combo with every non-link entity and clear the entry; this call then
        // replaces those items and selects the entry taken from the field path.
        setSourceComboItems(targetBill, targetField, TARGET_ENTRY);

        String data = (String)this.getView().getFormShowParameter().getCustomParam("data");
        // The mapping is only restored when all four source and target params were present, and
        // any parse or set failure is reported as one KDBizException.
        if(StringUtils.isNotEmpty(data)) {
            try {
                setHistoryData(model, data);
            } catch (Exception ex) {
                throw new KDBizException("data echo error.");
            }
        }
    }

    /**
     * Order matters given propertyChanged: a new target bill resets the target entry and a new
     * entry clears its field. So each bill is set before its entry, each entry before its field
     * caption, and each caption before its stored key.
     */
    private void setHistoryData(IDataModel model, String data) {
        EvtRuleRelationFieldMappingDto mappingDto = JSON.parseObject(data, EvtRuleRelationFieldMappingDto.class);
        model.setValue(SOURCE_BILL, mappingDto.getSourceBill());
        model.setValue(SOURCE_ENTRY, mappingDto.getSourceEntry());
        // The caption is the field's long name looked up in the source bill's metadata, while the
        // raw key goes into the _VAL field.
        model.setValue(SOURCE_FIELD, FahAcctRuleUtils.getFieldLongName(mappingDto.getSourceField(), EntityMetadataCache.getDataEntityType(mappingDto.getSourceBill())));
        model.setValue(SOURCE_FIELD_VAL, mappingDto.getSourceField());

        model.setValue(TARGET_BILL, mappingDto.getTargetBill());
        model.setValue(TARGET_ENTRY, mappingDto.getTargetEntry());
        MainEntityType targetmMainEntityType = EntityMetadataCache.getDataEntityType(mappingDto.getTargetBill());
        model.setValue(TARGET_FIELD, FahAcctRuleUtils.getFieldLongName(mappingDto.getTargetField(), targetmMainEntityType));
        model.setValue(TARGET_FIELD_VAL, mappingDto.getTargetField());
    }

    /**
     * 设置单据体下拉数据
     */
    private void setSourceComboItems(String sourceBill, String sourceField, String entryNumber) {
        IDataModel model = this.getModel();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
        if(null == mainEntityType || null == sourceField) {
            return;
        }
        // Only the first segment of a dotted path is looked up, so for a.b the entry is found from
        // property a.
        String[] entrys = sourceField.split("\\.");
        IDataEntityProperty prop = mainEntityType.findProperty(entrys[0]);

        Map<String, LocaleString> entryMap = new LinkedHashMap<>();
        // The main bill is always the first combo item, and the one selected when the property is
        // missing or sits directly on the main bill.
        entryMap.put(mainEntityType.getName(), mainEntityType.getDisplayName());

        String entityNumber;
        // When the property lies in an entry E under main bill M, the grandparent M is put again,
        // and the LinkedHashMap keeps one M key in first place, giving items M, E with E selected.
        // For a sub-entry S under E the items are M, E, S with S selected.
        if(null != prop && null != prop.getParent() && !(prop.getParent() instanceof MainEntityType)) {
            IDataEntityType parentProp = prop.getParent();
            IDataEntityType parent = parentProp.getParent();
            if(null != parent) {
                entryMap.put(parent.getName(), parent.getDisplayName());
            }

            entryMap.put(parentProp.getName(), parentProp.getDisplayName());
            entityNumber = parentProp.getName();
        } else {
            entityNumber = mainEntityType.getName();
        }

        ComboEdit comboEdit = this.getView().getControl(entryNumber);
        List<ComboItem> items = new ArrayList<>(entryMap.size());
        for(Map.Entry<String, LocaleString> entry : entryMap.entrySet()) {
            ComboItem comboItem = new ComboItem();
            // The caption is rebuilt from the current locale value only, not from every
            // translation.
            comboItem.setCaption(new LocaleString(entry.getValue().getLocaleValue()));
            comboItem.setValue(entry.getKey());
            items.add(comboItem);
        }
        comboEdit.setComboItems(items);
        // Setting the entry fires propertyChanged, which clears the matching field, so this must
        // run before any field value is restored.
        model.setValue(entryNumber, entityNumber);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        IDataModel model = this.getModel();
        Control ctlSource = (Control)evt.getSource();
        switch (ctlSource.getKey()) {
            case SOURCE_FIELD:
                // The _id of the bill basedata is its entity number, which the field tree uses as
                // the entity type.
                String sourceBill = (String)model.getValue(SOURCE_BILL + "_id");
                if(StringUtils.isEmpty(sourceBill)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择来源单据类型。",
                                    "FahEvtRelationFieldSetEdit_0", "fi-ai-formplugin", new Object[0]));
                    return;
                }

                // Both bill and entry must be chosen before the tree opens; otherwise a tip is
                // shown and nothing opens.
                String sourceEntry = (String)model.getValue(SOURCE_ENTRY);
                if(StringUtils.isEmpty(sourceEntry)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择来源单据体。",
                            "FahEvtRelationFieldSetEdit_1", "fi-ai-formplugin", new Object[0]));
                    return;
                }

                showBillTreeForm(sourceBill, sourceEntry, SOURCE_FIELD);
                break;
            case TARGET_FIELD:
                String targetBillType = (String)model.getValue(TARGET_BILL + "_id");
                if(StringUtils.isEmpty(targetBillType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择关联单据类型。",
                            "FahEvtRelationFieldSetEdit_2", "fi-ai-formplugin", new Object[0]));
                    return;
                }

                String targetEntry = (String)model.getValue(TARGET_ENTRY);
                if(StringUtils.isEmpty(targetEntry)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择关联单据体。",
                            "FahEvtRelationFieldSetEdit_3", "fi-ai-formplugin", new Object[0]));
                    return;
                }

                showBillTreeForm(targetBillType, targetEntry, TARGET_FIELD);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the field tree as a modal, passing the bill, entry and level limit as one JSON string
     * under "param".
     */
    private void showBillTreeForm(String sourceBill, String entryNumber, String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fah_billfieldtree");
        Map<String, Object> param = new HashMap<>(4);
        param.put("entityType", sourceBill);
        param.put("entryNumber", entryNumber);
        param.put("maxLevel", 0);
        showParameter.setCustomParam("param", JSON.toJSONString(param));
        //显示弹窗
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id is the field key, so closedCallBack can tell whether the source or the
        // target side was picked.
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(showParameter);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first change item is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        String name = e.getProperty().getName();
        switch(name) {
            case TARGET_BILL:
                List<ComboItem> items = new ArrayList<ComboItem>();
                if( null != newValue) {
                    // 根据单据类型加载实体信息
                    String entityNum = ((DynamicObject)newValue).getString("id");
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
                    Map<String, EntityType> entityTypeMap = mainEntityType.getAllEntities();
                    Iterator<EntityType> iterator = entityTypeMap.values().iterator();
                    while(iterator.hasNext()) {
                        EntityType entityType = iterator.next();
                        // Link entries are left out, so only real entities become target entry
                        // choices.
                        if (entityType instanceof LinkEntryType) {
                            continue;
                        }
                        ComboItem comboItem = new ComboItem();
                        comboItem.setCaption(new LocaleString(entityType.getDisplayName().toString()));
                        comboItem.setValue(entityType.getName());
                        items.add(comboItem);
                    }
                }

                ComboEdit comboEdit = this.getView().getControl("targetentry");
                // The combo is replaced even when the bill is cleared, leaving it empty; clearing
                // the entry then cascades through the TARGET_ENTRY case to clear the field, and in
                // turn its stored key.
                comboEdit.setComboItems(items);
                this.getModel().setValue("targetentry", null);
                break;
            case SOURCE_ENTRY:
                this.getModel().setValue("sourcefield", null);
                break;
            case TARGET_ENTRY:
                this.getModel().setValue("targetfield", null);
                break;
            case SOURCE_FIELD:
                // A blank caption also clears the stored key, so a saved mapping never keeps a key
                // without its caption.
                if(StringUtils.isBlank(newValue)) {
                    this.getModel().setValue("sourcefieldval", null);
                }
                break;
            case TARGET_FIELD:
                if(StringUtils.isBlank(newValue)) {
                    this.getModel().setValue("targetfieldval", null);
                }
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Object source = evt.getSource();
        Control sourceCtl = (Control) source;
        String key = sourceCtl.getKey();
        if (TARGET_BILL.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            // Limits the target bill list to models of type BillFormModel whose app has
            // deploystatus "2".
            QFilter qFilter = new QFilter("modeltype", "=", "BillFormModel").and(new QFilter("bizappid.deploystatus","=","2"));
            filterParam.getQFilters().add(qFilter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Runs only after the btnok operation succeeds, so a failed operation leaves the dialog
        // open with nothing returned.
        if(Key_btnOK.equals(args.getOperateKey())) {
            if(args.getOperationResult().isSuccess()) {
                EvtRuleRelationFieldMappingDto dto = new EvtRuleRelationFieldMappingDto();

                IDataModel model = this.getModel();
                dto.setSourceBill((String)model.getValue("sourcebill_id"));
                dto.setSourceEntry((String)model.getValue("sourceentry"));
                // The _VAL keys are saved rather than the captions, and the bills are saved by
                // entity number, so the JSON matches what setHistoryData parses when the dialog is
                // reopened with it as "data".
                dto.setSourceField((String)model.getValue("sourcefieldval"));
                dto.setTargetBill((String)model.getValue("targetbill_id"));
                dto.setTargetEntry((String)model.getValue("targetentry"));
                dto.setTargetField((String)model.getValue("targetfieldval"));

                this.getView().returnDataToParent(JSON.toJSONString(dto));
                this.getView().close();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if(null == closedCallBackEvent) {
            return;
        }

        String actionId = closedCallBackEvent.getActionId();
        if(SOURCE_FIELD.equals(actionId)) {
            // The tree returns a String array with the field key at index 0 and its caption at
            // index 1; closing it without a choice returns null and leaves the values unchanged.
            String[] returnDataField = (String[])closedCallBackEvent.getReturnData();
            if (null != returnDataField) {
                // The key is set before the caption because a blank caption makes propertyChanged
                // clear the key again.
                this.getModel().setValue(SOURCE_FIELD_VAL, returnDataField[0]);
                this.getModel().setValue(SOURCE_FIELD, returnDataField[1]);
            }
        }
        if(TARGET_FIELD.equals(actionId)) {
            String[] returnDataField = (String[])closedCallBackEvent.getReturnData();
            if (null != returnDataField) {
                this.getModel().setValue(TARGET_FIELD_VAL, returnDataField[0]);
                this.getModel().setValue(TARGET_FIELD, returnDataField[1]);
            }
        }
    }
}
