package kd.fi.v2.fah.element;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;

/**
 * A combo column added to an entry at run time; its items are those of the combo field
 * (comboField) of another form (formId), and defaultValue is preset.
 */
public class ComboElement extends Element {
    private static final long serialVersionUID = 1L;

    private final String caption;
    private final String entryName;
    private final String formId;
    private final String comboField;
    private final boolean mustInput;
    private final String defaultValue;
    private final boolean editable;

    public ComboElement(String name, String caption, String entryName, String formId, String comboField,
                        boolean mustInput, String defaultValue, boolean editable) {
        super(name);
        this.caption = caption;
        this.entryName = entryName;
        this.formId = formId;
        this.comboField = comboField;
        this.mustInput = mustInput;
        this.defaultValue = defaultValue;
        this.editable = editable;
    }

    public String getCaption() {
        return caption;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getFormId() {
        return formId;
    }

    public String getComboField() {
        return comboField;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isEditable() {
        return editable;
    }

    @Override
    public Control getControl(IFormView view) {
        ComboEdit edit = new ComboEdit();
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
