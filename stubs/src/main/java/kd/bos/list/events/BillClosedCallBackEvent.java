// Stand-in for the host platform (kd.bos): a bill opened from a list has closed.
package kd.bos.list.events;

import java.util.EventObject;

public class BillClosedCallBackEvent extends EventObject {
    private final Object pkId;

    public BillClosedCallBackEvent(Object source, Object pkId) {
        super(source);
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }
}
