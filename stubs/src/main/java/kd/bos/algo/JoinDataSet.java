// Stand-in for the host platform (kd.bos): a join of two DataSets being built: the fields to match
// (on), the fields to keep (select), then finish gives the joined rows (an inner join).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.ListDataSet;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] fields;

    public JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    public DataSet finish() {
        List<Row> rights = new ArrayList<>();
        for (Row r : right) {
            rights.add(r);
        }
        List<Object[]> out = new ArrayList<>();
        for (Row l : left) {
            for (Row r : rights) {
                if (matches(l, r)) {
                    Object[] values = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        values[i] = l.getRowMeta().getFieldIndex(fields[i]) >= 0 ? l.get(fields[i]) : r.get(fields[i]);
                    }
                    out.add(values);
                }
            }
        }
        return ListDataSet.of(fields, out);
    }

    private boolean matches(Row l, Row r) {
        for (String[] pair : on) {
            Object a = l.get(pair[0]);
            Object b = r.get(pair[1]);
            if (a == null || b == null || !a.toString().equals(b.toString())) {
                return false;
            }
        }
        return true;
    }
}
