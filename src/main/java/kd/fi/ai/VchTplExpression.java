/*
 * Extends the CRCondition condition bean with a LocaleString copy of the translated text, an
 * expression type and an initialized flag. The two setters for the translated text interact, so
 * the order in which they run decides the result.
 */
package kd.fi.ai;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.botp.CRCondition;

/**
 * 凭证模板表达式：取值公式、条件或摘要，及其翻译后的文字与多语言描述
 */
public class VchTplExpression extends CRCondition {
    private LocaleString localeExprTran;
    /**
     * Starts as ExpressionType.Formula, so a new expression has that type unless setExprType is
     * called.
     */
    private ExpressionType exprType = ExpressionType.Formula;
    private boolean initialized;

    @Override
    public void setExprTran(String exprTran) {
        super.setExprTran(exprTran);
        // Each call replaces the locale text with a new LocaleString built from the plain text,
        // and a null argument clears it. A call after setLocaleExprTran therefore overwrites the
        // locale value that method stored.
        this.localeExprTran = exprTran == null ? null : new LocaleString(exprTran);
    }

    public LocaleString getLocaleExprTran() {
        return localeExprTran;
    }

    public void setLocaleExprTran(LocaleString localeExprTran) {
        this.localeExprTran = localeExprTran;
        // Fills in the plain text only when it is still null. Example: setExprTran("A") followed
        // by this setter keeps "A". In the reverse order, the plain text first takes the
        // LocaleString's getLocaleValue(), and the later setExprTran("A") then replaces both.
        if (getExprTran() == null && localeExprTran != null) {
            super.setExprTran(localeExprTran.getLocaleValue());
        }
    }

    public ExpressionType getExprType() {
        return exprType;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /** 没有表达式即为空设置 */
    public boolean isBlank() {
        // Reads only the inherited expression, so an expression that has translated text but null
        // or whitespace-only expression text still counts as blank.
        return getExpression() == null || getExpression().trim().isEmpty();
    }
}
