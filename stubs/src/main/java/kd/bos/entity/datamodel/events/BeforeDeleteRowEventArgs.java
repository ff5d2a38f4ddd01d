// Stand-in for the host platform (kd.bos): entry rows are about to be deleted.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BeforeDeleteRowEventArgs extends EventObject {
    private final int[] rowIndexs;
    private boolean cancel;

    public BeforeDeleteRowEventArgs(String entryKey, int[] rowIndexs) {
        super(entryKey);
        this.rowIndexs = rowIndexs;
    }

    public String getEntryKey() {
        return (String) getSource();
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
