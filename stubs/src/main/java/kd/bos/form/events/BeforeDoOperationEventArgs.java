// Stand-in for the host platform (kd.bos): an operation about to run, which a plug-in may cancel.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.AbstractOperate;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;
    private String cancelMessage;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection rows) {
        super(source);
        ((AbstractOperate) source).setListSelectedData(rows);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return ((AbstractOperate) getSource()).getListSelectedData();
    }
}
