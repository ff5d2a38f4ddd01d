// Stand-in for the host platform (kd.bos): the apps' metadata; an app is a stored row of "bos_devportal_bizapp".
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class AppMetadataCache {
    /** The app with the id or number; one known only by the id asked for when not stored. */
    public static AppInfo getAppInfo(String appId) {
        DynamicObject row = Store.get().find("bos_devportal_bizapp", appId);
        if (row == null) {
            for (DynamicObject r : QFilter.select("bos_devportal_bizapp", new QFilter("number", "=", appId))) {
                row = r;
            }
        }
        AppInfo info = new AppInfo();
        info.setId(row == null ? appId : String.valueOf(row.getPkValue()));
        info.setNumber(row == null ? appId : row.getString("number"));
        return info;
    }
}
