// Stand-in for the host platform (kd.bos): a data row of a dynamic entity type. A dotted name
// ("eventclass.number") walks into a referenced row: a nested DynamicObject, or an id that the
// host stand-in's store resolves through the entity metadata of the scenario.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Store;

public class DynamicObject extends DataEntityBase {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The names and values this row holds, in the order they were set. */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            DynamicProperty p = type.getProperty(name);
            if (p != null && p.getItemType() != null) {
                return getDynamicObjectCollection(name);
            }
            // "field_id": the id of a base data field's row
            DynamicProperty ref = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
            if (p == null && ref != null && ref.getRefEntity() != null) {
                Object v = values.get(ref.getName());
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
            // the host's field names are case-insensitive ("tableName" reads "tablename")
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            if (p instanceof kd.bos.entity.property.TextProp && p.getDefaultValue() == null && newRow) {
                // a new row's text field that was never set reads as empty text, as on the host
                return "";
            }
            // A name that is neither set on the row nor a property of its type reads as null here;
            // the host's DynamicObject throws an ORMDesignException for a property its type does
            // not have.
            return p == null ? null : p.getDefaultValue();
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        Object v = get(head);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get(rest);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) v;
            return c.isEmpty() ? null : c.get(0).get(rest);
        }
        if (v == null) {
            return null;
        }
        if ("id".equals(rest)) {
            return v;
        }
        DynamicProperty p = type.getProperty(head);
        DynamicObject ref = p == null || p.getRefEntity() == null ? null : Store.get().find(p.getRefEntity(), v);
        return ref == null ? null : ref.get(rest);
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        // Any name is stored, even one the type does not declare; the host's DynamicObject rejects
        // a property missing from the type with an ORMDesignException.
        values.put(name, value);
    }

    public void set(kd.bos.dataentity.metadata.IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public Object getPkValue() {
        Object pk = values.get(type.getPrimaryKey().getName());
        return pk == null ? 0L : pk;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        DynamicProperty p = type.getProperty(name);
        return p == null || p.getRefEntity() == null ? null : Store.get().find(p.getRefEntity(), v);
    }

    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(type.getProperties().get(index).getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicProperty p = type.getProperty(name);
        DynamicObjectType itemType = p != null && p.getItemType() != null ? p.getItemType() : new DynamicObjectType(name);
        DynamicObjectCollection c = new DynamicObjectCollection(itemType, this);
        values.put(name, c);
        return c;
    }

    /** The index-th entry (property holding rows) of the row's type. */
    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        int i = 0;
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).getItemType() != null && i++ == index) {
                return getDynamicObjectCollection(p.getName());
            }
        }
        throw new IndexOutOfBoundsException("no entry " + index + " in " + type.getName());
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString s = new LocaleString(v == null ? null : v.toString());
        if (name.indexOf('.') < 0) {
            values.put(name, s);
        }
        return s;
    }

    static long toLong(Object v) {
        return kd.bos.standin.DynamicObjectUtil.toLong(v);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            Object v = e.getValue();
            sb.append(e.getKey()).append('=');
            if (v instanceof DynamicObject && v != this) {
                DynamicObject d = (DynamicObject) v;
                Object number = d.values.get("number");
                sb.append(number != null ? number : d.getPkValue());
            } else {
                sb.append(v);
            }
        }
        return sb.append('}').toString();
    }

    private boolean newRow;

    /** Marks a row created in the run (a new entry row), not read from the store. */
    public void setNewRow(boolean newRow) {
        this.newRow = newRow;
    }

    private DataEntityState dataEntityState;

    /** The paging state of the row's entries. */
    public DataEntityState getDataEntityState() {
        if (dataEntityState == null) {
            dataEntityState = new DataEntityState();
        }
        return dataEntityState;
    }
}
