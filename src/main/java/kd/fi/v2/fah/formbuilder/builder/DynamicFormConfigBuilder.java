package kd.fi.v2.fah.formbuilder.builder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.formbuilder.DynamicFormConfig;

/**
 * Builds the configuration of the form for the data of an external data model. A published form
 * takes the number of the model's data entity (fah_e_NUMBER); a preview form gets one of its own
 * (fah_e_NUMBER_pv), so a preview never replaces the published form.
 */
public class DynamicFormConfigBuilder {
    private static final String PREVIEW_SUFFIX = "_pv";

    /** The configuration of the model record; null when there is no such record. */
    public static DynamicFormConfig createDynamicFormConfig(Long modelId, String bizAppId, boolean publish, boolean reload) {
        DynamicObject model = QueryServiceHelper.queryOne("fah_ext_datamodel", "id,number,name",
            new QFilter[]{new QFilter("id", "=", modelId)});
        if (model == null) {
            return null;
        }
        DynamicFormConfig config = new DynamicFormConfig();
        config.setModelId(modelId);
        config.setModelNumber(model.getString("number"));
        config.setModelName(model.getString("name"));
        config.setBizAppId(bizAppId);
        config.setPublish(publish);
        String entity = DataModelDaoImpl.getMetaEntityNumber(model.getString("number"));
        config.setFormNumber(publish ? entity : entity + PREVIEW_SUFFIX);
        config.setDataModelCfg(DataModelDaoImpl.loadFromDBById(modelId).getKey());
        return config;
    }
}
