package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The voucher templates an accounting org may use.
 */
public class EventVchTemplateUtil {

    /** The ids of the enabled templates of the entity that the org created; a list the caller may add to. */
    public static List<Long> getTemplate(Long acctOrgId, String templateEntity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(templateEntity, "id",
            new QFilter[]{new QFilter("createorg", "=", acctOrgId), new QFilter("enable", "!=", "0")})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
