package kd.fi.ai.cache;

import kd.bos.cache.CacheFactory;

/**
 * Hands out the distributed cache of a module of the app.
 */
public class CacheHelper {
    private static final String REGION = "fi-ai";

    public static DistributeCache getDistributeCache(CacheModule module) {
        return new DistributeCache(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION), module);
    }
}
