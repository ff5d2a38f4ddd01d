package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

/**
 * A reference field of an event rule: a field made from the source bill by an expression
 * (customValue, the expression JSON), whose value setting is dynExtFldValSetId.
 */
public class EvtReferenceFieldDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long dynExtFldValSetId;
    private int seq;
    private String fieldName;
    private String customValue;
    private String srcBillType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDynExtFldValSetId() {
        return dynExtFldValSetId;
    }

    public void setDynExtFldValSetId(Long dynExtFldValSetId) {
        this.dynExtFldValSetId = dynExtFldValSetId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCustomValue() {
        return customValue;
    }

    public void setCustomValue(String customValue) {
        this.customValue = customValue;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    private long evtLineId;

    /** The rule line the field belongs to; 0 for a field of the rule's header. */
    public long getEvtLineId() {
        return evtLineId;
    }

    public void setEvtLineId(long evtLineId) {
        this.evtLineId = evtLineId;
    }

    private long evtLineTypeId;

    /** The event line type of the line the field belongs to; 0 for a field of the rule. */
    public long getEvtLineTypeId() {
        return evtLineTypeId;
    }

    public void setEvtLineTypeId(long evtLineTypeId) {
        this.evtLineTypeId = evtLineTypeId;
    }
}
