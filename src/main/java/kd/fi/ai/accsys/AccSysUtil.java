package kd.fi.ai.accsys;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.PermissonType;

/**
 * Accounting orgs of the accounting system as the current user may reach them.
 */
public class AccSysUtil {
    private static final String APP_ID = "ai";

    /**
     * Ids of the accounting orgs in which the current user holds the permission on the entity;
     * disabled orgs only when asked for.
     */
    public static List<Long> getAcctOrgPkList(String entityId, boolean includeDisabled, PermissonType permType) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, APP_ID, entityId, permType.getPermId());
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("fisaccounting", "=", Boolean.TRUE));
        if (!includeDisabled) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        if (!perm.hasAllOrgPerm()) {
            List<Long> orgs = new ArrayList<>();
            if (perm.getHasPermOrgs().isEmpty()) {
                return orgs;
            }
            filters.add(new QFilter("id", "in", perm.getHasPermOrgs()));
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", filters.toArray(new QFilter[0]), "number")) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /** The org of the current session when it is among the orgs, else the first; 0 for none. */
    public static Long getDefaultAcctOrg(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return 0L;
        }
        long current = RequestContext.get().getOrgId();
        return orgIds.contains(current) ? current : orgIds.get(0);
    }

    /**
     * The org's book of the book type; book type 0 means the main book (book type of account type
     * "1"). Null when the org keeps no such book.
     */
    public static AccountBookInfo getBookFromAccSys(Long orgId, long bookTypeId) {
        QFilter type = bookTypeId == 0L ? new QFilter("bookstype.accounttype", "=", "1") : new QFilter("bookstype", "=", bookTypeId);
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id,org,bookstype,accounttable,periodtype",
            new QFilter[]{new QFilter("org", "=", orgId), type});
        if (book == null) {
            return null;
        }
        AccountBookInfo info = new AccountBookInfo();
        info.setId(book.getLong("id"));
        info.setOrgId(book.getLong("org"));
        info.setBookTypeId(book.getLong("bookstype"));
        info.setAccountTableId(book.getLong("accounttable"));
        info.setPeriodTypeId(book.getLong("periodtype"));
        return info;
    }

    /** The accounting orgs of getAcctOrgPkList as combo items: the org's name, its id as the value. */
    public static List<kd.bos.form.field.ComboItem> getAcctOrgComboItem(String entityId, boolean includeDisabled, PermissonType permType) {
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
        List<Long> ids = getAcctOrgPkList(entityId, includeDisabled, permType);
        if (ids.isEmpty()) {
            return items;
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", ids)}, "number")) {
            items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }

    /** The book types of the books that the orgs keep (gl_accountbook), in the order met. */
    public static List<Long> getBookTypeDataPermission(List<Long> orgIds) {
        List<Long> types = new ArrayList<>();
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "bookstype", new QFilter[]{new QFilter("org", "in", orgIds)}, "id")) {
            if (book.getLong("bookstype") != 0L && !types.contains(book.getLong("bookstype"))) {
                types.add(book.getLong("bookstype"));
            }
        }
        return types;
    }
}
