/*
 * Checks whether a general ledger voucher with a given id exists.
 */
package kd.fi.ai.formplugin.dao;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the general ledger vouchers.
 */
public class GlVoucherReader {
    private static final String GL_VOUCHER = "gl_voucher";

    public static boolean isExist(long voucherId) {
        // An id of 0 returns false without running a query.
        return voucherId != 0L && QueryServiceHelper.exists(GL_VOUCHER, new QFilter[]{new QFilter("id", "=", voucherId)});
    }
}
