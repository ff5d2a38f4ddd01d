package kd.fi.v2.fah.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    /**
     * The books among bookIds that another accounting purpose (not purposeId) already holds:
     * book name to the names of those purposes.
     */
    public static Map<String, String> getAcctBookNumbers(Set<Long> bookIds, Object purposeId) {
        Map<String, String> out = new LinkedHashMap<>();
        if (bookIds == null || bookIds.isEmpty()) {
            return out;
        }
        QFilter filter = new QFilter("entryentity.accountbook", "in", bookIds);
        if (purposeId != null) {
            filter.and(new QFilter("id", "!=", purposeId));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("fah_evt_accountpurpose",
            "name, entryentity.accountbook.name bookname", new QFilter[]{filter});
        for (DynamicObject row : rows) {
            out.merge(row.getString("bookname"), row.getString("name"), (a, b) -> a.equals(b) ? a : a + "," + b);
        }
        return out;
    }

    /**
     * Whether the accounting rule is referenced: a sub-ledger record (fah_subledger) was made
     * by it.
     */
    public static boolean acctRuleIsQuote(Long acctRuleId) {
        return QueryServiceHelper.exists("fah_subledger", new QFilter[]{new QFilter("acctruleid", "=", acctRuleId)});
    }
}
