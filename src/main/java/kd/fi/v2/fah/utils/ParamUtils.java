package kd.fi.v2.fah.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads the app parameters of the accounting integration app.
 */
public class ParamUtils {
    private static final String APP_ID = "ai";
    private static final String NEW_CLIENT = "isnewclient";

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

    /**
     * Whether external data is modelled the new way (fah_ext_datamodel with versions): always on a
     * client first set up on this version, else as the app parameter says.
     */
    public static boolean useNewExtDataModel() {
        Object value = getAppParam("usenewextdatamodel");
        return isNewClient() || value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    /**
     * Whether a number field of an external data model must always be filled (the app parameter
     * "decimalmustinput"); off when the parameter is not set.
     */
    public static boolean isMustInput() {
        Object value = getAppParam("decimalmustinput");
        return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    /** Whether the app was first set up on this version: such clients always use the new external data model. */
    public static boolean isNewClient() {
        Object value = getAppParam(NEW_CLIENT);
        return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    /**
     * Decides once whether this is a new client and keeps it as an app parameter: a client without
     * any external data model of the old kind is new.
     */
    public static void checkUpgradeInit() {
        if (getAppParam(NEW_CLIENT) != null) {
            return;
        }
        boolean newClient = !QueryServiceHelper.exists("fah_ext_datamodel", new QFilter[]{new QFilter("appversion", "=",
            String.valueOf(kd.fi.v2.fah.constant.enums.AppVersionEnum.OLD_APP.getCode()))});
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_appparameter");
        param.set("appid", APP_ID);
        param.set("org", 0L);
        param.set("name", NEW_CLIENT);
        param.set("value", newClient ? "1" : "0");
        SaveServiceHelper.save(new DynamicObject[]{param});
    }

    /** The general ledger's setting of the org on entries with a zero amount; null when it has none. */
    public static String getGLZeroAmountParam(long orgId) {
        Object value = SystemParamServiceHelper.getAppParameter("gl", null, orgId, "allowzeroamount");
        return value == null ? null : value.toString();
    }

    private static Object getAppParam(String name) {
        return SystemParamServiceHelper.getAppParameter(APP_ID, null, 0L, name);
    }
}
