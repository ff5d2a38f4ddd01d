// Stand-in for the host platform (kd.bos): a field's control in a form's design metadata.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class FieldAp extends ControlAp<FieldAp> {
    private String id;
    private LocaleString name;
    private Style style;
    private boolean fireUpdEvt;
    private Field field;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    /** The control as the browser draws it: key, caption, type and, for base data, its entity. */
    public Map<String, Object> createControl() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", id);
        out.put("key", getKey());
        out.put("name", name == null ? null : name.toString());
        out.put("fireUpdEvt", fireUpdEvt);
        if (field instanceof kd.bos.metadata.entity.businessfield.MulBasedataField) {
            out.put("type", "mulbasedata");
        } else if (field instanceof kd.bos.metadata.entity.businessfield.BasedataField) {
            out.put("type", "basedata");
        }
        if (field instanceof kd.bos.metadata.entity.businessfield.BasedataField) {
            out.put("entity", ((kd.bos.metadata.entity.businessfield.BasedataField) field).getBaseEntityId());
        }
        return out;
    }

    private String visible;

    /** The states in which the control shows ("" for none: hidden). */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }
}
