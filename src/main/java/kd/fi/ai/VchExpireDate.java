/*
 * Describes a date setting that takes its value either from one expression (exp, shown as
 * dateName) or from the inherited formula set, with sourcetype holding which way applies.
 * getSingleField lets callers treat a one-row, unconditional formula set like the
 * single-expression form. The two static methods give the localized display names of the special
 * dates.
 */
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
        // Zero rows or more than one row give null, so two rows return null even when neither has
        // a condition.
        if (getItems().size() == 1) {
            VchFormulaFilterSetRow row = getItems().get(0);
            // A condition that is null or blank counts as no condition, while a null field
            // expression gives null.
            if ((row.getFilterSet() == null || row.getFilterSet().isBlank()) && row.getFieldExp() != null) {
                return row.getFieldExp().getExpression();
            }
        }
        return null;
    }

    /** 取值方式：exp（日期字段或特殊日期）或公式集。 */
    private String sourcetype;

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    /** 特殊日期 newdate（生成凭证当天）的名称。 */
    public static String newDateAlias() {
        // The text is loaded through ResManager under a resource key, so the shown name follows
        // the user's language.
        return kd.bos.dataentity.resource.ResManager.loadKDString("当前日期", "VchExpireDate_0", "fi-ai-common");
    }

    /** 特殊日期 lastdate（期间最后一天）的名称。 */
    public static String lastDateAlias() {
        return kd.bos.dataentity.resource.ResManager.loadKDString("期末日期", "VchExpireDate_1", "fi-ai-common");
    }
}
