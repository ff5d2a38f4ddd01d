package kd.fi.v2.fah.services;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.dao.config.event.FahDispatchRuleDaoImpl;

/**
 * Finds the stored rules of a dispatch scheme that dispatch the same messages twice: enabled
 * rules of one org and zone with the same condition values whose validity periods overlap.
 */
public class DuplicateDispatchChecker {
    private static final int CONDITION_FIELDS = 10;

    /**
     * Per "orgId$zone": the groups of serial numbers of duplicate rules (each group two or more
     * rules, linked by overlapping periods); empty when there is none.
     */
    public Map<String, List<Set<Integer>>> checkDuplicate(Long schemeId) {
        StringBuilder fields = new StringBuilder("orgid,valuezone,serialnumber,effectdate,expiredate,enable_en");
        for (int i = 1; i <= CONDITION_FIELDS; i++) {
            fields.append(",ftxtattr").append(i);
        }
        Map<String, Map<String, List<DynamicObject>>> byZoneAndKey = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(FahDispatchRuleDaoImpl.RULE, fields.toString(),
            new QFilter[]{new QFilter("dispatchid", "=", schemeId)}, "serialnumber")) {
            if (!"1".equals(row.getString("enable_en")) && !"true".equals(row.getString("enable_en"))) {
                continue;
            }
            StringBuilder key = new StringBuilder();
            for (int i = 1; i <= CONDITION_FIELDS; i++) {
                String v = row.getString("ftxtattr" + i);
                key.append(v == null ? "" : v.trim()).append('\u0001');
            }
            byZoneAndKey.computeIfAbsent(row.getLong("orgid") + "$" + row.getString("valuezone"), k -> new LinkedHashMap<>())
                .computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(row);
        }
        Map<String, List<Set<Integer>>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, List<DynamicObject>>> zone : byZoneAndKey.entrySet()) {
            for (List<DynamicObject> rows : zone.getValue().values()) {
                for (Set<Integer> group : overlapping(rows)) {
                    out.computeIfAbsent(zone.getKey(), k -> new ArrayList<>()).add(group);
                }
            }
        }
        return out;
    }

    /** The groups (of two or more) of rows linked by overlapping periods. */
    private static List<Set<Integer>> overlapping(List<DynamicObject> rows) {
        int n = rows.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (overlap(rows.get(i), rows.get(j))) {
                    parent[find(parent, i)] = find(parent, j);
                }
            }
        }
        Map<Integer, Set<Integer>> groups = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            groups.computeIfAbsent(find(parent, i), k -> new LinkedHashSet<>()).add(rows.get(i).getInt("serialnumber"));
        }
        List<Set<Integer>> out = new ArrayList<>();
        for (Set<Integer> g : groups.values()) {
            if (g.size() > 1) {
                out.add(g);
            }
        }
        return out;
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            i = parent[i];
        }
        return i;
    }

    private static boolean overlap(DynamicObject a, DynamicObject b) {
        Date aStart = a.getDate("effectdate");
        Date aEnd = a.getDate("expiredate");
        Date bStart = b.getDate("effectdate");
        Date bEnd = b.getDate("expiredate");
        boolean aBeforeB = aEnd != null && bStart != null && aEnd.before(bStart);
        boolean bBeforeA = bEnd != null && aStart != null && bEnd.before(aStart);
        return !aBeforeB && !bBeforeA;
    }
}
