/*
 * Edits five fixed extra-field rows (quantity, unit of measure, unit price, business number,
 * expiry date), each holding an id and a value-set description. On creation it fills the rows from
 * a Base64 map passed by the caller and stores that map in the page cache under "valueSetData".
 * Every later event reads that cached map, changes it and writes it back. Clicking the valueset
 * field opens a dynamic-field form for the current row, whose result arrives in closedCallBack. OK
 * is checked in beforeClick, then returns the row ids and cached entries to the parent and closes.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.QtyProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 其他字段设置
 **/
public class FahOtherFieldSet extends AbstractFormPlugin {

    private static final String BILLFIELDNUMBERMAP = "billFieldNumberMap";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller's map is keyed by the same field numbers written to the number column below,
        // so each lookup finds the entry for its own row.
        HashMap<String, DynamicExtractFieldValueSetData> valueSetMap = (HashMap) SerializationUtils.deSerializeFromBase64(((String) this.getView().getFormShowParameter().getCustomParam("otherFieldvalueSetMap")));
        // The bill metadata from "billType" is used here only to turn stored field paths into long
        // display names.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType((String) this.getView().getFormShowParameter().getCustomParam("billType"));
        IDataModel dataModel = this.getModel();
        // Row indexes are fixed: 0 quantity, 1 measurement, 2 unitprice, 3 biznumber, 4
        // expiredate. The OK handler and beforeClick read ids by these indexes, so the order must
        // not change. Writing by index assumes the entry already has five rows.
        dataModel.setValue("name", ResManager.loadKDString("数量", "FahOtherFieldSet_1", "fi-ai-formplugin"), 0);
        dataModel.setValue("name", ResManager.loadKDString("计量单位", "FahOtherFieldSet_2", "fi-ai-formplugin"), 1);
        dataModel.setValue("name", ResManager.loadKDString("单价", "FahOtherFieldSet_3", "fi-ai-formplugin"), 2);
        dataModel.setValue("name", ResManager.loadKDString("业务编号", "FahOtherFieldSet_4", "fi-ai-formplugin"), 3);
        dataModel.setValue("name", ResManager.loadKDString("到期日", "FahOtherFieldSet_5", "fi-ai-formplugin"), 4);
        dataModel.setValue("number", "quantity", 0);
        dataModel.setValue("number", "measurement", 1);
        dataModel.setValue("number", "unitprice", 2);
        dataModel.setValue("number", "biznumber", 3);
        dataModel.setValue("number", "expiredate", 4);
        DynamicExtractFieldValueSetData quantityData = valueSetMap.get("quantity");
        DynamicExtractFieldValueSetData measurementData = valueSetMap.get("measurement");
        DynamicExtractFieldValueSetData unitpriceData = valueSetMap.get("unitprice");
        DynamicExtractFieldValueSetData biznumberData = valueSetMap.get("biznumber");
        DynamicExtractFieldValueSetData expiredateData = valueSetMap.get("expiredate");
        // A row with no stored entry keeps its default id and empty text. Only the first value set
        // in an entry's list is shown, and its text value is a field path converted to a long
        // name.
        if (quantityData != null) {
            dataModel.setValue("id", quantityData.getItemKey(), 0);
            dataModel.setValue("valueset", FahAcctRuleUtils.getFieldLongName((String) ((DynamicExtractFieldValueSet) quantityData.getFieldValueSetList().get(0)).getTextValue(), mainEntityType), 0);
        }
        if (measurementData != null) {
            dataModel.setValue("id", measurementData.getItemKey(), 1);
            dataModel.setValue("valueset", FahAcctRuleUtils.getFieldLongName((String) ((DynamicExtractFieldValueSet) measurementData.getFieldValueSetList().get(0)).getTextValue(), mainEntityType), 1);
        }
        if (unitpriceData != null) {
            dataModel.setValue("id", unitpriceData.getItemKey(), 2);
            dataModel.setValue("valueset", FahAcctRuleUtils.getFieldLongName((String) ((DynamicExtractFieldValueSet) unitpriceData.getFieldValueSetList().get(0)).getTextValue(), mainEntityType), 2);
        }
        if (biznumberData != null) {
            dataModel.setValue("id", biznumberData.getItemKey(), 3);
            dataModel.setValue("valueset", FahAcctRuleUtils.getFieldLongName((String) ((DynamicExtractFieldValueSet) biznumberData.getFieldValueSetList().get(0)).getTextValue(), mainEntityType), 3);
        }
        if (expiredateData != null) {
            dataModel.setValue("id", expiredateData.getItemKey(), 4);
            dataModel.setValue("valueset", FahAcctRuleUtils.getFieldLongName((String) ((DynamicExtractFieldValueSet) expiredateData.getFieldValueSetList().get(0)).getTextValue(), mainEntityType), 4);
        }
        // Clearing the changed flag keeps the prefilled values from counting as user edits.
        dataModel.setDataChanged(false);
        // Seeds the page cache so that later events start from the caller's map.
        cacheValueSetDataMap(valueSetMap);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"valueset", "btnok"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("valueset".equals(key)) {
            // The current row's number selects its cached entry. Because getValueSetDataMap
            // returns a freshly deserialized copy, setting the show name to the text now in the
            // field only affects the object handed to the child form; the cache is not changed.
            Long id = (Long) this.getView().getFormShowParameter().getCustomParam("sourcePageId");
            String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourceBill");
            String entryNumber = (String) this.getView().getFormShowParameter().getCustomParam("entryNumber");
            String number = (String) this.getModel().getValue("number");
            DynamicExtractFieldValueSetData model = getValueSetDataMap().get(number);
            String value = (String) this.getModel().getValue("valueset");
            if (model != null && model.getFieldValueSetList() != null) {
                ((DynamicExtractFieldValueSet) model.getFieldValueSetList().get(0)).setShowName(value);
            }
            EventRuleUtils.showDynamicExtractFieldForm(this.getView(), id, this, "fah_otherfieldset", number, sourceBill, entryNumber, model);
        } else if ("btnok".equals(key)) {
            // Ids are keyed by field number through the fixed row indexes. They are sent with the
            // set of all non-null cached entries as a two-element array, serialized to Base64 for
            // the parent.
            HashMap<String, Long> valueSetIdMap = new HashMap(5);
            valueSetIdMap.put("quantity", (Long) this.getModel().getValue("id", 0));
            valueSetIdMap.put("measurement", (Long) this.getModel().getValue("id", 1));
            valueSetIdMap.put("unitprice", (Long) this.getModel().getValue("id", 2));
            valueSetIdMap.put("biznumber", (Long) this.getModel().getValue("id", 3));
            valueSetIdMap.put("expiredate", (Long) this.getModel().getValue("id", 4));
            HashSet<DynamicExtractFieldValueSetData> datas = new HashSet(5);
            getValueSetDataMap().forEach((k, v) -> {
                if (v != null) {
                    datas.add(v);
                }
            });
            Object[] returnDate = new Object[]{valueSetIdMap, datas};
            this.getView().returnDataToParent(SerializationUtils.serializeToBase64(returnDate));
            this.getView().close();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // Null return data means the child form closed without a result, so nothing changes.
        if (returnData == null) {
            return;
        }
        // "dynFldVal" carries the chosen entry as Base64 and "dynFldDesc" carries its description.
        // A null entry is not added to the cache, and the current row is then cleared instead.
        DynamicExtractFieldValueSetData data = getReturnData((String) ((Map) returnData).get("dynFldVal"));
        String dynFldDesc = (String) ((Map) returnData).get("dynFldDesc");
        cacheValueSetDataMap(addValueSetDataMap((String) this.getModel().getValue("number"), data));
        if (data != null) {
            // setValue without a row index targets the current row, the one whose valueset was
            // clicked.
            this.getModel().setValue("id", data.getBranchId());
            this.getModel().setValue("valueset", dynFldDesc);
            // When the chosen quantity field is a quantity property with a related unit, row 1 is
            // filled with a source-field config for that unit. This keeps quantity and unit set
            // together, as the OK check requires. Metadata here comes from "sourceBill", not
            // "billType".
            if ("quantity".equals(this.getModel().getValue("number"))) {
                String field = ((DynamicExtractFieldValueSet) data.getFieldValueSetList().get(0)).getTextValue();
                String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourceBill");
                Long id = (Long) this.getView().getFormShowParameter().getCustomParam("sourcePageId");
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
                IDataEntityProperty prop = mainEntityType.findProperty(field);
                if (prop instanceof QtyProp && ((QtyProp) prop).getRelatedUnit() != null) {
                    DynamicExtractFieldValueSetData measurement = FahAcctRuleUtils.getFieldValueCfg(mainEntityType, ((QtyProp) prop).getRelatedUnit(), id, ExtractTypeEnum.SOURCE_FIELD, null, "fah_otherfieldset", "measurement");
                    if (measurement != null) {
                        cacheValueSetDataMap(addValueSetDataMap("measurement", measurement));
                        this.getModel().setValue("id", measurement.getBranchId(), 1);
                        this.getModel().setValue("valueset", ((DynamicExtractFieldValueSet) measurement.getFieldValueSetList().get(0)).getShowName(), 1);
                    }
                }
            }
        } else {
            // The row is reset to id 0 with blank text. A blank valueset is what propertyChanged
            // reacts to by dropping the row's cached entry.
            this.getModel().setValue("id", 0L);
            this.getModel().setValue("valueset", null);
        }
    }

