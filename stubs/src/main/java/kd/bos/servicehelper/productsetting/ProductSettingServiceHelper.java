// Stand-in for the host platform (kd.bos): product settings; a feature of an app is black-listed
// (switched off) when a row of "bos_blackfeature" (app, feature) says so.
package kd.bos.servicehelper.productsetting;

import kd.bos.orm.query.QFilter;

public class ProductSettingServiceHelper {
    public static boolean hasBlackFeature(String appNumber, String feature) {
        return !QFilter.select("bos_blackfeature", new QFilter("app", "=", appNumber), new QFilter("feature", "=", feature)).isEmpty();
    }
}
