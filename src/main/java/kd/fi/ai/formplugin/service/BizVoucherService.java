/*
 * Loads auxiliary accounting type definitions and business voucher sub-entry rows, and turns flex
 * field values into display text. The batch form of getBizVouSubEntry also fills the instance's
 * flexSet and valueKeyMap, so getFlexSet and getValueKeyMap only hold data after it has run, and
 * they keep growing over repeated calls on the same instance. setFieldValue takes the type list
 * returned by getBizAsstacttypeList and a map from flex field to raw value. It fills
 * caller-supplied name and value maps, and uses setNameByDisplay to format base data records.
 */
package kd.fi.ai.formplugin.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.BizAsstacttype;
import kd.fi.ai.BizVouSubEntry;

/**
 * description: 获取业务凭证信息
 */
public class BizVoucherService {

    /**
     * Column names shared by both sub-entry queries and by setBizVoucherEntry.
     */
    private static final String FENTRYID = "fentryid";
    private static final String FFLEXFIELD = "fflexfield";
    private static final String AI_ASSTACTTYPE = "ai_asstacttype";
    /**
     * Distinct flex field keys seen by every batch query on this instance; nothing here clears it.
     */
    private Set<String> flexSet = new HashSet<>();
    /**
     * Per flex field, the raw fvalue strings in the order the rows were read, with duplicates
     * kept.
     */
    private Map<String, List<String>> valueKeyMap = new HashMap<>();