    /**
     * Each call deserializes a new copy, so any change must be written back with
     * cacheValueSetDataMap. An empty cache yields an empty map, which is stored at once.
     */
    private HashMap<String, DynamicExtractFieldValueSetData> getValueSetDataMap() {
        HashMap valueSetDataMap;
        if (!StringUtils.isEmpty(this.getPageCache().get("valueSetData"))) {
            valueSetDataMap = (HashMap) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("valueSetData"));
        } else {
            valueSetDataMap = new HashMap();
            this.cacheValueSetDataMap(valueSetDataMap);
        }
        return valueSetDataMap;
    }

    /**
     * Adds or replaces the entry for a number and ignores null. It does not write the cache;
     * callers pass the result to cacheValueSetDataMap.
     */
    private HashMap<String, DynamicExtractFieldValueSetData> addValueSetDataMap(String number, DynamicExtractFieldValueSetData valueSetData) {
        HashMap<String, DynamicExtractFieldValueSetData> valueSetDataMap = getValueSetDataMap();
        if (valueSetData != null) {
            valueSetDataMap.put(number, valueSetData);
        }

        return valueSetDataMap;
    }

    private void cacheValueSetDataMap(HashMap<String, DynamicExtractFieldValueSetData> valueSetDataMap) {
        this.getPageCache().put("valueSetData", SerializationUtils.serializeToBase64(valueSetDataMap));
    }

    private DynamicExtractFieldValueSetData getReturnData(String returnData) {
        // A null or empty string means no value was chosen and gives null.
        if (StringUtils.isEmpty(returnData)) {
            return null;
        }
        return (DynamicExtractFieldValueSetData) SerializationUtils.deSerializeFromBase64(returnData);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is examined. Clearing valueset resets the current row's
        // id to 0 and removes its cached entry, so OK will not return it.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String name = e.getProperty().getName();
        if (kd.bos.dataentity.utils.StringUtils.isBlank(newValue) && "valueset".equals(name)) {
            this.getModel().setValue("id", 0L);
            HashMap<String, DynamicExtractFieldValueSetData> valueSetDataHashMap = getValueSetDataMap();
            valueSetDataHashMap.remove(this.getModel().getValue("number"));
            cacheValueSetDataMap(valueSetDataHashMap);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            // Rows 0–2 must have ids all non-zero or all zero. For example, quantity 5,
            // measurement 7 and unitprice 0 cancels the click, while 0, 0, 0 passes. Business
            // number and expiry date are not checked.
            Long quentity = (Long) this.getModel().getValue("id", 0);
            Long measurement = (Long) this.getModel().getValue("id", 1);
            Long unitprice = (Long) this.getModel().getValue("id", 2);
            if ((quentity != 0 || measurement != 0 || unitprice != 0) && (quentity == 0 || measurement == 0 || unitprice == 0)) {
                evt.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("数量、单价和计量单位必须同时不为空或同时为空。", "FahOtherFieldSet_01", "fi-ai-formplugin"));
            }
        }
    }
}
