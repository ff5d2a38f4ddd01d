/*
 * Holds an entry's measure unit setting: a fixed unit id or a bill field, chosen by sourcetype,
 * plus a display description. Both choices are stored side by side, and changing sourcetype clears
 * neither.
 */
package kd.fi.ai;

/**
 * 凭证模板分录的计量单位：固定的计量单位（fix）或取来源单据的单位字段（bill）
 */
public class VchTplMeasureUnit {
    private String sourcetype;
    /**
     * A primitive long that reads as 0 when no fixed unit is set.
     */
    private long constid;
    /**
     * Starts null. Setting it does not reset constid, and setting constid does not reset this
     * field.
     */
    private String sourcefield;
    private String description;

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public long getConstid() {
        return constid;
    }

    public void setConstid(long constid) {
        this.constid = constid;
    }

    public String getSourcefield() {
        return sourcefield;
    }

    public void setSourcefield(String sourcefield) {
        this.sourcefield = sourcefield;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
