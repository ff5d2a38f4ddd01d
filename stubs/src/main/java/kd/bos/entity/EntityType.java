// Stand-in for the host platform (kd.bos): an entity type of the host's metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {
    private LocaleString displayName;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        if (displayName == null) {
            com.alibaba.fastjson.JSONObject meta = kd.bos.standin.Store.get().getMetadata(name);
            if (meta != null && meta.getString("name") != null) {
                return new LocaleString(meta.getString("name"));
            }
        }
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    private boolean dbIgnore;

    /** Whether the entity has no table of its own (a view-only entity). */
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** Every field of this type and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> out = new LinkedHashMap<>();
        collect(this, out);
        return out;
    }

    private static void collect(DynamicObjectType t, Map<String, IDataEntityProperty> out) {
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getItemType() != null) {
                collect(dp.getItemType(), out);
            } else {
                out.putIfAbsent(p.getName(), p);
            }
        }
    }

    /** The property of this type or of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperties().get(name);
        return p != null ? p : getAllFields().get(name);
    }

    /** The entry types of this type, by entry name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> out = new LinkedHashMap<>();
        out.put(name, this);
        for (IDataEntityProperty p : getProperties()) {
            DynamicObjectType item = ((DynamicProperty) p).getItemType();
            if (item instanceof EntityType) {
                out.putAll(((EntityType) item).getAllEntities());
            }
        }
        return out;
    }

    /** The fields of this type itself (not of its entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> out = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (((DynamicProperty) p).getItemType() == null) {
                out.put(p.getName(), p);
            }
        }
        return out;
    }

    private String alias;

    /** The table of the entity: "t_" and its name unless set. */
    public String getAlias() {
        return alias != null ? alias : "t_" + name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
