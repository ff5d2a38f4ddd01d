// Stand-in for the host platform (kd.bos): the formula engine's parser. It reads an expression
// (fields, numbers, 'text' or "text", functions, + - * / comparisons, and/or/not, brackets) and
// gives its variables, the fields it reads; a malformed expression throws FormulaException.
package kd.bos.formula;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {
    private static final Set<String> WORDS = Set.of("and", "or", "not", "null", "true", "false", "is", "in", "like");

    public static String[] extractVariables(String expression) {
        List<String> tokens = tokenize(expression);
        Set<String> vars = new LinkedHashSet<>();
        int depth = 0;
        boolean expectOperand = true;
        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            String lower = t.toLowerCase();
            if ("(".equals(t)) {
                depth++;
                expectOperand = true;
            } else if (")".equals(t)) {
                if (--depth < 0 || expectOperand && !"(".equals(tokens.get(i - 1))) {
                    throw new FormulaException("括号不匹配：" + expression);
                }
                expectOperand = false;
            } else if (",".equals(t)) {
                if (depth == 0 || expectOperand) {
                    throw new FormulaException("逗号位置不对：" + expression);
                }
                expectOperand = true;
            } else if (isOperator(t) || "and".equals(lower) || "or".equals(lower)) {
                if (expectOperand && !"-".equals(t) && !"+".equals(t)) {
                    throw new FormulaException("运算符“" + t + "”前缺少运算数：" + expression);
                }
                expectOperand = true;
            } else if ("not".equals(lower)) {
                expectOperand = true;
            } else {
                if (!expectOperand) {
                    throw new FormulaException("“" + t + "”前缺少运算符：" + expression);
                }
                boolean call = i + 1 < tokens.size() && "(".equals(tokens.get(i + 1));
                char c = t.charAt(0);
                if (!call && (Character.isLetter(c) || c == '_' || c == '{') && !WORDS.contains(lower)) {
                    vars.add(t.startsWith("{") ? t.substring(1, t.length() - 1) : t);
                }
                expectOperand = call;
            }
        }
        if (depth != 0) {
            throw new FormulaException("括号不匹配：" + expression);
        }
        if (expectOperand && !tokens.isEmpty()) {
            throw new FormulaException("表达式不完整：" + expression);
        }
        return vars.toArray(new String[0]);
    }

    private static boolean isOperator(String t) {
        return t.matches("[+\\-*/%]|==|=|!=|<>|<=|>=|<|>");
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
                    throw new FormulaException("字符串没有结束的引号：" + s);
                }
                out.add(s.substring(i, end + 1));
                i = end + 1;
            } else if (c == '{') {
                int end = s.indexOf('}', i);
                if (end < 0) {
                    throw new FormulaException("字段没有结束的花括号：" + s);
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
            } else if (i + 1 < s.length() && ("==!=<><=>=".contains(s.substring(i, i + 2)) && s.substring(i, i + 2).matches("==|!=|<>|<=|>="))) {
                out.add(s.substring(i, i + 2));
                i += 2;
            } else if ("+-*/%<>=(),".indexOf(c) >= 0) {
                out.add(String.valueOf(c));
                i++;
            } else {
                throw new FormulaException("不认识的字符“" + c + "”：" + s);
            }
        }
        return out;
    }
}
