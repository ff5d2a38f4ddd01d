// Stand-in for the host platform (kd.fi.bd): collects filters one by one and gives them as an array.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public List<QFilter> toList() {
        return filters;
    }

    @Override
    public String toString() {
        return filters.toString();
    }
}
