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
}
