// Stand-in for the host platform (kd.bos): an upload about to start; a listener may cancel it.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeUploadEvent extends EventObject {
    private boolean cancel;

    public BeforeUploadEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
