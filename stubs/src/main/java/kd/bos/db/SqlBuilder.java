// Stand-in for the host platform (kd.bos): SQL text built piece by piece with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            Collections.addAll(params, values);
        }
        return this;
    }

    /** Appends "text in (?, ?, ...)" with one parameter per value; no values match no row. */
    public SqlBuilder appendIn(String text, Object[] values) {
        sql.append(text).append(" in (");
        if (values == null || values.length == 0) {
            sql.append("null");
        } else {
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            params.addAll(Arrays.asList(values));
        }
        sql.append(')');
        return this;
    }

    public SqlBuilder appendIn(String text, List<?> values) {
        return appendIn(text, values == null ? null : values.toArray());
    }

    public SqlBuilder appendSqlBuilder(SqlBuilder other) {
        if (other != null) {
            sql.append(other.sql);
            params.addAll(other.params);
        }
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    public boolean isEmpty() {
        return sql.length() == 0;
    }

    @Override
    public String toString() {
        return sql + (params.isEmpty() ? "" : " " + params);
    }
}
