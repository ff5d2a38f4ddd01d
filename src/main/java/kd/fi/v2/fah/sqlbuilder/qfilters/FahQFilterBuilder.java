package kd.fi.v2.fah.sqlbuilder.qfilters;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * Helpers on lists of QFilter.
 */
public class FahQFilterBuilder {
    /** Removes from the list, in place, each filter that repeats an earlier one; the first stays. */
    public static void mergeDuplicateFilters(List<QFilter> filters) {
        if (filters == null || filters.size() < 2) {
            return;
        }
        Set<String> seen = new HashSet<>();
        for (Iterator<QFilter> it = filters.iterator(); it.hasNext(); ) {
            QFilter f = it.next();
            if (f != null && !seen.add(f.toString())) {
                it.remove();
            }
        }
    }
}
