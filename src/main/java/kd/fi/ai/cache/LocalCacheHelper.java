package kd.fi.ai.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values the app keeps in the memory of this server, by cache key.
 */
public class LocalCacheHelper {
    private static final Map<CacheKey, Object> CACHE = new ConcurrentHashMap<>();

    /** Drops the value kept under the key, so that the next read builds it again. */
    public static void remove(CacheKey key) {
        if (key != null) {
            CACHE.remove(key);
        }
    }
}
