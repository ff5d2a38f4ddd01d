package kd.fi.v2.fah.element;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * A text column added to an entry at run time.
 */
public class TextElement extends Element {
    private static final long serialVersionUID = 1L;

    private final String caption;
    private final String entryName;

    public TextElement(String name, String caption, String entryName) {
        super(name);
        this.caption = caption;
        this.entryName = entryName;
    }

    private boolean mustInput;
    private int maxLength;
    private int editStyle;

    public TextElement(String name, String caption, String entryName, boolean mustInput) {
        this(name, caption, entryName);
        this.mustInput = mustInput;
    }

    public TextElement(String name, String caption, String entryName, boolean mustInput, int maxLength) {
        this(name, caption, entryName, mustInput);
        this.maxLength = maxLength;
    }

    /** editStyle 1: the text is set by clicking (a dialog), not typed. */
    public TextElement(String name, String caption, String entryName, int editStyle) {
        this(name, caption, entryName);
        this.editStyle = editStyle;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getEditStyle() {
        return editStyle;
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
            DynamicProperty p = type.addProperty(getName(), String.class);
            p.setDisplayName(new LocaleString(caption));
        }
    }
}
