package kd.fi.v2.fah.utils;

import java.util.regex.Pattern;

/**
 * Helpers for the field groups and fields of an external data model. A group is known by its long
 * number, the numbers from the root group down joined by "|" ("entry|goods|batch").
 */
public class DataModelUtils {
    private static final String SEPARATOR = "|";
    /** A number starts with a lower-case letter and holds letters, digits and underscores. */
    private static final Pattern NUMBER = Pattern.compile("^[a-z][a-zA-Z0-9_]*$");

    /** The group's own number: the last part of the long number. */
    public static String getNumber(String longNumber) {
        if (longNumber == null) {
            return null;
        }
        int bar = longNumber.lastIndexOf(SEPARATOR);
        return bar < 0 ? longNumber : longNumber.substring(bar + 1);
    }

    /** The long number of the parent group; the long number itself for a root group. */
    public static String getParentLongNumber(String longNumber) {
        if (longNumber == null) {
            return null;
        }
        int bar = longNumber.lastIndexOf(SEPARATOR);
        return bar < 0 ? longNumber : longNumber.substring(0, bar);
    }

    /** The number of the root group: the first part of the long number. */
    public static String getRootNumber(String longNumber) {
        if (longNumber == null) {
            return null;
        }
        int bar = longNumber.indexOf(SEPARATOR);
        return bar < 0 ? longNumber : longNumber.substring(0, bar);
    }

    public static boolean isNumberMatch(String number) {
        return number != null && NUMBER.matcher(number).matches();
    }

    /** Whether the bill is one of the event library's own bills (its app is the event library app). */
    public static boolean isEventBill(String billType) {
        if (billType == null || billType.isEmpty()) {
            return false;
        }
        kd.bos.dataentity.entity.DynamicObject bill = kd.bos.servicehelper.QueryServiceHelper.queryOne("bos_entityobject",
            "bizappid", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", billType)});
        return bill != null && kd.fi.v2.fah.constant.FormBuilderConstant.BIZ_APP_ID.equals(bill.getString("bizappid"));
    }

    /**
     * A sample of the JSON that external data of the model is sent in: the model number and the
     * given count of data rows, each with its head fields and, per entry, one entry row; every
     * field holds a sample value of its type (a base data field its number).
     */
    public static com.alibaba.fastjson.JSONObject buildJsonTemplate(Long modelId, int count) {
        kd.fi.v2.fah.models.modeling.impl.DataModelCfg cfg = kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl.loadFromDBById(modelId).getKey();
        com.alibaba.fastjson.JSONObject root = new com.alibaba.fastjson.JSONObject(true);
        root.put("modelnumber", cfg.getNumber());
        com.alibaba.fastjson.JSONArray data = new com.alibaba.fastjson.JSONArray();
        for (int i = 0; i < count; i++) {
            com.alibaba.fastjson.JSONObject row = new com.alibaba.fastjson.JSONObject(true);
            for (kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection group : cfg) {
                boolean entry = group.getGroupType() == kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum.ENTRY;
                if (entry && group.getGroupLevel() == 0) {
                    continue;
                }
                com.alibaba.fastjson.JSONObject target = row;
                if (entry) {
                    target = new com.alibaba.fastjson.JSONObject(true);
                    com.alibaba.fastjson.JSONArray rows = new com.alibaba.fastjson.JSONArray();
                    rows.add(target);
                    row.put(getNumber(group.getNumber()), rows);
                }
                for (kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg field : group) {
                    target.put(field.getNumber(), sampleValue(field.getDataType()));
                }
            }
            data.add(row);
        }
        root.put("data", data);
        return root;
    }

    private static Object sampleValue(String dataType) {
        String t = dataType == null ? "text" : dataType;
        switch (t) {
            case "number":
            case "decimal":
            case "3":
                return java.math.BigDecimal.ZERO;
            case "integer":
            case "int":
            case "2":
                return 0;
            case "date":
            case "4":
                return "2000-01-01";
            case "boolean":
            case "5":
                return false;
            case "basedata":
            case "6":
            case "7":
                com.alibaba.fastjson.JSONObject ref = new com.alibaba.fastjson.JSONObject(true);
                ref.put("number", "");
                return ref;
            default:
                return "";
        }
    }
}
