// Stand-in for the host platform (kd.bos): an entity type with its properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();

    Object createInstance();

    /** The primary key property, "id". */
    default IDataEntityProperty getPrimaryKey() {
        return getProperties().get("id");
    }

    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }
}
