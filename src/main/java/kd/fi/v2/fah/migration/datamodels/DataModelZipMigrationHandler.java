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
        DynamicObject model = DataModelDaoImpl.loadSingleDataModelById(kd.fi.v2.fah.converters.common.ObjectConverterFactory.getLong(id));
        if (model == null) {
            return null;
        }
        JSONObject json = new JSONObject(true);
        json.put("number", model.getString("number"));
        json.put("name", model.getString("name"));
        JSONArray groups = new JSONArray();
        for (DynamicObject group : model.getDynamicObjectCollection("groupentry")) {
            JSONObject g = new JSONObject(true);
            g.put("longnumber", group.getString("longnumber"));
            g.put("groupname", group.getString("groupname"));
            JSONArray fields = new JSONArray();
            for (DynamicObject field : model.getDynamicObjectCollection("fieldentry")) {
                if (group.getString("longnumber").equals(field.getString("grouplongnumber"))) {
                    JSONObject f = new JSONObject(true);
                    f.put("fieldnumber", field.getString("fieldnumber"));
                    f.put("fieldname", field.getString("fieldname"));
                    f.put("datatype", field.getString("datatype"));
                    f.put("required", field.getBoolean("required"));
                    f.put("refentity", field.getString("refentity"));
                    fields.add(f);
                }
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
        for (int i = 0; groups != null && i < groups.size(); i++) {
            JSONObject g = groups.getJSONObject(i);
            DataModelFieldCollection group = new DataModelFieldCollection(null, g.getString("longnumber"), g.getString("groupname"));
            JSONArray fields = g.getJSONArray("fields");
            for (int j = 0; fields != null && j < fields.size(); j++) {
                JSONObject f = fields.getJSONObject(j);
                DataModelFieldCfg field = new DataModelFieldCfg(f.getString("fieldnumber"), f.getString("fieldname"),
                    f.getString("datatype"), f.getBooleanValue("required"), f.getString("refentity"));
                field.setSeq(j);
                group.add(field);
            }
            cfg.getCollections().add(group);
        }
        return cfg;
    }

    @Override
    public String importItem(DataModelCfg item) {
        return DataModelDaoImpl.importModel(item);
    }

    @Override
    public String numberOf(DataModelCfg item) {
        return item.getNumber();
    }
}
