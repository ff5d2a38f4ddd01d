// Stand-in for the host platform (kd.bos): a filter on an entity's rows. The host stand-in
// evaluates it for real on the rows of its store (test), and prints it as text.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.DynamicObjectUtil;
import kd.bos.standin.Store;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();
    private boolean valueIsProperty;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** With isProperty, the value names another field of the same row to compare with. */
    public QFilter(String property, String cp, String value, boolean isProperty) {
        this(property, cp, value);
        this.valueIsProperty = isProperty;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    /** A filter written as an expression; the stand-in knows comparisons of two numbers ("1!=1"). */
    public static QFilter of(String expression, Object... params) {
        // The host's QFilter.of takes a general filter expression whose ? marks are bound to
        // params. This stub accepts only two integers compared with =, != or <>, ignores params
        // and throws on anything else. It folds the comparison into a constant filter, "1 = 1" or
        // "1 = 0". For example, with "1!=1" the two numbers are equal but the operator is not "=",
        // so the value is "0". Because the property is "1", testSelf passes only a value of "1",
        // so that filter rejects every row.
        java.util.regex.Matcher m = Pattern.compile("^\\s*(-?\\d+)\\s*(=|!=|<>)\\s*(-?\\d+)\\s*$").matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("expression filter not known to the stand-in: " + expression);
        }
        boolean equal = new BigDecimal(m.group(1)).compareTo(new BigDecimal(m.group(3))) == 0;
        return new QFilter("1", "=", equal == "=".equals(m.group(2)) ? "1" : "0");
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
        f.valueIsProperty = valueIsProperty;
        for (Object[] n : nests) {
            f.nests.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        }
        return f;
    }

    /** The filters joined to this one with and/or; with recursive, also those joined to them. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> out = new ArrayList<>();
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            out.add(new QFilterNest((String) n[0], f));
            if (recursive) {
                out.addAll(f.getNests(true));
            }
        }
        return out;
    }

    /** The host's way for a plug-in to rewrite a filter in place. */
    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** A filter joined to another with "and" or "or". */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the row passes this filter and the filters joined to it, left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] n : nests) {
            boolean next = ((QFilter) n[1]).test(row);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        if (valueIsProperty) {
            return new QFilter(property, cp, resolve(row, String.valueOf(value)).get(0)).testSelf(row);
        }
        if (property == null || "1".equals(property)) {
            return value == null || "1".equals(String.valueOf(value));
        }
        List<Object> found = resolve(row, property);
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        if (negative) {
            for (Object v : found) {
                if (!matches(v)) {
                    return false;
                }
            }
            return true;
        }
        for (Object v : found) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    /** The values a path reaches in a row; entries and multi-select fields give one per row. */
    public static List<Object> resolve(Object row, String path) {
        if (!(row instanceof DynamicObject)) {
            return Collections.singletonList(null);
        }
        DynamicObject obj = (DynamicObject) row;
        if (obj.values().containsKey(path)) {
            return expand(obj.values().get(path));
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return expand(obj.get(path));
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object v = obj.get(head);
        if (v instanceof DynamicObjectCollection) {
            List<Object> out = new ArrayList<>();
            for (DynamicObject child : (DynamicObjectCollection) v) {
                out.addAll(resolve(child, rest));
            }
            return out.isEmpty() ? Collections.singletonList(null) : out;
        }
        if (v instanceof DynamicObject) {
            return resolve(v, rest);
        }
        return expand(obj.get(path));
    }

    private static List<Object> expand(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> out = new ArrayList<>();
            for (DynamicObject d : (DynamicObjectCollection) v) {
                Object ref = d.values().containsKey("fbasedataid") ? d.get("fbasedataid") : d;
                out.add(ref);
            }
            return out.isEmpty() ? Collections.singletonList(null) : out;
        }
        return Collections.singletonList(v);
    }

    private boolean matches(Object actual) {
        Object a = DynamicObjectUtil.comparable(actual);
        switch (cp) {
            case "is null":
                return a == null || "".equals(a);
            case "is not null":
                return !(a == null || "".equals(a));
            case "=":
                return same(a, value);
            case "!=":
            case "<>":
                return !same(a, value);
            case "in":
                return in(a);
            case "not in":
                return !in(a);
            case "like":
            case "ftlike":
                return a != null && like(a.toString(), String.valueOf(value));
            case "not like":
                return a == null || !like(a.toString(), String.valueOf(value));
            case ">":
                return compare(a, value) > 0;
            case ">=":
                return compare(a, value) >= 0;
            case "<":
                return compare(a, value) < 0;
            case "<=":
                return compare(a, value) <= 0;
            default:
                throw new IllegalArgumentException("unknown compare type: " + cp);
        }
    }

    private boolean in(Object a) {
        for (Object v : values(value)) {
            if (same(a, v)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                out.add(java.lang.reflect.Array.get(value, i));
            }
            return out;
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object actual, Object expected) {
        Object e = DynamicObjectUtil.comparable(expected);
        if (actual == null || e == null) {
            return (actual == null || "".equals(actual)) && (e == null || "".equals(e));
        }
        if (actual instanceof BigDecimal || e instanceof BigDecimal) {
            BigDecimal x = asNumber(actual, null);
            BigDecimal y = asNumber(e, null);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
            if (actual instanceof BigDecimal && "".equals(e)) {
                return false;
            }
        }
        return actual.toString().equals(e.toString());
    }

    private static int compare(Object actual, Object expected) {
        Object e = DynamicObjectUtil.comparable(expected);
        if (actual == null || e == null) {
            return actual == null ? (e == null ? 0 : -1) : 1;
        }
        BigDecimal x = asNumber(actual, null);
        BigDecimal y = asNumber(e, null);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return actual.toString().compareTo(e.toString());
    }

    private static BigDecimal asNumber(Object v, BigDecimal fallback) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean like(String text, String pattern) {
        if (!pattern.contains("%") && !pattern.contains("_")) {
            return text.contains(pattern);
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** Rows of the entity in the store that pass every filter. */
    public static List<DynamicObject> select(String entity, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : new ArrayList<>(Store.get().rows(entity))) {
            if (testAll(row, filters)) {
                out.add(row);
            }
        }
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (value != null) {
            Object v = value;
            if (v instanceof Object[]) {
                v = Arrays.toString((Object[]) v);
            }
            sb.append(' ').append(v instanceof String ? "'" + v + "'" : v);
        }
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
