// Stand-in for the host platform (kd.bos): a form's data model in memory. Head fields live on the
// data entity, entry fields on the rows of their entry; setting a value outside beginInit/endInit
// tells the plug-ins through propertyChanged, as the host does. Each change is logged for the runner.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class StandinDataModel extends kd.bos.entity.datamodel.AbstractFormDataModel implements IDataModel,
    kd.bos.mvc.form.FormDataModel, kd.bos.entity.datamodel.IParameterModel {
    private final String entity;
    private DynamicObjectType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<String> changes = new ArrayList<>();
    private final List<Consumer<PropertyChangedArgs>> listeners = new ArrayList<>();
    private int initDepth;
    private boolean dataChanged;

    /** A parameter page shows the parameters of the user's current org. */
    @Override
    public long getOrgId() {
        return kd.bos.context.RequestContext.get().getOrgId();
    }

    public StandinDataModel(String entity) {
        this.entity = entity;
        this.type = Store.get().typeOf(entity);
        this.data = new DynamicObject(type);
    }

    /** The entity type that the plug-in gave in getEntityType: the model's rows are built on it. */
    public void setEntityType(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public void addPropertyChangedListener(Consumer<PropertyChangedArgs> listener) {
        listeners.add(listener);
    }

    public List<String> drainChanges() {
        List<String> out = new ArrayList<>(changes);
        changes.clear();
        return out;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) data.getDataEntityType();
    }

    /** The entry whose rows hold the field, or null for a head field. */
    public String entryOf(String key) {
        DynamicObjectType type = data.getDataEntityType();
        // a field the metadata declares in an entry is the entry's, even under a name the head
        // also has (a form without a primary key may have an entry field "id")
        com.alibaba.fastjson.JSONObject meta = Store.get().getMetadata(entity);
        com.alibaba.fastjson.JSONObject entries = meta == null ? null : meta.getJSONObject("entries");
        if (entries != null && type.getProperty(key) != null && (meta.getJSONObject("fields") == null
            || !meta.getJSONObject("fields").containsKey(key))) {
            for (String entry : entries.keySet()) {
                if (entries.getJSONObject(entry).containsKey(key)) {
                    return entry;
                }
            }
        }
        if (type.getProperty(key) != null || key.contains(".")) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType item = ((DynamicProperty) p).getItemType();
            if (item != null && item.getProperty(key) != null) {
                return p.getName();
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType item = ((DynamicProperty) p).getItemType();
            for (IDataEntityProperty sub : item == null ? new ArrayList<IDataEntityProperty>() : item.getProperties()) {
                DynamicObjectType subItem = ((DynamicProperty) sub).getItemType();
                if (subItem != null && subItem.getProperty(key) != null) {
                    return sub.getName();
                }
            }
        }
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && isEntry(e.getKey())) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.values().containsKey(key)) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    private boolean known(String key) {
        return data.getDataEntityType().getProperty(key) != null || data.values().containsKey(key) || entryOf(key) != null;
    }

    private boolean isEntry(String key) {
        DynamicProperty p = data.getDataEntityType().getProperty(key);
        return p == null || p.getItemType() != null;
    }

    private DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row >= 0 ? row : getEntryCurrentRowIndex(entry);
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        if (key.endsWith("_id") && !known(key) && known(key.substring(0, key.length() - 3))) {
            // "<field>_id": the id of the base data row a field holds, as the host gives it.
            Object ref = getValue(key.substring(0, key.length() - 3), row);
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref == null ? emptyId(key.substring(0, key.length() - 3)) : ref;
        }
        DynamicObject h = holder(key, row);
        if (h == null) {
            return null;
        }
        DynamicProperty p = h.getDataEntityType().getProperty(key);
        if (p != null && p.getItemType() != null) {
            return h.getDynamicObjectCollection(key);
        }
        if (p != null && "mulref".equals(p.getFieldType()) && h.get(key) == null) {
            // an empty multi-select base data field holds an empty collection, as on the host
            h.set(key, convert(p, new Object[0]));
        }
        return h.get(key);
    }

    /** The id of an empty base data field: 0, or "" when the base data's ids are text. */
    private Object emptyId(String key) {
        DynamicObject h = holder(key, -1);
        DynamicProperty p = h == null ? null : h.getDataEntityType().getProperty(key);
        if (p != null && p.getRefEntity() != null) {
            DynamicProperty id = Store.get().typeOf(p.getRefEntity()).getProperty("id");
            if (id != null && id.getPropertyType() == String.class) {
                return "";
            }
        }
        return 0L;
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String entry = entryOf(key);
        String parent = entry == null ? null : parentEntryOf(entry);
        if (parent == null) {
            setValue(key, value, row);
            return;
        }
        int current = getEntryCurrentRowIndex(parent);
        setEntryCurrentRowIndex(parent, parentRow);
        setValue(key, value, row);
        setEntryCurrentRowIndex(parent, current);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject h = holder(key, row);
        if (h == null) {
            return;
        }
        DynamicProperty p = h.getDataEntityType().getProperty(key);
        Object converted = convert(refOf(h, p), value);
        Object old = h.get(key);
        // an empty text set to null stays empty text: no change
        if (unchanged(old, converted) || p instanceof kd.bos.entity.property.TextProp && converted == null && "".equals(old)) {
            return;
        }
        h.set(key, converted);
        String entry = entryOf(key);
        int index = entry == null ? -1 : (row >= 0 ? row : getEntryCurrentRowIndex(entry));
        changes.add(key + (index >= 0 ? "[" + index + "]" : "") + " = " + show(converted));
        if (initDepth == 0) {
            dataChanged = true;
            IDataEntityProperty prop = p != null ? p : new DynamicProperty(key, Object.class);
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(index, h, old, converted)});
            for (Consumer<PropertyChangedArgs> l : new ArrayList<>(listeners)) {
                l.accept(args);
            }
        }
    }

    /** A multi-type base data field refers to the entity that its type field holds in the row. */
    static DynamicProperty refOf(DynamicObject row, DynamicProperty p) {
        String typeProp = p instanceof kd.bos.entity.property.ItemClassProp ? ((kd.bos.entity.property.ItemClassProp) p).getTypePropName() : null;
        String refEntity = typeProp == null || row == null ? null : row.getString(typeProp);
        if (refEntity == null || refEntity.isEmpty()) {
            return p;
        }
        kd.bos.entity.property.BasedataProp typed = new kd.bos.entity.property.BasedataProp();
        typed.setName(p.getName());
        typed.setFieldType("ref");
        typed.setBaseEntityId(refEntity);
        return typed;
    }

    /** As the host, a value set again unchanged is no change: nothing is recorded or fired. */
    private static boolean unchanged(Object old, Object value) {
        if (old instanceof java.util.Collection || value instanceof java.util.Collection) {
            return false;
        }
        Object a = kd.bos.standin.DynamicObjectUtil.comparable(old);
        Object b = kd.bos.standin.DynamicObjectUtil.comparable(value);
        return a == null ? b == null : a.equals(b);
    }

    private Object convert(DynamicProperty p, Object value) {
        if (p != null && p.getRefEntity() != null && "mulref".equals(p.getFieldType())
            && !(value instanceof DynamicObjectCollection)) {
            Object[] ids = value instanceof Object[] ? (Object[]) value
                : value instanceof java.util.Collection ? ((java.util.Collection<?>) value).toArray() : new Object[]{value};
            List<DynamicObject> refs = new ArrayList<>();
            for (Object id : ids) {
                DynamicObject ref = id instanceof DynamicObject ? (DynamicObject) id : Store.get().find(p.getRefEntity(), id);
                if (ref != null) {
                    refs.add(ref);
                }
            }
            return Store.mulBasedata(p.getRefEntity(), refs);
        }
        return Store.get().convert(p, value);
    }

    static String show(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            Object number = d.values().get("number");
            return number != null ? number + "(" + d.getPkValue() + ")" : d.toString();
        }
        return String.valueOf(v);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, -1);
    }

    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        DynamicObject h = holder(key, row);
        DynamicProperty p = h == null ? null : h.getDataEntityType().getProperty(key);
        DynamicObject found = null;
        if (p != null && p.getRefEntity() != null) {
            for (DynamicObject r : Store.get().rows(p.getRefEntity())) {
                if (number != null && number.equals(r.getString("number"))) {
                    found = r;
                }
            }
        }
        setValue(key, found, row);
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id, -1);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The flag is ignored in this stub: the same data entity, entry rows included, comes back for
     * true and false alike, unlike the host, where false leaves the entry rows out.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return getDataEntityType().findProperty(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        String parent = parentEntryOf(entry);
        if (parent != null) {
            // a subentry: the rows under the parent entry's current row
            DynamicObject row = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
            return row != null ? row.getDynamicObjectCollection(entry)
                : new DynamicObjectCollection(getDataEntityType().getProperty(parent).getItemType().getProperty(entry).getItemType(), null);
        }
        return data.getDynamicObjectCollection(entry);
    }

    /** The entry that holds the subentry, or null when it is not a subentry. */
    private String parentEntryOf(String entry) {
        DynamicObjectType type = data.getDataEntityType();
        if (type.getProperty(entry) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType item = ((DynamicProperty) p).getItemType();
            DynamicProperty sub = item == null ? null : item.getProperty(entry);
            if (sub != null && sub.getItemType() != null) {
                return p.getName();
            }
        }
        return null;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    /**
     * Adding a row here only grows the collection, renumbers seq and logs the change, unlike the
     * host, which also tells the plug-ins through afterAddRow.
     */
    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.addNew();
        int index = rows.size() - 1;
        numberRows(rows);
        changes.add(entry + ": row " + index + " added");
        return index;
    }

    /** The host numbers an entry's rows (seq, from 1) as rows are added, inserted or deleted. */
    private static void numberRows(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType() == null || rows.getDynamicObjectType().getProperty("seq") == null) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject r = new DynamicObject(rows.getDynamicObjectType());
        r.setParent(data);
        r.setNewRow(true);
        int index = Math.max(0, Math.min(row, rows.size()));
        rows.add(index, r);
        numberRows(rows);
        changes.add(entry + ": row " + index + " inserted");
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            out[i] = createNewEntryRow(entry);
        }
        return out;
    }

    /**
     * Removing a row here sends no event to the plug-ins, unlike the host, which raises
     * afterDeleteRow once the row is gone.
     */
    @Override
    public void deleteEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            numberRows(rows);
            changes.add(entry + ": row " + row + " deleted");
        }
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entry, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
        changes.add(entry + ": all rows deleted");
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        Integer i = currentRows.get(entry);
        if (i != null && i < getEntryRowCount(entry)) {
            return i;
        }
        return getEntryRowCount(entry) > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /**
     * An empty body: the model is only ever held in this object, while on the host this call
     * stores the model in the page cache.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        data.set("id", 0L);
        // An entry's default rows, as the form metadata gives them: "defaultRows": {entry: count}.
        com.alibaba.fastjson.JSONObject meta = Store.get().getMetadata(entity);
        com.alibaba.fastjson.JSONObject defaults = meta == null ? null : meta.getJSONObject("defaultRows");
        for (String entry : defaults == null ? java.util.Collections.<String>emptySet() : defaults.keySet()) {
            for (int i = 0; i < defaults.getIntValue(entry); i++) {
                getEntryEntity(entry).addNew();
            }
        }
    }

    @Override
    public void createNewData(DynamicObject dataEntity) {
        data = dataEntity;
    }

    /**
     * An empty body, so rows left blank stay in their entries, unlike the host, which removes
     * entry rows that hold no data.
     */
    @Override
    public void clearNoDataRow() {
    }

    @Override
    public void load(Object pk) {
        DynamicObject row = Store.get().find(entity, pk);
        data = new DynamicObject(type);
        if (row != null) {
            data.values().putAll(Store.copy(row).values());
        }
    }
}
