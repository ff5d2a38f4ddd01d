package kd.fi.v2.fah.sqlbuilder.filter;

/**
 * One condition of a page's search, kept in the page cache between requests: a column, its
 * compare operator and the value searched for.
 */
public class SimpleQFilterInfo1 extends SimpleQFilter {
    private static final long serialVersionUID = 1L;

    public SimpleQFilterInfo1() {
    }

    public SimpleQFilterInfo1(String property, String cp, Object filterValue) {
        setProperty(property);
        setCp(cp);
        setFilterValue(filterValue);
    }
}
