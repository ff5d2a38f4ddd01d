// Stand-in for the host platform (kd.bos): a grid of entry rows; keeps the selected rows and tells
// row click listeners.
package kd.bos.form.control;

import java.util.Arrays;

import kd.bos.form.control.events.RowClickEventListener;

public abstract class AbstractGrid extends Control {
    private final EntryState entryState = new EntryState();

    public void addRowClickListener(RowClickEventListener listener) {
        listeners.add(listener);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void selectRows(int[] rows, int focusRow) {
        entryState.setSelectedRows(rows);
        entryState.setFocusRow(focusRow);
        record("selectRows(" + Arrays.toString(rows) + ", " + focusRow + ")");
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void focusCell(int row, String fieldKey) {
        entryState.setFocusRow(row);
        record("focusCell(" + row + ", " + fieldKey + ")");
    }

    /** The client state of a grid: its current page and page size. */
    public static class GridState {
        private int currentPageIndex = 1;
        private int pageRows;

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }

        public void setPageRows(int pageRows) {
            this.pageRows = pageRows;
        }
    }
}
