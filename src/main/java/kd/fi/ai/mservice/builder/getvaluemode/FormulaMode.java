/*
 * Evaluates a formula against one source row. The constructor extracts the formula's variables and
 * binds each to a bill-field reader, whose constructor throws when the field is missing, so a bad
 * field name fails at construction rather than at evaluation. Each GetValue call creates a fresh
 * Evaluation that tokenizes the formula and walks it with the ExpressionParser base class. That
 * walk reaches the comparison, arithmetic, negation, not and variable steps overridden here.
 * Numbers are compared and computed as BigDecimal.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.ExpressionParser;

/**
 * 按公式取值。公式由单据字段、数字、'文字'、括号及运算符组成：+ - * /（+ 两边不全是数字时连接文字），
 * 比较 = == != <> < > <= >=，及 and、or、not。只有一个字段的公式取该字段的原值。
 */
public class FormulaMode<T> implements IVariableMode {
    private final String formula;
    private final Map<String, IVariableMode> vars = new LinkedHashMap<>();

    public FormulaMode(ISingleTaskContext taskContext, String formula) {
        // Null becomes empty text after trimming; GetValue then returns null and isTrue returns
        // true.
        this.formula = formula == null ? "" : formula.trim();
        for (String var : FormulaEngine.extractVariables(this.formula)) {
            vars.put(var, new SourceBillFieldMode(taskContext, var));
        }
    }

    @Override
    public String getVar() {
        return formula;
    }

    /** 公式用到的单据字段 */
    public Map<String, IVariableMode> getVars() {
        return vars;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Map<String, Object> extVars) {
        if (formula.isEmpty()) {
            return null;
        }
        return (T) new Evaluation(fldProperties, sourceRow, extVars).parse();
    }

    /** 条件公式的结果：空公式为真 */
    public boolean isTrue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Map<String, Object> extVars) {
        return formula.isEmpty() || Boolean.TRUE.equals(GetValue(fldProperties, sourceRow, extVars));
    }

    /** 公式在一行单据上的一次求值：not 只作用于紧随的值，只有 true 为真。 */
    private final class Evaluation extends ExpressionParser {
        private final Map<String, DynamicProperty> fldProperties;
        private final DynamicObject sourceRow;
        private final Map<String, Object> extVars;

        Evaluation(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Map<String, Object> extVars) {
            super(tokenize(formula, "+-*/()=<>", () -> new FormulaException("公式有误：" + formula)));
            this.fldProperties = fldProperties;
            this.sourceRow = sourceRow;
            this.extVars = extVars;
        }

        @Override
        protected Object not() {
            // not is handled as a prefix in unary, so this level only passes through to compare.
            return compare();
        }

        @Override
        protected Object compare() {
            Object v = sum();
            // At most one comparison is taken here, between two sums, and its result is a Boolean.
            if (pos < tokens.size() && tokens.get(pos).matches("==|=|!=|<>|<=|>=|<|>")) {
                String op = tokens.get(pos++);
                Object r = sum();
                // Numbers compare by value, so 2.50 and 2.5 are equal.
                int c = compareValues(v, r);
                switch (op) {
                    case "=":
                    case "==":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case "<":
                        return c < 0;
                    case ">":
                        return c > 0;
                    case "<=":
                        return c <= 0;
                    default:
                        return c >= 0;
                }
            }
            return v;
        }

        @Override
        protected Object addOrSubtract(Object left, String op, Object right) {
            BigDecimal a = number(left);
            BigDecimal b = number(right);
            if (a != null && b != null) {
                // 1 + 2 gives 3; when either side is not a number, + joins the texts, so 'A' + 1
                // gives A1 and a null side adds nothing.
                return "+".equals(op) ? a.add(b) : a.subtract(b);
            } else if ("+".equals(op)) {
                return text(left) + text(right);
            }
            throw new FormulaException("“-”两边须是数字：" + formula);
        }

        @Override
        protected Object multiplyOrDivide(Object left, String op, Object right) {
            BigDecimal a = number(left);
            BigDecimal b = number(right);
            if (a == null || b == null) {
                throw new FormulaException("“" + op + "”两边须是数字：" + formula);
            }
            // Division keeps 16 significant digits, so 1 / 3 gives 0.3333333333333333; dividing by
            // zero gives 0 instead of throwing.
            return "*".equals(op) ? a.multiply(b) : b.signum() == 0 ? BigDecimal.ZERO : a.divide(b, MathContext.DECIMAL64);
        }

        @Override
        protected Object unary() {
            if (accept("not")) {
                // not applies to the next unary, so not not x works; since only true counts as
                // true, not of null or of a number gives true.
                return !truth(unary());
            }
            return super.unary();
        }

        @Override
        protected Object negate(Object v) {
            BigDecimal n = number(v);
            // Negating a non-number gives null rather than an error.
            return n == null ? null : n.negate();
        }

        @Override
        protected Object variable(String name) {
            IVariableMode mode = vars.get(name);
            // A name not found among the extracted variables gives null.
            return mode == null ? null : mode.GetValue(fldProperties, sourceRow, extVars);
        }

        @Override
        protected boolean truth(Object v) {
            return Boolean.TRUE.equals(v);
        }

        @Override
        protected RuntimeException malformed() {
            return new FormulaException("公式有误：" + formula);
        }

        @Override
        protected RuntimeException incomplete() {
            return new FormulaException("公式不完整：" + formula);
        }

        @Override
        protected RuntimeException missing(String word) {
            // The word is not used; any missing word is reported as a missing right parenthesis.
            return new FormulaException("公式缺少右括号：" + formula);
        }
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            // Other numbers go through their text form, so a Double 0.1 becomes exactly 0.1.
            return new BigDecimal(v.toString());
        }
        return null;
    }

    private static String text(Object v) {
        if (v instanceof BigDecimal) {
            // Plain form avoids exponents, so 1E+3 prints as 1000.
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? "" : v.toString();
    }

    private static int compareValues(Object a, Object b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            // A Boolean against anything non-numeric matches only by case-insensitive text, so
            // true equals 'TRUE'; any mismatch counts as greater, so < is false and > is true.
            return String.valueOf(a).equalsIgnoreCase(String.valueOf(b)) ? 0 : 1;
        }
        // Texts compare by character, so '10' is less than '9'.
        return text(a).compareTo(text(b));
    }
}
