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
 * The data of a new model is kept in an entity and a table of its own, named after its number; a
 * model record (version) is configured in fah_ext_datamodel, its field groups in
 * fah_ext_model_fldgrp (model, longnumber, groupnumber, groupname, grouptype, parent, dseq, level,
 * tablename) and its fields in fah_ext_dataentry (model, fldgrp, number, name, createtype,
 * datatype, isenable, apifield, baseprop, assistprop, visible, required, requiredcondition,
 * fieldproperty, seq).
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
    private static final String GROUP_ENTITY = "fah_ext_model_fldgrp";
    private static final String FIELD_ENTITY = "fah_ext_dataentry";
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
     * The model with the number, of either app: for the new app its latest version. The model
     * carries all of its fields (fieldentryentity: fieldname, fieldtype); null when there is no
     * such model.
     */
    public static DynamicObject queryDataModelByNumberCommon(String modelNumber) {
        QFilter[] filters = currentModelFilter(new QFilter("number", "=", modelNumber));
        return BusinessDataServiceHelper.loadSingle(MODEL_ENTITY, HEAD_FIELDS
            + ",fieldentryentity.fieldname,fieldentryentity.fieldtype", filters);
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
     * The configuration of the latest published version of a new model, with its groups and their
     * fields; null when there is none.
     */
    public static DataModelCfg loadModelFromCache(String modelNumber) {
        DynamicObject[] models = BusinessDataServiceHelper.load(NEW_MODEL_ENTITY, null, new QFilter[]{
            new QFilter("number", "=", modelNumber), new QFilter("status", "=", StatusEnum.PUBLISHED.getCode())},
            "versionnum desc");
        if (models.length == 0) {
            return null;
        }
        return readCfg(models[0], null);
    }

    /** The configuration of the model record: its head, its groups in order and their fields in order. */
    private static DataModelCfg readCfg(DynamicObject model, Set<String> groupNumbers) {
        DataModelCfg cfg = new DataModelCfg();
        long id = model.getLong("id");
        cfg.setId(id);
        cfg.setNumber(model.getString("number"));
        Object name = model.get("name");
        cfg.setName(name == null ? null : name.toString());
        cfg.setMasterId(model.getLong("masterid") == 0L ? null : model.getLong("masterid"));
        cfg.setVersion(model.getInt("versionnum"));
        cfg.setCreatorId(model.getLong("creator") == 0L ? null : model.getLong("creator"));
        cfg.setGroup(model.getLong("group") == 0L ? null : model.getLong("group"));
        cfg.setTemplateno(model.getString("templateno"));
        cfg.setDescription(model.getString("description"));
        java.util.Map<Long, DataModelFieldCollection> byId = new java.util.HashMap<>();
        for (DynamicObject group : QueryServiceHelper.query(GROUP_ENTITY, "id,longnumber,groupname,grouptype,parent,dseq,level",
            new QFilter[]{new QFilter("model", "=", id)}, "level,dseq")) {
            DataModelFieldCollection g = new DataModelFieldCollection(group.getLong("id"), group.getString("longnumber"),
                group.getString("groupname"));
            g.setGroupType(groupTypeOf(group.getString("grouptype"), group.getString("longnumber")));
            g.setParentId(group.getLong("parent") == 0L ? null : group.getLong("parent"));
            g.setGroupSeq(group.getInt("dseq"));
            g.setGroupLevel(group.getInt("level"));
            cfg.cache(g);
            byId.put(g.getId(), g);
            if (groupNumbers != null) {
                groupNumbers.add(kd.fi.v2.fah.utils.DataModelUtils.getNumber(g.getNumber()));
            }
        }
        for (DynamicObject field : QueryServiceHelper.query(FIELD_ENTITY, "id,fldgrp,number,name,createtype,datatype,isenable,"
            + "apifield,baseprop,assistprop,visible,required,requiredcondition,fieldproperty,seq",
            new QFilter[]{new QFilter("model", "=", id)}, "seq")) {
            DataModelFieldCollection group = byId.get(field.getLong("fldgrp"));
            if (group == null) {
                continue;
            }
            DataModelFieldCfg f = new DataModelFieldCfg(field.getLong("id"), field.getString("number"), field.getString("name"));
            f.setCreateType(field.getString("createtype"));
            f.setDataType(kd.fi.v2.fah.constant.enums.DataValueTypeEnum.getEnum(field.getString("datatype")));
            f.setEnable(field.get("isenable") == null || field.getBoolean("isenable"));
            f.setApifield(field.getString("apifield"));
            f.setRefBaseProp(field.getString("baseprop"));
            f.setRefAssistProp(field.getLong("assistprop") == 0L ? null : field.getLong("assistprop"));
            f.setProps(kd.fi.v2.fah.utils.DataModelUtils.fromJsonToDataModelField(field.getString("fieldproperty")));
            f.setVisible(field.get("visible") == null || field.getBoolean("visible"));
            f.setRequired(field.getBoolean("required"));
            f.setRequiredCondition(field.getString("requiredcondition"));
            f.setSeq(field.getInt("seq"));
            group.cache(f);
        }
        for (DataModelFieldCollection group : cfg) {
            group.flush();
        }
        return cfg;
    }

    private static kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum groupTypeOf(String code, String longNumber) {
        for (kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum e : kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum.values()) {
            if (e.getCode().equals(code)) {
                return e;
            }
        }
        return kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum.getEnumByNumber(longNumber);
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
     * field groups; for no record (a new model) the root groups, the system group holding the
     * system fields.
     */
    public static kd.fi.bd.model.common.PairTuple<DataModelCfg, Set<String>> loadFromDBById(Long id) {
        Set<String> groupNumbers = new LinkedHashSet<>();
        DynamicObject model = id == null ? null : BusinessDataServiceHelper.loadSingle(NEW_MODEL_ENTITY, null,
            new QFilter[]{new QFilter("id", "=", id)});
        if (model != null) {
            return new kd.fi.bd.model.common.PairTuple<>(readCfg(model, groupNumbers), groupNumbers);
        }
        DataModelCfg cfg = new DataModelCfg();
        int seq = 1;
        for (kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum type : kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum.values()) {
            if (type == kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum.CUSTOM) {
                continue;
            }
            DataModelFieldCollection group = new DataModelFieldCollection(null, type.getKey(), type.getValue());
            group.setGroupType(type);
            group.setGroupSeq(seq++);
            group.setGroupLevel(0);
            if (type == kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum.SYSTEM) {
                int fieldSeq = 0;
                for (kd.fi.v2.fah.constant.enums.ExtDataModelSystemFieldEnum sys : kd.fi.v2.fah.constant.enums.ExtDataModelSystemFieldEnum.values()) {
                    DataModelFieldCfg field = new DataModelFieldCfg(null, sys.getNumber(), sys.getName());
                    field.setCreateType(kd.fi.v2.fah.constant.enums.CreateTypeEnum.SYSTEM.getName());
                    field.setDataType(sys.getDataType());
                    field.setSeq(fieldSeq++);
                    group.cache(field);
                }
            }
            cfg.cache(group);
            groupNumbers.add(type.getKey());
        }
        return new kd.fi.bd.model.common.PairTuple<>(cfg, groupNumbers);
    }

    /** The field groups of the model record, parents first: id, longnumber, groupnumber, groupname, grouptype, dseq, parent.longnumber. */
    public static DynamicObjectCollection queryDataGroupsByModelId(Long id) {
        return QueryServiceHelper.query(GROUP_ENTITY, "id,longnumber,groupnumber,groupname,grouptype,dseq,parent.longnumber",
            new QFilter[]{new QFilter("model", "=", id)}, "level,dseq");
    }

    /** Whether the model record is published. */
    public static boolean isPublishedStatus(Long id) {
        return id != null && QueryServiceHelper.exists(NEW_MODEL_ENTITY, new QFilter[]{new QFilter("id", "=", id),
            new QFilter("status", "=", StatusEnum.PUBLISHED.getCode())});
    }

    /** The id of the model that the record is a version of; null when there is no such record. */
    public static Long queryMasterIdById(Long id) {
        DynamicObject row = id == null ? null : QueryServiceHelper.queryOne(NEW_MODEL_ENTITY, "masterid",
            new QFilter[]{new QFilter("id", "=", id)});
        return row == null ? null : row.getLong("masterid");
    }

    /** The current record of the model with this number: its latest published version, else its newest version. */
    public static DynamicObject queryDataModelByNumber(String number) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(NEW_MODEL_ENTITY, null,
            new QFilter[]{new QFilter("number", "=", number)}, "latestversion desc,versionnum desc");
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * Saves the model: a model without a record becomes a new model (version 1, unpublished, its own
     * master); otherwise its record is rewritten. Its groups (with their table names) and fields
     * replace those stored before. Returns the record's id; a number that another model already
     * has is refused.
     */
    public static long save(DataModelCfg cfg) {
        DynamicObject model = cfg.getId() == null ? null : loadSingleDataModelById(cfg.getId());
        long masterId = model == null ? 0L : model.getLong("masterid");
        List<QFilter> others = new ArrayList<>();
        others.add(new QFilter("number", "=", cfg.getNumber()));
        if (masterId != 0L) {
            others.add(new QFilter("masterid", "!=", masterId));
        }
        if (QueryServiceHelper.exists(NEW_MODEL_ENTITY, others.toArray(new QFilter[0]))) {
            throw new kd.bos.exception.KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                "编码“%s”已存在。", "DataModelDaoImpl_5", "fi-ai-formplugin", new Object[0]), cfg.getNumber()));
        }
        if (model == null) {
            model = BusinessDataServiceHelper.newDynamicObject(NEW_MODEL_ENTITY);
            model.set("appversion", String.valueOf(AppVersionEnum.NEW_APP.getCode()));
            model.set("status", StatusEnum.UNPUBLISHED.getCode());
            model.set("latestversion", "0");
            model.set("enable", "0");
            model.set("versionnum", 1);
            model.set("creator", cfg.getCreatorId() != null ? cfg.getCreatorId() : kd.fi.ai.util.ContextUtil.getUserId());
            model.set("createtime", new java.util.Date());
        }
        model.set("number", cfg.getNumber());
        model.set("name", cfg.getName());
        model.set("group", cfg.getGroup());
        model.set("templateno", cfg.getTemplateno());
        model.set("description", cfg.getDescription());
        model.set("modifytime", new java.util.Date());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{model});
        if (masterId == 0L) {
            model.set("masterid", model.getPkValue());
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{model});
        }
        long id = model.getLong("id");
        writeGroupsAndFields(id, cfg);
        return id;
    }

    /** Replaces the stored groups and fields of the model record with those of the configuration. */
    private static void writeGroupsAndFields(long modelId, DataModelCfg cfg) {
        deleteGroupsAndFields(modelId);
        String number = cfg.getNumber();
        java.util.Map<String, Long> groupIds = new java.util.HashMap<>();
        java.util.Map<String, Integer> childSeq = new java.util.HashMap<>();
        List<DataModelFieldCollection> groups = new ArrayList<>();
        for (DataModelFieldCollection group : cfg) {
            groups.add(group);
        }
        groups.sort(java.util.Comparator.comparingInt(DataModelFieldCollection::getGroupLevel));
        List<DynamicObject> fields = new ArrayList<>();
        for (DataModelFieldCollection group : groups) {
            String longNumber = group.getNumber();
            String groupNumber = kd.fi.v2.fah.utils.DataModelUtils.getNumber(longNumber);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(GROUP_ENTITY);
            if (group.getId() != null && group.getId() != 0L) {
                row.set("id", group.getId());
            }
            row.set("model", modelId);
            row.set("longnumber", longNumber);
            row.set("groupnumber", groupNumber);
            row.set("groupname", group.getName());
            row.set("grouptype", group.getGroupType().getCode());
            int level = longNumber.split("\\|").length - 1;
            row.set("level", level);
            String parent = level == 0 ? null : kd.fi.v2.fah.utils.DataModelUtils.getParentLongNumber(longNumber);
            row.set("parent", parent == null ? null : groupIds.get(parent));
            int seq = group.getGroupSeq() > 0 ? group.getGroupSeq() : childSeq.getOrDefault(String.valueOf(parent), 0) + 1;
            childSeq.merge(String.valueOf(parent), seq, Math::max);
            row.set("dseq", seq);
            // the head, system and custom groups live in the model's table, an entry group in one of its own
            boolean ownTable = group.getGroupType() == kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum.ENTRY;
            row.set("tablename", ownTable ? getTableName(number) + "_" + groupNumber : getTableName(number));
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{row});
            groupIds.put(longNumber, row.getLong("id"));
            for (DataModelFieldCfg field : group) {
                DynamicObject f = BusinessDataServiceHelper.newDynamicObject(FIELD_ENTITY);
                f.set("model", modelId);
                f.set("fldgrp", row.getLong("id"));
                f.set("number", field.getNumber());
                f.set("name", field.getName());
                f.set("createtype", field.getCreateType());
                f.set("datatype", field.getDataType() == null ? null : field.getDataType().getCodeString());
                f.set("isenable", field.getEnable());
                f.set("apifield", field.getApifield());
                f.set("baseprop", field.getRefBaseProp());
                f.set("assistprop", field.getRefAssistProp());
                f.set("visible", field.isVisible());
                f.set("required", field.isRequired());
                f.set("requiredcondition", field.getRequiredCondition());
                Object[] props = field.getProps() == null ? null : field.getProps().getValues();
                f.set("fieldproperty", props == null ? null : com.alibaba.fastjson.JSON.toJSONString(props));
                f.set("seq", field.getSeq());
                fields.add(f);
            }
        }
        if (!fields.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(fields.toArray(new DynamicObject[0]));
        }
    }

    private static void deleteGroupsAndFields(Object modelId) {
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(FIELD_ENTITY, new QFilter[]{new QFilter("model", "=", modelId)});
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(GROUP_ENTITY, new QFilter[]{new QFilter("model", "=", modelId)});
    }

    /** Deletes the model record with its groups and fields. */
    public static void deleteModelAndGroupEntryInfo(Long id) {
        if (id == null) {
            return;
        }
        deleteGroupsAndFields(id);
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(NEW_MODEL_ENTITY, new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * Copies the model record with its groups and fields into a new unpublished record of the same
     * model; as a new version it takes the next version number. Returns the new record's id.
     */
    public static Long copyModelDyn(DynamicObject model, boolean newVersion) {
        DataModelCfg cfg = kd.fi.v2.fah.utils.DataModelUtils.updateDataModel(readCfg(model, null));
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(NEW_MODEL_ENTITY);
        for (String field : new String[]{"number", "name", "appversion", "group", "templateno", "description", "creator", "masterid"}) {
            copy.set(field, model.get(field));
        }
        int version = model.getInt("versionnum");
        if (newVersion) {
            DynamicObject[] versions = BusinessDataServiceHelper.load(NEW_MODEL_ENTITY, null,
                new QFilter[]{new QFilter("masterid", "=", model.getLong("masterid"))}, "versionnum desc");
            version = (versions.length == 0 ? version : versions[0].getInt("versionnum")) + 1;
        }
        copy.set("versionnum", version);
        copy.set("status", StatusEnum.UNPUBLISHED.getCode());
        copy.set("latestversion", "0");
        copy.set("enable", "0");
        copy.set("createtime", new java.util.Date());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{copy});
        writeGroupsAndFields(copy.getLong("id"), cfg);
        return copy.getLong("id");
    }

    /**
     * Whether the model on the page differs from its stored record: in its head (number, name,
     * group, bill template, description), its groups or its fields.
     */
    public static boolean isModelChanged(DataModelCfg cfg) {
        DynamicObject model = loadSingleDataModelById(cfg.getId());
        if (model == null) {
            return true;
        }
        return !describe(readCfg(model, null)).equals(describe(cfg));
    }

    private static String describe(DataModelCfg cfg) {
        StringBuilder sb = new StringBuilder();
        sb.append(cfg.getNumber()).append('|').append(cfg.getName()).append('|').append(cfg.getGroup()).append('|')
            .append(cfg.getTemplateno()).append('|').append(cfg.getDescription() == null || cfg.getDescription().isEmpty() ? null : cfg.getDescription());
        List<String> groups = new ArrayList<>();
        for (DataModelFieldCollection group : cfg) {
            StringBuilder g = new StringBuilder(group.getNumber()).append(':').append(group.getName());
            for (DataModelFieldCfg f : group) {
                Object[] props = f.getProps() == null ? null : f.getProps().getValues();
                g.append(';').append(java.util.Arrays.asList(f.getNumber(), f.getName(), f.getCreateType(), f.getDataType(),
                    f.getEnable(), f.getApifield(), f.getRefBaseProp(), f.getRefAssistProp(), f.isVisible(), f.isRequired(),
                    f.getRequiredCondition(), props == null ? null : com.alibaba.fastjson.JSON.toJSONString(props)));
            }
            groups.add(g.toString());
        }
        java.util.Collections.sort(groups);
        return sb.append(groups).toString();
    }

    /** Whether external data (events) exist for any version of the model of this record. */
    public static boolean isHavingExtData(Long id) {
        Long masterId = queryMasterIdById(id);
        if (masterId == null) {
            return false;
        }
        List<Object> versions = new ArrayList<>();
        for (DynamicObject v : QueryServiceHelper.query(NEW_MODEL_ENTITY, "id", new QFilter[]{new QFilter("masterid", "=", masterId)})) {
            versions.add(v.get("id"));
        }
        return QueryServiceHelper.exists(EVENT_ENTITY, new QFilter[]{new QFilter("eventclass", "in", versions)});
    }

    /**
     * The group numbers (fgroupnumber) of the version before this one of the model with this
     * number; the caller closes the rows.
     */
    public static kd.bos.algo.DataSet queryLastDataModelGroupNumberByNumber(String number, Integer version) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject v : QueryServiceHelper.query(NEW_MODEL_ENTITY, "id", new QFilter[]{new QFilter("number", "=", number),
            new QFilter("versionnum", "=", version == null ? 0 : version - 1)})) {
            ids.add(v.get("id"));
        }
        return QueryServiceHelper.queryDataSet("DataModelDaoImpl.queryLastDataModelGroupNumberByNumber", GROUP_ENTITY,
            "groupnumber fgroupnumber", new QFilter[]{new QFilter("model", "in", ids)}, "level,dseq");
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
        if (!QueryServiceHelper.exists(FIELD_ENTITY, new QFilter[]{new QFilter("model", "=", model.getPkValue())})) {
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
            for (Object version : versions) {
                deleteGroupsAndFields(version);
            }
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete(NEW_MODEL_ENTITY,
                new QFilter[]{new QFilter("id", "in", versions)});
            success.add(number);
        }
        return new Object[]{success, errors};
    }

    private static Set<String> fieldNumbers(DynamicObject model) {
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject field : QueryServiceHelper.query(FIELD_ENTITY, "number",
            new QFilter[]{new QFilter("model", "=", model.getPkValue())}, "seq")) {
            numbers.add(field.getString("number"));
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
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{model});
        model.set("masterid", existing.length == 0 ? model.getPkValue() : existing[0].get("masterid"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{model});
        writeGroupsAndFields(model.getLong("id"), cfg);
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
