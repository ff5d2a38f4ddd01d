/*
 * Collects event query criteria in a popup form and hands them back to the calling view as a
 * Base64-serialized map. When the form opens, afterCreateNewData restores earlier criteria from
 * the "queryValue" custom parameter. When btnok is clicked, click reads the criteria row and
 * builds one SimpleQFilterGroup per filled-in criterion into a SimpleQFilterGroupCollection. It
 * stores the raw values and the filters in one map, returns that map to the parent and closes. The
 * map keys click writes are the keys afterCreateNewData reads, so reopening the form with the
 * returned string shows the same criteria. The "isQueryLineTemp" custom parameter decides whether
 * line status can be edited and whether it becomes a filter.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilter;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterGroup;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterGroupCollection;
import kd.fi.v2.fah.utils.FilterUtils;
import kd.fi.v2.fah.utils.StringUtils;

public class FahEventQuery extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener the btnok button never reaches click, so no criteria would be
        // returned to the parent.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Holds the Base64 string that an earlier click returned, when the parent passes it back
        // in; it is absent or empty on a first open.
        String queryValue = (String) this.getView().getFormShowParameter().getCustomParam("queryValue");
        IDataModel dataModel = this.getModel();
        if(!StringUtils.isEmpty(queryValue)){
            // Keys here follow what click stores, which is why "lineStatus" and "oriAmount" are
            // read in camel case while the model fields are lower case.
            HashMap<String, Object> queryValueMap = (HashMap) SerializationUtils.deSerializeFromBase64(queryValue);
            if(queryValueMap.get("linetype")!=null){
                dataModel.setValue("linetype",queryValueMap.get("linetype"));
            }
            if(queryValueMap.get("currency")!=null){
                dataModel.setValue("currency",queryValueMap.get("currency"));
            }
            if(queryValueMap.get("businessdatastatus")!=null){
                dataModel.setValue("businessdatastatus",queryValueMap.get("businessdatastatus"));
            }
            if(queryValueMap.get("lineStatus")!=null){
                dataModel.setValue("linestatus",queryValueMap.get("lineStatus"));
            }
            // These two are set without a null check, so a missing key sets the field to null.
            dataModel.setValue("failurereason",queryValueMap.get("failurereason"));
            dataModel.setValue("oriamount",queryValueMap.get("oriAmount"));
        }
        // Boolean.parseBoolean gives false for a missing parameter, so unless the caller passes
        // "true" the line status is fixed to "2" and both it and the failure reason are locked.
        if (!Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("isQueryLineTemp"))) {
            dataModel.setValue("linestatus", "2");
            this.getView().setEnable(false, 0, new String[]{"linestatus", "failurereason"});
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("btnok".equals(key)) {
            Map<String,Object> queryValue = new HashMap<>(6);
            // The criteria are read from the first row of the collection at property index 0 of
            // the data entity.
            DynamicObject value = (DynamicObject) this.getModel().getDataEntity(true).getDynamicObjectCollection(0).get(0);
            SimpleQFilterGroupCollection qFilters = new SimpleQFilterGroupCollection();

            // For multi-select base data, each row's "fbasedataid" object carries the chosen
            // record's id; the ids feed an in filter on fLineTypeId and are also saved as an array
            // so the field can be restored.
            DynamicObjectCollection linetype = value.getDynamicObjectCollection("linetype");
            if (linetype != null && !linetype.isEmpty()) {
                List<Long> lineTypeIds = new LinkedList<>();
                linetype.forEach(v -> lineTypeIds.add(v.getDynamicObject("fbasedataid").getLong("id")));
                SimpleQFilterGroup simpleQFilterGroup = new SimpleQFilterGroup();
                SimpleQFilter lineTypeQFilter = new SimpleQFilter();
                lineTypeQFilter.setCp("in");
                lineTypeQFilter.setProperty("fLineTypeId");
                lineTypeQFilter.setFilterValue(lineTypeIds);
                simpleQFilterGroup.add(lineTypeQFilter);
                qFilters.add(simpleQFilterGroup);
                queryValue.put("linetype",lineTypeIds.toArray());
            }


            // Same pattern for currencies, filtering on fCurrencyId.
            DynamicObjectCollection currencys = value.getDynamicObjectCollection("currency");
            if (currencys != null && !currencys.isEmpty()) {
                List<Long> currencyIds = new LinkedList<>();
                currencys.forEach(v -> currencyIds.add(v.getDynamicObject("fbasedataid").getLong("id")));
                SimpleQFilterGroup simpleQFilterGroup = new SimpleQFilterGroup();
                SimpleQFilter lineTypeQFilter = new SimpleQFilter();
                lineTypeQFilter.setCp("in");
                lineTypeQFilter.setProperty("fCurrencyId");
                lineTypeQFilter.setFilterValue(currencyIds);
                queryValue.put("currency",currencyIds.toArray());
                simpleQFilterGroup.add(lineTypeQFilter);
                qFilters.add(simpleQFilterGroup);
            }

            String oriAmount = value.getString("oriamount");
            if (!StringUtils.isEmpty(oriAmount)) {
                SimpleQFilterGroup simpleQFilterGroup = new SimpleQFilterGroup();
                queryValue.put("oriAmount",oriAmount);
                // A comma means a list of exact amounts: "100,200" splits into 2 parts and every
                // parsed filter gets cp "in" on fAmount. A text such as "100," splits into one
                // part, so no amount group is added, although the text is still saved in
                // queryValue.
                if (oriAmount.contains(",")) {
                    //in
                    if (oriAmount.split(",").length > 1) {
                        List<SimpleQFilter> amountFilter = FilterUtils.parseSimpleFilterCondition(oriAmount, ObjectConverterFactory.CommonDataTypeEnums.BigDecimal);
                        amountFilter.forEach(v -> {
                            v.setCp("in");
                            v.setProperty("fAmount");
                        });
                        simpleQFilterGroup.addAll(amountFilter);
                        qFilters.add(simpleQFilterGroup);
                    }
                } else {
                    //>= and <=
                    simpleQFilterGroup.setUseOrJoin(false);
                    for (String amount : oriAmount.split("and")){
                        List<SimpleQFilter> amountFilter = FilterUtils.parseSimpleFilterCondition(amount, ObjectConverterFactory.CommonDataTypeEnums.BigDecimal);
                        amountFilter.forEach(v-> v.setProperty("fAmount"));
                        simpleQFilterGroup.addAll(amountFilter);
                    }
                    qFilters.add(simpleQFilterGroup);
                }
            }

            String lineStatus = value.getString("linestatus");
            // Stored even when empty, so the next open restores the status field as it was.
            queryValue.put("lineStatus",lineStatus);
            if (!StringUtils.isEmpty(lineStatus)) {
                // The status filter applies only to line-temp queries; otherwise the value is
                // saved but filters nothing.
                if (Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("isQueryLineTemp"))) {
                    SimpleQFilterGroup simpleQFilterGroup = new SimpleQFilterGroup();
                    SimpleQFilter lineStatusQFilter = new SimpleQFilter();
                    lineStatusQFilter.setCp("=");
                    lineStatusQFilter.setProperty("eventlinedata.fLineStatus");
                    lineStatusQFilter.setFilterValue(lineStatus);
                    simpleQFilterGroup.add(lineStatusQFilter);
                    qFilters.add(simpleQFilterGroup);
                }
            }

            String failurereason = value.getString("failurereason");
            if (!StringUtils.isEmpty(failurereason) ) {
                SimpleQFilterGroup simpleQFilterGroup = new SimpleQFilterGroup();
                // With a "%" anywhere, each comma-separated token becomes its own fmsg condition
                // in an OR group. Tokens containing "%" use like and the rest use =, so
                // "timeout%,denied" gives fmsg like "timeout%" OR fmsg = "denied".
                if (failurereason.contains("%")) {
                    simpleQFilterGroup.setUseOrJoin(true);
                    for (String filter : failurereason.split(",")) {
                        SimpleQFilter simpleQFilter = new SimpleQFilter();
                        simpleQFilter.setProperty("fmsg");
                        simpleQFilter.setFilterValue(filter);
                        if (filter.contains("%")) {
                            simpleQFilter.setCp("like");
                        } else {
                            simpleQFilter.setCp("=");
                        }
                        simpleQFilterGroup.add(simpleQFilter);
                    }
                } else {
                    // Without wildcards all tokens go into one in filter; tokens are not trimmed,
                    // so a space after a comma becomes part of the value.
                    SimpleQFilter simpleQFilter = new SimpleQFilter();
                    simpleQFilter.setFilterValue(Arrays.asList(failurereason.split(",")));
                    simpleQFilter.setProperty("fmsg");
                    simpleQFilter.setCp("in");
                    simpleQFilterGroup.add(simpleQFilter);
                }
                qFilters.add(simpleQFilterGroup);
                queryValue.put("failurereason",failurereason);
            }


            String businessDataStatus = value.getString("businessdatastatus");
            if (!StringUtils.isEmpty(businessDataStatus)) {
                SimpleQFilterGroup simpleQFilterGroup = new SimpleQFilterGroup();
                // Split on commas with StringUtils.fastSplitEX; the raw string, not the array, is
                // kept for restoring the field.
                String[] mulBusinessDataStatus = StringUtils.fastSplitEX(businessDataStatus, ',', true);
                queryValue.put("businessdatastatus",businessDataStatus);
                SimpleQFilter businessDataStatusFilter = new SimpleQFilter();
                businessDataStatusFilter.setCp("in");
                businessDataStatusFilter.setFilterValue(Arrays.asList(mulBusinessDataStatus));
                businessDataStatusFilter.setProperty("fBizLineStatus");
                simpleQFilterGroup.add(businessDataStatusFilter);
                qFilters.add(simpleQFilterGroup);
            }
            // Each criterion added its own group, so the collection holds one group per applied
            // criterion and is empty when none applied.
            queryValue.put("qFilters",qFilters);
            // The parent receives a Base64 string; passing it back as "queryValue" lets
            // afterCreateNewData repopulate the form.
            this.getView().returnDataToParent(SerializationUtils.serializeToBase64(queryValue));
            this.getView().close();
        }
    }

}
