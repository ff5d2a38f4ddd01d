/*
 * Replaces and reads back the stored configuration of one accounting rule. save first deletes the
 * rule's accounting groups and the field value rows tagged with the accounting rule page. It then
 * writes one group per purpose, with one entry row per part, and one value row per value set,
 * numbered within its branch. loadFromDBById rebuilds the same shape: the head from fah_acctrule,
 * groups by seq with their entry rows re-sorted by seq, and value rows gathered per branch in
 * branchseq order. Both methods rely on the same field names, so a field added on one side must
 * also be added on the other.
 */
package kd.fi.v2.fah.dao.config.xla;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.models.event.acctrule.AcctInfo;
import kd.fi.v2.fah.models.event.acctrule.AcctPurposeCollection;
import kd.fi.v2.fah.models.event.acctrule.AcctRuleCfg;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetEntry;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * Stores the configuration of an accounting rule: one accounting group (fah_evt_acctgroup) per
 * accounting purpose, with its parts as entry rows ("acctinfo"), and the rule's field value
 * settings in fah_dyn_extfld_val (one row per value, by rule and branch).
 */
public class FahAcctRuleDaoImpl {
    public static final String ACCT_RULE = "fah_acctrule";
    public static final String ACCT_GROUP = "fah_evt_acctgroup";
    public static final String FIELD_VALUE = "fah_dyn_extfld_val";
    private static final String ENTRY = "acctinfo";
    /**
     * Positional list of the part fields written by save; entry k is paired with values[k] there,
     * so the order must match that array exactly (22 entries each).
     */
    private static final String[] INFO_FIELDS = {"acctorg", "acctbook", "vouchertype", "creator", "attachment",
        "referenceinformation", "groupmergerule", "eventlineruleid", "amount", "currency", "exchangerate", "account",
        "assgrp", "summary", "cashflowitem", "cashflowitemassgrp", "cashflowsupitem", "quantity", "measurement",
        "unitprice", "biznumber", "expiredate"};

