// Stand-in for the host platform (kd.bos): rows of values for several fields, to create entry rows in one go.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            this.fields.add(f);
        }
    }

    public void addField(String field) {
        fields.add(field);
    }

    /** Adds a field; its values, if any, go to rows 0, 1, … */
    public void addField(String field, Object... values) {
        fields.add(field);
        for (int r = 0; values != null && r < values.length; r++) {
            set(field, values[r], r);
        }
    }

    public void addRow(Object... values) {
        rows.add(new ArrayList<>(Arrays.asList(values)));
    }

    /** Sets a field's value in a row; an unknown field is added. */
    public void set(String field, Object value, int row) {
        int i = fields.indexOf(field);
        if (i < 0) {
            fields.add(field);
            i = fields.size() - 1;
        }
        while (rows.size() <= row) {
            rows.add(new ArrayList<>());
        }
        List<Object> values = rows.get(row);
        while (values.size() <= i) {
            values.add(null);
        }
        values.set(i, value);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(String field, int row) {
        int i = fields.indexOf(field);
        List<Object> values = rows.get(row);
        return i >= 0 && i < values.size() ? values.get(i) : null;
    }
}
