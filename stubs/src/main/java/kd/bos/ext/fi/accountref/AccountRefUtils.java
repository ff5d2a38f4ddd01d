// Stand-in for the host platform (kd.bos.ext): account versions. An account (bd_accountview) may
// have several versions with the same masterid, each valid from its startdate to its enddate; the
// version for a voucher is the one valid at the period's begindate.
package kd.bos.ext.fi.accountref;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class AccountRefUtils {
    public static DynamicObject getCurAccountForDap(AccountVersionReplaceParam param) {
        DynamicObject account = param.getAccount();
        Date date = param.getPeriod() == null ? null : param.getPeriod().getDate("begindate");
        if (date == null) {
            return account;
        }
        for (DynamicObject version : QFilter.select("bd_accountview", new QFilter("masterid", "=", param.getMasterId()))) {
            Date start = version.getDate("startdate");
            Date end = version.getDate("enddate");
            if ((start == null || !start.after(date)) && (end == null || end.after(date))) {
                return Store.copy(version);
            }
        }
        return account;
    }
}
