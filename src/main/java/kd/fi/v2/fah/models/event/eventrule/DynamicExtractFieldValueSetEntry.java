/*
 * Plain serializable bean in which each field is read and written only through its own getter and
 * setter, with no checks and no defaults. Every reference field therefore starts null and seq
 * starts at 0 until a setter runs.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;

/**
 * How one input parameter (param) of a value mapping (mappingId) of a mapping setting is filled:
 * from a field of the source bill or a reference field of the rule (textValue).
 */
public class DynamicExtractFieldValueSetEntry implements Serializable {
    /**
     * A fixed serialVersionUID stops Java serialization from computing one from the class shape.
     * Serialized entries then keep loading as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long entryId;
    private Long mappingId;
    /**
     * seq is a primitive int, so an entry whose order was never set reads as 0, not null.
     */
    private int seq;
    /**
     * getValueType tells which kind of source textValue names. It is null until set, because there
     * is no default.
     */
    private ExtractTypeEnum getValueType;
    private DataValueTypeEnum paramDataType;
    private String param;
    private String textValue;
    private String billType;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getMappingId() {
        return mappingId;
    }

    public void setMappingId(Long mappingId) {
        this.mappingId = mappingId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * The doubled "Get" comes from bean naming over the field getValueType. Renaming it would
     * change the property name that bean tools see.
     */
    public ExtractTypeEnum getGetValueType() {
        return getValueType;
    }

    public void setGetValueType(ExtractTypeEnum getValueType) {
        this.getValueType = getValueType;
    }

    public DataValueTypeEnum getParamDataType() {
        return paramDataType;
    }

    public void setParamDataType(DataValueTypeEnum paramDataType) {
        this.paramDataType = paramDataType;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    /**
     * id is declared after the accessors but is serialized like any other field. It starts null
     * and is separate from entryId.
     */
    private Long id;

    /** The value setting (fah_dyn_extfld_val) the entry belongs to. */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
