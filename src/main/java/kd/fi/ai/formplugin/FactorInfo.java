/*
 * Carries one factor between the factor picker and its callers as a serializable value. It holds
 * the factor's kind (bdType), the source entity number and property key, and the display names of
 * the entity and the factor.
 */
package kd.fi.ai.formplugin;

import java.io.Serializable;

/**
 * A factor as the factor picker (ai_accountfactorlistf7) gets and gives it: its kind (0 base
 * data, 1 assistant data), the source entity (or assistant group) and its names.
 */
public class FactorInfo implements Serializable {
    /**
     * An explicit serial version, so the stream identity does not depend on the default the
     * runtime computes from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 0 for base data and 1 for assistant data. It is an int here, while DSField keeps its data
     * type as a string.
     */
    private int bdType;
    private String srcEntityNumber;
    private String srcPropKey;
    private String srcEntityName;
    private String factorName;

    public int getBDType() {
        return bdType;
    }

    public void setBDType(int bdType) {
        this.bdType = bdType;
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    public String getSrcPropKey() {
        return srcPropKey;
    }

    public void setSrcPropKey(String srcPropKey) {
        this.srcPropKey = srcPropKey;
    }

    public String getSrcEntityName() {
        return srcEntityName;
    }

    public void setSrcEntityName(String srcEntityName) {
        this.srcEntityName = srcEntityName;
    }

    public String getFactorName() {
        return factorName;
    }

    public void setFactorName(String factorName) {
        this.factorName = factorName;
    }

    @Override
    public String toString() {
        // Null fields print as "null". For example, bdType 1, number "G1" and factor name "Unit"
        // give "1:G1(Unit)".
        return bdType + ":" + srcEntityNumber + "(" + factorName + ")";
    }
}
