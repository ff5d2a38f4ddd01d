// Stand-in for the host platform (kd.bos): the client state of an entry grid: its selected rows.
package kd.bos.form.control;

public class EntryState extends AbstractGrid.GridState {
    private int[] selectedRows = new int[0];
    private int focusRow = -1;

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows == null ? new int[0] : selectedRows;
    }

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    private EntryViewType entryViewType = EntryViewType.ListView;
    private String focusField;

    public EntryViewType getEntryViewType() {
        return entryViewType;
    }

    public void setEntryViewType(EntryViewType entryViewType) {
        this.entryViewType = entryViewType;
    }

    /** The key of the field that has the focus. */
    public String getFocusField() {
        return focusField;
    }

    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }
}
