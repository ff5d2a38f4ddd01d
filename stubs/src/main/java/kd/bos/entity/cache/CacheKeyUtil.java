// Stand-in for the host platform (kd.bos): parts of cache keys; the account is the request context's.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
