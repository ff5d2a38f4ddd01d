/*
 * Holds one record while it is parsed and checked. Header values are keyed by field and entry rows
 * by entry, both in LinkedHashMaps, so iteration and toString follow insertion order.
 */
package kd.fi.v2.fah.models.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One piece of external data of a model while it is parsed and checked: header values by field
 * number and entry rows by entry number.
 */
public class SimpleDynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String modelNumber;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> entries = new LinkedHashMap<>();

    public SimpleDynamicObject(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void set(String field, Object value) {
        values.put(field, value);
    }

    public Object get(String field) {
        return values.get(field);
    }

    /**
     * A Boolean passes through; otherwise "1" or any case of "true" gives true. So 1 and "TRUE"
     * are true, while null, 0 and "yes" are false.
     */
    public boolean getBoolean(String field) {
        Object v = values.get(field);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || Boolean.parseBoolean(v.toString()));
    }

    /**
     * The first call stores an empty list, so a mere read creates the key; rows are added to the
     * returned list in place.
     */
    public List<Map<String, Object>> getEntry(String entryNumber) {
        return entries.computeIfAbsent(entryNumber, k -> new ArrayList<>());
    }

    public Map<String, List<Map<String, Object>>> getEntries() {
        return entries;
    }

    @Override
    public String toString() {
        return modelNumber + values + entries;
    }
}
