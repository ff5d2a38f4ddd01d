// Stand-in for the host platform (kd.bos): an app's parameters. They are stored rows of the entity
// "bos_appparameter" (appid, org, name, value); a row with org 0 holds the value for every org.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DynamicObjectUtil;

public class SystemParamServiceHelper {
    public static final String PARAMETERS = "bos_appparameter";

    /** The parameter's value for the org, else its value for every org; null when none is set. */
    public static Object getAppParameter(String appId, Long viewType, Long orgId, String paramName) {
        Object common = null;
        for (DynamicObject row : QFilter.select(PARAMETERS, new QFilter("appid", "=", appId), new QFilter("name", "=", paramName))) {
            long org = DynamicObjectUtil.toLong(row.get("org"));
            if (orgId != null && org == orgId) {
                return row.get("value");
            }
            if (org == 0L) {
                common = row.get("value");
            }
        }
        return common;
    }
}
