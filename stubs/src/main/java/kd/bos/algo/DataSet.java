// Stand-in for the host platform (kd.bos): a result set read once, row by row (iterator or
// hasNext/next), closed after use.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    /** An independent copy over the rows not read yet. */
    DataSet copy();

    boolean isEmpty();

    /** Starts an inner join of the rows not read yet with another DataSet's. */
    default JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other);
    }

    /** Starts a join of the given kind (an inner join). */
    default JoinDataSet join(DataSet other, JoinType type) {
        return join(other);
    }

    /** The number of rows not read yet whose field has a value (different values only, when distinct); reads them. */
    default int count(String field, boolean distinct) {
        java.util.Set<Object> seen = new java.util.HashSet<>();
        int n = 0;
        while (hasNext()) {
            Object v = next().get(field);
            if (v != null && (!distinct || seen.add(v))) {
                n++;
            }
        }
        return n;
    }

    @Override
    void close();

    /** The count rows that follow the first start rows not read yet. */
    default DataSet limit(int start, int count) {
        java.util.List<Row> out = new java.util.ArrayList<>();
        int i = 0;
        while (hasNext()) {
            Row row = next();
            if (i >= start && out.size() < count) {
                out.add(row);
            }
            i++;
        }
        return new kd.bos.algo.dataset.ListDataSet(getRowMeta(), out);
    }
}
