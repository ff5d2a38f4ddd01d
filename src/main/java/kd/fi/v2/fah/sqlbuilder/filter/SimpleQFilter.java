package kd.fi.v2.fah.sqlbuilder.filter;

import java.io.Serializable;

/**
 * One condition on a column: property, compare operator (=, &gt;, in, like...) and value. For
 * "in" the value is a collection.
 */
public class SimpleQFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object filterValue;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public Object getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(Object filterValue) {
        this.filterValue = filterValue;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + filterValue;
    }
}
