/*
 * A mutable bean for one input field of a business-finance mapping. Getters return exactly what
 * the setters stored, and unset fields keep Java's defaults of 0, false or null.
 */
package kd.fi.ai;

/**
 * 业财映射的一个输入字段的取值：映射结构的字段（mappingType）取单据字段或表达式
 */
public class VchSingleFlexMapping {
    /**
     * A primitive long, so an unset mapping type reads as 0 rather than null.
     */
    private long mappingType;
    private String mappingName;
    /**
     * Defaults to false, so a field counts as optional unless setIsmustInput(true) is called.
     */
    private boolean ismustInput;
    /**
     * The class stores the source field and the expression side by side and does not clear one
     * when the other is set.
     */
    private String sourceField;
    private String mappingexp;
    private String mappingexpstr;
    /**
     * A boxed Long, unlike mappingType, so callers must allow for null when no parent id was set.
     */
    private Long parentIds;

    public long getMappingType() {
        return mappingType;
    }

    public void setMappingType(long mappingType) {
        this.mappingType = mappingType;
    }

    public String getMappingName() {
        return mappingName;
    }

    public void setMappingName(String mappingName) {
        this.mappingName = mappingName;
    }

    public boolean isIsmustInput() {
        return ismustInput;
    }

    public void setIsmustInput(boolean ismustInput) {
        this.ismustInput = ismustInput;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getMappingexp() {
        return mappingexp;
    }

    public void setMappingexp(String mappingexp) {
        this.mappingexp = mappingexp;
    }

    public String getMappingexpstr() {
        return mappingexpstr;
    }

    public void setMappingexpstr(String mappingexpstr) {
        this.mappingexpstr = mappingexpstr;
    }

    public Long getParentIds() {
        return parentIds;
    }

    public void setParentIds(Long parentIds) {
        this.parentIds = parentIds;
    }
}
