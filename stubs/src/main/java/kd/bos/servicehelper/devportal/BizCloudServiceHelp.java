// Stand-in for the host platform (kd.bos): the business clouds of the developer portal, the stored
// rows of "bos_devportal_bizcloud".
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizCloudServiceHelp {
    public static DynamicObjectCollection getAllBizClouds() {
        return QueryServiceHelper.query("bos_devportal_bizcloud", "id,number,name", null, "number");
    }
}
