// Stand-in for the host platform (kd.bos): a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** The column of the field; null for a property that is not stored in a column of its own. */
    default String getAlias() {
        return null;
    }
}
