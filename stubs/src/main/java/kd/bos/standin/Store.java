// Stand-in for the host platform (kd.bos): the host's business data store, kept in memory as rows
// per entity, with the entity metadata: the app's own forms and entities from the main code's
// metadata/ resources, other apps' and the platform's from the scenario. The query, load, save and
// delete service helpers all work on it. One store serves one run of the host runner.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class Store {
    private static volatile Store current = new Store();

    /**
     * Rows live only in this map, keyed by entity name, so nothing written here outlives the run
     * or a reset, unlike the host, which writes business data to its database.
     */
    private final Map<String, List<DynamicObject>> tables = new LinkedHashMap<>();
    private final Map<String, JSONObject> metadata = new LinkedHashMap<>();
    private final java.util.Set<String> unknown = new java.util.HashSet<>();
    private final Map<String, DynamicObjectType> types = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(100000L);

    public static Store get() {
        return current;
    }

    public static Store reset() {
        current = new Store();
        return current;
    }

    /** Entity metadata: {"fields": {name: type or {type, name}}, "entries": {entry: {fields}}}. */
    public void defineEntity(String entity, JSONObject meta) {
        metadata.put(entity, meta);
        types.remove(entity);
    }

    /** The entities the scenario defines or that hold rows. */
    public synchronized List<String> entityNames() {
        java.util.Set<String> names = new java.util.LinkedHashSet<>(metadata.keySet());
        names.addAll(tables.keySet());
        return new ArrayList<>(names);
    }

    /** The scenario's metadata of the entity, else the app's own from metadata/<entity>.json. */
    public synchronized JSONObject getMetadata(String entity) {
        if (entity == null || metadata.containsKey(entity) || unknown.contains(entity)) {
            return metadata.get(entity);
        }
        try (java.io.InputStream in = Store.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            if (in == null) {
                unknown.add(entity);
                return null;
            }
            JSONObject meta = com.alibaba.fastjson.JSON.parseObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8),
                com.alibaba.fastjson.parser.Feature.OrderedField);
            metadata.put(entity, meta);
            return meta;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public boolean hasEntity(String entity) {
        return getMetadata(entity) != null || tables.containsKey(entity);
    }

    public synchronized DynamicObjectType typeOf(String entity) {
        DynamicObjectType t = types.get(entity);
        if (t == null) {
            JSONObject meta = getMetadata(entity);
            t = meta != null && meta.containsKey("numberProperty") ? new kd.bos.entity.BasedataEntityType(entity) : new kd.bos.entity.MainEntityType(entity);
            t.addProperty("id", Long.class);
            if (meta != null) {
                addFields(t, meta.getJSONObject("fields"));
                JSONObject entries = meta.getJSONObject("entries");
                if (entries != null) {
                    for (String entry : entries.keySet()) {
                        DynamicObjectType itemType = new kd.bos.entity.EntryType(entry);
                        itemType.addProperty("id", Long.class);
                        itemType.addProperty("seq", Integer.class);
                        addFields(itemType, entries.getJSONObject(entry));
                        itemType.setParent(t);
                        DynamicProperty p = new kd.bos.entity.property.EntryProp();
                        p.setName(entry);
                        t.registerProperty(p);
                        p.setItemType(itemType);
                        p.setFieldType("entry");
                    }
                }
            }
            types.put(entity, t);
        }
        return t;
    }

    private static void addFields(DynamicObjectType t, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            Object spec = fields.get(name);
            String kind = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : String.valueOf(spec);
            String caption = spec instanceof JSONObject ? ((JSONObject) spec).getString("name") : null;
            if ("subentry".equals(kind)) {
                // an entry of the entry: {"type": "subentry", "fields": {…}}
                DynamicObjectType itemType = new kd.bos.entity.SubEntryType(name);
                itemType.addProperty("id", Long.class);
                itemType.addProperty("seq", Integer.class);
                addFields(itemType, ((JSONObject) spec).getJSONObject("fields"));
                itemType.setParent(t);
                DynamicProperty sub = new kd.bos.entity.property.SubEntryProp();
                sub.setName(name);
                t.registerProperty(sub);
                sub.setItemType(itemType);
                sub.setFieldType("entry");
                continue;
            }
            DynamicProperty p = t.registerProperty(FieldKinds.create(name, kind, javaType(kind), spec));
            p.setFieldType(kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind);
            if (kind.startsWith("ref:") || kind.startsWith("mulref:")) {
                p.setRefEntity(kind.substring(kind.indexOf(':') + 1));
            }
            if (caption != null) {
                p.setDisplayName(new LocaleString(caption));
            }
        }
    }

    private static Class<?> javaType(String kind) {
        switch (kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind) {
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return Date.class;
            case "ref":
                return DynamicObject.class;
            case "mulref":
                return DynamicObjectCollection.class;
            case "localetext":
                return LocaleString.class;
            default:
                return String.class;
        }
    }

    public synchronized List<DynamicObject> rows(String entity) {
        return tables.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public synchronized DynamicObject find(String entity, Object pk) {
        if (pk == null) {
            return null;
        }
        for (DynamicObject row : rows(entity)) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                return row;
            }
        }
        return null;
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    /** Inserts the row, or replaces the stored row with the same id; a new row gets an id. */
    public synchronized DynamicObject save(String entity, DynamicObject row) {
        Object pk = row.getPkValue();
        if (pk == null || "0".equals(pk.toString()) || "".equals(pk.toString())) {
            row.set("id", newId());
        }
        assignEntryIds(row);
        DynamicObject copy = copy(row);
        List<DynamicObject> rows = rows(entity);
        DynamicObject old = find(entity, row.getPkValue());
        if (old != null) {
            rows.set(rows.indexOf(old), copy);
            log.add("updated " + entity + " " + copy);
        } else {
            rows.add(copy);
            log.add("inserted " + entity + " " + copy);
        }
        return row;
    }

    private void assignEntryIds(DynamicObject row) {
        for (Object v : row.values().values()) {
            if (v instanceof DynamicObjectCollection && !isBaseData((DynamicObjectCollection) v)) {
                int seq = 1;
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    if (DynamicObjectUtil.toLong(entryRow.values().get("id")) == 0L) {
                        entryRow.set("id", newId());
                    }
                    if (entryRow.values().get("seq") == null) {
                        // a row numbered by the caller keeps its number
                        entryRow.set("seq", seq);
                    }
                    seq++;
                    assignEntryIds(entryRow);
                }
            }
        }
    }

    private static boolean isBaseData(DynamicObjectCollection c) {
        return c.getDynamicObjectType() != null && "basedata".equals(c.getDynamicObjectType().getName());
    }

    public synchronized boolean delete(String entity, Object pk) {
        DynamicObject old = find(entity, pk);
        if (old == null) {
            return false;
        }
        rows(entity).remove(old);
        log.add("deleted " + entity + " " + pk);
        return true;
    }

    /** A copy of all stored rows, to put back with restore (a transaction rolled back). */
    public synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> e : tables.entrySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : e.getValue()) {
                rows.add(copy(row));
            }
            out.put(e.getKey(), rows);
        }
        return out;
    }

    /**
     * A rollback here swaps every table back to the snapshot, so writes made since then by any
     * caller are lost as well, whereas a database rollback undoes only the writes of the
     * transaction being rolled back.
     */
    public synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
        tables.clear();
        for (Map.Entry<String, List<DynamicObject>> e : snapshot.entrySet()) {
            tables.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
    }

    /**
     * Seed rows may name a referenced row that is seeded later: such a reference holds the id
     * alone until every row is in; this then puts the referenced row in its place.
     */
    public synchronized void relink() {
        for (List<DynamicObject> rows : tables.values()) {
            for (DynamicObject row : rows) {
                relink(row);
            }
        }
    }

    private void relink(DynamicObject row) {
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            Object v = e.getValue();
            DynamicProperty p = row.getDynamicObjectType().getProperty(e.getKey());
            if (v instanceof DynamicObject && p != null && p.getRefEntity() != null
                && ((DynamicObject) v).values().size() == 1) {
                DynamicObject ref = find(p.getRefEntity(), ((DynamicObject) v).getPkValue());
                if (ref != null) {
                    e.setValue(copy(ref));
                }
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject child : (DynamicObjectCollection) v) {
                    relink(child);
                }
            }
        }
    }

    /** What was written since the last call. */
    public synchronized List<String> drainLog() {
        List<String> out = new ArrayList<>(log);
        log.clear();
        return out;
    }

    /** Builds a row of the entity from JSON: objects become referenced rows, arrays entry rows. */
    public DynamicObject fromJson(String entity, JSONObject json) {
        return fromJson(typeOf(entity), json);
    }

    public DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject row = new DynamicObject(type);
        for (String key : json.keySet()) {
            Object v = json.get(key);
            DynamicProperty p = type.getProperty(key);
            if (v instanceof JSONArray) {
                DynamicObjectCollection c = row.getDynamicObjectCollection(key);
                for (Object item : (JSONArray) v) {
                    if (item instanceof JSONObject) {
                        DynamicObject child = fromJson(c.getDynamicObjectType(), (JSONObject) item);
                        child.setParent(row);
                        c.add(child);
                    } else if (p != null && p.getRefEntity() != null) {
                        DynamicObject ref = find(p.getRefEntity(), item);
                        c.add(ref != null ? ref : new DynamicObject(typeOf(p.getRefEntity()), item));
                    }
                }
                if (p != null && "mulref".equals(p.getFieldType())) {
                    // a multi-select base data field holds a wrapper row per chosen row, as when set in a run
                    row.set(key, mulBasedata(p.getRefEntity(), new ArrayList<>(c)));
                }
            } else if (v instanceof JSONObject) {
                JSONObject obj = (JSONObject) v;
                boolean locale = p != null && LocaleString.class.equals(p.getPropertyType());
                if (locale) {
                    LocaleString s = new kd.bos.dataentity.entity.OrmLocaleValue();
                    for (String lang : obj.keySet()) {
                        s.put(lang, obj.getString(lang));
                    }
                    row.set(key, s);
                } else {
                    String ref = p != null && p.getRefEntity() != null ? p.getRefEntity() : key;
                    row.set(key, fromJson(ref, obj));
                }
            } else {
                row.set(key, convert(p, v));
            }
        }
        return row;
    }

    /** A multi-select base data field's value: per chosen row a row holding it in fbasedataid and its id in fbasedataid_id. */
    public static DynamicObjectCollection mulBasedata(String refEntity, List<DynamicObject> refs) {
        DynamicObjectType itemType = new DynamicObjectType("basedata");
        itemType.addProperty("pkid", Long.class);
        itemType.addProperty("fbasedataid", DynamicObject.class).setRefEntity(refEntity);
        itemType.addProperty("fbasedataid_id", Long.class);
        DynamicObjectCollection c = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(itemType, null);
        for (DynamicObject ref : refs) {
            DynamicObject item = c.addNew();
            item.set("fbasedataid", ref);
            item.set("fbasedataid_id", ref.getPkValue());
        }
        return c;
    }

    /** Converts a scenario value to the property's type; a base data id becomes the stored row. */
    public Object convert(DynamicProperty p, Object v) {
        if (p == null || v == null) {
            return v;
        }
        Class<?> t = p.getPropertyType();
        if (t == DynamicObject.class && !(v instanceof DynamicObject)) {
            boolean number = v.toString().trim().matches("-?\\d+");
            if ("".equals(v) || number && DynamicObjectUtil.toLong(v) == 0L) {
                return null;
            }
            return reference(p.getRefEntity(), number ? DynamicObjectUtil.toLong(v) : v);
        }
        if (v instanceof DynamicObject || v instanceof Collection) {
            return v;
        }
        if (t == Long.class) {
            return DynamicObjectUtil.toLong(v);
        }
        if (t == Integer.class) {
            return (int) DynamicObjectUtil.toLong(v);
        }
        if (t == BigDecimal.class) {
            return "".equals(v) ? null : new BigDecimal(v.toString());
        }
        if (t == Boolean.class) {
            return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }
        if (t == Date.class && v instanceof String) {
            return java.sql.Timestamp.valueOf(v.toString().length() == 10 ? v + " 00:00:00" : v.toString());
        }
        if (t == Date.class && v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (t == LocaleString.class && !(v instanceof LocaleString)) {
            return new kd.bos.dataentity.entity.OrmLocaleValue(v.toString());
        }
        if (t == String.class && !(v instanceof String)) {
            return v.toString();
        }
        return v;
    }

    /** The referenced row of the entity with the id, else a row holding the id alone. */
    private DynamicObject reference(String entity, Object pk) {
        DynamicObject ref = find(entity, pk);
        return ref != null ? copy(ref) : new DynamicObject(typeOf(entity), pk);
    }

    /**
     * A deep copy: entry rows are copied, referenced rows are shared. A reference keeps its id and is
     * read through the property's current entity, as the host does when it loads a row: a plug-in may
     * have pointed the property at another entity since the row was stored.
     */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        dst.setParent(src.getParent());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            IDataEntityProperty p = src.getDynamicObjectType().getProperties().get(e.getKey());
            String refEntity = p instanceof DynamicProperty ? ((DynamicProperty) p).getRefEntity() : null;
            if (v instanceof DynamicObject && refEntity != null
                && !refEntity.equals(((DynamicObject) v).getDynamicObjectType().getName())) {
                v = get().reference(refEntity, ((DynamicObject) v).getPkValue());
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = new DynamicObjectCollection(from.getDynamicObjectType(), dst);
                boolean entry = isEntry(src, e.getKey());
                for (DynamicObject row : from) {
                    to.add(entry ? copy(row) : row);
                }
                v = to;
            } else if (v instanceof LocaleString) {
                v = kd.bos.dataentity.entity.OrmLocaleValue.fromMap((LocaleString) v);
            }
            dst.set(e.getKey(), v);
        }
        return dst;
    }

    private static boolean isEntry(DynamicObject row, String key) {
        IDataEntityProperty p = row.getDynamicObjectType().getProperties().get(key);
        return !(p instanceof DynamicProperty) || ((DynamicProperty) p).getRefEntity() == null;
    }
}
