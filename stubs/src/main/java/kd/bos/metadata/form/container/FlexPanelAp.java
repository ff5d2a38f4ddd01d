// Stand-in for the host platform (kd.bos): a flex panel of a form's design metadata, holding controls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.FieldAp;

public class FlexPanelAp extends ControlAp<FlexPanelAp> {
    /** The panel as the browser draws it: its key and its controls' metadata. */
    public Map<String, Object> createControl() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("key", getKey());
        List<Map<String, Object>> items = new ArrayList<>();
        for (ControlAp<?> item : getItems()) {
            if (item instanceof FieldAp) {
                items.add(((FieldAp) item).createControl());
            }
        }
        out.put("items", items);
        return out;
    }

    /** The controls the page builds at run time from this design: an edit control per field. */
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.container.Container container = new kd.bos.form.container.Container();
        container.setKey(getKey());
        for (kd.bos.metadata.form.ControlAp<?> item : getItems()) {
            kd.bos.metadata.entity.commonfield.Field field = item instanceof kd.bos.metadata.form.control.FieldAp ? ((kd.bos.metadata.form.control.FieldAp) item).getField() : null;
            kd.bos.form.field.FieldEdit edit = field instanceof kd.bos.metadata.entity.businessfield.BasedataField
                ? new kd.bos.form.field.BasedataEdit()
                : field instanceof kd.bos.metadata.entity.commonfield.TextField ? new kd.bos.form.field.TextEdit() : new kd.bos.form.field.FieldEdit();
            edit.setKey(item.getKey());
            container.getItems().add(edit);
        }
        return container;
    }
}
