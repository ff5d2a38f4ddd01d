/*
 * Holds where one factor of an accounting dimension takes its value from: a bill field key or an
 * entity expression, with the factor's key, name and data type. Only the default values differ
 * between fields.
 */
package kd.fi.ai;

/**
 * 核算维度影响因素的取值：单据字段或表达式，只能选一项
 */
public class VchTplAsstDimFactorSource {
    /**
     * Left null by default. This class does not restrict which values it may hold.
     */
    private String dataType;
    private String factorKey;
    private String factorName;
    /**
     * Starts null, while entityExp starts as "". A test for "no source field" must allow for null,
     * and a test for "no expression" must allow for an empty string.
     */
    private String sourceFieldKey;
    private String entityExp = "";
    /**
     * The description has no default and stays null, even when entityExp is set.
     */
    private String entityExpDesc;

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getFactorKey() {
        return factorKey;
    }

    public void setFactorKey(String factorKey) {
        this.factorKey = factorKey;
    }

    public String getFactorName() {
        return factorName;
    }

    public void setFactorName(String factorName) {
        this.factorName = factorName;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public void setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
    }

    public String getEntityExp() {
        return entityExp;
    }

    public void setEntityExp(String entityExp) {
        this.entityExp = entityExp;
    }

    public String getEntityExpDesc() {
        return entityExpDesc;
    }

    public void setEntityExpDesc(String entityExpDesc) {
        this.entityExpDesc = entityExpDesc;
    }
}
