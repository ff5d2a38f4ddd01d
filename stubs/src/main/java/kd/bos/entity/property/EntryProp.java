// Stand-in for the host platform (kd.bos): the property that holds an entry's rows.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public EntryProp() {
        super(null, DynamicObjectCollection.class);
    }

    /** The row type of the entry, as a field: the same type as getItemType(). */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType _collectionItemPropertyType;

    @Override
    public void setItemType(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType itemType) {
        super.setItemType(itemType);
        _collectionItemPropertyType = itemType;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}
