package kd.fi.ai.mservice.builder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * What the template expressions and the formulas share: their tokens and the order of their
 * operators, loosest first: or (||), and (&&), not (!), a comparison, + -, * /, unary minus, then
 * a value: (...), 'text' or "text", a number, null, true, false or a variable (a name or {name}).
 * A subclass gives the comparisons, the meaning of the values and operators, and the errors.
 */
public abstract class ExpressionParser {
    protected final List<String> tokens;
    protected int pos;

    protected ExpressionParser(List<String> tokens) {
        this.tokens = tokens;
    }

    /**
     * The tokens of an expression: 'text' and "text", {name}, names and numbers (letters, digits, _
     * and .), the operators == != <> <= >= && || and the one-character operators given. An unclosed
     * text or name, or any other character, throws the malformed exception.
     */
    public static List<String> tokenize(String s, String operators, Supplier<? extends RuntimeException> malformed) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (s != null && i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"' || c == '{') {
                int end = s.indexOf(c == '{' ? '}' : c, i + 1);
                if (end < 0) {
                    throw malformed.get();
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
            } else if (operators.indexOf(c) >= 0) {
                out.add(String.valueOf(c));
                i++;
            } else {
                throw malformed.get();
            }
        }
        return out;
    }

    /** The value of the whole expression; null for no tokens. */
    public Object parse() {
        if (tokens.isEmpty()) {
            return null;
        }
        Object v = or();
        if (pos < tokens.size()) {
            throw malformed();
        }
        return v;
    }

    protected boolean at(String... words) {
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

    protected boolean accept(String... words) {
        if (at(words)) {
            pos++;
            return true;
        }
        return false;
    }

    protected void expect(String word) {
        if (!accept(word)) {
            throw missing(word);
        }
    }

    protected Object or() {
        Object v = and();
        while (accept("or", "||")) {
            Object r = and();
            v = truth(v) || truth(r);
        }
        return v;
    }

    protected Object and() {
        Object v = not();
        while (accept("and", "&&")) {
            Object r = not();
            v = truth(v) && truth(r);
        }
        return v;
    }

    protected Object not() {
        if (accept("not", "!")) {
            return !truth(not());
        }
        return compare();
    }

    /** A comparison, or the sum alone when no comparison follows it. */
    protected abstract Object compare();

    protected Object sum() {
        Object v = product();
        while (at("+", "-")) {
            String op = tokens.get(pos++);
            Object r = product();
            v = addOrSubtract(v, op, r);
        }
        return v;
    }

    protected Object product() {
        Object v = unary();
        while (at("*", "/")) {
            String op = tokens.get(pos++);
            Object r = unary();
            v = multiplyOrDivide(v, op, r);
        }
        return v;
    }

    protected Object unary() {
        if (accept("-")) {
            return negate(unary());
        }
        return primary();
    }

    protected Object primary() {
        if (pos >= tokens.size()) {
            throw incomplete();
        }
        String t = tokens.get(pos++);
        if ("(".equals(t)) {
            Object v = or();
            expect(")");
            return v;
        }
        char c = t.charAt(0);
        if (c == '\'' || c == '"') {
            return t.substring(1, t.length() - 1);
        }
        if (Character.isDigit(c)) {
            return new BigDecimal(t);
        }
        if ("null".equalsIgnoreCase(t)) {
            return null;
        }
        if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
            return Boolean.valueOf(t.toLowerCase());
        }
        return variable(t.startsWith("{") ? t.substring(1, t.length() - 1) : t);
    }

    /** Whether a value counts as true for and, or and not. */
    protected abstract boolean truth(Object v);

    /** left + right or left - right (op). */
    protected abstract Object addOrSubtract(Object left, String op, Object right);

    /** left * right or left / right (op). */
    protected abstract Object multiplyOrDivide(Object left, String op, Object right);

    /** The value after a unary minus. */
    protected abstract Object negate(Object v);

    /** The value of a variable (a name, or the name inside {}). */
    protected abstract Object variable(String name);

    /** Tokens are left over after the expression. */
    protected abstract RuntimeException malformed();

    /** The expression ends where a value is due. */
    protected abstract RuntimeException incomplete();

    /** The word (")", "null", "(") is due but not there. */
    protected abstract RuntimeException missing(String word);
}
