// Stand-in for the host platform (kd.bos): the type field of a multi-type base data field: the
// entities it may refer to and the type of the chosen one (kept apart from entry item types).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ItemClassTypeProp extends ComboProp {
    private List<String> baseEntityIds = new ArrayList<>();
    private DynamicObjectType baseItemType;

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }

    @Override
    public void setItemType(DynamicObjectType itemType) {
        this.baseItemType = itemType;
    }

    public DynamicObjectType getBaseItemType() {
        return baseItemType;
    }
}
