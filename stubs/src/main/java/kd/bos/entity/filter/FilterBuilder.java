// Stand-in for the host platform (kd.bos): turns a filter grid's condition on an entity into a
// script, a readable description (field captions) and a QFilter. Compare types: = != <> > >= <
// <= like in "not in" "is null" "is not null"; logic "0" joins a row to the next with and, "1" with or.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** [0] the script, [1] its description. */
    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        StringBuilder desc = new StringBuilder();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow r = rows.get(i);
            if (i > 0) {
                boolean or = "1".equals(rows.get(i - 1).getLogic());
                script.append(or ? " OR " : " AND ");
                desc.append(or ? " 或者 " : " 并且 ");
            }
            String values = values(r);
            script.append(nz(r.getLeftBracket())).append(r.getFieldName()).append(' ').append(r.getCompareType())
                .append(values.isEmpty() ? "" : " " + values).append(nz(r.getRightBracket()));
            desc.append(nz(r.getLeftBracket())).append(caption(r.getFieldName())).append(' ').append(word(r.getCompareType()))
                .append(values.isEmpty() ? "" : " " + values).append(nz(r.getRightBracket()));
        }
        return new String[]{script.toString(), desc.toString()};
    }

    public void buildFilter() {
        qFilter = null;
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow r = rows.get(i);
            Object value = r.getValue().isEmpty() ? null : r.getValue().size() == 1 && !r.getCompareType().contains("in")
                ? r.getValue().get(0).getValue() : valueList(r);
            QFilter f = new QFilter(r.getFieldName(), "<>".equals(r.getCompareType()) ? "!=" : r.getCompareType(), value);
            qFilter = qFilter == null ? f : "1".equals(rows.get(i - 1).getLogic()) ? qFilter.or(f) : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private static List<Object> valueList(SimpleFilterRow r) {
        List<Object> out = new ArrayList<>();
        for (FilterValue v : r.getValue()) {
            out.add(v.getValue());
        }
        return out;
    }

    private static String values(SimpleFilterRow r) {
        List<String> out = new ArrayList<>();
        for (FilterValue v : r.getValue()) {
            out.add(v.getValue() instanceof String ? "'" + v.getValue() + "'" : String.valueOf(v.getValue()));
        }
        return String.join(",", out);
    }

    private String caption(String field) {
        IDataEntityProperty p = entityType == null || field == null ? null : entityType.findProperty(field);
        return p == null || p.getDisplayName() == null ? field : p.getDisplayName().toString();
    }

    private static String word(String cp) {
        switch (cp == null ? "" : cp) {
            case "=":
                return "等于";
            case "!=":
            case "<>":
                return "不等于";
            case ">":
                return "大于";
            case ">=":
                return "大于或等于";
            case "<":
                return "小于";
            case "<=":
                return "小于或等于";
            case "like":
                return "包含";
            case "in":
                return "在其中";
            case "not in":
                return "不在其中";
            case "is null":
                return "为空";
            case "is not null":
                return "不为空";
            default:
                return cp;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
