package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

/**
 * One way of getting the value of a dynamic extract field: for a source field, textValue holds
 * the field key and showName its display name; expressionValue is the condition of its branch.
 */
public class DynamicExtractFieldValueSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long ruleId;
    private int branchSeq;
    private String textValue;
    private String showName;
    private String expressionValue;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public int getBranchSeq() {
        return branchSeq;
    }

    public void setBranchSeq(int branchSeq) {
        this.branchSeq = branchSeq;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getExpressionValue() {
        return expressionValue;
    }

    public void setExpressionValue(String expressionValue) {
        this.expressionValue = expressionValue;
    }

    private kd.fi.v2.fah.constant.enums.ExtractTypeEnum getValueType;
    private String constantValue;
    private Long mappingGroupId;
    private int groupSeq;
    private Long asstActId;

    /** How the value is got: a source field, a constant, a mapping... */
    public kd.fi.v2.fah.constant.enums.ExtractTypeEnum getGetValueType() {
        return getValueType;
    }

    public void setGetValueType(kd.fi.v2.fah.constant.enums.ExtractTypeEnum getValueType) {
        this.getValueType = getValueType;
    }

    /** The value of a constant setting. */
    public String getConstantValue() {
        return constantValue;
    }

    public void setConstantValue(String constantValue) {
        this.constantValue = constantValue;
    }

    /** The value mapping group (fah_valmap_type_group) of a mapping setting. */
    public Long getMappingGroupId() {
        return mappingGroupId;
    }

    public void setMappingGroupId(Long mappingGroupId) {
        this.mappingGroupId = mappingGroupId;
    }

    /** For an accounting dimension group setting: the position of its dimension. */
    public int getGroupSeq() {
        return groupSeq;
    }

    public void setGroupSeq(int groupSeq) {
        this.groupSeq = groupSeq;
    }

    /** For an accounting dimension group setting: the dimension this value is for. */
    public Long getAsstActId() {
        return asstActId;
    }

    public void setAsstActId(Long asstActId) {
        this.asstActId = asstActId;
    }

    private java.util.List<DynamicExtractFieldValueSetEntry> fieldValueSetEntry;

    /** For a mapping setting: how each input parameter of the group's mappings is filled. */
    public java.util.List<DynamicExtractFieldValueSetEntry> getFieldValueSetEntry() {
        return fieldValueSetEntry;
    }

    public void setFieldValueSetEntry(java.util.List<DynamicExtractFieldValueSetEntry> fieldValueSetEntry) {
        this.fieldValueSetEntry = fieldValueSetEntry;
    }

    private Long refPropValue;

    /** For a constant base data value: the id of the base data row. */
    public Long getRefPropValue() {
        return refPropValue;
    }

    public void setRefPropValue(Long refPropValue) {
        this.refPropValue = refPropValue;
    }

    private java.util.Date dateValue;
    private DynamicExtractFieldCfg dynExtFieldCfg;

    /** The value of a date constant. */
    public java.util.Date getDateValue() {
        return dateValue;
    }

    public void setDateValue(java.util.Date dateValue) {
        this.dateValue = dateValue;
    }

    /** The configuration of the field this value is set for. */
    public DynamicExtractFieldCfg getDynExtFieldCfg() {
        return dynExtFieldCfg;
    }

    public void setDynExtFieldCfg(DynamicExtractFieldCfg dynExtFieldCfg) {
        this.dynExtFieldCfg = dynExtFieldCfg;
    }
}
