package kd.fi.v2.fah.models.event.mergerule;

import java.io.Serializable;

/**
 * One custom summary field of a merge rule: the source bill and the expression whose value groups
 * its voucher lines, with the entry row id it was read from (0 or null for a new row).
 */
public class CustomSummaryFieldDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long entryId;
    private String srcBillType;
    private String srcBillTypeName;
    private String customField;
    private String customFieldDesc;

    public CustomSummaryFieldDto(Long entryId, String srcBillType, String srcBillTypeName, String customField,
                                 String customFieldDesc) {
        this.entryId = entryId;
        this.srcBillType = srcBillType;
        this.srcBillTypeName = srcBillTypeName;
        this.customField = customField;
        this.customFieldDesc = customFieldDesc;
    }

    public Long getEntryId() {
        return entryId;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public String getSrcBillTypeName() {
        return srcBillTypeName;
    }

    public String getCustomField() {
        return customField;
    }

    public String getCustomFieldDesc() {
        return customFieldDesc;
    }
}
