package kd.fi.ai;

import java.io.Serializable;

/**
 * A business assistant type of a business voucher: the flex field it fills, where its values come
 * from (datatype 1: base data of the entity in valuesource, 2: assistant data, else plain text) and
 * how a value is shown (displayproperty 1: number, 3: number:name, else name).
 */
public class BizAsstacttype implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long assistanttype;
    private String datatype;
    private String displayproperty;
    private String flexfiled;
    private String headName;
    private String number;
    private String valuesource;

    public Long getAssistanttype() {
        return assistanttype;
    }

    public void setAssistanttype(Long assistanttype) {
        this.assistanttype = assistanttype;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getDisplayproperty() {
        return displayproperty;
    }

    public void setDisplayproperty(String displayproperty) {
        this.displayproperty = displayproperty;
    }

    public String getFlexfiled() {
        return flexfiled;
    }

    public void setFlexfiled(String flexfiled) {
        this.flexfiled = flexfiled;
    }

    public String getHeadName() {
        return headName;
    }

    public void setHeadName(String headName) {
        this.headName = headName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getValuesource() {
        return valuesource;
    }

    public void setValuesource(String valuesource) {
        this.valuesource = valuesource;
    }

    @Override
    public String toString() {
        return number + "(" + flexfiled + ", " + headName + ", datatype " + datatype + ", " + valuesource + ")";
    }
}
