/*
 * Extends the platform's condition editor. A saved condition also stores the description typed in
 * fdescription, under the current language, and the condition's text form is built from its
 * expression alone.
 */
package kd.fi.ai.formplugin.botp;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.lang.Lang;

/**
 * 条件编辑界面：在公式编辑的基础上，有过滤条件表格（ffiltergrid）。
 * 条件的字段树由打开方以参数 treenodes 传入，表达式按这棵树翻译成字段名称。
 */
public class ConditionEdit extends kd.bos.designer.botp.ConditionEdit {
    /** 表达式、过滤条件表格的条件和描述。 */
    @Override
    protected void getFormulaObj(CRFormula formula) {
        super.getFormulaObj(formula);
        String desc = (String) getModel().getValue("fdescription");
        // A blank description leaves the formula's existing description as it was.
        if (StringUtils.isNotBlank(desc)) {
            formula.getDescription().setItem(Lang.get().toString(), desc);
        }
    }

    /** 条件的文字说明。 */
    protected String tranFormula(CRFormula formula) {
        return tranExpression(formula.getExpression());
    }
}
