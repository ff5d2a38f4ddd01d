// Stand-in for the host platform (kd.bos): the paging of an entry: first row, page size, row count.
package kd.bos.entity.datamodel;

public class EntryPageInfo {
    private final int startRowIndex;
    private final int pageSize;
    private final int rowCount;

    public EntryPageInfo(int startRowIndex, int pageSize, int rowCount) {
        this.startRowIndex = startRowIndex;
        this.pageSize = pageSize;
        this.rowCount = rowCount;
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getRowCount() {
        return rowCount;
    }
}
