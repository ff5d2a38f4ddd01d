/*
 * Runs a dialog where the user sets how currency, exchange rate and amount are taken for a rule,
 * then returns those settings to the calling page. On open it deserializes a Base64 map passed by
 * the caller, fills each display field and its hidden id field, and keeps the map in the page
 * cache under "valueSetData". That cached map is the shared state: clicks open the dynamic-extract
 * picker from it, the picker's callback and field clearing update it, and OK sends it back.
 * Choosing an amount also derives its currency and may lock the exchange rate to the constant 1.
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
import kd.bos.entity.property.AmountProp;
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

public class FahAmountSet extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel dataModel = getModel();
        HashMap<String, DynamicExtractFieldValueSetData> valueSetMap = SerializationUtils.deSerializeFromBase64(
            (String)getView().getFormShowParameter().getCustomParam("amountValueSetDatas"));
        // 如果存在 设置默认值
        DynamicExtractFieldValueSetData currencyData = valueSetMap.get("currency");
        DynamicExtractFieldValueSetData exchangerateData = valueSetMap.get("exchangerate");
        DynamicExtractFieldValueSetData amountData = valueSetMap.get("amount");
        // The entity from "billType" turns stored field paths into long display names here, while
        // the click handler and callback resolve fields against "sourceBill".
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType((String) getView().getFormShowParameter().getCustomParam("billType"));
        if (currencyData != null) {
            dataModel.setValue("currencyid", currencyData.getItemKey());
            //展示长字段名
            dataModel.setValue("currency",
                FahAcctRuleUtils.getFieldLongName(currencyData.getFieldValueSetList().get(0).getTextValue(), mainEntityType));

        }
        if (exchangerateData != null) {
            dataModel.setValue("exchangerateid", exchangerateData.getItemKey());
            DynamicExtractFieldValueSet data = exchangerateData.getFieldValueSetList().get(0);
            // A source-field rate shows the field's long name. A constant rate shows its value and
            // is locked so the user cannot type over it. Any other extract type sets the id but
            // leaves the display empty.
            if (data.getGetValueType() == ExtractTypeEnum.SOURCE_FIELD) {
                dataModel.setValue("exchangerate",
                    FahAcctRuleUtils.getFieldLongName(exchangerateData.getFieldValueSetList().get(0).getTextValue(), mainEntityType));
            }
            else if (data.getGetValueType() == ExtractTypeEnum.CONSTANT_VALUE) {
                dataModel.setValue("exchangerate", data.getConstantValue());
                //不可编辑
                getView().setEnable(false, "exchangerate");
            }
        }
        if (amountData != null) {
            dataModel.setValue("amountid", amountData.getItemKey());
            dataModel.setValue("amount",
                FahAcctRuleUtils.getFieldLongName(amountData.getFieldValueSetList().get(0).getTextValue(), mainEntityType));

        }
        // Clears the changed flag so the defaults filled in above do not count as user edits.
        dataModel.setDataChanged(false);
        //保存原始数据到缓存
        cacheValueSetDataMap(valueSetMap);

        // Cast to primitive boolean, so the caller must always pass this parameter.
        boolean isEventBill = (boolean)getView().getFormShowParameter().getCustomParam("isEventBill");
        if(!isEventBill){
            getView().setEnable(false, "currency");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three display fields are clickable so a click opens the picker rather than plain
        // editing.
        this.addClickListeners("currency","exchangerate","amount","btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = (((Control)evt.getSource()).getKey());
        if ("currency".equals(key) || "exchangerate".equals(key) || "amount".equals(key)) {
            Long id = (Long)getView().getFormShowParameter().getCustomParam("sourcePageId");
            String sourceBill = (String)getView().getFormShowParameter().getCustomParam("sourceBill");
            String entryNumber = (String)getView().getFormShowParameter().getCustomParam("entryNumber");
            //新建或修改动态元取数据
            DynamicExtractFieldValueSetData model = getValueSetDataMap().get(key);
            // A null model means the field has no setting yet and the picker opens empty.
            // Otherwise its first entry takes the current display text as its show name.
            if (model != null) {
                model.getFieldValueSetList().get(0).setShowName((String)getModel().getValue(key));
            }
            EventRuleUtils.showDynamicExtractFieldForm(this.getView(), id, this, "fah_amountset", key, sourceBill,
                entryNumber, model);

        }
        else if ("btnok".equals(key)) {
            //点击确定按钮后，返回用户在金额取值页面设置过的数据。
            HashMap<String, Long> valueSetIdMap = new HashMap<>(3);
            // Ids come from the hidden id fields and are null when a field was never set.
            valueSetIdMap.put("currency", (Long)getModel().getValue("currencyid"));
            valueSetIdMap.put("exchangerate", (Long)getModel().getValue("exchangerateid"));
            valueSetIdMap.put("amount", (Long)getModel().getValue("amountid"));
            HashSet<DynamicExtractFieldValueSetData> datas = new HashSet<>(3);
            // Only non-null cached objects are returned; their keys are dropped, and the parent
            // matches them through the id map.
            getValueSetDataMap().forEach((k, v) -> {
                if (v != null) {
                    datas.add(v);
                }
            });
            // The parent must unpack this array in order: id map, value-set objects, amount
            // display text.
            Object[] returnDate = {valueSetIdMap, datas, getModel().getValue("amount")};
            getView().returnDataToParent(SerializationUtils.serializeToBase64(returnDate));
            getView().close();

        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // The action id is used as the field key, e.g. "amount" writes both "amountid" and
        // "amount".
        String number = evt.getActionId();
        // Null return data means the picker closed without confirming, so the fields stay as they
        // were.
        if (returnData == null) {
            return;
        }

        // The picker returns a map whose "dynFldVal" entry is a Base64 value-set and whose
        // "dynFldDesc" entry is its display text.
        DynamicExtractFieldValueSetData data = getReturnData(((Map<String, String>)returnData).get("dynFldVal"));
        String dynFldDesc = ((Map<String, String>)returnData).get("dynFldDesc");
        if (data != null) {
            cacheValueSetDataMap(addValueSetDataMap(number, data));
            // The id stored after a pick is the branch id, while the open step stores the item
            // key.
            getModel().setValue(number + "id", data.getBranchId());
            getModel().setValue(number, dynFldDesc);
            //金额字段
            if ("amount".equals(number)) {
                // For an amount, the first entry's text value is a field path on the source bill.
                String amoutField = data.getFieldValueSetList().get(0).getTextValue();
                if (StringUtils.isNotEmpty(amoutField)) {
                    String sourceBill = (String)getView().getFormShowParameter().getCustomParam("sourceBill");
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
                    IDataEntityProperty property = mainEntityType.findProperty(amoutField);
                    if (property instanceof AmountProp) {
                        // The control property of an amount field names the currency field that
                        // governs it. A currency setting of type source field is built from it and
                        // replaces the user's currency.
                        String currencyNumber = ((AmountProp)property).getControlPropName();
                        IDataModel model = getModel();
                        if (!StringUtils.isEmpty(currencyNumber)) {
                            Long id = (Long)getView().getFormShowParameter().getCustomParam("sourcePageId");
                            DynamicExtractFieldValueSetData currencyCfg = FahAcctRuleUtils.getFieldValueCfg(mainEntityType, currencyNumber,
                                id, ExtractTypeEnum.SOURCE_FIELD, "", "fah_amountset", "currency");
                            if (currencyCfg == null){
                                // With no currency setting built, the method returns before any
                                // exchange-rate handling and keeps the new amount.
                                return ;
                            }
                            model.setValue("currency", currencyCfg.getFieldValueSetList().get(0).getShowName());
                            model.setValue("currencyid", currencyCfg.getBranchId());
                            cacheValueSetDataMap(addValueSetDataMap("currency", currencyCfg));
                            //汇率
                            exChangerateField(data);
                        }
                        else {
                            // The amount field has no currency field, so the currency is cleared
                            // and an error shown. The amount itself stays.
                            model.setValue("currency", "");
                            model.setValue("currencyid", null);
                            this.getView().showErrorNotification(
                                ResManager.loadKDString("根据金额字段找不到币种字段，请联系管理员。", "FahEventRulePlugin_16",
                                    "fi-ai-formplugin", new Object[0]));
                        }
                    }
                }
            }
        }
        else {
            // An empty "dynFldVal" clears the field, setting its id to 0 and its text to null.
            getModel().setValue(number + "id", 0L);
            getModel().setValue(number, null);
        }
    }

    /**
     * 获取金额页面缓存的金额取值Field属临时信息
     * 
     * @return 缓存的金额取值信息
     */
    private HashMap<String, DynamicExtractFieldValueSetData> getValueSetDataMap() {

        // Each call deserializes a new copy of the cached map, so a change lasts only after it is
        // written back through cacheValueSetDataMap.
        HashMap<String, DynamicExtractFieldValueSetData> valueSetDataMap;
        if (!StringUtils.isEmpty(getPageCache().get("valueSetData"))) {
            valueSetDataMap = SerializationUtils.deSerializeFromBase64(getPageCache().get("valueSetData"));
        }
        else {
            valueSetDataMap = new HashMap<>();
            // An empty map is cached on first access so later reads find a value.
            cacheValueSetDataMap(valueSetDataMap);
        }
        return valueSetDataMap;
    }

    /**
     * 将金额取值属性信息加入缓存的金额取值信息中。
     * 
     * @param number
     * @param valueSetData
     * @return 加入后的金额取值信息
     */

    private HashMap<String, DynamicExtractFieldValueSetData> addValueSetDataMap(String number,
        DynamicExtractFieldValueSetData valueSetData) {
        HashMap<String, DynamicExtractFieldValueSetData> valueSetDataMap = getValueSetDataMap();
        // Null data leaves the map unchanged, so callers cannot use this to remove an entry.
        if (valueSetData != null) {
            valueSetDataMap.put(number, valueSetData);
        }
        return valueSetDataMap;
    }

    private void cacheValueSetDataMap(HashMap<String, DynamicExtractFieldValueSetData> valueSetDataMap) {
        // Replaces the whole cached entry with the given map.
        getPageCache().put("valueSetData", SerializationUtils.serializeToBase64(valueSetDataMap));
    }

    /**
     * 反序列化字段取值对象
     * 
     * @param returnData
     * @return kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData
     */
    private DynamicExtractFieldValueSetData getReturnData(String returnData) {
        // Null or empty input yields null, which the callback treats as clearing the field.
        if (StringUtils.isEmpty(returnData)) {
            return null;
        }
        return SerializationUtils.deSerializeFromBase64(returnData);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        // 修改的值
        Object newValue = e.getChangeSet()[0].getNewValue();
        // 修改的字段
        String name = e.getProperty().getName();
        IDataModel model = getModel();
        //如果清空了币种、汇率、金额时，删除对应的值对象
        if (kd.bos.dataentity.utils.StringUtils.isBlank(newValue)
            && ("currency".equals(name) || "exchangerate".equals(name)
                || "amount".equals(name))) {
            // Example: the user blanks the amount text, so "amountid" becomes "" and the "amount"
            // entry leaves the cache.
            model.setValue(name + "id", "");
            HashMap<String, DynamicExtractFieldValueSetData> valueSetDataHashMap = getValueSetDataMap();
            valueSetDataHashMap.remove(name);
            cacheValueSetDataMap(valueSetDataHashMap);
            //如果是清空原币金额，则汇率变成可编辑状态
            if ("amount".equals(name)) {
                // A constant rate is cleared along with the amount, including the constant 1 set
                // for an original-currency amount. The rate field is re-enabled in every case.
                DynamicExtractFieldValueSetData exchangerate = valueSetDataHashMap.get("exchangerate");
                if (exchangerate != null
                    && exchangerate.getFieldValueSetList().get(0).getGetValueType() == ExtractTypeEnum.CONSTANT_VALUE) {
                    //如果当汇率是常量时，清空原币金额，重置汇率并将ID置空
                    model.setValue("exchangerateid", "");
                    model.setValue("exchangerate", "");
                    valueSetDataHashMap.remove("exchangerate");
                    cacheValueSetDataMap(valueSetDataHashMap);
                }
                getView().setEnable(true, "exchangerate");
            }
        }
    }

    /**
     * 汇率字段
     * 
     * @param amountModel
     * @return void
     */
    private void exChangerateField(DynamicExtractFieldValueSetData amountModel) {
        // 假如选择了“原币金额”，则“汇率”默认带入1，且不可编辑
        IDataModel model = getModel();
        // The "amountField" custom param names the original-currency amount field on the source
        // bill.
        String sourceBill = (String)getView().getFormShowParameter().getCustomParam("sourceBill");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
        Long id = (Long)getView().getFormShowParameter().getCustomParam("sourcePageId");
        String amountField = (String)getView().getFormShowParameter().getCustomParam("amountField");
        // 判断当前字段是不是原币金额
        if (amountModel != null && !StringUtils.isEmpty(amountField)
            && amountField.equals(amountModel.getFieldValueSetList().get(0).getTextValue())) {
            // Example: amountField is "oriamount" and the chosen amount's text value is also
            // "oriamount". The rate then becomes the constant "1", is locked, and its setting is
            // cached.
            DynamicExtractFieldValueSetData exchangerateCfg =
                FahAcctRuleUtils.getFieldValueCfg(mainEntityType, "", id, ExtractTypeEnum.CONSTANT_VALUE, "1",
                    "fah_amountset", "exchangerate");
            getView().setEnable(false, "exchangerate");
            model.setValue("exchangerate", "1");
            model.setValue("exchangerateid", exchangerateCfg.getBranchId());
            cacheValueSetDataMap(addValueSetDataMap("exchangerate", exchangerateCfg));
        }
        else {
            // For any other amount the rate is unlocked and only its display is cleared. Its id
            // and cached entry are not touched here.
            getView().setEnable(true, "exchangerate");
            getModel().setValue("exchangerate", null);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = (((Control)evt.getSource()).getKey());
        // Runs before the click handler. Cancelling here stops OK from returning data, so a
        // currency display must be set. Rate and amount are not checked.
        if ("btnok".equals(key)) {
            if (StringUtils.isEmpty(getModel().getValue("currency"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("请按要求填写“本位币币种”。", "FahAmountSet_1", "fi-ai-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }
}
