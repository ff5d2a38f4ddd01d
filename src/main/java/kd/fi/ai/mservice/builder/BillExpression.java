package kd.fi.ai.mservice.builder;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * A template expression evaluated on a bill and, for the fields of an entry, one of its rows: a
 * condition (comparisons = == != <> < <= > >=, like, is [not] null, in (...), joined by and/or/not)
 * or a value (fields, {field}, numbers, 'text', + - * /). A condition that reads the fields of an
 * entry without a row holds when it holds for one of the entry's rows.
 */
final class BillExpression {
    private final List<String> tokens;
    private final DynamicObject bill;
    private final String entry;
    private final DynamicObject row;
    private int pos;

    private BillExpression(String expr, DynamicObject bill, String entry, DynamicObject row) {
        this.tokens = tokenize(expr);
        this.bill = bill;
        this.entry = entry;
        this.row = row;
    }

    /**
     * Whether the bill (and the row) meets the condition: its expression and its filter grid rows
     * both hold; an empty condition always holds.
     */
    static boolean holds(CRCondition condition, DynamicObject bill, String entry, DynamicObject row) {
        if (condition == null) {
            return true;
        }
        String expr = condition.getExpression();
        String grid = gridExpression(condition);
        String all = isBlank(expr) ? grid : isBlank(grid) ? expr : "(" + expr + ") and (" + grid + ")";
        if (isBlank(all)) {
            return true;
        }
        String rowsEntry = row == null ? entryOf(bill, all) : null;
        if (rowsEntry == null) {
            return truth(new BillExpression(all, bill, entry, row).condition());
        }
        for (DynamicObject r : bill.getDynamicObjectCollection(rowsEntry)) {
            if (truth(new BillExpression(all, bill, rowsEntry, r).condition())) {
                return true;
            }
        }
        return false;
    }

    /** The value of the expression; a base data row gives its id. */
    static Object value(String expr, DynamicObject bill, String entry, DynamicObject row) {
        if (isBlank(expr)) {
            return null;
        }
        Object v = new BillExpression(expr, bill, entry, row).condition();
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /**
     * The value of a field of the bill: "entry.field" or a field of an entry reads the given row
     * of that entry, or the entry's first row when no row of it is given.
     */
    static Object field(String path, DynamicObject bill, String entry, DynamicObject row) {
        if (entry != null && row != null && path.startsWith(entry + ".")) {
            return row.get(path.substring(entry.length() + 1));
        }
        String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
        if (bill.getDataEntityType().getProperty(head) != null || bill.values().containsKey(head)) {
            return bill.get(path);
        }
        String owner = entryOfField(bill, head);
        if (owner == null) {
            return bill.get(path);
        }
        if (row != null && owner.equals(entry)) {
            return row.get(path);
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(owner);
        return rows.isEmpty() ? null : rows.get(0).get(path);
    }

    /** The bill entry whose rows the expression reads ("entry.field" or a field of an entry), or null. */
    static String entryOf(DynamicObject bill, String expr) {
        for (String t : tokenize(expr)) {
            String name = t.startsWith("{") ? t.substring(1, t.length() - 1) : t;
            if (name.isEmpty() || !Character.isLetter(name.charAt(0))) {
                continue;
            }
            int dot = name.indexOf('.');
            String head = dot > 0 ? name.substring(0, dot) : name;
            DynamicProperty p = bill.getDataEntityType().getProperty(head);
            if (p != null && p.getItemType() != null && dot > 0) {
                return head;
            }
            if (p == null && !bill.values().containsKey(head)) {
                String owner = entryOfField(bill, head);
                if (owner != null) {
                    return owner;
                }
            }
        }
        return null;
    }

    /** The entry of the bill that has the field, or null. */
    private static String entryOfField(DynamicObject bill, String field) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
            DynamicProperty dp = bill.getDataEntityType().getProperty(p.getName());
            if (dp != null && dp.getItemType() != null && dp.getItemType().getProperty(field) != null) {
                return dp.getName();
            }
        }
        return null;
    }

    /** The filter grid rows of the condition as an expression, or null when there are none. */
    private static String gridExpression(CRCondition condition) {
        String json = condition.getFilterString();
        FilterCondition fc = isBlank(json) ? null : SerializationUtils.fromJsonString(json, FilterCondition.class);
        if (fc == null || fc.getFilterRow() == null || fc.getFilterRow().isEmpty()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        List<SimpleFilterRow> rows = fc.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow r = rows.get(i);
            if (i > 0) {
                out.append("1".equals(rows.get(i - 1).getLogic()) ? " or " : " and ");
            }
            out.append(r.getLeftBracket() == null ? "" : r.getLeftBracket()).append(r.getFieldName()).append(' ');
            String cp = r.getCompareType();
            List<String> values = new ArrayList<>();
            for (FilterValue v : r.getValue() == null ? new ArrayList<FilterValue>() : r.getValue()) {
                values.add(literal(v.getValue()));
            }
            if (cp.endsWith("in")) {
                out.append(cp).append(" (").append(String.join(",", values)).append(')');
            } else if (cp.contains("null")) {
                out.append(cp);
            } else {
                out.append(cp).append(' ').append(values.isEmpty() ? "null" : values.get(0));
            }
            out.append(r.getRightBracket() == null ? "" : r.getRightBracket());
        }
        return out.toString();
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        return "'" + v.toString().replace("'", "") + "'";
    }

