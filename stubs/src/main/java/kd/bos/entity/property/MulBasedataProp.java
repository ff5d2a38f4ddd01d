// Stand-in for the host platform (kd.bos): a multi-select base data field property. Its value is a
// collection of rows, each holding the chosen base data row in "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {
    private DynamicObjectType collectionItemType;
    private String displayProp;
    private String editSearchProp;
    private boolean mustInput;

    public MulBasedataProp() {
        super(null, DynamicObjectCollection.class);
        setFieldType("mulref");
    }

    public MulBasedataProp(String name, DynamicObjectType collectionItemType) {
        this();
        setName(name);
        this.collectionItemType = collectionItemType;
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }

    public void setBaseEntityId(String baseEntityId) {
        setRefEntity(baseEntityId);
    }

    /** The type of the collection's rows: pkid, fbasedataid (the chosen row) and fbasedataid_id. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        if (collectionItemType == null) {
            collectionItemType = new DynamicObjectType("basedata");
            collectionItemType.addProperty("pkid", Long.class);
            BasedataProp ref = new BasedataProp();
            ref.setName("fbasedataid");
            ref.setBaseEntityId(getRefEntity());
            collectionItemType.registerProperty(ref);
            collectionItemType.addProperty("fbasedataid_id", Long.class);
        }
        return collectionItemType;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }
}
