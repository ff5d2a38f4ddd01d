package kd.fi.v2.fah.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Turns the numbers of base data given in external data into ids: the numbers are collected
 * first, then looked up at once per entity.
 */
public class ExtDataConverterHelper {
    private final Map<String, Set<String>> collected = new LinkedHashMap<>();
    private final Map<String, Map<String, Long>> ids = new HashMap<>();

    public void collect(String entity, String number) {
        collected.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(number);
    }

    /** Looks up the collected numbers. */
    public void finishCollect() {
        for (Map.Entry<String, Set<String>> e : collected.entrySet()) {
            Map<String, Long> found = ids.computeIfAbsent(e.getKey(), k -> new HashMap<>());
            for (DynamicObject row : QueryServiceHelper.query(e.getKey(), "id,number",
                new QFilter[]{new QFilter("number", "in", new ArrayList<>(e.getValue()))})) {
                found.put(row.getString("number"), row.getLong("id"));
            }
        }
        collected.clear();
    }

    /** The id of the base data with the number; null when there is none. */
    public Long getId(String entity, String number) {
        Map<String, Long> found = ids.get(entity);
        return found == null ? null : found.get(number);
    }
}