    private static List<String> tokenize(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (s != null && i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = s.indexOf(c, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("表达式有误：" + s);
                }
                out.add(s.substring(i, end + 1));
                i = end + 1;
            } else if (c == '{') {
                int end = s.indexOf('}', i);
                if (end < 0) {
                    throw new IllegalArgumentException("表达式有误：" + s);
                }
                out.add(s.substring(i, end + 1));
                i = end + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
                out.add(s.substring(i, j));
                i = j;
            } else if (i + 1 < s.length() && s.substring(i, i + 2).matches("==|!=|<>|<=|>=|&&|\\|\\|")) {
                out.add(s.substring(i, i + 2));
                i += 2;
            } else if ("+-*/<>=(),!".indexOf(c) >= 0) {
                out.add(String.valueOf(c));
                i++;
            } else {
                throw new IllegalArgumentException("表达式有误：" + s);
            }
        }
        return out;
    }

    private boolean at(String... words) {
        if (pos >= tokens.size()) {
            return false;
        }
        for (String w : words) {
            if (w.equalsIgnoreCase(tokens.get(pos))) {
                return true;
            }
        }
        return false;
    }

    private Object condition() {
        if (tokens.isEmpty()) {
            return null;
        }
        Object v = or();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("表达式有误：" + String.join(" ", tokens));
        }
        return v;
    }

    private Object or() {
        Object v = and();
        while (at("or", "||")) {
            pos++;
            Object r = and();
            v = truth(v) || truth(r);
        }
        return v;
    }

    private Object and() {
        Object v = not();
        while (at("and", "&&")) {
            pos++;
            Object r = not();
            v = truth(v) && truth(r);
        }
        return v;
    }

    private Object not() {
        if (at("not", "!")) {
            pos++;
            return !truth(not());
        }
        return compare();
    }

    private Object compare() {
        Object left = sum();
        if (at("is")) {
            pos++;
            boolean negate = at("not");
            if (negate) {
                pos++;
            }
            expect("null");
            return isEmpty(left) != negate;
        }
        boolean negate = at("not");
        if (negate) {
            pos++;
        }
        if (at("like")) {
            pos++;
            Object right = sum();
            return like(left, right) != negate;
        }
        if (at("in")) {
            pos++;
            expect("(");
            boolean found = false;
            while (!at(")")) {
                found |= same(left, sum());
                if (at(",")) {
                    pos++;
                }
            }
            expect(")");
            return found != negate;
        }
        if (at("=", "==", "!=", "<>", "<", "<=", ">", ">=")) {
            String op = tokens.get(pos++);
            Object right = sum();
            switch (op) {
                case "=":
                case "==":
                    return same(left, right);
                case "!=":
                case "<>":
                    return !same(left, right);
                default:
                    if (isEmpty(left) || isEmpty(right)) {
                        return false;
                    }
                    int c = order(left, right);
                    return "<".equals(op) ? c < 0 : "<=".equals(op) ? c <= 0 : ">".equals(op) ? c > 0 : c >= 0;
            }
        }
        return left;
    }

    private Object sum() {
        Object v = product();
        while (at("+", "-")) {
            String op = tokens.get(pos++);
            Object r = product();
            if ("+".equals(op) && (v instanceof String || r instanceof String)) {
                v = (v == null ? "" : v.toString()) + (r == null ? "" : r.toString());
            } else {
                v = "+".equals(op) ? number(v).add(number(r)) : number(v).subtract(number(r));
            }
        }
        return v;
    }

    private Object product() {
        Object v = unary();
        while (at("*", "/")) {
            String op = tokens.get(pos++);
            BigDecimal r = number(unary());
            v = "*".equals(op) ? number(v).multiply(r) : r.signum() == 0 ? BigDecimal.ZERO : number(v).divide(r, MathContext.DECIMAL64);
        }
        return v;
    }

    private Object unary() {
        if (at("-")) {
            pos++;
            return number(unary()).negate();
        }
        return primary();
    }

    private Object primary() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("表达式不完整：" + String.join(" ", tokens));
        }
        String t = tokens.get(pos++);
        if ("(".equals(t)) {
            Object v = or();
            expect(")");
            return v;
        }
        if (t.startsWith("'") || t.startsWith("\"")) {
            return t.substring(1, t.length() - 1);
        }
        if (Character.isDigit(t.charAt(0))) {
            return new BigDecimal(t);
        }
        if ("null".equalsIgnoreCase(t)) {
            return null;
        }
        if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
            return Boolean.valueOf(t.toLowerCase());
        }
        Object v = field(t.startsWith("{") ? t.substring(1, t.length() - 1) : t, bill, entry, row);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private void expect(String word) {
        if (!at(word)) {
            throw new IllegalArgumentException("表达式有误，缺少“" + word + "”：" + String.join(" ", tokens));
        }
        pos++;
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() != 0;
        }
        return !isEmpty(v);
    }

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return isEmpty(v) ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    private static boolean same(Object a, Object b) {
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) && isEmpty(b);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return number(a).compareTo(number(b)) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    private static int order(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number || b instanceof Number) {
            return number(a).compareTo(number(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean like(Object text, Object pattern) {
        if (isEmpty(text) || pattern == null) {
            return false;
        }
        String p = pattern.toString();
        if (!p.contains("%") && !p.contains("_")) {
            return text.toString().contains(p);
        }
        StringBuilder re = new StringBuilder();
        for (char c : p.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text.toString()).matches();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
