/*
 * Builds and saves general ledger vouchers for the bills a scheme selects, reporting progress
 * through the wizard's distributed cache. BuildVoucher first counts every bill and publishes that
 * total under the scheme's asyncId. It then walks books, source-bill groups and bills, loading
 * each group's templates once and handing every bill to buildBill. buildBill refuses missing or
 * already-vouchered bills, picks a template, builds the voucher header and entries, and either
 * saves the voucher at once or queues it in the shared GenVoucherMemoryMergeTask under a merge
 * key. Entry building relies on the package's BillExpression and AmountExpression evaluators for
 * filters, amounts, accounts, directions and dimensions.
 */
package kd.fi.ai.mservice.builder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.ai.mservice.service.MergeGLVoucherServiceUtil;

/**
 * Builds the general ledger vouchers of a scheme. For each book and each bill of its source bills
 * it takes the first template allowed for the bill whose filter the bill meets, computes one voucher
 * entry per template entry (per row of the bill entry the amount is taken from), with the template's
 * account, direction, amount, explanation and dimensions, and checks that debit and credit balance.
 * A bill that already has a voucher in the book is refused. Single vouchers are saved at once; vouchers that gather several
 * bills wait in the scheme's memory task until they are merged. Every bill gets a build report row.
 */
public class BuildVchServiceImpl implements BuildVchService {
    /**
     * Template rows of this entity keep the serialized template in their fxml column.
     */
    private static final String VCH_TEMPLATE = "ai_vchtemplate";
    /**
     * Suffixes appended to asyncId to form the cache keys that hold the total and finished bill
     * counts.
     */
    private static final String TASK_COUNT = "taskCount";
    private static final String TASK_DONE_COUNT = "taskDoneCount";

