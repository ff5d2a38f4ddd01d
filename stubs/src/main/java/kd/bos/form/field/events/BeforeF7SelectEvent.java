// Stand-in for the host platform (kd.bos): a selection list (F7) about to open; listeners narrow its
// list through the show parameter's filter, or cancel it.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final FormShowParameter formShowParameter;
    private final int row;
    private boolean cancel;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter, int row) {
        super(source);
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    private Object originalValue;

    /** The field's value before the selection list opens. */
    public Object getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(Object originalValue) {
        this.originalValue = originalValue;
    }

    /** The property of the field whose list opens. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        kd.bos.form.control.Control c = (kd.bos.form.control.Control) getSource();
        return c.getModel() == null ? null : c.getModel().getDataEntityType().findProperty(c.getKey());
    }
}
