package kd.fi.ai.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Sets the values of a voucher's expand (extension) header fields, as the template computed them.
 */
public class SetExpandFieldValueUtil {
    /**
     * Sets each value whose key is a head field of the voucher: a text for a base data field is
     * the number of the base data (looked up in the org's base data), a date may come as
     * "yyyy-MM-dd" text or milliseconds. Keys that are not fields are skipped.
     */
    public static void setExpandFieldValue(DynamicObject voucher, Map<String, Object> values, long orgId) {
        if (values == null) {
            return;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            DynamicProperty p = voucher.getDataEntityType().getProperty(e.getKey());
            if (p == null || p.getItemType() != null) {
                continue;
            }
            Object value = e.getValue();
            if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
                BasedataProp baseProp = (BasedataProp) p;
                Object id = value;
                if (value instanceof String) {
                    QFilter numberFilter = new QFilter(baseProp.getNumberProp(), "=", value);
                    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(baseProp.getBaseEntityId(), orgId);
                    List<Object> ids = QueryServiceHelper.queryPrimaryKeys(baseProp.getBaseEntityId(),
                        orgFilter == null ? numberFilter.toArray() : new QFilter[]{numberFilter, orgFilter}, null, 1);
                    id = ids.isEmpty() ? null : ids.get(0);
                }
                voucher.set(e.getKey(), id == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, baseProp.getBaseEntityId()));
            } else if (Date.class.equals(p.getPropertyType()) && value != null && !(value instanceof Date)) {
                voucher.set(e.getKey(), value instanceof Number ? new Date(((Number) value).longValue()) : parse(value.toString()));
            } else {
                voucher.set(e.getKey(), value);
            }
        }
    }

    private static Date parse(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
