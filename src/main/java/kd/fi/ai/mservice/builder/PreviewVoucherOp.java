/*
 * Bills are tried in the order the operation passes them. Each bill gets a template id from the
 * tempId option, the template is loaded from cache and its fxml is deserialized, and build fills a
 * new GLVoucher. The first bill whose voucher builds without an error message is written to the
 * cache and ends the method, so later bills are not looked at. Only when no bill succeeds are the
 * collected messages added to the operation result. build stops at the first problem and returns
 * it as text instead of throwing.
 */
package kd.fi.ai.mservice.builder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;

/**
 * The preview voucher operation of a source bill: builds, without saving anything, the voucher
 * that the template (option "tempId": bill id to template ids) makes of the first bill it can, with
 * accounts, directions and explanations taken as generation takes them, and leaves it in the
 * general ledger's app cache for the preview page (option "previewpageid"):
 * "accSys_&lt;page&gt;_perviewvoucher" the voucher, "_entityname" the bill type, "_billid" the bill.
 */
public class PreviewVoucherOp extends AbstractOperationServicePlugIn {
    /**
     * Entity name that the template id is loaded against.
     */
    private static final String VCH_TEMPLATE = "ai_vchtemplate";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Both options are read once for all bills; a blank tempId gives every bill the
        // missing-template message.
        String pageId = getOption().getVariableValue("previewpageid");
        String tempIds = getOption().getVariableValue("tempId");
        List<OperateErrorInfo> errors = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            Object templateId = templateId(tempIds, bill.getPkValue());
            // A bill with no template id skips the load and is treated as having no template.
            DynamicObject template = templateId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(templateId, VCH_TEMPLATE);
            String error;
            GLVoucher voucher = null;
            // A template with blank fxml is reported the same way as a missing one, since there is
            // nothing to deserialize.
            if (template == null || StringUtils.isBlank(template.getString("fxml"))) {
                error = "凭证模板不存在。";
            } else {
                voucher = new GLVoucher();
                error = build(voucher, template, VCHTemplate.deserializeFromString(template.getString("fxml"), null), bill);
            }
            if (error == null) {
                IAppCache cache = AppCache.get("gl");
                cache.put("accSys_" + pageId + "_perviewvoucher", SerializationUtils.toJsonString(voucher));
                cache.put("accSys_" + pageId + "_entityname", bill.getDataEntityType().getName());
                // The bill id is stored wrapped in brackets, so bill 1001 is stored as "[1001]".
                cache.put("accSys_" + pageId + "_billid", "[" + bill.getPkValue() + "]");
                return;
            }
            // The message is tied to the bill's primary key so the result shows which bill failed.
            errors.add(new OperateErrorInfo(error, bill.getPkValue()));
        }
        getOperationResult().getAllErrorOrValidateInfo().addAll(errors);
    }

    /**
     * tempId is a JSON object from bill id text to a list of template ids, and only the first id
     * in that list is used. For example, {"1001":[7,8]} gives 7 for bill 1001. A missing key, an
     * empty list or a value that is not a list gives null.
     */
    private static Object templateId(String tempIds, Object billId) {
        if (StringUtils.isBlank(tempIds)) {
            return null;
        }
        Object ids = JSON.parseObject(tempIds, Map.class).get(String.valueOf(billId));
        if (ids instanceof Collection && !((Collection<?>) ids).isEmpty()) {
            return ((Collection<?>) ids).iterator().next();
        }
        return null;
    }

    /** Fills the voucher from the template and the bill; returns why it cannot be built, or null. */
    private static String build(GLVoucher voucher, DynamicObject templateRow, VCHTemplate model, DynamicObject bill) {
        // The book is looked up by the template's creating org, not by the bill; if that org has
        // no book, the build ends here.
        long orgId = templateRow.getLong("createorg");
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id,booktype,curperiod,basecurrency",
            new QFilter[]{new QFilter("org", "=", orgId)});
        if (book == null) {
            return "核算组织没有账簿。";
        }
        voucher.setOrgId(orgId);
        voucher.setBookId(book.getLong("id"));
        voucher.setBookTypeId(book.getLong("booktype"));
        voucher.setPeriodId(book.getLong("curperiod"));
        voucher.setLocalcur(book.getLong("basecurrency"));
        voucher.setTemplateId(String.valueOf(templateRow.getPkValue()));
        // Only the first configured voucher type is used; without any, the type id stays 0.
        boolean noType = model.getVchTypesSet() == null || model.getVchTypesSet().getItems().isEmpty();
        voucher.setVchTypeId(noType ? 0L : model.getVchTypesSet().getItems().get(0).getVchGrpId());
        Object bizDate = bill.get("bizdate");
        // A bizdate that is missing or not a Date leaves both dates null; the booked date always
        // copies the business date.
        voucher.setBizDate(bizDate instanceof Date ? (Date) bizDate : null);
        voucher.setBookedDate(voucher.getBizDate());
        voucher.setDescription(bill.getString("billno"));
        // Running totals of every amount emitted, used for the balance check at the end.
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        for (VchTplBizGroup group : model.getBizGroups()) {
            for (int i = 0; i < group.getVchEntrys().size(); i++) {
                VchTplEntry tplEntry = group.getVchEntrys().get(i);
                String amountSet = tplEntry.getLocalAmountSet();
                // A blank local amount or the @autoCal marker falls back to the original amount
                // expression, so one expression then drives both amounts.
                if (StringUtils.isBlank(amountSet) || "@autoCal".equals(amountSet)) {
                    amountSet = tplEntry.getOriAmountSet();
                }
                String rowsEntry = AmountExpression.entryOf(bill, amountSet);
                List<DynamicObject> rows = new ArrayList<>();
                // A null entry name gives a single pass with a null row. Otherwise the template
                // entry yields one voucher entry for each row of that bill entry collection whose
                // amount is not zero.
                if (rowsEntry == null) {
                    rows.add(null);
                } else {
                    rows.addAll(bill.getDynamicObjectCollection(rowsEntry));
                }
                for (DynamicObject row : rows) {
                    BigDecimal amount = AmountExpression.evaluate(amountSet, bill, rowsEntry, row);
                    // Zero amounts are skipped before the account is resolved, so an entry without
                    // an account fails only if some row has a non-zero amount.
                    if (amount.signum() == 0) {
                        continue;
                    }
                    long account = BuildVchServiceImpl.account(tplEntry.getAcctsSet(), bill, rowsEntry, row);
                    if (account == 0L) {
                        // i + 1 counts within the current business group, so the row number
                        // restarts for each group.
                        return "凭证模板分录第" + (i + 1) + "行没有设置科目。";
                    }
                    String dc = BuildVchServiceImpl.direction(tplEntry, bill, rowsEntry, row);
                    if (dc == null) {
                        return "凭证模板分录第" + (i + 1) + "行没有符合条件的借贷方向。";
                    }
                    // Only "-1" means credit; any other non-null direction is booked as debit.
                    boolean isCredit = "-1".equals(dc);
                    GLVoucherEntry entry = new GLVoucherEntry();
                    entry.setAccountId(account);
                    entry.setDescription(BuildVchServiceImpl.explanation(tplEntry.getExplanationSet(), bill, rowsEntry, row));
                    // The original currency is the book's base currency and the local amounts copy
                    // the original ones, so the exchange rate keeps its default of one.
                    entry.setOriCurrencyId(voucher.getLocalcur());
                    entry.setOriDebit(isCredit ? BigDecimal.ZERO : amount);
                    entry.setOriCredit(isCredit ? amount : BigDecimal.ZERO);
                    entry.setLocalDebit(entry.getOriDebit());
                    entry.setLocalCredit(entry.getOriCredit());
                    voucher.getEntryRows().add(entry);
                    if (isCredit) {
                        credit = credit.add(amount);
                    } else {
                        debit = debit.add(amount);
                    }
                }
            }
        }
        // This is checked before balance, so a template whose amounts are all zero reports no
        // entries instead of passing as an empty balanced voucher.
        if (voucher.getEntryRows().isEmpty()) {
            return "凭证没有分录。";
        }
        // compareTo ignores scale, so 100.00 against 100 balances. Debit 100 against credit 90
        // returns a message showing both totals in plain notation.
        if (debit.compareTo(credit) != 0) {
            return "凭证借贷不平衡：借方" + debit.toPlainString() + "，贷方" + credit.toPlainString() + "。";
        }
        return null;
    }
}
