package kd.fi.v2.fah.element;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * A check box column added to an entry at run time.
 */
public class BooleanElement extends Element {
    private static final long serialVersionUID = 1L;

    private final String caption;
    private final String entryName;

    public BooleanElement(String name, String caption, String entryName) {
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

    @Override
    public Control getControl(IFormView view) {
        FieldEdit edit = new FieldEdit();
        edit.setKey(getName());
        edit.setView(view);
        return edit;
    }

    @Override
    public void registerProp(DynamicObjectType type) {
        if (type.getProperty(getName()) == null) {
            DynamicProperty p = type.addProperty(getName(), Boolean.class);
            p.setDisplayName(new LocaleString(caption));
        }
    }
}
