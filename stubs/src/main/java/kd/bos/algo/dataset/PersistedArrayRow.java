// Stand-in for the host platform (kd.bos): a DataSet row held as an array of values.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class PersistedArrayRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    public PersistedArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    /** The host's form with a flag for values it may share; the array is kept as given. */
    public PersistedArrayRow(RowMeta meta, Object[] values, boolean shared) {
        this(meta, values);
    }

    public Object[] values() {
        return values;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field, true)];
    }

    @Override
    public String getString(String field) {
        return str(get(field));
    }

    @Override
    public String getString(int index) {
        return str(get(index));
    }

    @Override
    public Long getLong(String field) {
        return lng(get(field));
    }

    @Override
    public Long getLong(int index) {
        return lng(get(index));
    }

    @Override
    public Integer getInteger(String field) {
        Long v = getLong(field);
        return v == null ? null : v.intValue();
    }

    @Override
    public Integer getInteger(int index) {
        Long v = getLong(index);
        return v == null ? null : v.intValue();
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return dec(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return dec(get(index));
    }

    @Override
    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    @Override
    public Date getDate(String field) {
        return (Date) get(field);
    }

    private static String str(Object v) {
        return v == null ? null : v.toString();
    }

    private static Long lng(Object v) {
        if (v == null || "".equals(v)) {
            return v == null ? null : 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    private static BigDecimal dec(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
