// Stand-in for the host platform (kd.bos): inserts text into a formula editor's expression field.
// The host inserts at the cursor; this host knows no cursor and appends at the end.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {
    public static void insertExpression(IFormView view, String focusKey, String fieldKey, String text) {
        Object old = view.getModel().getValue(fieldKey);
        view.getModel().setValue(fieldKey, (old == null ? "" : old.toString()) + text);
    }
}
