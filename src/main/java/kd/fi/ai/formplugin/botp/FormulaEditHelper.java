/*
 * Inserts text into a formula editor's expression field by passing the call unchanged to the
 * platform designer's helper of the same name.
 */
package kd.fi.ai.formplugin.botp;

import kd.bos.form.IFormView;

/**
 * 公式编辑界面的辅助方法
 */
public class FormulaEditHelper {

    /** 把文字插入公式编辑界面的表达式字段。 */
    public static void insertExpression(IFormView view, String focusKey, String fieldKey, String text) {
        kd.bos.designer.botp.FormulaEditHelper.insertExpression(view, focusKey, fieldKey, text);
    }
}
