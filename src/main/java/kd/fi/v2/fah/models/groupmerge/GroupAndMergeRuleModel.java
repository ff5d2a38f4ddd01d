package kd.fi.v2.fah.models.groupmerge;

import java.util.BitSet;
import java.util.List;

import kd.fi.v2.fah.constant.enums.event.VchSummaryTypeEnum;

/**
 * A voucher merge rule as a whole (as kept in a rule's change history): its head, the grouping and
 * recalculation flags, the custom summary fields and the voucher field settings.
 */
public class GroupAndMergeRuleModel {
    private String number;
    private String name;
    private Long acctPurposeId;
    private Boolean isClearZeroAmount;
    private String description;
    private VchSummaryTypeEnum mergeType;
    private String entryMergeField;
    /**
     * Bits 0 to 3: grouping by book date, biz date, creator and bill no; 4 to 6: recalculating
     * exchange rate, unit price and dc; 7: custom field summary; 8: custom field in entry.
     */
    private BitSet groupDimensionAndReCalField = new BitSet();
    private List<CustomMergeFieldConfig> customMergeFields;
    private ReBuildFieldConfig[] param = new ReBuildFieldConfig[0];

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

    public Long getAcctPurposeId() {
        return acctPurposeId;
    }

    public void setAcctPurposeId(Long acctPurposeId) {
        this.acctPurposeId = acctPurposeId;
    }

    public Boolean getIsClearZeroAmount() {
        return isClearZeroAmount;
    }

    public void setIsClearZeroAmount(Boolean isClearZeroAmount) {
        this.isClearZeroAmount = isClearZeroAmount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public VchSummaryTypeEnum getMergeType() {
        return mergeType;
    }

    public void setMergeType(VchSummaryTypeEnum mergeType) {
        this.mergeType = mergeType;
    }

    public String getEntryMergeField() {
        return entryMergeField;
    }

    public void setEntryMergeField(String entryMergeField) {
        this.entryMergeField = entryMergeField;
    }

    public BitSet getGroupDimensionAndReCalField() {
        return groupDimensionAndReCalField;
    }

    public void setGroupDimensionAndReCalField(BitSet groupDimensionAndReCalField) {
        this.groupDimensionAndReCalField = groupDimensionAndReCalField;
    }

    public List<CustomMergeFieldConfig> getCustomMergeFields() {
        return customMergeFields;
    }

    public void setCustomMergeFields(List<CustomMergeFieldConfig> customMergeFields) {
        this.customMergeFields = customMergeFields;
    }

    public ReBuildFieldConfig[] getParam() {
        return param;
    }

    public void setParam(ReBuildFieldConfig[] param) {
        this.param = param;
    }
}
