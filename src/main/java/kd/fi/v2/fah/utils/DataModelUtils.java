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

    private static Object sampleValue(kd.fi.v2.fah.constant.enums.DataValueTypeEnum dataType) {
        if (dataType == null) {
            return "";
        }
        switch (dataType) {
            case Decimal:
                return java.math.BigDecimal.ZERO;
            case Int:
                return 0;
            case Date:
                return "2000-01-01";
            case Bool:
                return false;
            case BaseProp:
            case AssistProp:
                com.alibaba.fastjson.JSONObject ref = new com.alibaba.fastjson.JSONObject(true);
                ref.put("number", "");
                return ref;
            default:
                return "";
        }
    }

    /**
     * The properties of a field from their JSON (an array of {name, dataType, propValue,
     * description}); none for empty text.
     */
    public static kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage<String, kd.fi.v2.fah.models.modeling.impl.DataModelFieldPropCfg> fromJsonToDataModelField(String json) {
        kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage<String, kd.fi.v2.fah.models.modeling.impl.DataModelFieldPropCfg> props =
            new kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage<>();
        if (json != null && !json.trim().isEmpty()) {
            props.addAll(com.alibaba.fastjson.JSON.parseArray(json, kd.fi.v2.fah.models.modeling.impl.DataModelFieldPropCfg.class));
        }
        return props;
    }

    /**
     * The model as a new one: the same groups and fields, but none of them (nor the model) tied to
     * a stored record, so that saving it stores new records.
     */
    public static kd.fi.v2.fah.models.modeling.impl.DataModelCfg updateDataModel(kd.fi.v2.fah.models.modeling.impl.DataModelCfg model) {
        kd.fi.v2.fah.models.modeling.impl.DataModelCfg copy = new kd.fi.v2.fah.models.modeling.impl.DataModelCfg();
        copy.setNumber(model.getNumber());
        copy.setName(model.getName());
        copy.setVersion(model.getVersion());
        copy.setCreatorId(model.getCreatorId());
        copy.setGroup(model.getGroup());
        copy.setTemplateno(model.getTemplateno());
        copy.setDescription(model.getDescription());
        for (kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection group : model) {
            kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection g =
                new kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection(null, group.getNumber(), group.getName());
            g.setGroupType(group.getGroupType());
            g.setGroupSeq(group.getGroupSeq());
            g.setGroupLevel(group.getGroupLevel());
            for (kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg field : group) {
                kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg f =
                    new kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg(null, field.getNumber(), field.getName());
                f.setCreateType(field.getCreateType());
                f.setDataType(field.getDataType());
                f.setEnable(field.getEnable());
                f.setApifield(field.getApifield());
                f.setRefBaseProp(field.getRefBaseProp());
                f.setRefAssistProp(field.getRefAssistProp());
                f.setProps(field.getProps());
                f.setVisible(field.isVisible());
                f.setRequired(field.isRequired());
                f.setRequiredCondition(field.getRequiredCondition());
                f.setSeq(field.getSeq());
                g.add(f);
            }
            copy.cache(g);
        }
        return copy;
    }
}
