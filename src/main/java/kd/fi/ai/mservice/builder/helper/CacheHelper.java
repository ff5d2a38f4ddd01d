package kd.fi.ai.mservice.builder.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * The accounting org the current user works in, shared by the pages of the app through the
 * distributed cache.
 */
public class CacheHelper {
    private static final String REGION = "fi-ai-org";

    public static void putOrg(String key, String orgId) {
        cache().put(userKey(key), orgId);
    }

    public static String getOrg(String key) {
        return cache().get(userKey(key));
    }

    private static String userKey(String key) {
        return RequestContext.get().getUserId() + "_" + key;
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }
}
