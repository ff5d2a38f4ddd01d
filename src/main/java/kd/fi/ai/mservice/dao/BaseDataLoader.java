/*
 * Loads accounts, organizations and dimension-combination ids for voucher building. Accounts and
 * organizations are cached in the build context's map under keys made of the entity name and the
 * id, so each is looked up at most once per context. Misses are cached too, as objects without
 * number or name. Lookups by account number are not cached themselves but resolve through the
 * cached load by id.
 */
package kd.fi.ai.mservice.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AccountView;
import kd.fi.ai.Org;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;

/**
 * 凭证生成读取的基础资料：科目、组织、核算维度组合。读过的放在生成上下文的缓存里。
 */
public class BaseDataLoader {
    private static final String ACCOUNT = "bd_accountview";
    private static final String ASSIST = "gl_assist";

    /** 按 id 取科目；没有该科目时返回 id 为 0 的科目 */
    public static AccountView loadAccount(IBuildVchContext ctx, long accountId) {
        String key = ACCOUNT + "#" + accountId;
        Map<String, Object> cache = ctx.getBaseDataCache();
        AccountView view = (AccountView) cache.get(key);
        if (view == null) {
            // Id 0 skips the query, and an id with no record gives the same empty view; caching
            // that view keeps a missing account from being queried again.
            DynamicObject account = accountId == 0L ? null : BusinessDataServiceHelper.loadSingle(accountId, ACCOUNT);
            view = account == null ? new AccountView() : toView(account);
            cache.put(key, view);
        }
        return view;
    }

    /**
     * 按编码取组织可用的科目：科目表为 tableId、在 date 有效（startdate ≤ date < enddate，空为不限）；
     * 没有时为 null
     */
    public static AccountView loadAccountByNumAndOrg(IBuildVchContext ctx, String number, Long orgId, Long tableId, Date date) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("number", "=", number));
        // A null or 0 table id leaves the account table unfiltered.
        if (tableId != null && tableId != 0L) {
            filters.add(new QFilter("accounttable", "=", tableId));
        }
        DynamicObjectCollection rows = SysBasePropDataDaoImpl.queryBaseData(ACCOUNT, orgId, "id,startdate,enddate", filters.toArray(new QFilter[0]));
        for (DynamicObject row : rows) {
            Date start = row.getDate("startdate");
            Date end = row.getDate("enddate");
            // The first row in date wins, in the order the query returns them; a row ending on the
            // date is excluded, one starting on it is included, and a null date accepts every row.
            if (date == null || (start == null || !start.after(date)) && (end == null || end.after(date))) {
                return loadAccount(ctx, row.getLong("id"));
            }
        }
        return null;
    }

    public static Org loadOrg(IBuildVchContext ctx, long orgId) {
        String key = "bos_org#" + orgId;
        Org org = (Org) ctx.getBaseDataCache().get(key);
        if (org == null) {
            DynamicObject row = QueryServiceHelper.queryOne("bos_org", "id,number,name", new QFilter("id", "=", orgId).toArray());
            // An organization with no row keeps its id with a null number and name, and that is
            // cached too.
            org = row == null ? new Org(orgId, null, null) : new Org(orgId, row.getString("number"), row.getString("name"));
            ctx.getBaseDataCache().put(key, org);
        }
        return org;
    }

    /**
     * 核算维度组合的 id：gl_assist 中 flexvalue 与这组弹性域数据相同的一行（按弹性域字段排序，
     * 写作“字段=值;字段=值”）；没有这个组合时为 0
     */
    public static Long loadGrpID(IBuildVchContext ctx, FlexEntireData flexData) {
        String value = flexValue(flexData);
        // No flex data means no combination, so the query is skipped.
        if (value.isEmpty()) {
            return 0L;
        }
        DynamicObject row = QueryServiceHelper.queryOne(ASSIST, "id", new QFilter("flexvalue", "=", value).toArray());
        return row == null ? 0L : row.getLong("id");
    }

    static String flexValue(FlexEntireData flexData) {
        List<String> parts = new ArrayList<>();
        for (FlexEntireData.FlexData data : flexData.getFlexDatas()) {
            parts.add(data.getPropId() + "=" + data.getValue());
        }
        // Sorting makes the key independent of the order the flex data was added, so entries y=2
        // and x=5 give x=5;y=2.
        parts.sort(null);
        return String.join(";", parts);
    }

    private static AccountView toView(DynamicObject account) {
        AccountView view = new AccountView();
        view.setId(account.getLong("id"));
        view.setNumber(account.getString("number"));
        view.setLongNumber(account.getString("longnumber"));
        view.setOrgid(refId(account.get("createorg")));
        view.setAcctTableId(refId(account.get("accounttable")));
        view.setIsleft(account.getBoolean("isleaf"));
        // The check-item entry is read only when the account's type declares it.
        DynamicObjectCollection checkItems = account.getDataEntityType().getProperty("checkitementry") == null ? null
            : account.getDynamicObjectCollection("checkitementry");
        if (checkItems != null) {
            for (DynamicObject checkItem : checkItems) {
                DynamicObject type = checkItem.getDynamicObject("asstactitem");
                // Dimension types without a flex field are skipped.
                if (type != null && type.getString("flexfield") != null) {
                    view.getAsstactitemFlexFields().add(type.getString("flexfield"));
                }
            }
        }
        return view;
    }

    private static long refId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // A reference is reduced to its primary key; null gives 0, and a key whose text is not a
        // number makes Long.parseLong throw.
        return value == null ? 0L : Long.parseLong(value.toString());
    }
}
