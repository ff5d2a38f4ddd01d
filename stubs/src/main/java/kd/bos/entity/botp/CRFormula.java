// Stand-in for the host platform (kd.bos): a formula, its expression, its translation (field names
// in place of field keys) and a description per language.
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;
    private String exprDesc;
    private String exprTran;
    private kd.bos.dataentity.entity.LocaleString description = new kd.bos.dataentity.entity.LocaleString();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public kd.bos.dataentity.entity.LocaleString getDescription() {
        return description;
    }

    public void setDescription(kd.bos.dataentity.entity.LocaleString description) {
        this.description = description == null ? new kd.bos.dataentity.entity.LocaleString() : description;
    }
}
