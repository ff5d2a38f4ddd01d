// Stand-in for the host platform (kd.bos): the paging state of a data entity's entries: the row
// count, the first row held and the page size of each.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Integer> rowCounts = new HashMap<>();
    private final Map<String, Integer> startRowIndexes = new HashMap<>();
    private final Map<String, Integer> pageSizes = new HashMap<>();

    public int getEntryRowCount(String entry) {
        return rowCounts.getOrDefault(entry, 0);
    }

    public void setEntryRowCount(String entry, int count) {
        rowCounts.put(entry, count);
    }

    public int getEntryStartRowIndex(String entry) {
        return startRowIndexes.getOrDefault(entry, 0);
    }

    public void setEntryStartRowIndex(String entry, int index) {
        startRowIndexes.put(entry, index);
    }

    /** The page size of the entry; 0 when the entry is not paged. */
    public int getEntryPageSize(String entry) {
        return pageSizes.getOrDefault(entry, 0);
    }

    public void setEntryPageSize(String entry, int size) {
        pageSizes.put(entry, size);
    }
}
