/*
 * Evaluates an amount formula of a voucher template, as a BigDecimal, against a bill and
 * optionally one entry row. tokenize splits the text into operators and words. A recursive descent
 * through sum, product and factor then reads the tokens, with pos as the shared cursor. As a
 * result, * and / bind tighter than + and -, and operators of one level associate to the left.
 * Field words are resolved through BillExpression, so amounts and conditions read bill data by the
 * same rules.
 */
package kd.fi.ai.mservice.builder;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An amount setting of a template entry: numbers and bill fields ("recamount", or "entry.amount"
 * or "e_amount" for a field of an entry row) joined by + - * / and parentheses. A field without a value counts
 * as 0.
 */
final class AmountExpression {
    private final List<String> tokens;
    private final DynamicObject bill;
    private final String entry;
    private final DynamicObject row;
    /**
     * The index of the next unread token. sum, product and factor all advance it.
     */
    private int pos;

    private AmountExpression(String expr, DynamicObject bill, String entry, DynamicObject row) {
        this.tokens = tokenize(expr == null ? "" : expr);
        this.bill = bill;
        this.entry = entry;
        this.row = row;
    }

    static BigDecimal evaluate(String expr, DynamicObject bill, String entry, DynamicObject row) {
        AmountExpression e = new AmountExpression(expr, bill, entry, row);
        // Null or blank text gives an amount of 0 rather than an error.
        if (e.tokens.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal v = e.sum();
        // Tokens left over after a full sum, as in "a b" or "1)", mean the text is not one
        // expression.
        if (e.pos < e.tokens.size()) {
            throw new IllegalArgumentException("金额表达式有误：" + expr);
        }
        return v;
    }

    /** The bill entry whose rows the expression reads, or null when it reads only the bill head. */
    static String entryOf(DynamicObject bill, String expr) {
        // Uses BillExpression's rule for which entry a name belongs to, so an amount and a
        // condition tie to the same entry.
        return BillExpression.entryOf(bill, expr);
    }

    /** The value of a field of the bill, or of the entry row for "entry.field" or a field of the entry. */
    static Object value(String path, DynamicObject bill, String entry, DynamicObject row) {
        return BillExpression.field(path, bill, entry, row);
    }

    private static List<String> tokenize(String expr) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < expr.length()) {
            char c = expr.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if ("+-*/()".indexOf(c) >= 0) {
                out.add(String.valueOf(c));
                i++;
            } else {
                int start = i;
                // A word runs over letters, digits, _ and ., so "entry.amount" is one token. Any
                // other character, such as "%", yields an empty word and is rejected.
                while (i < expr.length() && (Character.isLetterOrDigit(expr.charAt(i)) || expr.charAt(i) == '_' || expr.charAt(i) == '.')) {
                    i++;
                }
                if (start == i) {
                    throw new IllegalArgumentException("金额表达式有误：" + expr);
                }
                out.add(expr.substring(start, i));
            }
        }
        return out;
    }

    private BigDecimal sum() {
        BigDecimal v = product();
        while (pos < tokens.size() && ("+".equals(tokens.get(pos)) || "-".equals(tokens.get(pos)))) {
            String op = tokens.get(pos++);
            BigDecimal r = product();
            v = "+".equals(op) ? v.add(r) : v.subtract(r);
        }
        return v;
    }

    private BigDecimal product() {
        BigDecimal v = factor();
        while (pos < tokens.size() && ("*".equals(tokens.get(pos)) || "/".equals(tokens.get(pos)))) {
            String op = tokens.get(pos++);
            BigDecimal r = factor();
            // Division by zero gives 0 instead of throwing. Otherwise the quotient is rounded to
            // 16 significant digits, so 10/3 gives 3.333333333333333.
            v = "*".equals(op) ? v.multiply(r) : r.signum() == 0 ? BigDecimal.ZERO : v.divide(r, MathContext.DECIMAL64);
        }
        return v;
    }

    private BigDecimal factor() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("金额表达式不完整。");
        }
        String t = tokens.get(pos++);
        // Unary minus applies only to the next factor, so "-a*b" is (-a)*b and "--1" is 1.
        if ("-".equals(t)) {
            return factor().negate();
        }
        if ("(".equals(t)) {
            BigDecimal v = sum();
            if (pos >= tokens.size() || !")".equals(tokens.get(pos++))) {
                throw new IllegalArgumentException("金额表达式缺少右括号。");
            }
            return v;
        }
        // A token starting with a digit is read as a number literal. A word like "1.2.3" passes
        // tokenize but fails here with NumberFormatException.
        if (Character.isDigit(t.charAt(0))) {
            return new BigDecimal(t);
        }
        Object v = value(t, bill, entry, row);
        // A base data value counts as its primary key value.
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        // Null or empty values count as 0. Any other text must parse as a decimal, or the
        // constructor throws.
        return v == null || "".equals(v.toString()) ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }
}
