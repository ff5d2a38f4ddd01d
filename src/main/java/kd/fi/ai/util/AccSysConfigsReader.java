package kd.fi.ai.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the accounting system: which accounting org a business unit keeps its books in
 * (bd_accsysorgrel: fromorg, toorg) and the main book of an accounting org.
 */
public class AccSysConfigsReader {
    private static final String ORG_RELATION = "bd_accsysorgrel";

    /** The relation rows of the business unit, each with its accounting org in "toorg". */
    public static DynamicObjectCollection getAccOrgFromBizOrg(long bizOrgId) {
        return QueryServiceHelper.query(ORG_RELATION, "id,fromorg,toorg", new QFilter[]{new QFilter("fromorg", "=", bizOrgId)}, "id");
    }

    /** The main book (book type of account type "1") of the accounting org, or null. */
    public static DynamicObject getBookFromAccSys(long acctOrgId) {
        return BusinessDataServiceHelper.loadSingle("gl_accountbook", "id,curperiod",
            new QFilter[]{new QFilter("org", "=", acctOrgId), new QFilter("bookstype.accounttype", "=", "1")});
    }
}
