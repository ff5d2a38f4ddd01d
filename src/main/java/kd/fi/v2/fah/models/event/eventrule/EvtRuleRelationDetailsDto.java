package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

/**
 * A row that relates an event rule to another one: the related rule and its bill type, the kind
 * of relation and its setting (JSON of a field mapping or of a plugin).
 */
public class EvtRuleRelationDetailsDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long subEntryId;
    private Long lineType;
    private Long eventRule;
    private String billType;
    private String relationType;
    private String relationVal;

    public Long getSubEntryId() {
        return subEntryId;
    }

    public void setSubEntryId(Long subEntryId) {
        this.subEntryId = subEntryId;
    }

    public Long getLineType() {
        return lineType;
    }

    public void setLineType(Long lineType) {
        this.lineType = lineType;
    }

    public Long getEventRule() {
        return eventRule;
    }

    public void setEventRule(Long eventRule) {
        this.eventRule = eventRule;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getRelationVal() {
        return relationVal;
    }

    public void setRelationVal(String relationVal) {
        this.relationVal = relationVal;
    }
}
