package kd.fi.ai.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * System parameters of the app, the rows of t_ai_sysparam (fkey, fvalue), read through a shared
 * cache.
 */
public class SysParamConfig {
    private static final String REGION = "ai_sysparam";
    private static final DBRoute AI = DBRoute.of("ai");

    /** The parameter's value, or the default when it is not set. */
    public static String get(String key, String defaultValue) {
        DistributeSessionlessCache cache = cache();
        String value = cache.get(key);
        if (value == null) {
            value = DB.query(AI, "select fvalue from t_ai_sysparam where fkey = ?", new Object[]{key},
                rs -> rs.next() ? rs.getString(1) : null);
            if (value != null) {
                cache.put(key, value);
            }
        }
        return value == null ? defaultValue : value;
    }

    /** Drops the cached value, so that the next read goes to the table. */
    public static void removeCache(String key) {
        cache().remove(key);
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }
}
