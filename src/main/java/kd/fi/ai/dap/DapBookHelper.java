package kd.fi.ai.dap;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AcctBook;
import kd.fi.ai.AppBookConfig;
import kd.fi.ai.util.AccSysConfigsReader;

/**
 * Finds the accounting books a bill's vouchers go into: through the bill's orgs (the org's own
 * main book and those of the accounting orgs it is related to) and through the bill's business
 * book. What it finds is kept in the two caches it was given.
 */
public class DapBookHelper {
    private final Map<String, Set<AcctBook>> bizBook2AcctBookCache;
    private final Map<Long, Set<AcctBook>> acctOrg2acctOrgCache;

    public DapBookHelper(Map<String, Set<AcctBook>> bizBook2AcctBookCache, Map<Long, Set<AcctBook>> acctOrg2acctOrgCache) {
        this.bizBook2AcctBookCache = bizBook2AcctBookCache;
        this.acctOrg2acctOrgCache = acctOrg2acctOrgCache;
    }

    /** The accounting books of one bill, from its org fields and its business book field. */
    public Set<AcctBook> getSingleBillAcctBook(String entity, List<String> bizOrgFields, String bookField,
                                               String bookTypeField, DynamicObject bill) {
        Set<AcctBook> books = new LinkedHashSet<>();
        for (String orgField : bizOrgFields) {
            long orgId = idOf(bill.get(orgField));
            if (orgId != 0L) {
                books.addAll(acctOrg2acctOrgCache.computeIfAbsent(orgId, DapBookHelper::acctBooksOfOrg));
            }
        }
        if (StringUtils.isNotBlank(bookField)) {
            long bizBookId = idOf(bill.get(bookField));
            if (bizBookId != 0L) {
                books.addAll(bizBook2AcctBookCache.computeIfAbsent(entity + "|" + bizBookId, k -> acctBooksOfBizBook(entity, bizBookId)));
            }
        }
        return books;
    }

    private static Set<AcctBook> acctBooksOfOrg(Long orgId) {
        Set<Long> acctOrgs = new LinkedHashSet<>();
        acctOrgs.add(orgId);
        for (DynamicObject rel : AccSysConfigsReader.getAccOrgFromBizOrg(orgId)) {
            acctOrgs.add(rel.getLong("toorg"));
        }
        return acctBooks(new QFilter("org", "in", acctOrgs));
    }

    private static Set<AcctBook> acctBooksOfBizBook(String entity, long bizBookId) {
        AppBookConfig config = DapCache.appConfig.get(DapCache.getBillEntityAppNumber(entity));
        if (config == null || StringUtils.isBlank(config.bookEntity)) {
            return new LinkedHashSet<>();
        }
        Set<Long> acctBookIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(config.bookEntity, "acctbook",
            new QFilter[]{new QFilter("id", "=", bizBookId)})) {
            acctBookIds.add(row.getLong("acctbook"));
        }
        return acctBookIds.isEmpty() ? new LinkedHashSet<>() : acctBooks(new QFilter("id", "in", acctBookIds));
    }

    /** The accounting books that the filter picks. */
    private static Set<AcctBook> acctBooks(QFilter filter) {
        Set<AcctBook> books = new LinkedHashSet<>();
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "id,org,bookstype", new QFilter[]{filter})) {
            books.add(new AcctBook(book.getLong("id"), book.getLong("org"), book.getLong("bookstype")));
        }
        return books;
    }

    /** The business books of the bill's app that are kept in the accounting book ("acctbook"). */
    public static Set<Long> getBizBooks(String entity, long acctBookId) {
        Set<Long> ids = new HashSet<>();
        AppBookConfig config = DapCache.appConfig.get(DapCache.getBillEntityAppNumber(entity));
        if (config == null || StringUtils.isBlank(config.bookEntity)) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query(config.bookEntity, "id",
            new QFilter[]{new QFilter("acctbook", "=", acctBookId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static long idOf(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v.toString()) ? 0L : Long.parseLong(v.toString());
    }
}
