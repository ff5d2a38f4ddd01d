package kd.fi.ai;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

/**
 * An entry's common assist dimension setting, as the common assist dialog returns it: its
 * description, and the settings per dimension kept as the dialog wrote them.
 */
public class VchTplComAssist {
    private String desc;
    private final Map<String, Object> settings = new LinkedHashMap<>();

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @JsonAnyGetter
    public Map<String, Object> getSettings() {
        return settings;
    }

    @JsonAnySetter
    public void setSetting(String key, Object value) {
        settings.put(key, value);
    }
}
