package kd.fi.v2.fah.element;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;

/**
 * A combo column added to an entry at run time; its items are those of the combo field
 * (comboField) of another form (formId), and defaultValue is preset.
 */
public class ComboElement extends FieldElement {
    private static final long serialVersionUID = 1L;

    private final String formId;
    private final String comboField;
    private final boolean mustInput;
    private final String defaultValue;
    private final boolean editable;

    public ComboElement(String name, String caption, String entryName, String formId, String comboField,
                        boolean mustInput, String defaultValue, boolean editable) {
        super(name, caption, entryName);
        this.formId = formId;
        this.comboField = comboField;
        this.mustInput = mustInput;
        this.defaultValue = defaultValue;
        this.editable = editable;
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
    protected FieldEdit newEdit() {
        return new ComboEdit();
    }

    @Override
    protected Class<?> valueType() {
        return String.class;
    }
}
