package kd.fi.v2.fah.constant;

import kd.bos.db.DBRoute;

/**
 * Common constants of the accounting hub.
 */
public class FAHCommonConstant {
    /** Database route of the accounting integration tables (t_ai_*). */
    public static final DBRoute AI = DBRoute.of("ai");
    /** Database route of the finance tables (t_fah_*). */
    public static final DBRoute FI = DBRoute.of("fi");
    /** The preset value mapping group that holds the groups of accounting purposes. */
    public static final Long GROUP_ACCOUNTING_PURPOSES = 1000001L;
}
