// Stand-in for the host platform (kd.bos): a dynamic entity type, built by the host stand-in
// from the metadata that a scenario gives or on the fly from the values a row holds.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, java.io.Serializable {
    protected String name;
    protected IDataEntityType parent;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    protected String primaryKeyName = "id";

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    public DynamicProperty registerProperty(DynamicProperty p) {
        IDataEntityProperty old = properties.get(p.getName());
        if (old != null) {
            properties.remove(old);
        }
        p.setParent(this);
        properties.add(p);
        return p;
    }

    public DynamicProperty addProperty(DynamicProperty p) {
        return registerProperty(p);
    }

    public DynamicProperty addProperty(String name, Class<?> type) {
        return registerProperty(new DynamicProperty(name, type));
    }

    public DynamicProperty getPrimaryKey() {
        DynamicProperty p = getProperty(primaryKeyName);
        return p != null ? p : new DynamicProperty(primaryKeyName, Long.class);
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }

    /** Registers a property that holds a collection (a multi-select base data field). */
    public void registerCollectionProperty(DynamicProperty p) {
        registerProperty(p);
    }

    /** A copy with copies of the properties, so a plug-in may change the copy's properties. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy;
        try {
            copy = getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            copy = new DynamicObjectType();
        }
        copy.name = name;
        copy.parent = parent;
        copy.primaryKeyName = primaryKeyName;
        for (IDataEntityProperty p : properties) {
            DynamicProperty c;
            try {
                c = (DynamicProperty) p.getClass().getDeclaredConstructor().newInstance();
                for (Class<?> t = p.getClass(); t != Object.class; t = t.getSuperclass()) {
                    for (java.lang.reflect.Field f : t.getDeclaredFields()) {
                        if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                            f.setAccessible(true);
                            f.set(c, f.get(p));
                        }
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new CloneNotSupportedException(e.getMessage());
            }
            copy.registerProperty(c);
        }
        return copy;
    }
}
