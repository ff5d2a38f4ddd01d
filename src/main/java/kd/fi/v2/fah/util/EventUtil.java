package kd.fi.v2.fah.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Tells whether an event class, event type or event line type is referenced by an event rule,
 * so that the edit forms can lock its number.
 */
public class EventUtil {
    private static final String EVENT_RULE = "fah_evt_gen_rule";

    public static boolean evtClassIsQuote(Long evtClassId) {
        return QueryServiceHelper.exists(EVENT_RULE, new QFilter[]{new QFilter("eventclass", "=", evtClassId)});
    }

    public static boolean evtTypeIsQuote(Long evtTypeId) {
        return QueryServiceHelper.exists(EVENT_RULE, new QFilter[]{new QFilter("eventtype", "=", evtTypeId)});
    }

    public static boolean lineTypeIsQuote(Long lineTypeId) {
        return QueryServiceHelper.exists(EVENT_RULE,
            new QFilter[]{new QFilter("evtrule_line.entry_linetype", "=", lineTypeId)});
    }
}
