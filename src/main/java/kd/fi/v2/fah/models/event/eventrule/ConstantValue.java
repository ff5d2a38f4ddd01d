package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;

/**
 * A constant value of a rule field: its data type, the value, and for base data the form number
 * (baseProp) or for assistant data the category id (assistProp); name is what the user sees.
 */
public class ConstantValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private DataValueTypeEnum dataType;
    private Object value;
    private String baseProp;
    private Long assistProp;
    private String name;

    public DataValueTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataValueTypeEnum dataType) {
        this.dataType = dataType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getBaseProp() {
        return baseProp;
    }

    public void setBaseProp(String baseProp) {
        this.baseProp = baseProp;
    }

    public Long getAssistProp() {
        return assistProp;
    }

    public void setAssistProp(Long assistProp) {
        this.assistProp = assistProp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
