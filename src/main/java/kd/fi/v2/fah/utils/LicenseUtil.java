package kd.fi.v2.fah.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Checks the licence of the accounting event library through the platform's licence service.
 */
public class LicenseUtil {
    private static final String APP_ID = "3815fd11000209ac";
    private static final String BIZ_OBJ = "fah_event";

    public static boolean hasFahLicense() {
        return check(0L).getHasLicense();
    }

    public static boolean hasFahLicenseWithUser() {
        return check(Long.valueOf(RequestContext.get().getUserId())).getHasLicense();
    }

    /** Shows the refusal as a tip on the view when there is no licence; the caller goes on. */
    public static boolean checkFahLicenseWithTips(IFormView view) {
        if (hasFahLicenseWithUser()) {
            return true;
        }
        if (view != null) {
            view.showTipNotification(ResManager.loadKDString("没有会计事件库模块许可，请先购买许可。", "LicenseUtil_0",
                "fi-ai-common", new Object[0]));
        }
        return false;
    }

    private static LicenseCheckResult check(Long userId) {
        return LicenseServiceHelper.checkByAppAndBizObj(APP_ID, BIZ_OBJ, userId);
    }
}
