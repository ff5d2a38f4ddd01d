// Stand-in for the host platform (kd.bos): a property of a dynamic entity type. refEntity names
// the entity that a base data property refers to; itemType is the row type of an entry.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {
    protected String name;
    protected LocaleString displayName;
    protected Class<?> propertyType = Object.class;
    protected IDataEntityType parent;
    protected String refEntity;
    protected DynamicObjectType itemType;
    protected String fieldType = "text";

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        if (propertyType != null) {
            this.propertyType = propertyType;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    private Object defaultValue;

    /** The field's default value as its metadata gives it ("default"). */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value of a row that has none set. */
    public Object getDefaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        }
        // a check box field that was never set is unticked; a whole number field holds 0
        if (Boolean.class.equals(getPropertyType())) {
            return Boolean.FALSE;
        }
        if (Long.class.equals(getPropertyType())) {
            return 0L;
        }
        return Integer.class.equals(getPropertyType()) && !"seq".equals(getName()) ? 0 : null;
    }

    public boolean isDbIgnore() {
        return false;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
