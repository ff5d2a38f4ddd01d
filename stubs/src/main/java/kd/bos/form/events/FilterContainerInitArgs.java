// Stand-in for the host platform (kd.bos): the arguments of a list's filter panel being built.
package kd.bos.form.events;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    private final java.util.List<kd.bos.filter.FilterColumn> schemeFilterColumns = new java.util.ArrayList<>();

    /** The columns of the filter scheme panel. */
    public java.util.List<kd.bos.filter.FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    /** The common filter columns, those of the event. */
    public java.util.List<kd.bos.filter.FilterColumn> getCommonFilterColumns() {
        return filterContainerInitEvent.getCommonFilterColumns();
    }
}
