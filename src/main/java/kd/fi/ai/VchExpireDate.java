package kd.fi.ai;

/**
 * 日期设置（凭证日期、业务日期、到期日）：公式集，兼容旧设置的单个日期字段
 */
public class VchExpireDate extends VchFormulaFilterset {
    private String exp;
    private String dateName;

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public String getDateName() {
        return dateName;
    }

    public void setDateName(String dateName) {
        this.dateName = dateName;
    }

    /** 只有一行且没有条件时，即取单个日期字段，返回该字段；否则为空。 */
    public String getSingleField() {
        if (getItems().size() == 1) {
            VchFormulaFilterSetRow row = getItems().get(0);
            if ((row.getFilterSet() == null || row.getFilterSet().isBlank()) && row.getFieldExp() != null) {
                return row.getFieldExp().getExpression();
            }
        }
        return null;
    }
}
