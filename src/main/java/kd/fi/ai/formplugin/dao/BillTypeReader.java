package kd.fi.ai.formplugin.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the bill types that vouchers can be generated from.
 */
public class BillTypeReader {
    private static final String ENTITY_OBJECT = "bos_entityobject";

    /** The bill form entities flagged for vouchers, narrowed by the filter when one is given, by number. */
    public static DynamicObjectCollection loadBillTypeCollection(String algoKey, QFilter filter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("modeltype", "=", "BillFormModel"));
        filters.add(new QFilter("voucher", "=", Boolean.TRUE));
        if (filter != null) {
            filters.add(filter);
        }
        return QueryServiceHelper.query(algoKey, ENTITY_OBJECT, "id,number,name,bizappid", filters.toArray(new QFilter[0]), "number");
    }
}
