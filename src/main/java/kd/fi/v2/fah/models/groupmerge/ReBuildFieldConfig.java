package kd.fi.v2.fah.models.groupmerge;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.event.VchValueSetTypeEnum;

/**
 * How a merge rule sets one voucher head field of a merged voucher: the field, its data type,
 * whether it is reset at all, and the value setting (type, value and its caption).
 */
public class ReBuildFieldConfig {
    private String srcField;
    private DataValueTypeEnum dataType;
    private boolean enabled;
    private VchValueSetTypeEnum setType;
    private String description;
    private String value;

    public String getSrcField() {
        return srcField;
    }

    public void setSrcField(String srcField) {
        this.srcField = srcField;
    }

    public DataValueTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataValueTypeEnum dataType) {
        this.dataType = dataType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public VchValueSetTypeEnum getSetType() {
        return setType;
    }

    public void setSetType(VchValueSetTypeEnum setType) {
        this.setType = setType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
