package kd.fi.v2.fah.cache.common;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Plain text values of the app kept in the distributed cache, shared by all servers, under keys
 * the callers choose.
 */
public class SimpleDataDistributeCacheService {
    private static final String REGION = "fah_simple_data";

    private static final SimpleDataDistributeCacheService INSTANCE = new SimpleDataDistributeCacheService();

    private SimpleDataDistributeCacheService() {
    }

    public static SimpleDataDistributeCacheService getInstance() {
        return INSTANCE;
    }

    public void put(String key, String value) {
        getCache().put(key, value);
    }

    /** The value under the key; null when there is none. */
    public String get(String key) {
        return getCache().get(key);
    }

    public void remove(String key) {
        getCache().remove(key);
    }

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }
}
