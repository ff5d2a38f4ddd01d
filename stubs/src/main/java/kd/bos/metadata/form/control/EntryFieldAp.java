// Stand-in for the host platform (kd.bos): a column of an entry grid in a form's design metadata,
// bound to its field.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<EntryFieldAp> {
    private Field field;

    public EntryFieldAp() {
    }

    public EntryFieldAp(String key) {
        super(key);
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    private kd.bos.dataentity.entity.LocaleString name;
    private kd.bos.dataentity.entity.LocaleString width;
    private String fieldTextAlign;
    private String textAlign;
    private String alignSelf;
    private String lock;
    private boolean quickAddNew = true;

    public void setName(kd.bos.dataentity.entity.LocaleString name) {
        this.name = name;
    }

    public void setWidth(kd.bos.dataentity.entity.LocaleString width) {
        this.width = width;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setAlignSelf(String alignSelf) {
        this.alignSelf = alignSelf;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    /**
     * The grid column(s) the browser draws for this field: its key, caption, width, alignment and
     * editor (text, base data with its entity, or assistant data with its group).
     */
    public java.util.List<java.util.Map<String, Object>> createColumns() {
        java.util.Map<String, Object> col = new java.util.LinkedHashMap<>();
        col.put("dataIndex", getKey());
        col.put("header", name);
        col.put("width", width);
        col.put("textAlign", textAlign);
        col.put("fieldTextAlign", fieldTextAlign);
        col.put("alignSelf", alignSelf);
        col.put("lock", lock);
        col.put("quickAddNew", quickAddNew);
        if (field instanceof kd.bos.metadata.entity.businessfield.AssistantField) {
            col.put("type", "asst");
            col.put("asstTypeId", ((kd.bos.metadata.entity.businessfield.AssistantField) field).getAsstTypeId());
        } else if (field instanceof kd.bos.metadata.entity.businessfield.BasedataField) {
            col.put("type", "basedata");
            col.put("entity", ((kd.bos.metadata.entity.businessfield.BasedataField) field).getBaseEntityId());
        } else {
            col.put("type", "text");
        }
        java.util.List<java.util.Map<String, Object>> out = new java.util.ArrayList<>();
        out.add(col);
        return out;
    }

    private String id;
    private boolean fireUpdEvt;
    private boolean freeze;
    private String visible;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    /** The states in which the column shows ("" for none: hidden). */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }
}
