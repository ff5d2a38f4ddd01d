package kd.fi.v2.fah.dao.groupmerge;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries about the voucher merge rules (fah_groupmerge): which accounting rules refer to them and
 * which are already in use.
 */
public class GroupMergeDao {
    private static final String MERGE_RULE = "fah_groupmerge";
    private static final String ACCT_RULE = "fah_acctrule";
    private static final String SUB_LEDGER = "fah_subledger";
    /** The accounting rule's entry that holds, per accounting purpose, the merge rule it uses. */
    private static final String ACCT_RULE_MERGE = "purposeentry.groupmergerule";

    /** Accounting rule name to the names, comma separated, of the merge rules (among mergeRuleIds) it refers to. */
    public static Map<String, String> getQuoteAcctRules(Object[] mergeRuleIds) {
        Map<String, String> out = new LinkedHashMap<>();
        if (mergeRuleIds == null || mergeRuleIds.length == 0) {
            return out;
        }
        Map<String, LinkedHashSet<String>> merged = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ACCT_RULE, "name, " + ACCT_RULE_MERGE + ".name mergename",
            new QFilter[]{new QFilter(ACCT_RULE_MERGE, "in", Arrays.asList(mergeRuleIds))})) {
            merged.computeIfAbsent(row.getString("name"), k -> new LinkedHashSet<>()).add(row.getString("mergename"));
        }
        merged.forEach((name, mergeNames) -> out.put(name, String.join(", ", mergeNames)));
        return out;
    }

    /** Names of the merge rules among mergeRuleIds that accounting rules refer to or sub-ledger records used. */
    public static LinkedHashSet<String> getQuoteMergeRules(Object[] mergeRuleIds) {
        LinkedHashSet<Object> used = new LinkedHashSet<>();
        if (mergeRuleIds == null || mergeRuleIds.length == 0) {
            return new LinkedHashSet<>();
        }
        for (DynamicObject row : QueryServiceHelper.query(ACCT_RULE, ACCT_RULE_MERGE + " mergeid",
            new QFilter[]{new QFilter(ACCT_RULE_MERGE, "in", Arrays.asList(mergeRuleIds))})) {
            used.add(row.getLong("mergeid"));
        }
        for (DynamicObject row : QueryServiceHelper.query(SUB_LEDGER, "mergeruleid",
            new QFilter[]{new QFilter("mergeruleid", "in", Arrays.asList(mergeRuleIds))})) {
            used.add(row.getLong("mergeruleid"));
        }
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (!used.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(MERGE_RULE, "name",
                new QFilter[]{new QFilter("id", "in", used)}, "number")) {
                names.add(row.getString("name"));
            }
        }
        return names;
    }
}
