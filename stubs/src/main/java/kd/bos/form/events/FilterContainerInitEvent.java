// Stand-in for the host platform (kd.bos): a list's filter panel being built, with its common filter columns.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    public FilterContainerInitEvent(Object source) {
        super(source);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
