// Stand-in for the host platform (kd.bos): a field property of an entity, with its alias (the column name).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private String alias;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    public String getAlias() {
        return alias == null ? "f" + name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