    @Override
    public String BuildVoucher(BuildVchScheme scheme) {
        // A blank transId is replaced by a fresh random UUID, and that id is what the method
        // returns.
        String transId = StringUtils.isBlank(scheme.getTransId()) ? UUID.randomUUID().toString() : scheme.getTransId();
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.aiBuildVchWizard);
        String asyncId = scheme.getAsyncId();
        // The total is counted in a full pass before any work starts, so progress readers know it
        // up front; for example, two books with 3 and 2 bills give 5.
        int taskCount = 0;
        for (SelectedAcctBook book : scheme.getSelectedBooks()) {
            for (SelectedSourceBill bills : book.getSelectedSourceBills()) {
                taskCount += bills.getBillIds().size();
            }
        }
        // Without an asyncId no progress is written at all, neither the total nor the running
        // count.
        if (asyncId != null) {
            cache.put(asyncId + TASK_COUNT, String.valueOf(taskCount));
        }
        int done = 0;
        for (SelectedAcctBook book : scheme.getSelectedBooks()) {
            // The loaded book may be null; newVoucher then takes the org from the selected book's
            // business org.
            DynamicObject acctBook = BusinessDataServiceHelper.loadSingleFromCache(book.getBookId(), "gl_accountbook");
            for (SelectedSourceBill bills : book.getSelectedSourceBills()) {
                // Templates are loaded once per source-bill group and shared by all of that
                // group's bills.
                List<VCHTemplate> templates = loadTemplates(bills.getTemplateIds());
                for (Object billId : bills.getBillIds()) {
                    buildBill(scheme.getGvMemory(), book, acctBook, bills, templates, billId);
                    done++;
                    if (asyncId != null) {
                        // The running count goes up after every bill whether it succeeded or was
                        // refused, so it reaches the total even when bills fail.
                        cache.put(asyncId + TASK_DONE_COUNT, String.valueOf(done));
                    }
                }
            }
        }
        return transId;
    }

    /** The stored templates, each with its id, in the order given. */
    private static List<VCHTemplate> loadTemplates(List<Long> templateIds) {
        List<VCHTemplate> templates = new ArrayList<>();
        for (Long id : templateIds) {
            DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(id, VCH_TEMPLATE);
            // Missing rows and rows with a blank fxml are skipped, so the list can be shorter than
            // the ids. The order is kept because buildBill takes the first template that matches.
            if (row != null && StringUtils.isNotBlank(row.getString("fxml"))) {
                VCHTemplate template = VCHTemplate.deserializeFromString(row.getString("fxml"), null);
                // buildBill reads this id for its reports, the tracker and the merge key.
                template.setId(id);
                templates.add(template);
            }
        }
        return templates;
    }

    private void buildBill(GenVoucherMemoryMergeTask memory, SelectedAcctBook book, DynamicObject acctBook,
                           SelectedSourceBill bills, List<VCHTemplate> templates, Object billId) {
        String entity = bills.getEntityNumber();
        // A non-numeric id throws here, before the try below, so it ends the whole run rather than
        // producing a report row.
        long id = Long.parseLong(billId.toString());
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(id, entity);
        if (bill == null) {
            // The report carries no bill number and zeros for the voucher and template ids.
            MergeGLVoucherServiceUtil.writeReport(entity, id, null, 0L, 0L, "单据不存在。");
            return;
        }
        String billNo = bill.getString(kd.fi.ai.util.DapBuildVoucherCommonUtil.getBillNoFormBill(entity));
        // The duplicate check runs before any template work, so a bill that already has a voucher
        // in this book never has its filters evaluated.
        String existing = existingVoucherNo(entity, id, book.getBookId());
        if (existing != null) {
            MergeGLVoucherServiceUtil.writeReport(entity, id, billNo, 0L, 0L,
                String.format("单据在该账簿下已生成过总账凭证“%s”，不能重复生成。", existing));
            return;
        }
        if (templates.isEmpty()) {
            MergeGLVoucherServiceUtil.writeReport(entity, id, billNo, 0L, 0L, "没有可用的凭证模板。");
            return;
        }
        VCHTemplate template = null;
        long templateId = 0L;
        DynamicObject voucher;
        String error;
        // templateId follows the template being tested, so an exception raised while a filter is
        // evaluated is reported against that template.
        try {
            for (VCHTemplate t : templates) {
                templateId = t.getId();
                if (BillExpression.holds(t.getFilterSet(), bill, null, null)) {
                    template = t;
                    break;
                }
            }
            if (template == null) {
                MergeGLVoucherServiceUtil.writeReport(entity, id, billNo, 0L, 0L, "单据不满足凭证模板的过滤条件。");
                return;
            }
            voucher = newVoucher(book, acctBook, template, bill, templateId);
            error = addEntries(voucher, template, bill);
        } catch (IllegalArgumentException e) {
            error = e.getMessage() == null ? e.toString() : e.getMessage();
            voucher = null;
        }
        if (error != null) {
            MergeGLVoucherServiceUtil.writeReport(entity, id, billNo, 0L, templateId, error);
            return;
        }
        // The tracker links the bill to the book and template; existingVoucherNo later finds the
        // bill's vouchers through these rows.
        DynamicObject tracker = new DynamicObject(EntityMetadataCache.getDataEntityType(MergeGLVoucherServiceUtil.DAP_TRACKER));
        tracker.set("billtype", entity);
        tracker.set("sourcebillid", id);
        tracker.set("sourcebillno", billNo);
        tracker.set("book", book.getBookId());
        tracker.set("vchtemplateid", templateId);
        List<DynamicObject> trackers = new ArrayList<>();
        trackers.add(tracker);
        // The template's entry order is passed by name: single vouchers are sorted now, and merged
        // ones record it per template for the merge.
        String entryOrder = template.getEntryOrder() == null ? null : template.getEntryOrder().name();
        GLVoucherUnionType union = bills.getUnionType();
        // With no memory task, no union type, or a Single union, the voucher is saved at once;
        // without a memory task a fresh empty map stands in for the sequence entries.
        if (memory == null || union == null || union == GLVoucherUnionType.Single) {
            MergeGLVoucherServiceUtil.sortEntries(voucher.getDynamicObjectCollection(MergeGLVoucherServiceUtil.ENTRIES), entryOrder);
            MergeGLVoucherServiceUtil.saveVoucher(voucher, entity, trackers,
                memory == null ? new LinkedHashMap<>() : memory.getGlVoucher_seq_entry());
            return;
        }
        // Vouchers with equal keys are merged. The key is book|period|voucher type|template, for
        // example "101|202|3|55".
        StringBuilder key = new StringBuilder().append(book.getBookId()).append('|').append(book.getPeriodId())
            .append('|').append(voucher.getLong("vouchertype")).append('|').append(templateId);
        // UnionByFields appends each listed field's value, and a referenced object adds its
        // primary key; for example, a field that points to customer 9001 gives
        // "101|202|3|55|9001".
        if (union == GLVoucherUnionType.UnionByFields && StringUtils.isNotBlank(bills.getUnionFields())) {
            for (String field : bills.getUnionFields().split(",")) {
                key.append('|').append(bill.get(field.trim()) instanceof DynamicObject
                    ? ((DynamicObject) bill.get(field.trim())).getPkValue() : bill.get(field.trim()));
            }
        }
        if (entryOrder != null) {
            memory.getVch_tpl_entry_sort().put(templateId, entryOrder);
        }
        memory.addNeedMergeVoucher(key.toString(), voucher, trackers);
    }

    /** The number of the voucher the bill already has in the book, or null. */
    private static String existingVoucherNo(String entity, long billId, long bookId) {
        // Trackers are queried for the bill across all books; the voucher query below narrows them
        // to this book.
        List<Object> voucherIds = new ArrayList<>();
        for (DynamicObject t : QueryServiceHelper.query(MergeGLVoucherServiceUtil.DAP_TRACKER, "voucherid",
            new QFilter[]{new QFilter("billtype", "=", entity), new QFilter("sourcebillid", "=", billId)})) {
            voucherIds.add(t.get("voucherid"));
        }
        if (voucherIds.isEmpty()) {
            return null;
        }
        DynamicObject voucher = QueryServiceHelper.queryOne(MergeGLVoucherServiceUtil.GL_VOUCHER, "billno",
            new QFilter[]{new QFilter("id", "in", voucherIds), new QFilter("book", "=", bookId)});
        // When none of the tracked vouchers is in this book, or those vouchers no longer exist,
        // the bill counts as having no voucher here.
        return voucher == null ? null : voucher.getString("billno");
    }

    private static DynamicObject newVoucher(SelectedAcctBook book, DynamicObject acctBook, VCHTemplate template,
                                            DynamicObject bill, long templateId) {
        DynamicObject voucher = new DynamicObject(EntityMetadataCache.getDataEntityType(MergeGLVoucherServiceUtil.GL_VOUCHER));
        voucher.set("org", acctBook == null ? book.getBizOrgId() : acctBook.getLong("org"));
        voucher.set("book", book.getBookId());
        voucher.set("period", book.getPeriodId());
        // Voucher type stays 0 when the template sets no types or no type's filter holds;
        // otherwise the first matching type wins.
        long voucherType = 0L;
        if (template.getVchTypesSet() != null) {
            for (VchTplVoucherType type : template.getVchTypesSet().getItems()) {
                if (BillExpression.holds(type.getFilterSet(), bill, null, null)) {
                    voucherType = type.getVchGrpId();
                    break;
                }
            }
        }
        voucher.set("vouchertype", voucherType);
        Object bizDate = bill.get("bizdate");
        // A bill without a Date bizdate gets the current time.
        voucher.set("bizdate", bizDate instanceof Date ? bizDate : new Date());
        voucher.set("sourcebill", bill.getDataEntityType().getName());
        voucher.set("vchtemplate", templateId);
        return voucher;
    }

    /**
     * Adds the voucher's entries: per business group whose filter the bill meets, per entry in use,
     * one voucher entry per row of the bill entry the amount is read from that is in the entry's
     * data scope, with the account, direction and dimensions the template sets for that row.
     * Returns why the voucher cannot be built, or null.
     */
    private static String addEntries(DynamicObject voucher, VCHTemplate template, DynamicObject bill) {
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection(MergeGLVoucherServiceUtil.ENTRIES);
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        // tplSeq counts template entries across all groups, including skipped groups and unused
        // entries, so each voucher entry keeps its template position; with a skipped first group
        // of 3 entries, the next group's first entry gets 4.
        int tplSeq = 0;
        for (VchTplBizGroup group : template.getBizGroups()) {
            if (!BillExpression.holds(group.getFilterSet(), bill, null, null)) {
                tplSeq += group.getVchEntrys().size();
                continue;
            }
            for (int i = 0; i < group.getVchEntrys().size(); i++) {
                VchTplEntry tplEntry = group.getVchEntrys().get(i);
                tplSeq++;
                if (!tplEntry.getIsuse()) {
                    continue;
                }
                String amountSet = tplEntry.getLocalAmountSet();
                // A blank local amount or the "@autoCal" marker falls back to the original-amount
                // expression.
                if (StringUtils.isBlank(amountSet) || "@autoCal".equals(amountSet)) {
                    amountSet = tplEntry.getOriAmountSet();
                }
                // A null entry name means the amount is read from the bill header, so one pass
                // runs with a null row.
                String rowsEntry = AmountExpression.entryOf(bill, amountSet);
                List<DynamicObject> rows = new ArrayList<>();
                if (rowsEntry == null) {
                    rows.add(null);
                } else {
                    rows.addAll(bill.getDynamicObjectCollection(rowsEntry));
                }
                for (DynamicObject row : rows) {
                    if (!BillExpression.holds(tplEntry.getDataScope(), bill, rowsEntry, row)) {
                        continue;
                    }
                    BigDecimal amount = AmountExpression.evaluate(amountSet, bill, rowsEntry, row);
                    // Zero amounts are skipped without error; a bill whose amounts are all zero
                    // ends with the no-entries message.
                    if (amount.signum() == 0) {
                        continue;
                    }
                    long account = account(tplEntry.getAcctsSet(), bill, rowsEntry, row);
                    if (account == 0L) {
                        // The reported row number is the entry's position within its group, i+1,
                        // not tplSeq.
                        return "凭证模板分录第" + (i + 1) + "行没有取到科目。";
                    }
                    String dc = direction(tplEntry, bill, rowsEntry, row);
                    if (dc == null) {
                        return "凭证模板分录第" + (i + 1) + "行没有符合条件的借贷方向。";
                    }
                    DynamicObject entry = entries.addNew();
                    entry.set("account", account);
                    entry.set("entrydc", dc);
                    entry.set("edescription", explanation(tplEntry.getExplanationSet(), bill, rowsEntry, row));
                    // "-1" means credit and any other code means debit; for example, a credit of
                    // 100 sets creditlocal 100 and debitlocal 0.
                    entry.set("debitlocal", "-1".equals(dc) ? BigDecimal.ZERO : amount);
                    entry.set("creditlocal", "-1".equals(dc) ? amount : BigDecimal.ZERO);
                    entry.set("needmerge", tplEntry.isNeedMerge());
                    entry.set("tplseq", tplSeq);
                    String assgrp = dimensions(tplEntry.getAsst(), bill, rowsEntry, row);
                    if (assgrp != null) {
                        entry.set("assgrp", assgrp);
                    }
                    if ("-1".equals(dc)) {
                        credit = credit.add(amount);
                    } else {
                        debit = debit.add(amount);
                    }
                }
            }
        }
        if (entries.isEmpty()) {
            return "凭证没有分录。";
        }
        // compareTo ignores scale, so a debit of 100.00 balances a credit of 100.
        if (debit.compareTo(credit) != 0) {
            return "凭证借贷不平衡：借方" + debit.toPlainString() + "，贷方" + credit.toPlainString() + "。";
        }
        return null;
    }

    /**
     * The account of the entry: "fix", the fixed account; "exp", the account a bill field holds (its
     * id, or its number in bd_accountview); "conditionexp", the first account whose condition the
     * bill meets. 0 when none is found.
     */
    static long account(VchTplAccts accts, DynamicObject bill, String entry, DynamicObject row) {
        if (accts == null) {
            return 0L;
        }
        // A numeric value is used as the account id. Text is first looked up by number in
        // bd_accountview, and if that finds nothing, an all-digit text is parsed as the id; for
        // example, "1001" is tried as a number before it is taken as id 1001.
        if ("exp".equals(accts.getSourcetype())) {
            Object v = BillExpression.value(accts.getExp(), bill, entry, row);
            if (v == null || StringUtils.isBlank(v.toString())) {
                return 0L;
            }
            if (v instanceof Number) {
                return ((Number) v).longValue();
            }
            DynamicObject byNumber = QueryServiceHelper.queryOne("bd_accountview", "id",
                new QFilter[]{new QFilter("number", "=", v.toString())});
            if (byNumber != null) {
                return byNumber.getLong("id");
            }
            return v.toString().matches("\\d+") ? Long.parseLong(v.toString()) : 0L;
        }
        if ("conditionexp".equals(accts.getSourcetype())) {
            if (accts.getVchTplAcccounts() != null) {
                for (VchTplAccount a : accts.getVchTplAcccounts().getItems()) {
                    if (BillExpression.holds(a.getFilterSet(), bill, entry, row)) {
                        return a.getAccountid();
                    }
                }
            }
            return 0L;
        }
        // "fix", and any other source type, uses the fixed account id.
        return accts.getConstid();
    }

    /** The first direction whose condition the bill (row) meets; debit when the template sets none. */
    static String direction(VchTplEntry tplEntry, DynamicObject bill, String entry, DynamicObject row) {
        // With no direction conditions the entry is debit ("1"); with conditions that all fail,
        // null makes addEntries refuse the voucher.
        if (tplEntry.getDcs() == null || tplEntry.getDcs().getItems().isEmpty()) {
            return "1";
        }
        for (VchTplDc dc : tplEntry.getDcs().getItems()) {
            if (BillExpression.holds(dc.getFilterSet(), bill, entry, row)) {
                return dc.getDc();
            }
        }
        return null;
    }

    /**
     * The entry's dimension values as JSON, keyed by the flex field of each dimension's type
     * (bd_asstacttype), else by its value source (item number), else by its type: from a bill field,
     * a fixed value, an expression, or the first fixed data whose condition the bill meets. Null when
     * the entry has no dimension with a value.
     */
    private static String dimensions(VchTplAsst asst, DynamicObject bill, String entry, DynamicObject row) {
        if (asst == null || asst.getItemClassMaps().isEmpty()) {
            return null;
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (AbstractVchTplItemMap item : asst.getItemClassMaps()) {
            Object v = null;
            // Sources are tried in this order: bill field, fixed value (needs both name and
            // value), expression, then conditional fixed data; the first one set decides.
            if (StringUtils.isNotBlank(item.getSourceFieldKey())) {
                v = BillExpression.value(item.getSourceFieldKey(), bill, entry, row);
            } else if (StringUtils.isNotBlank(item.getConstName()) && StringUtils.isNotBlank(item.getConstValue())) {
                // A Long-typed fixed value is parsed; non-numeric text throws
                // NumberFormatException, which buildBill reports.
                v = Long.class.getName().equals(item.getConstType()) ? (Object) Long.valueOf(item.getConstValue()) : item.getConstValue();
            } else if (StringUtils.isNotBlank(item.getExp())) {
                v = BillExpression.value(item.getExp(), bill, entry, row);
            } else if (item.getVchTplAgrss() != null) {
                for (VchTplAgrs agrs : item.getVchTplAgrss().getItems()) {
                    if (BillExpression.holds(agrs.getFilterSet(), bill, entry, row)) {
                        // Only all-digit ids become Long; any other id stays as text.
                        v = agrs.getAsstid() != null && agrs.getAsstid().matches("\\d+") ? (Object) Long.valueOf(agrs.getAsstid()) : agrs.getAsstid();
                        break;
                    }
                }
            }
            // Blank or null values add no key, so an item with no value is left out of the JSON.
            if (v != null && StringUtils.isNotBlank(v.toString())) {
                DynamicObject type = StringUtils.isBlank(item.getItemClass()) ? null : QueryServiceHelper.queryOne("bd_asstacttype",
                    "flexfield", new QFilter[]{new QFilter("id", "=", item.getItemClass())});
                // Key fallback: the type's flex field, then the item number, then the type id
                // itself.
                String key = type != null && StringUtils.isNotBlank(type.getString("flexfield")) ? type.getString("flexfield")
                    : StringUtils.isNotBlank(item.getItemNumber()) ? item.getItemNumber() : item.getItemClass();
                // BigDecimal is written as plain text so the JSON never holds exponent notation;
                // for example, 1E+3 becomes "1000".
                values.put(key, v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v);
            }
        }
        return values.isEmpty() ? null : JSON.toJSONString(values);
    }

    /**
     * A bill field's value when the setting names one; for a text with {field} parts, the text with
     * each part's value; else the setting's text.
     */
    static String explanation(String set, DynamicObject bill, String entry, DynamicObject row) {
        if (StringUtils.isBlank(set)) {
            return null;
        }
        // The text is treated as a template only when a } follows the first {; otherwise it goes
        // to the value lookup below.
        if (set.contains("{") && set.indexOf('}') > set.indexOf('{')) {
            Matcher m = Pattern.compile("\\{([^{}]+)\\}").matcher(set);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                Object part = BillExpression.value(m.group(1).trim(), bill, entry, row);
                // Replacements are quoted so $ and \ in values stay literal, and null parts become
                // empty; for example, "Paid {billno}" with billno "AR-7" gives "Paid AR-7".
                m.appendReplacement(out, Matcher.quoteReplacement(part == null ? "" : part.toString()));
            }
            return m.appendTail(out).toString();
        }
        // Otherwise the whole setting is tried as a value expression, and when that yields null
        // the setting's own text is used.
        Object v = AmountExpression.value(set.trim(), bill, entry, row);
        return v == null ? set : v.toString();
    }
}
