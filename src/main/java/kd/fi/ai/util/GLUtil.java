/*
 * Turns objects into text and back through SerializationUtils so they can pass between forms, and
 * lists the accounting dimension types an org may use.
 */
package kd.fi.ai.util;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 总账相关的公共方法
 */
public class GLUtil {

    /** 对象序列化为文字，用于在界面之间传递。 */
    public static String toSerializedString(Object value) {
        return SerializationUtils.serializeToBase(value);
    }

    /** toSerializedString 的逆过程。 */
    public static Object fromSerializedString(String text) {
        return SerializationUtils.deSerializeFromBase(text);
    }

    /** The ids of the accounting dimension types (bd_asstacttype) that the org may use. */
    public static java.util.List<Long> getAssistPKByOrg(Long orgId) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        kd.bos.orm.query.QFilter usable = kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter("bd_asstacttype", orgId);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bd_asstacttype", "id",
            usable == null ? new kd.bos.orm.query.QFilter[0] : new kd.bos.orm.query.QFilter[]{usable})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
