package kd.fi.v2.fah.dao.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.constant.enums.StatusEnum;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;

/**
 * Reads external data models. Models of both apps live in ai_eventclass: a model of the old app
 * has one record, a model of the new app one record per version, the newest marked latestversion.
 * The data of a new model is kept in an entity and a table of its own, named after its number; its
 * fields are configured in fah_ext_datamodel.
 */
public class DataModelDaoImpl {
    private static final String MODEL_ENTITY = "ai_eventclass";
    private static final String NEW_MODEL_ENTITY = "fah_ext_datamodel";
    private static final String META_PREFIX = "fah_e_";
    private static final String TABLE_PREFIX = "t_fah_e_";
    private static final String EVENT_ENTITY = "ai_event";
    private static final String FORM_ERROR_ENTITY = "fah_ext_formerror";
    private static final String EVENT_BLOCK_ENTITY = "ai_eventblock";
    private static final String TEMPLATE_REF_ENTITY = "ai_vchtpl_fieldref";
    private static final String VCH_TEMPLATE_ENTITY = "ai_vchtemplate";
    private static final String HEAD_FIELDS = "id,number,name,enable,appversion,versionnum,status,latestversion";

    /** The entity that holds the data of the model, e.g. fah_e_SALE for model SALE. */
    public static String getMetaEntityNumber(String modelNumber) {
        return META_PREFIX + modelNumber;
    }

    /** The table that holds the data of the model, e.g. t_fah_e_SALE for model SALE. */
    public static String getTableName(String modelNumber) {
        return TABLE_PREFIX + modelNumber;
    }

    /**
     * The model with the number, of either app: for the new app its latest version. The row
     * carries the model's first field (fieldname, fieldtype) when it has fields; null when there
     * is no such model.
     */
    public static DynamicObject queryDataModelByNumberCommon(String modelNumber) {
        QFilter[] filters = currentModelFilter(new QFilter("number", "=", modelNumber));
        DynamicObject withField = QueryServiceHelper.queryOne(MODEL_ENTITY, HEAD_FIELDS
            + ",fieldentryentity.fieldname fieldname,fieldentryentity.fieldtype fieldtype", filters);
        return withField != null ? withField : QueryServiceHelper.queryOne(MODEL_ENTITY, HEAD_FIELDS, filters);
    }