    /** Replaces the stored configuration of the rule with this one. */
    public static void save(AcctRuleCfg cfg) {
        Long ruleId = cfg.getId();
        // Deleting before inserting makes save a full replacement: groups and value rows that are
        // absent from cfg no longer exist afterwards.
        DeleteServiceHelper.delete(ACCT_GROUP, new QFilter[]{new QFilter("acctrule", "=", ruleId)});
        // The sourcepage condition limits the delete to value rows written from the accounting
        // rule, so rows with the same ruleid but another sourcepage are left in place.
        DeleteServiceHelper.delete(FIELD_VALUE, new QFilter[]{new QFilter("ruleid", "=", ruleId),
            new QFilter("sourcepage", "=", ACCT_RULE)});
        List<DynamicObject> groups = new ArrayList<>();
        AcctPurposeCollection[] purposes = cfg.getValues();
        // A null purposes array writes no groups, but the deletes above have already run, so the
        // rule ends up with no stored groups.
        for (int i = 0; purposes != null && i < purposes.length; i++) {
            AcctPurposeCollection purpose = purposes[i];
            DynamicObject group = BusinessDataServiceHelper.newDynamicObject(ACCT_GROUP);
            // Reuses the purpose's id when it has one, so a saved group keeps its row id across
            // saves; a missing id is written as 0.
            group.set("id", purpose.getId() == null ? 0L : purpose.getId());
            group.set("acctrule", ruleId);
            group.set("acctpurpose", purpose.getAcctPurposeId());
            group.set("seq", purpose.getSeq());
            group.set("name", purpose.getName());
            DynamicObjectCollection rows = group.getDynamicObjectCollection(ENTRY);
            AcctInfo[] infos = purpose.getValues();
            for (int j = 0; infos != null && j < infos.length; j++) {
                AcctInfo info = infos[j];
                DynamicObject row = rows.addNew();
                row.set("seq", info.getSeq());
                Object[] values = {info.getAcctOrg(), info.getAcctBook(), info.getVoucherType(), info.getCreator(),
                    info.getAttachment(), info.getReferenceInformation(), info.getGroupmergerule(), info.getEventLineRuleId(),
                    info.getAmount(), info.getCurrency(), info.getExchangeRate(), info.getAccount(), info.getAssGrp(),
                    info.getSummary(), info.getCashFlowItem(), info.getCashFlowItemAssgrp(), info.getCashFlowsupItem(),
                    info.getQuantity(), info.getMeasurement(), info.getUnitprice(), info.getBiznumber(), info.getExpiredate()};
                // Pairs names and values by index, e.g. k=0 sets acctorg from getAcctOrg() and
                // k=21 sets expiredate from getExpiredate().
                for (int k = 0; k < INFO_FIELDS.length; k++) {
                    row.set(INFO_FIELDS[k], values[k]);
                }
                // These three are a direction text and two flags rather than references, so they
                // are set outside the positional loop; the loader reads them with getString and
                // getBoolean instead of idOf.
                row.set("acctdirection", info.getAcctDirection());
                row.set("isneedmerge", info.getIsneedmerge());
                row.set("amountreverse", info.getAmountreverse());
            }
            groups.add(group);
        }
        // Skips the save call entirely when there are no purposes.
        if (!groups.isEmpty()) {
            SaveServiceHelper.save(groups.toArray(new DynamicObject[0]));
        }
        List<DynamicObject> values = new ArrayList<>();
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> cfgs = cfg.getDynamicExtractFieldCfgs();
        // A null storage is iterated as an empty one, so no value rows are written; each element
        // holds the value sets of one branch.
        for (DynamicExtractFieldValueSetData data : cfgs == null ? new BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData>() : cfgs) {
            // Restarts at 0 for every branch, so branchseq is the value set's position within its
            // branch, e.g. branches with 2 and 3 sets get 0,1 and 0,1,2.
            int branchSeq = 0;
            for (DynamicExtractFieldValueSet valueSet : data.getFieldValueSetList()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(FIELD_VALUE);
                // A value set without an id, or with id 0, gets a freshly generated id; an
                // existing id is kept so the row's key survives the replace.
                row.set("id", valueSet.getId() == null || valueSet.getId() == 0L
                    ? DBServiceHelper.genLongIds(FIELD_VALUE, 1)[0] : valueSet.getId());
                row.set("branchid", data.getBranchId());
                row.set("ruleid", ruleId);
                row.set("sourcepage", ACCT_RULE);
                row.set("multibranch", data.isMultiBranch());
                row.set("asstact", data.isAsstAct());
                row.set("branchseq", branchSeq++);
                // Stores the extract type as its code in text form; loadFromDBById turns it back
                // with getEnumByCode, and a null type stays null.
                row.set("getvaluetype", valueSet.getGetValueType() == null ? null : String.valueOf(valueSet.getGetValueType().getCode()));
                row.set("textvalue", valueSet.getTextValue());
                row.set("showname", valueSet.getShowName());
                row.set("expressionvalue", valueSet.getExpressionValue());
                row.set("constantvalue", valueSet.getConstantValue());
                row.set("refpropvalue", valueSet.getRefPropValue());
                row.set("mappinggroupid", valueSet.getMappingGroupId());
                row.set("groupseq", valueSet.getGroupSeq());
                row.set("asstactid", valueSet.getAsstActId());
                // The entry list is kept as one JSON string; the loader parses it back only when
                // the text is non-empty.
                row.set("valuesetentry", valueSet.getFieldValueSetEntry() == null ? null
                    : SerializationUtils.toJsonString(valueSet.getFieldValueSetEntry()));
                values.add(row);
            }
        }
        if (!values.isEmpty()) {
            SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
        }
    }

