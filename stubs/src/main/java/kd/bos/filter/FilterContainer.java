// Stand-in for the host platform (kd.bos): a list's filter panel; its F7 fields tell the listeners
// before their selection list opens.
package kd.bos.filter;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {
    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        listeners.add(listener);
    }

    public void addFilterContainerInitListener(kd.bos.form.control.events.FilterContainerInitListener listener) {
        listeners.add(listener);
    }

    public void addSearchClickListener(kd.bos.form.control.events.SearchClickListener listener) {
        listeners.add(listener);
    }

    public void setEntityId(String entityId) {
        record("setEntityId(" + entityId + ")");
    }

    public void setBillFormId(String billFormId) {
        record("setBillFormId(" + billFormId + ")");
    }
}
