// Stand-in for the host platform (kd.bos): the users; a user's main org is the stored row of
// "bos_user" with its field "mainorg", else the request's org.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DynamicObjectUtil;
import kd.bos.standin.Store;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Store.get().find("bos_user", userId);
        long org = user == null ? 0L : DynamicObjectUtil.toLong(user.get("mainorg"));
        return org != 0L ? org : RequestContext.get().getOrgId();
    }
}
