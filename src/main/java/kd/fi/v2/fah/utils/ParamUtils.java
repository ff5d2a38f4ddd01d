package kd.fi.v2.fah.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads the app parameters of the accounting integration app.
 */
public class ParamUtils {
    private static final String APP_ID = "ai";

    /** Whether business vouchers are shown in the new client. */
    public static boolean isNewClientOfBizVoucher() {
        Object value = getAppParam("newclientofbizvoucher");
        return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    /** The ids of the menus of the old client, from the comma-separated parameter. */
    public static Set<String> getOldMenuIds() {
        Set<String> ids = new LinkedHashSet<>();
        Object value = getAppParam("oldmenuids");
        if (value != null) {
            for (String id : value.toString().split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    /** How many bills a result page lists at most before it sends the user to the full list (default 100). */
    public static int getViewMoreMaxCount() {
        Object value = getAppParam("viewmoremaxcount");
        return value == null || value.toString().trim().isEmpty() ? 100 : Integer.parseInt(value.toString().trim());
    }

    private static Object getAppParam(String name) {
        return SystemParamServiceHelper.getAppParameter(APP_ID, null, 0L, name);
    }
}
