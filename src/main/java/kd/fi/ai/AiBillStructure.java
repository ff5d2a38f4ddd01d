package kd.fi.ai;

import java.io.Serializable;

/**
 * One field of a bill's structure as the field picker (ai_meta_property_tree) lists it: its number
 * and name, the number of its group (the bill head's number for a head field, else its entry's),
 * its data type, whether it must be filled, and for a reference field what it refers to (a base
 * data entity's number, an assistant data group's id).
 */
public class AiBillStructure implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String groupNumber;
    private String data_type;
    private Boolean required;
    private String data_schema;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getData_type() {
        return data_type;
    }

    public void setData_type(String data_type) {
        this.data_type = data_type;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String getData_schema() {
        return data_schema;
    }

    public void setData_schema(String data_schema) {
        this.data_schema = data_schema;
    }
}