    /**
     * Reads ai_asstacttype rows whose flexfiled is in fieldSet, sorted by flexfiled, and builds
     * one BizAsstacttype per row; no match gives an empty list.
     */
    public List<BizAsstacttype> getBizAsstacttypeList(Set<String> fieldSet) {
        List<BizAsstacttype> list = new ArrayList<>();
        // The DataSet is closed by try-with-resources even when mapping a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(BizVoucherService.class.getName(), AI_ASSTACTTYPE, "datatype,valuesource,assistanttype,displayproperty,flexfiled,number,name", new QFilter("flexfiled", "in", fieldSet).toArray(), "flexfiled")) {

            Iterator<Row> iterator = ds.iterator();
            BizAsstacttype bizAsstact = null;
            while (iterator.hasNext()) {
                Row row = iterator.next();
                bizAsstact = new BizAsstacttype();
                bizAsstact.setAssistanttype(row.getLong("assistanttype"));
                bizAsstact.setDatatype(row.getString("datatype"));
                bizAsstact.setDisplayproperty(row.getString("displayproperty"));
                bizAsstact.setFlexfiled(row.getString("flexfiled"));
                bizAsstact.setHeadName(row.getString("name"));
                bizAsstact.setNumber(row.getString("number"));
                bizAsstact.setValuesource(row.getString("valuesource"));
                list.add(bizAsstact);
            }
        }
        return list;
    }

    /**
     * Runs one IN query over all entry ids and groups the sub-entries by fentryid, for example
     * entries 11 and 12 with two and one rows give {11=[a,b], 12=[c]}.
     */
    public Map<Long, List<BizVouSubEntry>> getBizVouSubEntry(List<Object> entryIds) {
        String sql = "select fentryid,fdetailid,fseq,fflexfield,fvalue from t_ai_bizvouchersubentry where ";
        SqlBuilder sqlBuilder = new SqlBuilder();
        // appendIn builds the IN clause from entryIds onto the WHERE prefix.
        sqlBuilder.append(sql).appendIn(FENTRYID, entryIds);
        Map<Long, List<BizVouSubEntry>> bizSubEntryMap = new HashMap<>();
        BizVouSubEntry bizVouSubEntry = null;
        try (DataSet dataSet = DB.queryDataSet(BizVoucherService.class.getName(), DBRoute.of("ai"), sqlBuilder)) {
            Iterator<Row> it = dataSet.iterator();
            while (it.hasNext()) {
                bizVouSubEntry = new BizVouSubEntry();
                Row row = it.next();
                setBizVoucherEntry(bizVouSubEntry, row);
                String flex = row.getString(FFLEXFIELD);
                // Side effect: records the flex field and its value in instance state for
                // getFlexSet and getValueKeyMap.
                flexSet.add(flex);
                // Rows for flex "f1" with values "100" then "200" leave valueKeyMap holding f1 ->
                // [100, 200].
                valueKeyMap.computeIfAbsent(flex, key -> new ArrayList<>()).add(row.getString("fvalue")) ;
                bizSubEntryMap.computeIfAbsent(row.getLong(FENTRYID), key -> new ArrayList<>()).add(bizVouSubEntry);
            }
        }
        return bizSubEntryMap;
    }

    public Set<String> getFlexSet() {
        return flexSet;
    }

    public Map<String, List<String>> getValueKeyMap() {
        return valueKeyMap;
    }

    /**
     * Single-entry variant with a bound parameter; unlike the batch form it does not touch flexSet
     * or valueKeyMap.
     */
    public List<BizVouSubEntry> getBizVouSubEntry(Object entryId) {
        String sql = "select fentryid,fdetailid,fseq,fflexfield,fvalue from t_ai_bizvouchersubentry where fentryid = ?";
        List<BizVouSubEntry> bizSubEntrys = new ArrayList<>();
        BizVouSubEntry bizVouSubEntry = null;
        try (DataSet dataSet = DB.queryDataSet(BizVoucherService.class.getName(), DBRoute.of("ai"), sql, new Object[]{entryId})) {
            Iterator<Row> it = dataSet.iterator();
            while (it.hasNext()) {
                bizVouSubEntry = new BizVouSubEntry();
                Row row = it.next();
                setBizVoucherEntry(bizVouSubEntry, row);
                bizSubEntrys.add(bizVouSubEntry);
            }
        }
        return bizSubEntrys;
    }

    /**
     * For each type, records its heading name under the flex field in nameMap, then fills valueMap
     * by datatype: "1" loads the record from the entity named by valuesource, "2" loads from
     * bos_assistantdata_detail, and any other type copies the raw value.
     */
    public void setFieldValue(Map<String, String> fieldMap, List<BizAsstacttype> asstacttypeList,
                              Map<String, String> nameMap, Map<String, String> valueMap){
        for (BizAsstacttype asstact : asstacttypeList) {
            String flexfiled = asstact.getFlexfiled();
            nameMap.put(flexfiled, asstact.getHeadName());
            String datatype = asstact.getDatatype();
            String property = asstact.getDisplayproperty();
            String value = fieldMap.get(flexfiled);
            // datatype must be non-null, because a Java switch on a null String throws
            // NullPointerException.
            switch (datatype) {
                case "1":
                    // For types "1" and "2", a blank value or a record that cannot be found leaves
                    // no valueMap entry for that flex field.
                    if(StringUtils.isNotBlank(value)){
                        // The value must parse as a long id, or Long.parseLong throws
                        // NumberFormatException.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(value), asstact.getValuesource());
                        if(dynamicObject != null) {
                            valueMap.put(flexfiled, setNameByDisplay(dynamicObject, property));
                        }
                    }
                    break;
                case "2":
                    if(StringUtils.isNotBlank(value)){
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(value), "bos_assistantdata_detail");
                        if(dynamicObject != null) {
                            valueMap.put(flexfiled, setNameByDisplay(dynamicObject, property));
                        }
                    }
                    break;
                default:
                    // Unlike the lookup cases, this puts the raw value even when fieldMap has no
                    // entry, so the stored value can be null.
                    valueMap.put(flexfiled, fieldMap.get(flexfiled));
                    break;
            }

        }
    }

    /**
     * Chooses the text by property: "1" gives the number, "3" gives number:name, and anything else
     * gives the name. Each case falls back to the primary key when its properties are undefined. A
     * record with number "A01" and name "Cash" under "3" yields "A01:Cash".
     */
    public String setNameByDisplay(DynamicObject dynamic, String property) {
        String display = "";
        // The record's type must be a BasedataEntityType, or the cast throws ClassCastException.
        BasedataEntityType bnt = (BasedataEntityType) dynamic.getDynamicObjectType();
        String numberProperty = bnt.getNumberProperty();
        String nameProperty = bnt.getNameProperty();
        switch (property) {
            // 编码
            case "1":
                if(StringUtils.isEmpty(numberProperty)) {
                    display = String.valueOf(dynamic.getPkValue());
                } else {
                    display = dynamic.getString(numberProperty);
                }
                break;
            // 编码:名称
            case "3":
                if(StringUtils.isNotEmpty(numberProperty) && StringUtils.isNotEmpty(nameProperty) ){
                    display = dynamic.getString(numberProperty) + ":" + dynamic.getString(nameProperty);
                }  else if(StringUtils.isNotEmpty(numberProperty)) {
                    display = dynamic.getString(numberProperty);
                } else if(StringUtils.isNotEmpty(nameProperty)) {
                    display = dynamic.getString(nameProperty);
                } else {
                    display = String.valueOf(dynamic.getPkValue());
                }
                break;
            default:
                if(StringUtils.isEmpty(nameProperty)) {
                    display = String.valueOf(dynamic.getPkValue());
                } else {
                    display = dynamic.getString(nameProperty);
                }
                break;
        }
        return display;
    }

    /**
     * Copies the five selected columns of a sub-entry row into the entity.
     */
    private void setBizVoucherEntry(BizVouSubEntry bizVouSubEntry, Row row) {
        bizVouSubEntry.setDetailid(row.getLong("fdetailid"));
        bizVouSubEntry.setEntryId(row.getLong(FENTRYID));
        bizVouSubEntry.setSeq(row.getInteger("fseq"));
        bizVouSubEntry.setFlexField(row.getString(FFLEXFIELD));
        bizVouSubEntry.setValue(row.getString("fvalue"));
    }

}
