package kd.fi.v2.fah.dao.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Reads base data as an org may use it.
 */
public class SysBasePropDataDaoImpl {

    /** The rows of the entity that the org may use and that pass the filters. */
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, String selectFields, QFilter[] filters) {
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        QFilter usable = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
        if (usable != null) {
            all.add(usable);
        }
        return QueryServiceHelper.query(entity, selectFields, all.toArray(new QFilter[0]));
    }

    /** The full objects of the entity that the org may use and that pass the filters. */
    public static DynamicObject[] queryBaseDataObjects(String entity, Long orgId, String selectFields, QFilter[] filters) {
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        QFilter usable = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
        if (usable != null) {
            all.add(usable);
        }
        return BusinessDataServiceHelper.load(entity, selectFields, all.toArray(new QFilter[0]));
    }
}
