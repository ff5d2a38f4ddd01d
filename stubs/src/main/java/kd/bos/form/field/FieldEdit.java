// Stand-in for the host platform (kd.bos): the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public String getFieldKey() {
        return key;
    }

    public void setMustInput(boolean mustInput) {
        record("setMustInput(" + mustInput + ")");
    }
}
