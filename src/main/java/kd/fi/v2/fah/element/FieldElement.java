package kd.fi.v2.fah.element;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * A column added to an entry at run time: a field edit with its caption, on a field of the
 * column's value type.
 */
public abstract class FieldElement extends Element {
    private static final long serialVersionUID = 1L;

    private final String caption;
    private final String entryName;

    protected FieldElement(String name, String caption, String entryName) {
        super(name);
        this.caption = caption;
        this.entryName = entryName;
    }

    public String getCaption() {
        return caption;
    }

    public String getEntryName() {
        return entryName;
    }

    /** The edit that shows the column. */
    protected FieldEdit newEdit() {
        return new FieldEdit();
    }

    /** The type of the column's values. */
    protected abstract Class<?> valueType();

    /** Sets up the column's new field before its caption is set. */
    protected void initProp(DynamicProperty p) {
    }

    @Override
    public Control getControl(IFormView view) {
        FieldEdit edit = newEdit();
        edit.setKey(getName());
        edit.setView(view);
        return edit;
    }

    @Override
    public void registerProp(DynamicObjectType type) {
        if (type.getProperty(getName()) == null) {
            DynamicProperty p = type.addProperty(getName(), valueType());
            initProp(p);
            p.setDisplayName(new LocaleString(caption));
        }
    }
}
