// Stand-in for the host platform (kd.bos): an entry grid of a form's design metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> {
    public EntryAp() {
    }

    public EntryAp(String key) {
        super(key);
    }

    /** The controls the page builds at run time from this design: an edit control per field. */
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.container.Container container = new kd.bos.form.container.Container();
        container.setKey(getKey());
        for (kd.bos.metadata.form.ControlAp<?> item : getItems()) {
            kd.bos.metadata.entity.commonfield.Field field = item instanceof EntryFieldAp ? ((EntryFieldAp) item).getField() : null;
            kd.bos.form.field.FieldEdit edit = field instanceof kd.bos.metadata.entity.businessfield.BasedataField
                ? new kd.bos.form.field.BasedataEdit()
                : field instanceof kd.bos.metadata.entity.commonfield.TextField ? new kd.bos.form.field.TextEdit() : new kd.bos.form.field.FieldEdit();
            edit.setKey(item.getKey());
            container.getItems().add(edit);
        }
        return container;
    }

    /** The grid as the browser draws it: the row number and row id columns, then a column per field. */
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("id", getKey());
        java.util.List<java.util.Map<String, Object>> columns = new java.util.ArrayList<>();
        java.util.Map<String, Object> seq = new java.util.LinkedHashMap<>();
        seq.put("dataIndex", "seq");
        columns.add(seq);
        java.util.Map<String, Object> id = new java.util.LinkedHashMap<>();
        id.put("dataIndex", "id");
        id.put("visible", false);
        columns.add(id);
        for (kd.bos.metadata.form.ControlAp<?> item : getItems()) {
            if (item instanceof EntryFieldAp) {
                columns.addAll(((EntryFieldAp) item).createColumns());
            }
        }
        out.put("columns", columns);
        return out;
    }
}
