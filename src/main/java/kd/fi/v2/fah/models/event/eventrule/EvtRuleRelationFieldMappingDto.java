/*
 * Serializable bean of six strings, with the source and the target side each named by bill, entry
 * and field. Every value starts null and is set through its setter with no checks, so a
 * half-filled mapping can exist.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

/**
 * A field relation of two event rules: the source bill, entry and field that match the target
 * bill, entry and field.
 */
public class EvtRuleRelationFieldMappingDto implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored mappings loadable across compatible changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Source side: the bill, entry and field are read together as one field path.
     */
    private String sourceBill;
    private String sourceEntry;
    private String sourceField;
    /**
     * Target side, in the same bill, entry and field order as the source side.
     */
    private String targetBill;
    private String targetEntry;
    private String targetField;

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getSourceEntry() {
        return sourceEntry;
    }

    public void setSourceEntry(String sourceEntry) {
        this.sourceEntry = sourceEntry;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getTargetBill() {
        return targetBill;
    }

    public void setTargetBill(String targetBill) {
        this.targetBill = targetBill;
    }

    public String getTargetEntry() {
        return targetEntry;
    }

    public void setTargetEntry(String targetEntry) {
        this.targetEntry = targetEntry;
    }

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }
}