    /** The stored configuration of the rule: its head, purposes by seq and value settings. */
    public static AcctRuleCfg loadFromDBById(Long ruleId) {
        AcctRuleCfg cfg = new AcctRuleCfg();
        cfg.setId(ruleId);
        // When no rule head is found, number, name, event rule and enable stay unset, but groups
        // and values with this rule id are still loaded.
        DynamicObject head = QueryServiceHelper.queryOne(ACCT_RULE, "number,name,eventrule,enable",
            new QFilter[]{new QFilter("id", "=", ruleId)});
        if (head != null) {
            cfg.setNumber(head.getString("number"));
            cfg.setName(head.getString("name"));
            cfg.setEventRuleId(head.getLong("eventrule"));
            cfg.setEnable(head.getString("enable"));
        }
        // Groups come back ordered by seq, each with its entry collection loaded alongside.
        for (DynamicObject group : BusinessDataServiceHelper.load(ACCT_GROUP, "id,acctpurpose,seq,name," + ENTRY,
            new QFilter[]{new QFilter("acctrule", "=", ruleId)}, "seq")) {
            AcctPurposeCollection purpose = new AcctPurposeCollection();
            purpose.setId(group.getLong("id"));
            purpose.setAcctPurposeId(group.getLong("acctpurpose"));
            purpose.setSeq(group.getInt("seq"));
            purpose.setName(group.getString("name"));
            // Sorts a copy of the entry rows by their own seq, so parts come back in the order
            // given by their seq values and the loaded collection itself is left unchanged.
            List<DynamicObject> rows = new ArrayList<>(group.getDynamicObjectCollection(ENTRY));
            rows.sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
            for (DynamicObject row : rows) {
                AcctInfo info = new AcctInfo();
                info.setSeq(row.getInt("seq"));
                // The part's group id is set from the purpose's acctpurpose value, not from the
                // group row's id.
                info.setAcctGroupId(purpose.getAcctPurposeId());
                info.setAcctOrg(idOf(row, "acctorg"));
                info.setAcctBook(idOf(row, "acctbook"));
                info.setVoucherType(idOf(row, "vouchertype"));
                info.setCreator(idOf(row, "creator"));
                info.setAttachment(idOf(row, "attachment"));
                info.setReferenceInformation(idOf(row, "referenceinformation"));
                info.setGroupmergerule(idOf(row, "groupmergerule"));
                info.setEventLineRuleId(idOf(row, "eventlineruleid"));
                info.setAmount(idOf(row, "amount"));
                info.setCurrency(idOf(row, "currency"));
                info.setExchangeRate(idOf(row, "exchangerate"));
                info.setAccount(idOf(row, "account"));
                info.setAssGrp(idOf(row, "assgrp"));
                info.setSummary(idOf(row, "summary"));
                info.setCashFlowItem(idOf(row, "cashflowitem"));
                info.setCashFlowItemAssgrp(idOf(row, "cashflowitemassgrp"));
                info.setCashFlowsupItem(idOf(row, "cashflowsupitem"));
                info.setQuantity(idOf(row, "quantity"));
                info.setMeasurement(idOf(row, "measurement"));
                info.setUnitprice(idOf(row, "unitprice"));
                info.setBiznumber(idOf(row, "biznumber"));
                info.setExpiredate(idOf(row, "expiredate"));
                info.setAcctDirection(row.getString("acctdirection"));
                info.setIsneedmerge(row.getBoolean("isneedmerge"));
                info.setAmountreverse(row.getBoolean("amountreverse"));
                purpose.add(info);
            }
            cfg.add(purpose);
        }
        Map<Long, DynamicExtractFieldValueSetData> datas = new LinkedHashMap<>();
        // Ordered by branchseq across all branches; grouping by branch below keeps that order
        // within each branch.
        for (DynamicObject row : QueryServiceHelper.query(FIELD_VALUE, "id,branchid,multibranch,asstact,branchseq,"
                + "getvaluetype,textvalue,showname,expressionvalue,constantvalue,refpropvalue,mappinggroupid,groupseq,"
                + "asstactid,valuesetentry",
            new QFilter[]{new QFilter("ruleid", "=", ruleId), new QFilter("sourcepage", "=", ACCT_RULE)}, "branchseq")) {
            // A branch appears in the order of its first row, and that first row alone decides its
            // multibranch and asstact flags, e.g. rows (branch 7, seq 0), (9, 0), (7, 1) give
            // branch 7 with two sets, then branch 9.
            DynamicExtractFieldValueSetData data = datas.computeIfAbsent(row.getLong("branchid"), k -> {
                DynamicExtractFieldValueSetData d = new DynamicExtractFieldValueSetData();
                d.setBranchId(k);
                d.setMultiBranch(row.getBoolean("multibranch"));
                d.setAsstAct(row.getBoolean("asstact"));
                return d;
            });
            DynamicExtractFieldValueSet valueSet = new DynamicExtractFieldValueSet();
            valueSet.setId(row.getLong("id"));
            valueSet.setRuleId(ruleId);
            valueSet.setBranchSeq(row.getInt("branchseq"));
            valueSet.setGetValueType(ExtractTypeEnum.getEnumByCode(row.getString("getvaluetype")));
            valueSet.setTextValue(row.getString("textvalue"));
            valueSet.setShowName(row.getString("showname"));
            valueSet.setExpressionValue(row.getString("expressionvalue"));
            valueSet.setConstantValue(row.getString("constantvalue"));
            valueSet.setRefPropValue(idOf(row, "refpropvalue"));
            valueSet.setMappingGroupId(idOf(row, "mappinggroupid"));
            valueSet.setGroupSeq(row.getInt("groupseq"));
            valueSet.setAsstActId(idOf(row, "asstactid"));
            String entries = row.getString("valuesetentry");
            // Null or empty text leaves the entry list of the value set unset instead of parsing
            // it.
            if (entries != null && !entries.isEmpty()) {
                valueSet.setFieldValueSetEntry(SerializationUtils.fromJsonStringToList(entries, DynamicExtractFieldValueSetEntry.class));
            }
            data.getFieldValueSetList().add(valueSet);
        }
        // Fills the storage in first-appearance order of the branches, which save later uses when
        // it numbers and writes the rows again.
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> cfgs = new BaseMutableArrayMapStorage<>();
        cfgs.addAll(datas.values());
        cfg.setDynamicExtractFieldCfgs(cfgs);
        return cfg;
    }

    /**
     * Returns null for an empty field instead of converting it with getLong, so an unset reference
     * remains null in the model.
     */
    private static Long idOf(DynamicObject row, String field) {
        Object v = row.get(field);
        return v == null ? null : row.getLong(field);
    }
}
