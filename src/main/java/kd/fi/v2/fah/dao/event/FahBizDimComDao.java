package kd.fi.v2.fah.dao.event;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.models.MappingValueTypeOrg;

/**
 * Data of business dimension combinations: the dimension rows of a combination
 * (fah_biz_dimgrp_en; group id 0 is the default set, other rows belong to a custom group), its
 * custom groups (fah_biz_dimgroup) with their organisations, and the event rules
 * (fah_evt_gen_rule) whose lines use a combination.
 */
public class FahBizDimComDao {
    private static final String COMBINE = "fah_biz_dim_combine";
    private static final String ENTRY = "fah_biz_dimgrp_en";
    private static final String GROUP = "fah_biz_dimgroup";
    private static final String RULE = "fah_evt_gen_rule";
    private static final String ENTRY_FIELDS = "fid,fseq,fbizdimtypeid fBizDimTypeId,fbizdimtypenum,fisenabled fIsEnabled,"
        + "fisrequired fIsRequired,fissysreserved,fcustgrpid fCustGrpID,fdiminnerid";

    /** The default dimension rows of the combination, in their order. */
    public DynamicObjectCollection queryEntryData(Long combineId) {
        QFilter filter = new QFilter("fid", "=", combineId).and(new QFilter("fcustgrpid", "=", 0L));
        return QueryServiceHelper.query(ENTRY, ENTRY_FIELDS, filter.toArray(), "fseq");
    }

    /** The custom groups of the combination, in their order. */
    public DynamicObjectCollection queryGroupData(Long combineId) {
        return QueryServiceHelper.query(GROUP, "id,number,name,fseq", new QFilter("dimgrpid", "=", combineId).toArray(), "fseq");
    }

    /** The dimension rows of the given custom groups of the combination. */
    public DynamicObjectCollection queryEntryGroupData(Long combineId, List<Long> groupIds) {
        QFilter filter = new QFilter("fid", "=", combineId).and(new QFilter("fcustgrpid", "in", groupIds));
        return QueryServiceHelper.query(ENTRY, ENTRY_FIELDS, filter.toArray(), "fseq");
    }

    public void deleteHistoryEntryData(Long combineId) {
        DeleteServiceHelper.delete(ENTRY, new QFilter("fid", "=", combineId).toArray());
    }

    /** Deletes the custom groups of the combination with their organisations. */
    public void deleteHistoryGroupData(Long combineId) {
        MappingValueDao orgDao = new MappingValueDaoImpl();
        for (DynamicObject group : queryGroupData(combineId)) {
            orgDao.saveValMapOrg(null, group.getLong("id"), COMBINE);
        }
        DeleteServiceHelper.delete(GROUP, new QFilter("dimgrpid", "=", combineId).toArray());
    }

    /** Stores the rows, each in the entity of its type. */
    public void saveEntry(List<DynamicObject> rows) {
        if (rows != null && !rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    public void saveValMapOrg(List<MappingValueTypeOrg> orgs, Long groupId, String typeEntity) {
        new MappingValueDaoImpl().saveValMapOrg(orgs, groupId, typeEntity);
    }

    /**
     * The custom group of the combination that the organisation belongs to: {group id, group
     * name}, or null when it is in none.
     */
    public String[] getGroupName(Long orgId, Long combineId) {
        MappingValueDao orgDao = new MappingValueDaoImpl();
        for (DynamicObject group : queryGroupData(combineId)) {
            for (MappingValueTypeOrg org : orgDao.queryOrgRecordsByTypeId(group.getLong("id"))) {
                if (orgId != null && orgId.equals(org.getId())) {
                    return new String[]{group.getString("id"), group.getString("name")};
                }
            }
        }
        return null;
    }

    /** The event rules ({number, name}) whose lines use the combination. */
    public List<String[]> getQuoteEventRuleValueById(Long combineId) {
        return rules(new QFilter("evtrule_line.bizdim", "=", combineId));
    }

    /** The event rules ({number, name}) whose lines use a combination that holds the dimension row. */
    public List<String[]> getQuoteEventRuleValueByMasterId(Long dimInnerId) {
        Set<Object> combineIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTRY, "fid", new QFilter("fdiminnerid", "=", dimInnerId).toArray())) {
            combineIds.add(row.get("fid"));
        }
        if (combineIds.isEmpty()) {
            return new ArrayList<>();
        }
        return rules(new QFilter("evtrule_line.bizdim", "in", combineIds));
    }

    /** The event rules ({number, name}) with a line of one of the line types. */
    public List<String[]> getQuoteEventRuleByEvtLineId(List<Object> lineTypeIds) {
        return rules(new QFilter("evtrule_line.entry_linetype", "in", lineTypeIds));
    }

    /**
     * The event rule lines ({rule number, rule name, line type number, line type name}) that use
     * the combination for one of the line types.
     */
    public List<String[]> getQuoteEventRuleValueByLineTypeId(Long combineId, List<Long> lineTypeIds) {
        QFilter filter = new QFilter("evtrule_line.bizdim", "=", combineId)
            .and(new QFilter("evtrule_line.entry_linetype", "in", lineTypeIds));
        List<String[]> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(RULE,
            "number,name,evtrule_line.entry_linetype.number linetypenumber,evtrule_line.entry_linetype.name linetypename",
            filter.toArray())) {
            result.add(new String[]{row.getString("number"), row.getString("name"), row.getString("linetypenumber"),
                row.getString("linetypename")});
        }
        return result;
    }

    /** The event line types that a combination already applies to. */
    public List<Long> getEventLineList() {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject combine : BusinessDataServiceHelper.load(COMBINE, "id,evtlinetype", new QFilter[0])) {
            for (DynamicObject item : combine.getDynamicObjectCollection("evtlinetype")) {
                Object lineType = item.get("fbasedataid");
                ids.add(lineType instanceof DynamicObject ? ((DynamicObject) lineType).getLong("id") : item.getLong("id"));
            }
        }
        return new ArrayList<>(ids);
    }

    private static List<String[]> rules(QFilter filter) {
        Set<String> seen = new LinkedHashSet<>();
        List<String[]> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(RULE, "number,name", filter.toArray())) {
            if (seen.add(row.getString("number"))) {
                result.add(new String[]{row.getString("number"), row.getString("name")});
            }
        }
        return result;
    }

    /** Whether a dimension row of any combination uses the dimension type. */
    public boolean queryExistsAstType(Long astTypeId) {
        return QueryServiceHelper.exists(ENTRY, new QFilter("fbizdimtypeid", "=", astTypeId).toArray());
    }
}
