// Stand-in for the host platform (kd.bos): a DataSet over rows held in memory (a query's result).
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Row> rows;
    private int next;

    public ListDataSet(RowMeta meta, List<Row> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Rows of plain values, in the order of the meta's fields. */
    public static ListDataSet of(String[] fields, List<Object[]> values) {
        RowMeta meta = new RowMeta(fields);
        List<Row> rows = new ArrayList<>();
        for (Object[] v : values) {
            rows.add(new PersistedArrayRow(meta, v));
        }
        return new ListDataSet(meta, rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(meta, new ArrayList<>(rows.subList(next, rows.size())));
    }

    @Override
    public boolean isEmpty() {
        return next >= rows.size();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return rows.get(next++);
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
