package kd.fi.v2.fah.event;

import java.io.Serializable;
import java.util.List;

import kd.fi.v2.fah.storage.IKeyedItem;

/**
 * A dispatch zone (an entity of the source bill) as set on the field setting page: its row index
 * there, whether it uses condition fields, and those fields.
 */
public class DispatchZoneInfo implements IKeyedItem<String>, Serializable {
    private static final long serialVersionUID = 1L;

    private String index;
    private String zone;
    private Boolean enable = Boolean.FALSE;
    private List<DispatchFieldInfo> fieldSettings;

    @Override
    public String fetchKey() {
        return index;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public List<DispatchFieldInfo> getFieldSettings() {
        return fieldSettings;
    }

    public void setFieldSettings(List<DispatchFieldInfo> fieldSettings) {
        this.fieldSettings = fieldSettings;
    }
}
