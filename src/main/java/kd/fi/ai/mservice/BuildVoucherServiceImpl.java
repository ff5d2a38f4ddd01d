package kd.fi.ai.mservice;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The voucher service of the app that other apps and web APIs call.
 */
public class BuildVoucherServiceImpl {
    private static final String[] VOUCHER_ENTITIES = {"gl_voucher"};

    /** The entity that holds the voucher with this id; null when none does. */
    public String getVoucherEntity(Object voucherId) {
        for (String entity : VOUCHER_ENTITIES) {
            if (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "=", voucherId)})) {
                return entity;
            }
        }
        return null;
    }
}
