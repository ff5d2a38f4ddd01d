package kd.fi.v2.fah.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.db.SqlBuilder;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilter;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterGroup;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterGroupCollection;

/**
 * Turns conditions typed as text into filters, and filter groups into SQL.
 */
public class FilterUtils {
    private static final String[] OPERATORS = {">=", "<=", "<>", "!=", ">", "<", "="};

    /**
     * Parses one condition typed by the user: "a,b,c" gives one "in" filter over the values;
     * otherwise a leading operator (&gt;=, &lt;=, &lt;&gt;, !=, &gt;, &lt;, =) gives the compare,
     * "=" when there is none. Values are converted to the type; text that does not convert is kept
     * as typed, so the query reports it. The property is left for the caller.
     */
    public static List<SimpleQFilter> parseSimpleFilterCondition(String text, ObjectConverterFactory.CommonDataTypeEnums type) {
        List<SimpleQFilter> result = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return result;
        }
        String condition = text.trim();
        SimpleQFilter filter = new SimpleQFilter();
        if (condition.contains(",")) {
            List<Object> values = new ArrayList<>();
            for (String part : StringUtils.fastSplitEX(condition, ',', true)) {
                values.add(convert(part, type));
            }
            filter.setCp("in");
            filter.setFilterValue(values);
        } else {
            String cp = "=";
            for (String op : OPERATORS) {
                if (condition.startsWith(op)) {
                    cp = op;
                    condition = condition.substring(op.length()).trim();
                    break;
                }
            }
            filter.setCp(cp);
            filter.setFilterValue(convert(condition, type));
        }
        result.add(filter);
        return result;
    }

    private static Object convert(String text, ObjectConverterFactory.CommonDataTypeEnums type) {
        if (type == ObjectConverterFactory.CommonDataTypeEnums.BigDecimal) {
            try {
                return new BigDecimal(text);
            } catch (NumberFormatException e) {
                return text;
            }
        }
        return text;
    }

    /**
     * The groups as one SQL condition with parameters: each group in brackets, its filters joined
     * with OR or AND, the groups joined with AND. Null when there is no condition.
     */
    public static SqlBuilder getSqlBuilder(SimpleQFilterGroupCollection groups) {
        if (groups == null || groups.getGroups() == null) {
            return null;
        }
        SqlBuilder sql = new SqlBuilder();
        boolean first = true;
        for (SimpleQFilterGroup group : groups.getGroups()) {
            if (group == null || group.getFilters() == null || group.getFilters().isEmpty()) {
                continue;
            }
            sql.append(first ? "(" : " and (");
            first = false;
            boolean firstFilter = true;
            for (SimpleQFilter filter : group.getFilters()) {
                if (!firstFilter) {
                    sql.append(group.isUseOrJoin() ? " or " : " and ");
                }
                firstFilter = false;
                appendFilter(sql, filter);
            }
            sql.append(")");
        }
        return first ? null : sql;
    }

    /**
     * A page's search as one SQL condition with parameters: the conditions of one search item are
     * joined with OR (the same text looked for in several columns), the items with AND. An empty
     * builder when there is no condition.
     */
    public static SqlBuilder toSqlBuilder3(List<List<kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterInfo1>> items) {
        SqlBuilder sql = new SqlBuilder();
        boolean first = true;
        for (List<kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterInfo1> item : items == null
                ? new ArrayList<List<kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterInfo1>>() : items) {
            if (item == null || item.isEmpty()) {
                continue;
            }
            sql.append(first ? "(" : " and (");
            first = false;
            for (int i = 0; i < item.size(); i++) {
                if (i > 0) {
                    sql.append(" or ");
                }
                appendFilter(sql, item.get(i));
            }
            sql.append(")");
        }
        return sql;
    }

    private static void appendFilter(SqlBuilder sql, SimpleQFilter filter) {
        String cp = filter.getCp() == null ? "=" : filter.getCp().trim().toLowerCase();
        Object value = filter.getFilterValue();
        if ("in".equals(cp) || "not in".equals(cp)) {
            Object[] values = value instanceof Collection ? ((Collection<?>) value).toArray()
                : value instanceof Object[] ? (Object[]) value : new Object[]{value};
            sql.appendIn(filter.getProperty() + ("in".equals(cp) ? "" : " not"), values);
            return;
        }
        for (String op : OPERATORS) {
            if (op.equals(cp)) {
                sql.append(filter.getProperty() + " " + op + " ?", value);
                return;
            }
        }
        if ("like".equals(cp)) {
            sql.append(filter.getProperty() + " like ?", value);
            return;
        }
        throw new IllegalArgumentException("unknown compare " + filter.getCp());
    }
}
