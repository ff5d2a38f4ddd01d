// Stand-in for the host platform (kd.bos): the filters and order a list or an F7 list is opened with.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;
    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> filters, String orderBy) {
        this.qFilters.addAll(filters);
        this.orderBy = orderBy;
    }

    public ListFilterParameter(QFilter filter, String orderBy) {
        this.filter = filter;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    @Override
    public String toString() {
        List<Object> all = new ArrayList<>(qFilters);
        if (filter != null) {
            all.add(0, filter);
        }
        return all.toString();
    }
}
