// Stand-in for the host platform (kd.bos): the rows selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    public Object[] getPrimaryKeyValues() {
        Object[] out = new Object[size()];
        for (int i = 0; i < size(); i++) {
            out[i] = get(i).getPrimaryKeyValue();
        }
        return out;
    }

    public Object[] getEntryPrimaryKeyValues() {
        Object[] out = new Object[size()];
        for (int i = 0; i < size(); i++) {
            out[i] = get(i).getEntryPrimaryKeyValue();
        }
        return out;
    }

    public ListSelectedRow getRowByPrimaryKeyValue(Object pk) {
        for (ListSelectedRow row : this) {
            if (String.valueOf(row.getPrimaryKeyValue()).equals(String.valueOf(pk))) {
                return row;
            }
        }
        return null;
    }
}
