/*
 * Describes a run-time entry column that refers to records of another base data entity. It is
 * shown through a BasedataEdit, and the field it registers holds DynamicObject values whose
 * referenced entity is baseEntity.
 */
package kd.fi.v2.fah.element;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;

/**
 * A base data column added to an entry at run time, on the base data entity given.
 */
public class BaseDataElement extends FieldElement {
    private static final long serialVersionUID = 1L;

    private final String baseEntity;
    /**
     * mustInput and multiSelect are only stored and exposed here; neither is applied to the edit
     * or the field in this class.
     */
    private final boolean mustInput;
    private final boolean multiSelect;

    public BaseDataElement(String name, String caption, String baseEntity, String entryName, boolean mustInput,
                           boolean multiSelect) {
        super(name, caption, entryName);
        this.baseEntity = baseEntity;
        this.mustInput = mustInput;
        this.multiSelect = multiSelect;
    }

    public String getBaseEntity() {
        return baseEntity;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    @Override
    protected FieldEdit newEdit() {
        return new BasedataEdit();
    }

    @Override
    protected Class<?> valueType() {
        return DynamicObject.class;
    }

    @Override
    protected void initProp(DynamicProperty p) {
        // Runs from FieldElement.registerProp before the caption is set, and only when the type
        // has no field of this name yet.
        p.setRefEntity(baseEntity);
    }
}
