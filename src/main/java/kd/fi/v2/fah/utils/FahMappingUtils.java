package kd.fi.v2.fah.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the mapping and configuration forms.
 */
public class FahMappingUtils {

    /** Whether another row of the entity (not the one with the given id) already has the number. */
    public static boolean isNumberRepeat(String entity, String number, Object id) {
        QFilter filter = new QFilter("number", "=", number);
        if (id != null) {
            filter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists(entity, new QFilter[]{filter});
    }
}
