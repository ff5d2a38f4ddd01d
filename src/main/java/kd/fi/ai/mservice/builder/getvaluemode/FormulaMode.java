package kd.fi.ai.mservice.builder.getvaluemode;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * 按公式取值。公式由单据字段、数字、'文字'、括号及运算符组成：+ - * /（+ 两边不全是数字时连接文字），
 * 比较 = == != <> < > <= >=，及 and、or、not。只有一个字段的公式取该字段的原值。
 */
public class FormulaMode<T> implements IVariableMode {
    private final String formula;
    private final Map<String, IVariableMode> vars = new LinkedHashMap<>();
    private List<String> tokens;
    private int pos;
    private Map<String, DynamicProperty> fldProperties;
    private DynamicObject sourceRow;
    private Map<String, Object> extVars;

    public FormulaMode(ISingleTaskContext taskContext, String formula) {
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
        this.fldProperties = fldProperties;
        this.sourceRow = sourceRow;
        this.extVars = extVars;
        this.tokens = tokenize(formula);
        this.pos = 0;
        Object v = or();
        if (pos < tokens.size()) {
            throw new FormulaException("公式有误：" + formula);
        }
        return (T) v;
    }

    /** 条件公式的结果：空公式为真 */
    public boolean isTrue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Map<String, Object> extVars) {
        return formula.isEmpty() || Boolean.TRUE.equals(GetValue(fldProperties, sourceRow, extVars));
    }

    private Object or() {
        Object v = and();
        while (accept("or")) {
            Object r = and();
            v = truth(v) || truth(r);
        }
        return v;
    }

    private Object and() {
        Object v = compare();
        while (accept("and")) {
            Object r = compare();
            v = truth(v) && truth(r);
        }
        return v;
    }

    private Object compare() {
        Object v = sum();
        if (pos < tokens.size() && tokens.get(pos).matches("==|=|!=|<>|<=|>=|<|>")) {
            String op = tokens.get(pos++);
            Object r = sum();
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

    private Object sum() {
        Object v = product();
        while (pos < tokens.size() && ("+".equals(tokens.get(pos)) || "-".equals(tokens.get(pos)))) {
            String op = tokens.get(pos++);
            Object r = product();
            BigDecimal a = number(v);
            BigDecimal b = number(r);
            if (a != null && b != null) {
                v = "+".equals(op) ? a.add(b) : a.subtract(b);
            } else if ("+".equals(op)) {
                v = text(v) + text(r);
            } else {
                throw new FormulaException("“-”两边须是数字：" + formula);
            }
        }
        return v;
    }

    private Object product() {
        Object v = unary();
        while (pos < tokens.size() && ("*".equals(tokens.get(pos)) || "/".equals(tokens.get(pos)))) {
            String op = tokens.get(pos++);
            BigDecimal a = number(v);
            BigDecimal b = number(unary());
            if (a == null || b == null) {
                throw new FormulaException("“" + op + "”两边须是数字：" + formula);
            }
            v = "*".equals(op) ? a.multiply(b) : b.signum() == 0 ? BigDecimal.ZERO : a.divide(b, MathContext.DECIMAL64);
        }
        return v;
    }

    private Object unary() {
        if (accept("-")) {
            BigDecimal v = number(unary());
            return v == null ? null : v.negate();
        }
        if (accept("not")) {
            return !truth(unary());
        }
        return primary();
    }

    private Object primary() {
        if (pos >= tokens.size()) {
            throw new FormulaException("公式不完整：" + formula);
        }
        String t = tokens.get(pos++);
        if ("(".equals(t)) {
            Object v = or();
            if (!accept(")")) {
                throw new FormulaException("公式缺少右括号：" + formula);
            }
            return v;
        }
        char c = t.charAt(0);
        if (c == '\'' || c == '"') {
            return t.substring(1, t.length() - 1);
        }
        if (Character.isDigit(c)) {
            return new BigDecimal(t);
        }
        String lower = t.toLowerCase();
        if ("true".equals(lower) || "false".equals(lower)) {
            return Boolean.valueOf(lower);
        }
        if ("null".equals(lower)) {
            return null;
        }
        String var = t.startsWith("{") ? t.substring(1, t.length() - 1) : t;
        IVariableMode mode = vars.get(var);
        return mode == null ? null : mode.GetValue(fldProperties, sourceRow, extVars);
    }

    private boolean accept(String token) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return null;
    }

    private static String text(Object v) {
        if (v instanceof BigDecimal) {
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
            return String.valueOf(a).equalsIgnoreCase(String.valueOf(b)) ? 0 : 1;
        }
        return text(a).compareTo(text(b));
    }

    private static List<String> tokenize(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = s.indexOf(c, i + 1);
                if (end < 0) {
                    throw new FormulaException("字符串没有结束的引号：" + s);
                }
                out.add(s.substring(i, end + 1));
                i = end + 1;
            } else if (c == '{') {
                int end = s.indexOf('}', i);
                if (end < 0) {
                    throw new FormulaException("字段没有结束的括号：" + s);
                }
                out.add(s.substring(i, end + 1));
                i = end + 1;
            } else if (i + 1 < s.length() && s.substring(i, i + 2).matches("==|!=|<>|<=|>=")) {
                out.add(s.substring(i, i + 2));
                i += 2;
            } else if ("+-*/()=<>".indexOf(c) >= 0) {
                out.add(String.valueOf(c));
                i++;
            } else {
                int start = i;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
                    i++;
                }
                if (start == i) {
                    throw new FormulaException("公式有误：" + s);
                }
                out.add(s.substring(start, i));
            }
        }
        return out;
    }
}
