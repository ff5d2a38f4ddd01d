/*
 * Turns one queue message into one voucher build. onMessage reads the bill type and ids, then
 * buildScheme loads the bills and groups them by accounting book: newBook creates a book, with its
 * org and current period, the first time a book is met. templateIds then picks the book's
 * templates once all its bills are known. build locks the bills, trims every book to the locked
 * ones, runs the build service and the voucher merge, and releases the locks in a finally block.
 */
package kd.fi.ai.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.AcctBook;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.dap.DapBookHelper;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.BuildVchServiceImpl;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.builder.SelectedSourceBill;
import kd.fi.ai.mservice.service.MergeGLVoucherServiceUtil;
import kd.fi.ai.mservice.service.helper.SelectTemplateUtil;
import kd.fi.ai.util.EventVchTemplateUtil;

/**
 * Takes the messages of the voucher generation queue ({"billtype": ..., "ids": [...]}, sent by
 * BuildVoucherMqUtil) and builds the vouchers of those bills: into the current period of each
 * accounting book of the bills' org, each bill on its own, with the enabled templates of the bill
 * type that the book's org may use.
 */
public class BuildVoucherConsumer implements MessageConsumer {
    private static final Log log = LogFactory.getLog(BuildVoucherConsumer.class);
    private static final String ORG_FIELD = "org";

    @Override
    public void onMessage(Object message, String messageId) {
        JSONObject body = JSON.parseObject(String.valueOf(message));
        String billType = body.getString("billtype");
        JSONArray ids = body.getJSONArray("ids");
        // A message without a bill type or ids is dropped before anything is loaded or locked.
        if (StringUtils.isBlank(billType) || ids == null || ids.isEmpty()) {
            return;
        }
        BuildVchScheme scheme = buildScheme(billType, ids);
        // Books are only added for bills that map to a book, so an empty scheme means no loaded
        // bill reached one.
        if (scheme.getSelectedBooks().isEmpty()) {
            log.info("message " + messageId + ": no accounting book for the bills " + ids + " of " + billType);
            return;
        }
        build(scheme, billType);
    }