    /** The numbers of the models with these ids, of any version. */
    public static Set<String> queryDataModelNumberCommon(Collection<?> modelIds) {
        Set<String> numbers = new LinkedHashSet<>();
        if (modelIds == null || modelIds.isEmpty()) {
            return numbers;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(MODEL_ENTITY, "number",
            new QFilter[]{new QFilter("id", "in", new ArrayList<>(modelIds))});
        for (DynamicObject row : rows) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    /**
     * The configuration of the latest published version of a new model, from fah_ext_datamodel:
     * its groups (groupentry: longnumber, groupname) and their fields (fieldentry: grouplongnumber,
     * fieldnumber, fieldname, datatype, required, refentity); null when there is none.
     */
    public static DataModelCfg loadModelFromCache(String modelNumber) {
        DynamicObject[] models = BusinessDataServiceHelper.load(NEW_MODEL_ENTITY, null, new QFilter[]{
            new QFilter("number", "=", modelNumber), new QFilter("status", "=", StatusEnum.PUBLISHED.getCode())},
            "versionnum desc");
        if (models.length == 0) {
            return null;
        }
        DynamicObject model = models[0];
        DataModelCfg cfg = new DataModelCfg();
        cfg.setId(model.getLong("id"));
        cfg.setNumber(model.getString("number"));
        for (DynamicObject group : model.getDynamicObjectCollection("groupentry")) {
            cfg.getCollections().add(new DataModelFieldCollection(group.getLong("id"), group.getString("longnumber"),
                group.getString("groupname")));
        }
        for (DynamicObject field : model.getDynamicObjectCollection("fieldentry")) {
            DataModelFieldCollection group = cfg.get(field.getString("grouplongnumber"));
            if (group != null) {
                group.add(new DataModelFieldCfg(field.getString("fieldnumber"), field.getString("fieldname"),
                    field.getString("datatype"), field.getBoolean("required"), field.getString("refentity")));
            }
        }
        return cfg;
    }

    /** The model records (versions) with these ids, in the order of their ids. */
    public static DynamicObjectCollection queryDataModelColById(Long[] ids) {
        return QueryServiceHelper.query(NEW_MODEL_ENTITY, "id,number,name,status,versionnum,latestversion,refdatacnt,"
            + "enabledtime,disabledtime,enabledby,disabledby,masterid",
            new QFilter[]{new QFilter("id", "in", ids == null ? new ArrayList<>() : java.util.Arrays.asList(ids))}, "id");
    }

    /** The number of event records (external data) that belong to the model. */
    public static int getEventRecordCounts(long modelId) {
        return QueryServiceHelper.query(EVENT_ENTITY, "id", new QFilter[]{new QFilter("eventclass", "=", modelId)}).size();
    }

    /** The user's id and name; null when there is no such user. */
    public static DynamicObject queryUserName(long userId) {
        return QueryServiceHelper.queryOne("bos_user", "id,name", new QFilter[]{new QFilter("id", "=", userId)});
    }

    /**
     * One row per voucher template that references fields of a model: templateid, templatenumber,
     * templatename and a message naming the model and the fields. The map holds, per model number,
     * the referenced field numbers per template id.
     */
    public static List<java.util.Map<String, String>> generateDisplayData(java.util.Map<String, java.util.Map<Long, Set<String>>> refs) {
        List<java.util.Map<String, String>> rows = new ArrayList<>();
        if (refs == null) {
            return rows;
        }
        String format = kd.bos.dataentity.resource.ResManager.loadKDString("引用了模型“%1$s”的字段：%2$s",
            "DataModelDaoImpl_0", "fi-ai-formplugin", new Object[0]);
        for (java.util.Map.Entry<String, java.util.Map<Long, Set<String>>> model : refs.entrySet()) {
            for (java.util.Map.Entry<Long, Set<String>> ref : model.getValue().entrySet()) {
                DynamicObject template = QueryServiceHelper.queryOne(VCH_TEMPLATE_ENTITY, "id,number,name",
                    new QFilter[]{new QFilter("id", "=", ref.getKey())});
                java.util.Map<String, String> row = new java.util.LinkedHashMap<>();
                row.put("templateid", String.valueOf(ref.getKey()));
                row.put("templatenumber", template == null ? null : template.getString("number"));
                row.put("templatename", template == null ? null : template.getString("name"));
                row.put("message", String.format(format, model.getKey(), String.join("、", new java.util.TreeSet<>(ref.getValue()))));
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The configuration of the model record with this id, of any status, with the numbers of its
     * field groups; an empty configuration when there is no such record.
     */
    public static kd.fi.bd.model.common.PairTuple<DataModelCfg, Set<String>> loadFromDBById(Long id) {
        DataModelCfg cfg = new DataModelCfg();
        Set<String> groupNumbers = new LinkedHashSet<>();
        DynamicObject model = id == null ? null : BusinessDataServiceHelper.loadSingle(NEW_MODEL_ENTITY, null,
            new QFilter[]{new QFilter("id", "=", id)});
        if (model != null) {
            cfg.setId(model.getLong("id"));
            cfg.setNumber(model.getString("number"));
            for (DynamicObject group : model.getDynamicObjectCollection("groupentry")) {
                cfg.getCollections().add(new DataModelFieldCollection(group.getLong("id"), group.getString("longnumber"),
                    group.getString("groupname")));
                groupNumbers.add(kd.fi.v2.fah.utils.DataModelUtils.getNumber(group.getString("longnumber")));
            }
            java.util.Map<String, Integer> seqs = new java.util.HashMap<>();
            for (DynamicObject field : model.getDynamicObjectCollection("fieldentry")) {
                DataModelFieldCollection group = cfg.get(field.getString("grouplongnumber"));
                if (group != null) {
                    DataModelFieldCfg fieldCfg = new DataModelFieldCfg(field.getString("fieldnumber"), field.getString("fieldname"),
                        field.getString("datatype"), field.getBoolean("required"), field.getString("refentity"));
                    int seq = seqs.merge(group.getNumber(), 1, Integer::sum) - 1;
                    fieldCfg.setSeq(seq);
                    group.add(fieldCfg);
                }
            }
        }
        return new kd.fi.bd.model.common.PairTuple<>(cfg, groupNumbers);
    }

    /** Clears the errors recorded when the form of this number was last built. */
    public static void clearErrorMeta(String formNumber) {
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(FORM_ERROR_ENTITY,
            new QFilter[]{new QFilter("formnumber", "=", formNumber)});
    }

    /** Records an error met while building the form of this number. */
    public static void saveErrorMeta(String formNumber, String message) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(FORM_ERROR_ENTITY);
        row.set("formnumber", formNumber);
        row.set("message", message);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** Runs a check query on the app's database; the caller closes the rows. */
    public static kd.bos.algo.DataSet checkRelation(String algoKey, kd.bos.db.SqlBuilder sql) {
        return kd.bos.db.DB.queryDataSet(algoKey, kd.bos.db.DBRoute.of("ai"), sql);
    }

    /**
     * Deletes what blocks the events of a model because of a relation to a pre-model (its master
     * ids) with a pre-status, once the relation changes.
     */
    public static void deleteEventBlock(long preModelMasterId, long modelMasterId, String preStatus) {
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(EVENT_BLOCK_ENTITY, new QFilter[]{
            new QFilter("eventclass", "=", modelMasterId), new QFilter("preeventclass", "=", preModelMasterId),
            new QFilter("prestatus", "=", preStatus)});
    }

    /** The model record with this id, with its groups and fields; null when there is none. */
    public static DynamicObject loadSingleDataModelById(Long id) {
        return id == null ? null : BusinessDataServiceHelper.loadSingle(NEW_MODEL_ENTITY, null,
            new QFilter[]{new QFilter("id", "=", id)});
    }

    /** Whether the record is a model of the new app. */
    public static boolean isNewModel(Object id) {
        return QueryServiceHelper.exists(NEW_MODEL_ENTITY, new QFilter[]{new QFilter("id", "=", id),
            new QFilter("appversion", "=", String.valueOf(AppVersionEnum.NEW_APP.getCode()))});
    }

    /** The unpublished version (draft) of the model with this master id; null when there is none. */
    public static DynamicObject queryUnpublishedRecord(long masterId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(NEW_MODEL_ENTITY, null, new QFilter[]{
            new QFilter("masterid", "=", masterId), new QFilter("status", "=", StatusEnum.UNPUBLISHED.getCode())}, "versionnum desc");
        return rows.length == 0 ? null : rows[0];
    }

    /** Enables ("1") or disables ("0") the model record, noting when and by whom. */
    public static void switchEnable(String enable, Long id) {
        DynamicObject model = loadSingleDataModelById(id);
        if (model == null) {
            return;
        }
        model.set("enable", enable);
        boolean on = "1".equals(enable);
        model.set(on ? "enabledtime" : "disabledtime", new java.util.Date());
        model.set(on ? "enabledby" : "disabledby", kd.fi.ai.util.ContextUtil.getUserId());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{model});
    }

    /**
     * Publishes the draft: it becomes the latest published version, enabled, and the version it
     * replaces is no longer the latest. Returns null when published; the reason as text when it
     * cannot be; and, when fields the draft drops are referenced by voucher templates, those
     * references (template id to field numbers) instead of publishing.
     */
    public static Object publish(DynamicObject model) {
        if (model == null) {
            return kd.bos.dataentity.resource.ResManager.loadKDString("没有需要发布的版本。", "DataModelDaoImpl_1",
                "fi-ai-formplugin", new Object[0]);
        }
        if (model.getDynamicObjectCollection("fieldentry").isEmpty()) {
            return String.format(kd.bos.dataentity.resource.ResManager.loadKDString("模型“%s”没有字段，不能发布。",
                "DataModelDaoImpl_2", "fi-ai-formplugin", new Object[0]), model.getString("number"));
        }
        long masterId = model.getLong("masterid");
        DynamicObject[] latest = BusinessDataServiceHelper.load(NEW_MODEL_ENTITY, null, new QFilter[]{
            new QFilter("masterid", "=", masterId), new QFilter("latestversion", "=", "1"),
            new QFilter("id", "!=", model.getPkValue())});
        Set<String> kept = fieldNumbers(model);
        Set<String> dropped = new LinkedHashSet<>();
        for (DynamicObject old : latest) {
            for (String field : fieldNumbers(old)) {
                if (!kept.contains(field)) {
                    dropped.add(field);
                }
            }
        }
        java.util.Map<Long, Set<String>> refs = templateRefs(masterId, dropped);
        if (!refs.isEmpty()) {
            return refs;
        }
        java.util.Date now = new java.util.Date();
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject old : latest) {
            old.set("latestversion", "0");
            rows.add(old);
        }
        model.set("status", StatusEnum.PUBLISHED.getCode());
        model.set("latestversion", "1");
        model.set("enable", "1");
        model.set("enabledtime", now);
        model.set("enabledby", kd.fi.ai.util.ContextUtil.getUserId());
        rows.add(model);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return null;
    }

    /** The voucher templates that reference fields of the model (any version): template id to field numbers; null when none does. */
    public static java.util.Map<Long, Set<String>> getCheckVchTemplateRefessrence(Object modelId) {
        DynamicObject model = QueryServiceHelper.queryOne(NEW_MODEL_ENTITY, "id,masterid", new QFilter[]{new QFilter("id", "=", modelId)});
        if (model == null) {
            return null;
        }
        java.util.Map<Long, Set<String>> refs = templateRefs(model.getLong("masterid"), null);
        return refs.isEmpty() ? null : refs;
    }

    /**
     * The ids of the relations between models (t_ai_preevent) that name any of these models, as
     * the model or as the pre-model.
     */
    public static Set<Long> checkDataModelQuote(Object[] ids) {
        Set<Long> entryIds = new LinkedHashSet<>();
        List<Object> masters = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(NEW_MODEL_ENTITY, "masterid",
            new QFilter[]{new QFilter("id", "in", java.util.Arrays.asList(ids))})) {
            masters.add(row.getLong("masterid"));
        }
        if (masters.isEmpty()) {
            return entryIds;
        }
        kd.bos.db.SqlBuilder sql = new kd.bos.db.SqlBuilder();
        sql.append("select fentryid from t_ai_preevent where ");
        sql.appendIn("fid", masters);
        sql.append(" or ");
        sql.appendIn("fpreeventclass", masters);
        try (kd.bos.algo.DataSet rows = checkRelation("DataModelDaoImpl.checkDataModelQuote", sql)) {
            while (rows.hasNext()) {
                entryIds.add(rows.next().getLong("fentryid"));
            }
        }
        return entryIds;
    }

    /**
     * Deletes the models (all versions of each). A model that is enabled, or whose data exists,
     * is kept. Returns {numbers deleted, number to the reason it was kept}.
     */
    public static Object[] deleteModel(Object[] ids) {
        Set<String> success = new LinkedHashSet<>();
        java.util.Map<String, String> errors = new java.util.LinkedHashMap<>();
        for (Object id : ids) {
            DynamicObject model = QueryServiceHelper.queryOne(NEW_MODEL_ENTITY, "id,number,masterid,enable,status",
                new QFilter[]{new QFilter("id", "=", id)});
            if (model == null) {
                continue;
            }
            String number = model.getString("number");
            if ("1".equals(model.getString("enable")) && StatusEnum.PUBLISHED.getCode().equals(model.getString("status"))) {
                errors.put(number, kd.bos.dataentity.resource.ResManager.loadKDString("启用状态的模型不能删除。",
                    "DataModelDaoImpl_3", "fi-ai-formplugin", new Object[0]));
                continue;
            }
            List<Object> versions = new ArrayList<>();
            for (DynamicObject v : QueryServiceHelper.query(NEW_MODEL_ENTITY, "id",
                new QFilter[]{new QFilter("masterid", "=", model.getLong("masterid"))})) {
                versions.add(v.get("id"));
            }
            if (QueryServiceHelper.exists(EVENT_ENTITY, new QFilter[]{new QFilter("eventclass", "in", versions)})) {
                errors.put(number, kd.bos.dataentity.resource.ResManager.loadKDString("模型已有数据，不能删除。",
                    "DataModelDaoImpl_4", "fi-ai-formplugin", new Object[0]));
                continue;
            }
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete(NEW_MODEL_ENTITY,
                new QFilter[]{new QFilter("id", "in", versions)});
            success.add(number);
        }
        return new Object[]{success, errors};
    }

    private static Set<String> fieldNumbers(DynamicObject model) {
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject field : model.getDynamicObjectCollection("fieldentry")) {
            numbers.add(field.getString("fieldnumber"));
        }
        return numbers;
    }

    /**
     * The references of voucher templates to fields of the model (ai_vchtpl_fieldref: template,
     * eventclass = the model's master id, fieldnumber), only to these fields when given.
     */
    private static java.util.Map<Long, Set<String>> templateRefs(long masterId, Set<String> fields) {
        java.util.Map<Long, Set<String>> refs = new java.util.LinkedHashMap<>();
        if (fields != null && fields.isEmpty()) {
            return refs;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("eventclass", "=", masterId));
        if (fields != null) {
            filters.add(new QFilter("fieldnumber", "in", new ArrayList<>(fields)));
        }
        for (DynamicObject ref : QueryServiceHelper.query(TEMPLATE_REF_ENTITY, "template,fieldnumber",
            filters.toArray(new QFilter[0]), "template")) {
            refs.computeIfAbsent(ref.getLong("template"), k -> new LinkedHashSet<>()).add(ref.getString("fieldnumber"));
        }
        return refs;
    }

    /**
     * Brings in a model from its configuration as a new unpublished version (the first version of
     * a new model, else the next version of the model with that number) and publishes it. Returns
     * null when published, else the reason.
     */
    public static String importModel(DataModelCfg cfg) {
        DynamicObject[] existing = BusinessDataServiceHelper.load(NEW_MODEL_ENTITY, null,
            new QFilter[]{new QFilter("number", "=", cfg.getNumber())}, "versionnum desc");
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject(NEW_MODEL_ENTITY);
        model.set("number", cfg.getNumber());
        model.set("name", cfg.getName());
        model.set("appversion", String.valueOf(AppVersionEnum.NEW_APP.getCode()));
        model.set("status", StatusEnum.UNPUBLISHED.getCode());
        model.set("latestversion", "0");
        model.set("enable", "0");
        model.set("versionnum", existing.length == 0 ? 1 : existing[0].getInt("versionnum") + 1);
        for (DataModelFieldCollection group : cfg) {
            DynamicObject row = model.getDynamicObjectCollection("groupentry").addNew();
            row.set("longnumber", group.getNumber());
            row.set("groupname", group.getName());
            for (DataModelFieldCfg field : group) {
                DynamicObject f = model.getDynamicObjectCollection("fieldentry").addNew();
                f.set("grouplongnumber", group.getNumber());
                f.set("fieldnumber", field.getNumber());
                f.set("fieldname", field.getName());
                f.set("datatype", field.getDataType());
                f.set("required", field.isRequired());
                f.set("refentity", field.getRefEntity());
            }
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{model});
        model.set("masterid", existing.length == 0 ? model.getPkValue() : existing[0].get("masterid"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{model});
        Object result = publish(loadSingleDataModelById(model.getLong("id")));
        if (result instanceof java.util.Map) {
            @SuppressWarnings("unchecked")
            java.util.Map<Long, Set<String>> refs = (java.util.Map<Long, Set<String>>) result;
            return kd.fi.v2.fah.util.ExtDataModelUtils.getMsgOfResult(refs, cfg.getNumber());
        }
        return (String) result;
    }

    private static QFilter[] currentModelFilter(QFilter filter) {
        QFilter current = new QFilter("appversion", "=", String.valueOf(AppVersionEnum.OLD_APP.getCode()));
        current.or(new QFilter("appversion", "=", String.valueOf(AppVersionEnum.NEW_APP.getCode()))
            .and("latestversion", "=", "1"));
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        filters.add(current);
        return filters.toArray(new QFilter[0]);
    }

    /** The user's name, phone and department (entryentity.dpt.name), or null for an unknown user. */
    public static kd.bos.dataentity.entity.DynamicObject queryUserInfo(long userId) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("bos_user", "name,phone,entryentity.dpt.name",
            new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", userId)});
    }
}
