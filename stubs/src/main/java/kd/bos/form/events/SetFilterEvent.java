// Stand-in for the host platform (kd.bos): a list about to query its rows; plug-ins add filters and the order.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public SetFilterEvent(Object source) {
        super(source);
    }

    private String fieldName;

    public SetFilterEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    /** The field of the column being filtered, for a column filter. */
    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> filters) {
        this.qFilters = filters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    private QFilter mainOrgQFilter;

    /** The filter on the list's main org that the user chose in the common filter; null when none. */
    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
