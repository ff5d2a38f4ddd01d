package kd.fi.ai.mservice.builder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.ai.mservice.service.MergeGLVoucherServiceUtil;

/**
 * Builds the general ledger vouchers of a scheme. For each book and each bill of its source bills
 * it takes the first template allowed for the bill, computes one voucher entry per template entry
 * (per row of the bill entry the amount is taken from), with the template's account, direction,
 * amount and explanation, and checks that debit and credit balance. A bill that already has a
 * voucher in the book is refused. Single vouchers are saved at once; vouchers that gather several
 * bills wait in the scheme's memory task until they are merged. Every bill gets a build report row.
 */
public class BuildVchServiceImpl implements BuildVchService {
    private static final String VCH_TEMPLATE = "ai_vchtemplate";
    private static final String TASK_COUNT = "taskCount";
    private static final String TASK_DONE_COUNT = "taskDoneCount";

    @Override
    public String BuildVoucher(BuildVchScheme scheme) {
        String transId = StringUtils.isBlank(scheme.getTransId()) ? UUID.randomUUID().toString() : scheme.getTransId();
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.aiBuildVchWizard);
        String asyncId = scheme.getAsyncId();
        int taskCount = 0;
        for (SelectedAcctBook book : scheme.getSelectedBooks()) {
            for (SelectedSourceBill bills : book.getSelectedSourceBills()) {
                taskCount += bills.getBillIds().size();
            }
        }
        if (asyncId != null) {
            cache.put(asyncId + TASK_COUNT, String.valueOf(taskCount));
        }
        int done = 0;
        for (SelectedAcctBook book : scheme.getSelectedBooks()) {
            DynamicObject acctBook = BusinessDataServiceHelper.loadSingleFromCache(book.getBookId(), "gl_accountbook");
            for (SelectedSourceBill bills : book.getSelectedSourceBills()) {
                List<JSONObject> templates = loadTemplates(bills.getTemplateIds());
                for (Object billId : bills.getBillIds()) {
                    buildBill(scheme.getGvMemory(), book, acctBook, bills, templates, billId);
                    done++;
                    if (asyncId != null) {
                        cache.put(asyncId + TASK_DONE_COUNT, String.valueOf(done));
                    }
                }
            }
        }
        return transId;
    }

    /** The templates' stored JSON, each with its id, in the order given. */
    private static List<JSONObject> loadTemplates(List<Long> templateIds) {
        List<JSONObject> templates = new ArrayList<>();
        for (Long id : templateIds) {
            DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(id, VCH_TEMPLATE);
            if (row != null && StringUtils.isNotBlank(row.getString("fxml"))) {
                JSONObject template = JSON.parseObject(row.getString("fxml"));
                template.put("id", id);
                templates.add(template);
            }
        }
        return templates;
    }

    private void buildBill(GenVoucherMemoryMergeTask memory, SelectedAcctBook book, DynamicObject acctBook,
                           SelectedSourceBill bills, List<JSONObject> templates, Object billId) {
        String entity = bills.getEntityNumber();
        long id = Long.parseLong(billId.toString());
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(id, entity);
        if (bill == null) {
            MergeGLVoucherServiceUtil.writeReport(entity, id, null, 0L, 0L, "单据不存在。");
            return;
        }
        String billNo = bill.getString("billno");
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
        JSONObject template = templates.get(0);
        long templateId = template.getLongValue("id");
        DynamicObject voucher = newVoucher(book, acctBook, template, bill, templateId);
        String error = addEntries(voucher, template, bill);
        if (error != null) {
            MergeGLVoucherServiceUtil.writeReport(entity, id, billNo, 0L, templateId, error);
            return;
        }
        DynamicObject tracker = new DynamicObject(EntityMetadataCache.getDataEntityType(MergeGLVoucherServiceUtil.DAP_TRACKER));
        tracker.set("billtype", entity);
        tracker.set("sourcebillid", id);
        tracker.set("sourcebillno", billNo);
        tracker.set("book", book.getBookId());
        tracker.set("vchtemplateid", templateId);
        List<DynamicObject> trackers = new ArrayList<>();
        trackers.add(tracker);
        String entryOrder = template.getString("entryOrder");
        GLVoucherUnionType union = bills.getUnionType();
        if (memory == null || union == null || union == GLVoucherUnionType.Single) {
            MergeGLVoucherServiceUtil.sortEntries(voucher.getDynamicObjectCollection(MergeGLVoucherServiceUtil.ENTRIES), entryOrder);
            MergeGLVoucherServiceUtil.saveVoucher(voucher, entity, trackers,
                memory == null ? new LinkedHashMap<>() : memory.getGlVoucher_seq_entry());
            return;
        }
        StringBuilder key = new StringBuilder().append(book.getBookId()).append('|').append(book.getPeriodId())
            .append('|').append(voucher.getLong("vouchertype")).append('|').append(templateId);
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
        return voucher == null ? null : voucher.getString("billno");
    }

    private static DynamicObject newVoucher(SelectedAcctBook book, DynamicObject acctBook, JSONObject template,
                                            DynamicObject bill, long templateId) {
        DynamicObject voucher = new DynamicObject(EntityMetadataCache.getDataEntityType(MergeGLVoucherServiceUtil.GL_VOUCHER));
        voucher.set("org", acctBook == null ? book.getBizOrgId() : acctBook.getLong("org"));
        voucher.set("book", book.getBookId());
        voucher.set("period", book.getPeriodId());
        JSONObject types = template.getJSONObject("vchTypesSet");
        JSONArray typeItems = types == null ? null : types.getJSONArray("items");
        voucher.set("vouchertype", typeItems == null || typeItems.isEmpty() ? 0L : typeItems.getJSONObject(0).getLongValue("vchGrpId"));
        Object bizDate = bill.get("bizdate");
        voucher.set("bizdate", bizDate instanceof Date ? bizDate : new Date());
        voucher.set("sourcebill", bill.getDataEntityType().getName());
        voucher.set("vchtemplate", templateId);
        return voucher;
    }

    /** Adds the voucher's entries; returns why it cannot be built, or null. */
    private static String addEntries(DynamicObject voucher, JSONObject template, DynamicObject bill) {
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection(MergeGLVoucherServiceUtil.ENTRIES);
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        JSONArray groups = template.getJSONArray("bizGroups");
        int tplSeq = 0;
        for (int g = 0; groups != null && g < groups.size(); g++) {
            JSONArray tplEntries = groups.getJSONObject(g).getJSONArray("vchEntrys");
            for (int i = 0; tplEntries != null && i < tplEntries.size(); i++) {
                JSONObject tplEntry = tplEntries.getJSONObject(i);
                tplSeq++;
                JSONObject accts = tplEntry.getJSONObject("acctsSet");
                long account = accts == null ? 0L : accts.getLongValue("constid");
                if (account == 0L) {
                    return "凭证模板分录第" + (i + 1) + "行没有设置科目。";
                }
                JSONObject dcs = tplEntry.getJSONObject("dcs");
                JSONArray dcItems = dcs == null ? null : dcs.getJSONArray("items");
                String dc = dcItems == null || dcItems.isEmpty() ? "1" : dcItems.getJSONObject(0).getString("dc");
                String amountSet = tplEntry.getString("localAmountSet");
                if (StringUtils.isBlank(amountSet) || "@autoCal".equals(amountSet)) {
                    amountSet = tplEntry.getString("oriAmountSet");
                }
                String rowsEntry = AmountExpression.entryOf(bill, amountSet);
                List<DynamicObject> rows = new ArrayList<>();
                if (rowsEntry == null) {
                    rows.add(null);
                } else {
                    rows.addAll(bill.getDynamicObjectCollection(rowsEntry));
                }
                for (DynamicObject row : rows) {
                    BigDecimal amount = AmountExpression.evaluate(amountSet, bill, rowsEntry, row);
                    if (amount.signum() == 0) {
                        continue;
                    }
                    DynamicObject entry = entries.addNew();
                    entry.set("account", account);
                    entry.set("entrydc", dc);
                    entry.set("edescription", explanation(tplEntry.getString("explanationSet"), bill, rowsEntry, row));
                    entry.set("debitlocal", "-1".equals(dc) ? BigDecimal.ZERO : amount);
                    entry.set("creditlocal", "-1".equals(dc) ? amount : BigDecimal.ZERO);
                    entry.set("needmerge", tplEntry.getBooleanValue("needMerge"));
                    entry.set("tplseq", tplSeq);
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
        if (debit.compareTo(credit) != 0) {
            return "凭证借贷不平衡：借方" + debit.toPlainString() + "，贷方" + credit.toPlainString() + "。";
        }
        return null;
    }

    /** A bill field's value when the setting names one, else the setting's text. */
    private static String explanation(String set, DynamicObject bill, String entry, DynamicObject row) {
        if (StringUtils.isBlank(set)) {
            return null;
        }
        Object v = AmountExpression.value(set.trim(), bill, entry, row);
        return v == null ? set : v.toString();
    }
}
