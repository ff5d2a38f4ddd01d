// Stand-in for the host platform (kd.bos): a base data field property; baseEntityId is the entity it refers to.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends FieldProp {
    public BasedataProp() {
        super(null, DynamicObject.class);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }

    public void setBaseEntityId(String baseEntityId) {
        setRefEntity(baseEntityId);
    }

    /** The referenced entity's type; this stand-in refers by the entity's name. */
    public void setComplexType(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType complexType) {
        setRefEntity(complexType.getName());
    }

    /** The number field of the referenced entity, the "numberProperty" of its metadata ("number" when not given). */
    public String getNumberProp() {
        com.alibaba.fastjson.JSONObject meta = kd.bos.standin.Store.get().getMetadata(getRefEntity());
        return meta == null || meta.getString("numberProperty") == null ? "number" : meta.getString("numberProperty");
    }

    /** The property of the referenced row's id ("<field>_id"); setting it sets the referenced row. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getRefIdProp() {
        String field = getName();
        BasedataProp self = this;
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(field + "_id", Long.class) {
            @Override
            public Object getValue(Object dataEntity) {
                return ((DynamicObject) dataEntity).get(field + "_id");
            }

            @Override
            public void setValue(Object dataEntity, Object value) {
                ((DynamicObject) dataEntity).set(field, kd.bos.standin.Store.get().convert(self, value));
            }
        };
    }

    private boolean dbIgnore;
    private String displayProp;
    private String numberPropSet;
    private boolean mustInput;

    /** A property built at run time for a page only, with no column behind it. */
    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The fields the user's typing is matched on ("number,name"). */
    public void setNumberProp(String numberProp) {
        this.numberPropSet = numberProp;
    }

    public String getNumberPropSet() {
        return numberPropSet;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
