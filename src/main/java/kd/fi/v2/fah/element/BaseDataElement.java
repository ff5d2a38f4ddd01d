package kd.fi.v2.fah.element;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

/**
 * A base data column added to an entry at run time, on the base data entity given.
 */
public class BaseDataElement extends Element {
    private static final long serialVersionUID = 1L;

    private final String caption;
    private final String baseEntity;
    private final String entryName;
    private final boolean mustInput;
    private final boolean multiSelect;

    public BaseDataElement(String name, String caption, String baseEntity, String entryName, boolean mustInput,
                           boolean multiSelect) {
        super(name);
        this.caption = caption;
        this.baseEntity = baseEntity;
        this.entryName = entryName;
        this.mustInput = mustInput;
        this.multiSelect = multiSelect;
    }

    public String getCaption() {
        return caption;
    }

    public String getBaseEntity() {
        return baseEntity;
    }

    public String getEntryName() {
        return entryName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    @Override
    public Control getControl(IFormView view) {
        BasedataEdit edit = new BasedataEdit();
        edit.setKey(getName());
        edit.setView(view);
        return edit;
    }

    @Override
    public void registerProp(DynamicObjectType type) {
        if (type.getProperty(getName()) == null) {
            DynamicProperty p = type.addProperty(getName(), DynamicObject.class);
            p.setRefEntity(baseEntity);
            p.setDisplayName(new LocaleString(caption));
        }
    }
}
