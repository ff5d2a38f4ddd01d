package kd.fi.v2.fah.models.modeling.impl;

import java.io.Serializable;

import kd.fi.v2.fah.storage.IKeyedItem;

/**
 * A field of an external data model: its number, data type (text, number, integer, date,
 * boolean, basedata), whether it must be filled, and for base data the entity it refers to.
 */
public class DataModelFieldCfg implements IKeyedItem<String>, Serializable {
    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private final String dataType;
    private final boolean required;
    private final String refEntity;

    public DataModelFieldCfg(String number, String name, String dataType, boolean required, String refEntity) {
        this.number = number;
        this.name = name;
        this.dataType = dataType;
        this.required = required;
        this.refEntity = refEntity;
    }

    @Override
    public String fetchKey() {
        return number;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public boolean isRequired() {
        return required;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** The field's row in its group, from 0. */
    private int seq;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
