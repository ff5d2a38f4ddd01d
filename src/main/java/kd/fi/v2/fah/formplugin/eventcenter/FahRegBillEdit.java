/*
 * Fills the dependent dropdowns of a registration-bill edit form from the metadata of the chosen
 * source bill type, and keeps them consistent when that type or its status field changes. The
 * source-bill-type picker is limited to records whose bizappid.deploystatus is "2". afterBindData
 * rebuilds the lists for a loaded record. propertyChanged clears and rebuilds them when the source
 * bill type changes, and rebuilds only the status-value list when the status field changes. Saving
 * runs the license check before the operation proceeds.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.LicenseUtil;

public class FahRegBillEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // Registering here routes this control's F7 lookups to beforeF7Select below; without it
        // the deploy-status filter is never added.
        BasedataEdit srcBillTypeEdit = this.getControl("srcbilltype");
        srcBillTypeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Dropdown items are set on the controls rather than held in the model, so they are
        // rebuilt from the bound source bill type; a record with no type keeps empty lists.
        DynamicObject srcBillType = (DynamicObject) this.getModel().getValue("srcbilltype");
        if(srcBillType != null){
            buildComboEditValue(srcBillType);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if(propName.equals("srcbilltype")){
            // Clearing runs before the null check, so removing the source bill type also empties
            // every dependent value and list.
            clearAllField();
            DynamicObject srcBillType = (DynamicObject) this.getModel().getValue("srcbilltype");
            if(srcBillType == null){
                return;
            }
            buildComboEditValue(srcBillType);
            // The write-back plugin is looked up by the source bill's number and stored on the
            // model each time the type changes.
            this.getModel().setValue("writebackplugin", FahRegBillDao.getDapWBPlugin(srcBillType.getString("number")));
            //刷新单据体
            this.getView().updateView("keyfieldentry");
        } else if(propName.equals("srcbillstatusfield")){
            DynamicObject srcBillType = (DynamicObject) this.getModel().getValue("srcbilltype");
            if(srcBillType == null){
                return;
            }
            // The status-value options follow the newly chosen status field, so the old value is
            // reset at the next step because it may not exist in the new list.
            List<ComboItem> comboItems = buildSrcBillStatus(srcBillType.getString("number"), (String) this.getModel().getValue("srcbillstatusfield"));
            ((ComboEdit)this.getControl("srcbillstatusval")).setComboItems(comboItems);
            this.getModel().setValue("srcbillstatusval", null);
            //刷新单据体
            this.getView().updateView("keyfieldentry");
        }
    }

    /**
     * Resets the five dependent fields and their lists together, so no value from the previous
     * source bill survives a type change.
     */
    private void clearAllField(){
        this.getModel().setValue("srcbillorgfield", "");
        this.getModel().setValue("srcbilldatefieldnum", null);
        this.getModel().setValue("evtstatusfieldnum", null);
        this.getModel().setValue("srcbillstatusfield", null);
        this.getModel().setValue("srcbillstatusval", null);
        ((ComboEdit)this.getControl("srcbillorgfield")).setComboItems(Collections.EMPTY_LIST);
        ((ComboEdit)this.getControl("srcbilldatefieldnum")).setComboItems(Collections.EMPTY_LIST);
        ((ComboEdit)this.getControl("evtstatusfieldnum")).setComboItems(Collections.EMPTY_LIST);
        ((ComboEdit)this.getControl("srcbillstatusfield")).setComboItems(Collections.EMPTY_LIST);
        ((ComboEdit)this.getControl("srcbillstatusval")).setComboItems(Collections.EMPTY_LIST);
    }

    /**
     * Runs in a fixed order: each list is set before its value, and the status-value list is built
     * from the status field only after that field has been defaulted.
     */
    private void buildComboEditValue(DynamicObject srcBillType) {
        String billNumber = srcBillType.getString("number");
        List<ComboItem> comboItems = ExtractFieldUtils.getEntityFieldFromSourcePageAndField("fah_regbill", "srcbillorgfield", billNumber, null);
        ((ComboEdit)this.getControl("srcbillorgfield")).setComboItems(comboItems);
        comboItems = ExtractFieldUtils.getEntityFieldFromSourcePageAndField("fah_regbill", "srcbilldatefieldnum", billNumber, null);
        ((ComboEdit)this.getControl("srcbilldatefieldnum")).setComboItems(comboItems);
        comboItems = ExtractFieldUtils.getEntityFieldFromSourcePageAndField("fah_regbill", "evtstatusfieldnum", billNumber, null);
        ((ComboEdit)this.getControl("evtstatusfieldnum")).setComboItems(comboItems);
        DynamicObjectCollection value = (DynamicObjectCollection) this.getModel().getValue("keyfieldentry");
        // The single candidate is picked automatically only when keyfieldentry has no rows; for
        // example, one event status field and no rows selects it, while two candidates leave the
        // field empty.
        if((value == null || value.isEmpty()) && comboItems != null && comboItems.size() == 1){
            this.getModel().setValue("evtstatusfieldnum", comboItems.get(0).getValue());
        }
        comboItems = buildBillStatusField(billNumber);
        ((ComboEdit)this.getControl("srcbillstatusfield")).setComboItems(comboItems);
        String defaultField = (String) this.getModel().getValue("srcbillstatusfield");
        // An empty status field falls back to "billstatus"; if the bill has no such property,
        // buildSrcBillStatus returns an empty value list.
        defaultField = (defaultField == null || defaultField.isEmpty()) ? "billstatus" : defaultField;
        this.getModel().setValue("srcbillstatusfield", defaultField);
        comboItems = buildSrcBillStatus(billNumber, defaultField);
        ((ComboEdit)this.getControl("srcbillstatusval")).setComboItems(comboItems);
    }

    /**
     * A ComboProp yields one item per metadata item, using its name and value. A BooleanProp
     * yields 是 with value "1" and 否 with value "0". A blank number, an unknown bill or any other
     * property type yields an empty list.
     */
    private List<ComboItem> buildSrcBillStatus(String billNumber, String field){
        if (billNumber == null || billNumber.isEmpty()) {
            return new ArrayList<>();
        }
        MainEntityType billMainType = MetadataServiceHelper.getDataEntityType(billNumber);
        if (billMainType == null) {
            return new ArrayList<>();
        }
        List<ComboItem> items = new ArrayList<>();
        DynamicProperty property = billMainType.getProperty(field);
        if (property instanceof ComboProp) {
            ComboProp prop = (ComboProp) property;
            for (ValueMapItem item : prop.getComboItems()) {
                ComboItem comboItem = new ComboItem(item.getName(), item.getValue());
                items.add(comboItem);
            }
        } else if (property instanceof BooleanProp) {
            ComboItem comboItem = new ComboItem(new LocaleString(ResManager.loadKDString("是", "FahRegBillEdit_2", "fi-ai-formplugin")), "1");
            items.add(comboItem);
            comboItem = new ComboItem(new LocaleString(ResManager.loadKDString("否", "FahRegBillEdit_3", "fi-ai-formplugin")), "0");
            items.add(comboItem);
        }
        return items;
    }

    /**
     * After the bill's own key is removed, allEntities holds only its child entities. A field is
     * therefore kept only when its parent is the main entity, it is a combo or boolean field, and
     * it has a non-empty alias. Each item shows the display name and stores the field key.
     */
    private List<ComboItem> buildBillStatusField(String billNumber) {
        MainEntityType billMainType = MetadataServiceHelper.getDataEntityType(billNumber);
        Map<String, EntityType> allEntities = billMainType.getAllEntities();
        allEntities.remove(billNumber);
        Map<String, IDataEntityProperty> allFields = billMainType.getAllFields();
        List<ComboItem> items = new ArrayList<>();
        allFields.forEach((key, value) ->
                {
                    if (!allEntities.containsKey(value.getParent().getName()) && (value instanceof ComboProp || value instanceof BooleanProp) && StringUtils.isNotEmpty(value.getAlias())) {
                        ComboItem comboItem = new ComboItem(value.getDisplayName(), key);
                        items.add(comboItem);
                    }
                }
        );
        return items;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, "srcbilltype")) {
            // Only source bill types whose bizappid.deploystatus equals "2" are offered in the
            // lookup.
            QFilter idDeploy = new QFilter("bizappid.deploystatus", QCP.equals, "2");
            beforeF7SelectEvent.addCustomQFilter(idDeploy);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate)args.getSource();
        // Only Save triggers the license check; other operations pass through unchanged.
        if (operateInfo instanceof Save) {
            LicenseUtil.checkFahLicenseWithTips(this.getView());
        }
    }
}
