package kd.fi.ai.mservice.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves the general ledger vouchers that generation built, merging those that wait in memory: all
 * vouchers of a merge key become one, and entries marked for merging with the same account,
 * direction, explanation and dimensions are added up. Each saved voucher gets its number, its trackers
 * (ai_daptracker) and a build report row per bill (ai_buildreport).
 */
public class MergeGLVoucherServiceUtil {
    public static final String GL_VOUCHER = "gl_voucher";
    public static final String DAP_TRACKER = "ai_daptracker";
    public static final String BUILD_REPORT = "ai_buildreport";
    public static final String ENTRIES = "entries";

    public static void mergeGLVouchers(Map<String, List<DynamicObject>> needMergeVouchers, String entityNumber,
                                       Map<Long, String> entrySort, Map<DynamicObject, List<DynamicObject>> trackers,
                                       Map<Long, Integer> voucherEntryCount) {
        for (List<DynamicObject> vouchers : needMergeVouchers.values()) {
            if (vouchers.isEmpty()) {
                continue;
            }
            DynamicObject merged = vouchers.get(0);
            List<DynamicObject> mergedTrackers = new ArrayList<>(trackers.getOrDefault(merged, new ArrayList<>()));
            DynamicObjectCollection entries = merged.getDynamicObjectCollection(ENTRIES);
            for (int i = 1; i < vouchers.size(); i++) {
                for (DynamicObject entry : vouchers.get(i).getDynamicObjectCollection(ENTRIES)) {
                    entries.add(entry);
                }
                mergedTrackers.addAll(trackers.getOrDefault(vouchers.get(i), new ArrayList<>()));
            }
            mergeEntries(entries);
            sortEntries(entries, entrySort.get(merged.getLong("vchtemplate")));
            saveVoucher(merged, entityNumber, mergedTrackers, voucherEntryCount);
        }
        needMergeVouchers.clear();
    }

    /** Adds up the entries marked for merging that share account, direction, explanation and dimensions. */
    private static void mergeEntries(DynamicObjectCollection entries) {
        Map<String, DynamicObject> byKey = new LinkedHashMap<>();
        List<DynamicObject> kept = new ArrayList<>();
        for (DynamicObject entry : entries) {
            if (!entry.getBoolean("needmerge")) {
                kept.add(entry);
                continue;
            }
            String key = entry.getLong("account") + "|" + entry.getString("entrydc") + "|" + entry.getString("edescription")
                + "|" + (entry.containsProperty("assgrp") ? entry.getString("assgrp") : null);
            DynamicObject same = byKey.get(key);
            if (same == null) {
                byKey.put(key, entry);
                kept.add(entry);
            } else {
                same.set("debitlocal", same.getBigDecimal("debitlocal").add(entry.getBigDecimal("debitlocal")));
                same.set("creditlocal", same.getBigDecimal("creditlocal").add(entry.getBigDecimal("creditlocal")));
                for (String field : new String[]{"debitori", "creditori", "quantity"}) {
                    if (entry.get(field) != null) {
                        same.set(field, zeroIfNull(same.getBigDecimal(field)).add(entry.getBigDecimal(field)));
                    }
                }
            }
        }
        entries.clear();
        entries.addAll(kept);
    }

    /**
     * Orders the entries as the template's entry order says: "FirstDebit", debit entries first;
     * "TemplateOrder", in the order of the template's entries; anything else keeps the order built.
     */
    public static void sortEntries(DynamicObjectCollection entries, String entryOrder) {
        if ("FirstDebit".equals(entryOrder)) {
            entries.sort(Comparator.comparing(e -> "1".equals(e.getString("entrydc")) ? 0 : 1));
        } else if ("TemplateOrder".equals(entryOrder)) {
            entries.sort(Comparator.comparingLong(e -> e.getLong("tplseq")));
        }
    }

    /**
     * Numbers and saves the voucher, then links its bills to it and reports them. The number counts
     * the vouchers of the book and period.
     */
    public static DynamicObject saveVoucher(DynamicObject voucher, String entityNumber, List<DynamicObject> trackers,
                                            Map<Long, Integer> voucherEntryCount) {
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection(ENTRIES);
        int seq = 1;
        for (DynamicObject entry : entries) {
            entry.set("seq", seq++);
        }
        int count = QueryServiceHelper.query(GL_VOUCHER, "id", new QFilter[]{
            new QFilter("book", "=", voucher.getLong("book")), new QFilter("period", "=", voucher.getLong("period"))}).size();
        voucher.set("billno", String.format("%04d", count + 1));
        SaveServiceHelper.save(new DynamicObject[]{voucher});
        long voucherId = voucher.getLong("id");
        voucherEntryCount.put(voucherId, entries.size());
        for (DynamicObject tracker : trackers) {
            tracker.set("voucherid", voucherId);
            SaveServiceHelper.save(new DynamicObject[]{tracker});
            writeReport(entityNumber, tracker.getLong("sourcebillid"), tracker.getString("sourcebillno"), voucherId,
                tracker.getLong("vchtemplateid"), null);
        }
        return voucher;
    }

    /** A build report row for one bill: the voucher it got, or why it got none. */
    public static void writeReport(String entityNumber, long billId, String billNo, long voucherId, long templateId, String message) {
        DynamicObject report = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(BUILD_REPORT));
        report.set("billno", billNo);
        report.set("sourcebill", entityNumber);
        report.set("fsourcebillid", billId);
        report.set("glvoucher", voucherId);
        report.set("vchtemplate", templateId);
        report.set("status", message == null ? "1" : "0");
        report.set("message", message);
        report.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    static BigDecimal zeroIfNull(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
