// Stand-in for the host platform (kd.bos): the edit control of a base data field, with its selection list (F7).
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    private kd.bos.orm.query.QFilter qFilter;

    /** A filter the selection list (F7) always applies. */
    public void setQFilter(kd.bos.orm.query.QFilter filter) {
        qFilter = filter;
        record("setQFilter(" + filter + ")");
    }

    public kd.bos.orm.query.QFilter getQFilter() {
        return qFilter;
    }

    public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Opens the field's selection list (F7), as the user's click on the field does. */
    public void click() {
        record("click");
    }

    /** Called when the user opens the detail of the field's value; it may cancel the host's view. */
    public void addBeforeF7ViewDetailListener(java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener);
    }

    private final java.util.List<java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent>> viewDetailListeners = new java.util.ArrayList<>();

    public java.util.List<java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent>> getViewDetailListeners() {
        return viewDetailListeners;
    }

    private java.util.List<kd.bos.orm.query.QFilter> qFilters = new java.util.ArrayList<>();

    /** The filters of the field's selection list. */
    public java.util.List<kd.bos.orm.query.QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(java.util.List<kd.bos.orm.query.QFilter> filters) {
        qFilters = filters == null ? new java.util.ArrayList<>() : filters;
        record("setQFilters(" + qFilters + ")");
    }
}
