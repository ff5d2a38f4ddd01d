// Stand-in for the host platform (kd.bos): the field names of a DataSet's rows.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

public class RowMeta implements Serializable {
    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    public int getFieldCount() {
        return fieldNames.length;
    }

    public String getFieldName(int index) {
        return fieldNames[index];
    }

    /** The index of the field, matched without case; -1 when absent. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, false);
    }

    public int getFieldIndex(String name, boolean failIfMissing) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failIfMissing) {
            throw new IllegalArgumentException("no field " + name + " in " + Arrays.toString(fieldNames));
        }
        return -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(fieldNames);
    }
}
