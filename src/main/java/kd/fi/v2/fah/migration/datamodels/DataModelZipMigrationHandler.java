/*
 * Converts a data model configuration to JSON text and back, and passes imports to the data model
 * DAO. exportItem loads the model record, then loads its configuration by the record's id. It
 * writes number and name, then each group with its long number, name and field array. parseItem
 * rebuilds the same shape with null ids and uses each field's position as its sequence. fileName
 * and numberOf both use the configuration's number, which for a parsed item comes from the JSON's
 * number key.
 */
package kd.fi.v2.fah.migration.datamodels;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.migration.common.IZipMigrationHandler;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;

/**
 * Moves external data models between systems: a model is written as JSON (number, name, groups
 * and their fields) from the version chosen, and brought in as a new version that is published.
 */
public class DataModelZipMigrationHandler implements IZipMigrationHandler<DataModelCfg> {

    @Override
    public String exportItem(Object id) {
        // The id is turned into a Long first; when no record is found the item is null.
        DynamicObject model = DataModelDaoImpl.loadSingleDataModelById(kd.fi.v2.fah.converters.common.ObjectConverterFactory.getLong(id));
        if (model == null) {
            return null;
        }
        DataModelCfg cfg = DataModelDaoImpl.loadFromDBById(model.getLong("id")).getKey();
        // The true flag makes fastjson keep keys in insertion order, so the file lists them as
        // written.
        JSONObject json = new JSONObject(true);
        json.put("number", model.getString("number"));
        json.put("name", model.getString("name"));
        JSONArray groups = new JSONArray();
        for (DataModelFieldCollection group : cfg) {
            JSONObject g = new JSONObject(true);
            g.put("longnumber", group.getNumber());
            g.put("groupname", group.getName());
            JSONArray fields = new JSONArray();
            for (DataModelFieldCfg field : group) {
                JSONObject f = new JSONObject(true);
                f.put("fieldnumber", field.getNumber());
                f.put("fieldname", field.getName());
                f.put("createtype", field.getCreateType());
                // Written as the enum's code string, or null when unset; parseItem maps it back
                // with getEnum.
                f.put("datatype", field.getDataType() == null ? null : field.getDataType().getCodeString());
                f.put("isenable", field.getEnable());
                f.put("apifield", field.getApifield());
                f.put("baseprop", field.getRefBaseProp());
                f.put("assistprop", field.getRefAssistProp());
                f.put("visible", field.isVisible());
                f.put("required", field.isRequired());
                f.put("requiredcondition", field.getRequiredCondition());
                Object[] props = field.getProps() == null ? null : field.getProps().getValues();
                // The props values go in as a JSON string nested inside the field object, which
                // parseItem hands to fromJsonToDataModelField.
                f.put("fieldproperty", props == null ? null : com.alibaba.fastjson.JSON.toJSONString(props));
                fields.add(f);
            }
            g.put("fields", fields);
            groups.add(g);
        }
        json.put("groups", groups);
        return json.toJSONString();
    }

    @Override
    public String fileName(DataModelCfg item) {
        return item.getNumber() + ".json";
    }

    @Override
    public DataModelCfg parseItem(String text) {
        JSONObject json = JSONObject.parseObject(text);
        DataModelCfg cfg = new DataModelCfg();
        cfg.setNumber(json.getString("number"));
        cfg.setName(json.getString("name"));
        JSONArray groups = json.getJSONArray("groups");
        // A file without a groups array yields a configuration with no groups.
        for (int i = 0; groups != null && i < groups.size(); i++) {
            JSONObject g = groups.getJSONObject(i);
            DataModelFieldCollection group = new DataModelFieldCollection(null, g.getString("longnumber"), g.getString("groupname"));
            JSONArray fields = g.getJSONArray("fields");
            for (int j = 0; fields != null && j < fields.size(); j++) {
                JSONObject f = fields.getJSONObject(j);
                DataModelFieldCfg field = new DataModelFieldCfg(null, f.getString("fieldnumber"), f.getString("fieldname"));
                field.setCreateType(f.getString("createtype"));
                field.setDataType(kd.fi.v2.fah.constant.enums.DataValueTypeEnum.getEnum(f.getString("datatype")));
                // A missing isenable reads as null, and !FALSE.equals(null) is true, so only an
                // explicit false disables the field. visible below works the same way.
                field.setEnable(!Boolean.FALSE.equals(f.getBoolean("isenable")));
                field.setApifield(f.getString("apifield"));
                field.setRefBaseProp(f.getString("baseprop"));
                field.setRefAssistProp(f.getLong("assistprop"));
                field.setVisible(!Boolean.FALSE.equals(f.getBoolean("visible")));
                // getBooleanValue gives false for a missing key, so required defaults to off.
                field.setRequired(f.getBooleanValue("required"));
                field.setRequiredCondition(f.getString("requiredcondition"));
                field.setProps(kd.fi.v2.fah.utils.DataModelUtils.fromJsonToDataModelField(f.getString("fieldproperty")));
                // The position in the array becomes the sequence: the first field gets 0, the
                // third gets 2.
                field.setSeq(j);
                group.add(field);
            }
            cfg.getCollections().add(group);
        }
        return cfg;
    }

    @Override
    public String importItem(DataModelCfg item) {
        // The DAO's return value is passed on unchanged as the result.
        return DataModelDaoImpl.importModel(item);
    }

    @Override
    public String numberOf(DataModelCfg item) {
        return item.getNumber();
    }
}
