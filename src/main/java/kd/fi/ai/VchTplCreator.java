/*
 * Holds a template's voucher creator: a fixed person by id, or an expression evaluated on the
 * source bill. sourcetype chooses between them, and description is kept for display.
 */
package kd.fi.ai;

/**
 * 凭证模板的制单人：固定人员（fix）或按表达式取来源单据上的人员
 */
public class VchTplCreator {
    private String sourcetype;
    /**
     * A primitive long that is 0 when unset. It only matters when sourcetype is "fix".
     */
    private long constid;
    private String description;
    /**
     * Unlike filterSet in the sibling classes, this field has no initializer, so getFieldExp()
     * returns null until a setter runs.
     */
    private VchTplExpression fieldExp;

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public long getConstid() {
        return constid;
    }

    public void setConstid(long constid) {
        this.constid = constid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public VchTplExpression getFieldExp() {
        return fieldExp;
    }

    public void setFieldExp(VchTplExpression fieldExp) {
        this.fieldExp = fieldExp;
    }
}
