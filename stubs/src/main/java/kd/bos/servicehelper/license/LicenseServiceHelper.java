// Stand-in for the host platform (kd.bos): the licence service. This stand-in always refuses: no
// setting, key, date or scenario makes it grant a licence.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjId, Long userId) {
        return new LicenseCheckResult(false, "no licence for " + appId + "/" + bizObjId);
    }
}