    /** One scheme with a book per accounting book of the bills' orgs, each with the bills of its orgs. */
    private static BuildVchScheme buildScheme(String billType, Collection<Object> ids) {
        BuildVchScheme scheme = new BuildVchScheme();
        scheme.setTransId(UUID.randomUUID().toString());
        scheme.setBuildType("C");
        DapBookHelper bookHelper = new DapBookHelper(scheme.getBizBook2AcctBookCache(), scheme.getAcctOrg2acctOrgCache());
        // Keyed by AcctBook, so bills of the same book are merged through its equals/hashCode;
        // insertion order keeps books in the order they were first met.
        Map<AcctBook, SelectedAcctBook> books = new LinkedHashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(billType, "id," + ORG_FIELD,
            new QFilter[]{new QFilter("id", "in", new ArrayList<>(ids))}, "id")) {
            // A bill that maps to several books is added to each. A book's org and period come
            // from the first bill that reached it, because newBook only runs when the book is
            // absent.
            for (AcctBook acctBook : bookHelper.getSingleBillAcctBook(billType, List.of(ORG_FIELD), null, null, bill)) {
                SelectedAcctBook book = books.computeIfAbsent(acctBook, k -> newBook(billType, bill, acctBook));
                // newBook adds exactly one SelectedSourceBill to each book, which is why index 0
                // is used here and in build.
                book.getSelectedSourceBills().get(0).getBillIds().add(bill.getPkValue());
            }
        }
        for (Map.Entry<AcctBook, SelectedAcctBook> book : books.entrySet()) {
            SelectedSourceBill bills = book.getValue().getSelectedSourceBills().get(0);
            // Templates are chosen after the loop because templateIds needs the book's full set of
            // bill ids.
            bills.setTemplateIds(templateIds(billType, bills.getBillIds(), book.getKey()));
            scheme.getSelectedBooks().add(book.getValue());
        }
        return scheme;
    }

    private static SelectedAcctBook newBook(String billType, DynamicObject bill, AcctBook acctBook) {
        SelectedAcctBook book = new SelectedAcctBook();
        Object org = bill.get(ORG_FIELD);
        // The org field may hold a loaded object or a bare id; either way it is read as a number
        // through its string form.
        book.setBizOrgId(Long.parseLong(String.valueOf(org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org)));
        book.setBookId(acctBook.getBookId());
        DynamicObject row = QueryServiceHelper.queryOne("gl_accountbook", "curperiod",
            new QFilter[]{new QFilter("id", "=", acctBook.getBookId())});
        // A book id not found in gl_accountbook gets period 0.
        book.setPeriodId(row == null ? 0L : row.getLong("curperiod"));
        book.setCoverGLVoucher(false);
        SelectedSourceBill bills = new SelectedSourceBill();
        bills.setEntityNumber(billType);
        bills.setUnionType(GLVoucherUnionType.Single);
        book.getSelectedSourceBills().add(bills);
        return book;
    }

    /**
     * The enabled templates of the bill type for the book's type (or for no book type) that the
     * book's accounting org may use; those the org created first.
     */
    private static List<Long> templateIds(String billType, Set<Object> billIds, AcctBook book) {
        long acctOrgId = book.getOrgId();
        List<Long> orgTemplates = EventVchTemplateUtil.getTemplate(acctOrgId, "ai_vchtemplate");
        // The org's own template list is extended with the ids the base data filter allows the org
        // to use, but only when that filter value is a collection. Duplicate ids are harmless
        // under the "in" filter.
        Object shared = BaseDataServiceHelper.getBaseDataIdInFilter("ai_vchtemplate", acctOrgId).getValue();
        if (shared instanceof Collection) {
            for (Object id : (Collection<?>) shared) {
                orgTemplates.add(Long.valueOf(id.toString()));
            }
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("fsourcebill", "=", billType));
        filters.add(new QFilter("enable", "!=", "0"));
        filters.add(new QFilter("id", "in", orgTemplates));
        // Matches templates whose book types include this book's type, and also templates with no
        // book type at all.
        filters.add(new QFilter("booktype.fbasedataid.masterid", "in", new Long[]{book.getBookTypeId()})
            .or(new QFilter("booktype.fbasedataid", "is null", null)));
        // Templates created by the accounting org go to the front, and all others go to the back.
        // For example, a query order of A (another org), B (own), C (own) gives [C, B, A]: own
        // templates come first, in reverse query order.
        Deque<Long> ids = new LinkedList<>();
        for (VCHTemplate t : SelectTemplateUtil.getTemplateToList(billType, billIds, filters)) {
            if (Objects.equals(t.getCreateOrgId(), acctOrgId)) {
                ids.addFirst(t.getId());
            } else {
                ids.addLast(t.getId());
            }
        }
        return new ArrayList<>(ids);
    }

    /** Builds the vouchers of the bills it can lock; the others are being worked on elsewhere. */
    private static void build(BuildVchScheme scheme, String billType) {
        // A set, so a bill that sits in several books is locked only once.
        Set<Object> billIds = new LinkedHashSet<>();
        for (SelectedAcctBook book : scheme.getSelectedBooks()) {
            billIds.addAll(book.getSelectedSourceBills().get(0).getBillIds());
        }
        // Only the ids actually acquired come back; bills locked elsewhere are left out of this
        // build.
        Set<Object> locked = MutexRequireUtil.requireMutex(billIds, billType);
        try {
            Set<Long> lockedIds = new HashSet<>();
            for (Object id : locked) {
                // locked keeps the original id objects so that retainAll below matches the books'
                // entries; this Long copy is what the memory task takes.
                lockedIds.add(Long.parseLong(id.toString()));
            }
            for (SelectedAcctBook book : scheme.getSelectedBooks()) {
                // Each book keeps only the bills this message holds the lock on.
                book.getSelectedSourceBills().get(0).getBillIds().retainAll(locked);
            }
            GenVoucherMemoryMergeTask memory = new GenVoucherMemoryMergeTask(UUID.randomUUID().toString(), lockedIds, billType);
            scheme.setGvMemory(memory);
            new BuildVchServiceImpl().BuildVoucher(scheme);
            // The merge runs after BuildVoucher and reads what the memory task collected during
            // the build.
            MergeGLVoucherServiceUtil.mergeGLVouchers(memory.getCurr_task_needMergeVoucher(), billType,
                memory.getVch_tpl_entry_sort(), memory.getTrackersNotToSave(), memory.getGlVoucher_seq_entry());
        } finally {
            // Releases exactly the acquired set, even when building throws. An empty set returns
            // at once.
            MutexRequireUtil.batchReleaseForScheme(locked, billType);
        }
    }
}
