package kd.fi.v2.fah.dao.config.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;

/**
 * Stored event dispatch schemes (fah_evt_dispatch_scheme), their dispatch rules
 * (fah_evt_disp_rule, by dispatchid) and their applicable orgs.
 */
public class FahDispatchRuleDaoImpl {
    public static final String SCHEME = "fah_evt_dispatch_scheme";
    public static final String RULE = "fah_evt_disp_rule";

    /** The schemes among ids whose enable status is the given one ("1" enabled, "0" disabled). */
    public static List<Object> getUpdateablePKs(List<Object> ids, String enable) {
        List<Object> out = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return out;
        }
        for (DynamicObject row : QueryServiceHelper.query(SCHEME, "id",
            new QFilter[]{new QFilter("id", "in", ids), new QFilter("enable", "=", enable)})) {
            for (Object id : ids) {
                if (String.valueOf(id).equals(row.getString("id")) && !out.contains(id)) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    /** Sets the enable status of the schemes. */
    public static void switchEnable(List<Object> pks, String enable) {
        if (pks == null || pks.isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(SCHEME, "id,enable", new QFilter[]{new QFilter("id", "in", pks)});
        for (DynamicObject row : rows) {
            row.set("enable", enable);
        }
        SaveServiceHelper.update(rows);
    }

    /** The numbers of the schemes, in number order. */
    public static List<String> getModelNumberById(List<Object> ids) {
        List<String> out = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return out;
        }
        for (DynamicObject row : QueryServiceHelper.query(SCHEME, "number", new QFilter[]{new QFilter("id", "in", ids)}, "number")) {
            out.add(row.getString("number"));
        }
        return out;
    }

    /** The schemes that apply to any of the orgs. */
    public static Set<Long> querySchemeByUseableOrg(Collection<Object> orgIds) {
        Set<Long> out = new LinkedHashSet<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return out;
        }
        for (DynamicObject row : QueryServiceHelper.query(MappingValueDaoImpl.ORG_ENTITY, "typeid",
            new QFilter[]{new QFilter("typeentity", "=", SCHEME), new QFilter("orgid", "in", orgIds)})) {
            out.add(row.getLong("typeid"));
        }
        return out;
    }

    /** Deletes the schemes with their dispatch rules and applicable orgs. */
    public static void deleteRuleByIds(List<Object> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(RULE, new QFilter[]{new QFilter("dispatchid", "in", ids)});
        DeleteServiceHelper.delete(MappingValueDaoImpl.ORG_ENTITY,
            new QFilter[]{new QFilter("typeentity", "=", SCHEME), new QFilter("typeid", "in", ids)});
        DeleteServiceHelper.delete(SCHEME, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
