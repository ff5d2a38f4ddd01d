/*
 * Evaluates voucher template conditions and values against a bill. parse, inherited from
 * ExpressionParser, walks the token list. This class supplies compare for the comparison
 * operators, plus the arithmetic, field lookup, truth test and error hooks, with bill, entry and
 * row fixed for each instance. holds first merges the condition's expression and its filter grid
 * rows into one text. When no row is given but that text reads entry fields, holds evaluates it
 * once per row of that entry. field and entryOf decide whether a name belongs to the head or to an
 * entry, and AmountExpression reuses both.
 */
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
final class BillExpression extends ExpressionParser {
    /**
     * The bill, the entry that row belongs to, and that row. row may be null, and then field reads
     * entry fields from the first row of their entry.
     */
    private final DynamicObject bill;
    private final String entry;
    private final DynamicObject row;

    private BillExpression(String expr, DynamicObject bill, String entry, DynamicObject row) {
        // Tokenizes in the constructor, so a malformed text fails as soon as an instance is
        // created.
        super(tokenize(expr));
        this.bill = bill;
        this.entry = entry;
        this.row = row;
    }

    /**
     * Whether the bill (and the row) meets the condition: its expression and its filter grid rows
     * both hold; an empty condition always holds.
     */
    static boolean holds(CRCondition condition, DynamicObject bill, String entry, DynamicObject row) {
        // A null condition holds, and so does one whose expression and grid are both blank.
        if (condition == null) {
            return true;
        }
        String expr = condition.getExpression();
        String grid = gridExpression(condition);
        // The parentheses keep each part's own and/or from mixing. For example, "a or b" and grid
        // "c" become "(a or b) and (c)".
        String all = isBlank(expr) ? grid : isBlank(grid) ? expr : "(" + expr + ") and (" + grid + ")";
        if (isBlank(all)) {
            return true;
        }
        // Only when no row is given does it look for an entry to loop over. With a row, the text
        // is evaluated once against that row.
        String rowsEntry = row == null ? entryOf(bill, all) : null;
        if (rowsEntry == null) {
            return isTrue(new BillExpression(all, bill, entry, row).parse());
        }
        // A fresh parser is built for each row, since each instance reads from its own fixed row.
        // One matching row is enough, and an entry with no rows makes the condition false.
        for (DynamicObject r : bill.getDynamicObjectCollection(rowsEntry)) {
            if (isTrue(new BillExpression(all, bill, rowsEntry, r).parse())) {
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
        Object v = new BillExpression(expr, bill, entry, row).parse();
        // Unwraps a base data result to its primary key, so callers get a plain value.
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /**
     * The value of a field of the bill: "entry.field" or a field of an entry reads the given row
     * of that entry, or the entry's first row when no row of it is given.
     */
    static Object field(String path, DynamicObject bill, String entry, DynamicObject row) {
        // A path prefixed with the current entry reads the given row. For example, path
        // "entry.amount" with entry "entry" reads row.get("amount").
        if (entry != null && row != null && path.startsWith(entry + ".")) {
            return row.get(path.substring(entry.length() + 1));
        }
        String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
        DynamicProperty hp = bill.getDataEntityType().getProperty(head);
        // The head names an entry collection and a subfield follows. Without the matching row, the
        // entry's first row is read, or null when the entry is empty.
        if (hp != null && hp.getItemType() != null && path.length() > head.length()) {
            DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(head);
            return entryRows.isEmpty() ? null : entryRows.get(0).get(path.substring(head.length() + 1));
        }
        // A head field, a dotted path through it included, is read from the bill.
        if (bill.containsProperty(head)) {
            return bill.get(path);
        }
        String owner = entryOfField(bill, head);
        // The name is neither a head field nor a field of any entry, so the path goes to bill.get
        // as it stands.
        if (owner == null) {
            return bill.get(path);
        }
        // A bare field of the current entry reads the given row. A field of another entry, or one
        // read without a row, comes from the first row of its entry.
        if (row != null && owner.equals(entry)) {
            return row.get(path);
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(owner);
        return rows.isEmpty() ? null : rows.get(0).get(path);
    }

    /** The bill entry whose rows the expression reads ("entry.field" or a field of an entry), or null. */
    static String entryOf(DynamicObject bill, String expr) {
        for (String t : tokenize(expr)) {
            // Braces are stripped, so {field} counts like field. Tokens not starting with a
            // letter, such as numbers, quoted text and operators, are skipped.
            String name = t.startsWith("{") ? t.substring(1, t.length() - 1) : t;
            if (name.isEmpty() || !Character.isLetter(name.charAt(0))) {
                continue;
            }
            int dot = name.indexOf('.');
            String head = dot > 0 ? name.substring(0, dot) : name;
            DynamicProperty p = bill.getDataEntityType().getProperty(head);
            // An "entry.field" token names its entry directly.
            if (p != null && p.getItemType() != null && dot > 0) {
                return head;
            }
            // A bare name that the head lacks is looked up among the entries. The first token that
            // matches decides, so an expression ties to a single entry.
            if (p == null && !bill.containsProperty(head)) {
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
        // Entries are tried in the order of the bill's properties, so when two entries share a
        // field name, the first one wins.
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
        // No JSON, no parsed condition or no rows means the grid adds nothing.
        if (fc == null || fc.getFilterRow() == null || fc.getFilterRow().isEmpty()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        List<SimpleFilterRow> rows = fc.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow r = rows.get(i);
            if (i > 0) {
                // The joining word comes from the previous row's logic: "1" gives or, and any
                // other value gives and. For example, A with logic "1" followed by B gives "A or
                // B".
                out.append("1".equals(rows.get(i - 1).getLogic()) ? " or " : " and ");
            }
            // Brackets are copied as stored, so grouping across rows follows the grid.
            out.append(r.getLeftBracket() == null ? "" : r.getLeftBracket()).append(r.getFieldName()).append(' ');
            String cp = r.getCompareType();
            List<String> values = new ArrayList<>();
            for (FilterValue v : r.getValue() == null ? new ArrayList<FilterValue>() : r.getValue()) {
                values.add(literal(v.getValue()));
            }
            // Compare types ending in "in" list all values in parentheses, and those containing
            // "null" take none. Any other compare type takes the first value, or null when the row
            // has none.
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
        // Text is wrapped in single quotes with any inner single quote dropped, so "it's" gives
        // 'its'.
        return "'" + v.toString().replace("'", "") + "'";
    }

    private static List<String> tokenize(String s) {
        // Calls the parent's tokenizer with the characters that act as operators here. A failure
        // becomes an IllegalArgumentException naming the source text.
        return tokenize(s, "+-*/<>=(),!", () -> new IllegalArgumentException("表达式有误：" + s));
    }

    @Override
    protected Object compare() {
        // The left operand is a full sum, so "a + 1 > b" compares a+1 with b.
        Object left = sum();
        // "is null" and "is not null" treat an empty string like null.
        if (accept("is")) {
            boolean negate = accept("not");
            expect("null");
            return isEmpty(left) != negate;
        }
        // A not placed before like or in negates that test, as in "x not in (1,2)".
        boolean negate = accept("not");
        if (accept("like")) {
            Object right = sum();
            return like(left, right) != negate;
        }
        if (accept("in")) {
            expect("(");
            boolean found = false;
            // Every listed value is evaluated with no early exit and compared by same. A missing
            // comma between values is accepted.
            while (!at(")")) {
                found |= same(left, sum());
                accept(",");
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
                    // Any ordering against an empty side is false. This differs from =, where two
                    // empty values are equal.
                    if (isEmpty(left) || isEmpty(right)) {
                        return false;
                    }
                    int c = order(left, right);
                    return "<".equals(op) ? c < 0 : "<=".equals(op) ? c <= 0 : ">".equals(op) ? c > 0 : c >= 0;
            }
        }
        // With no comparison operator, the bare value flows up, and truth decides what it means in
        // a condition.
        return left;
    }

    @Override
    protected Object addOrSubtract(Object left, String op, Object right) {
        // + joins text when either side is a String, with null read as empty, so 'A' + null gives
        // "A". Otherwise both sides go through number.
        if ("+".equals(op) && (left instanceof String || right instanceof String)) {
            return (left == null ? "" : left.toString()) + (right == null ? "" : right.toString());
        }
        return "+".equals(op) ? number(left).add(number(right)) : number(left).subtract(number(right));
    }

    /** A division by zero gives zero. */
    @Override
    protected Object multiplyOrDivide(Object left, String op, Object right) {
        BigDecimal r = number(right);
        if ("*".equals(op)) {
            return number(left).multiply(r);
        }
        // A zero divisor gives 0. A nonzero one gives a quotient rounded to 16 significant digits.
        return r.signum() == 0 ? BigDecimal.ZERO : number(left).divide(r, MathContext.DECIMAL64);
    }

    @Override
    protected Object negate(Object v) {
        return number(v).negate();
    }

    /** A field of the bill or of the row; a base data row gives its id. */
    @Override
    protected Object variable(String name) {
        Object v = field(name, bill, entry, row);
        // Base data values become their primary key, so conditions compare base data by id.
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    protected RuntimeException malformed() {
        return new IllegalArgumentException("表达式有误：" + String.join(" ", tokens));
    }

    @Override
    protected RuntimeException incomplete() {
        return new IllegalArgumentException("表达式不完整：" + String.join(" ", tokens));
    }

    @Override
    protected RuntimeException missing(String word) {
        return new IllegalArgumentException("表达式有误，缺少“" + word + "”：" + String.join(" ", tokens));
    }

    @Override
    protected boolean truth(Object v) {
        return isTrue(v);
    }

    private static boolean isTrue(Object v) {
        // Booleans count as themselves and BigDecimal values count when nonzero. Anything else
        // counts when non-empty, so the text "false" and an Integer 0 are both true.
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
        // Text is trimmed before parsing, and non-numeric text throws NumberFormatException.
        return isEmpty(v) ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    private static boolean same(Object a, Object b) {
        // Two empty values are equal, and an empty and a non-empty value are not.
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) && isEmpty(b);
        }
        // The comparison is numeric when either side is a Number, so 1 equals "1.00". Text that
        // does not parse makes the values unequal instead of failing.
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
        // Non-date, non-number values compare as strings, so "10" sorts before "9".
        return a.toString().compareTo(b.toString());
    }

    private static boolean like(Object text, Object pattern) {
        if (isEmpty(text) || pattern == null) {
            return false;
        }
        String p = pattern.toString();
        // Without % or _, the pattern matches as a substring anywhere, so 'ab' is like "cab".
        if (!p.contains("%") && !p.contains("_")) {
            return text.toString().contains(p);
        }
        StringBuilder re = new StringBuilder();
        for (char c : p.toCharArray()) {
            // % matches any run of characters and _ matches any single character. Every other
            // character is quoted literally, and the whole text must match.
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text.toString()).matches();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
