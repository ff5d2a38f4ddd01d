package kd.fi.v2.fah.models.groupmerge;

/**
 * A custom summary field of a merge rule: the source bill and the expression whose value groups
 * the bill's voucher lines.
 */
public class CustomMergeFieldConfig {
    private String srcBillType;
    private String customField;
    private String customFieldDesc;

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getCustomField() {
        return customField;
    }

    public void setCustomField(String customField) {
        this.customField = customField;
    }

    public String getCustomFieldDesc() {
        return customFieldDesc;
    }

    public void setCustomFieldDesc(String customFieldDesc) {
        this.customFieldDesc = customFieldDesc;
    }
}
