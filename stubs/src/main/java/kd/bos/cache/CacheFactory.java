// Stand-in for the host platform (kd.bos): hands out the host's caches. The distributed cache is
// kept in memory per run of the host runner (per store), by region; what it holds at the start of
// a run are the stored rows of the entity "bos_distributecache" (region, key, value).
package kd.bos.cache;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class CacheFactory {
    public static final String SEED = "bos_distributecache";
    private static final CacheFactory COMMON = new CacheFactory();
    private static final Map<Store, Map<String, Map<String, String>>> RUNS = new WeakHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        Map<String, String> values;
        synchronized (RUNS) {
            values = RUNS.computeIfAbsent(Store.get(), s -> new ConcurrentHashMap<>())
                .computeIfAbsent(region == null ? "" : region, CacheFactory::seed);
        }
        return view(values);
    }

    private static Map<String, String> seed(String region) {
        Map<String, String> values = new ConcurrentHashMap<>();
        for (DynamicObject row : QFilter.select(SEED, new QFilter("region", "=", region))) {
            if (row.get("key") != null && row.get("value") != null) {
                values.put(row.get("key").toString(), row.get("value").toString());
            }
        }
        return values;
    }

    private static DistributeSessionlessCache view(Map<String, String> values) {
        return new DistributeSessionlessCache() {
            @Override
            public String get(String key) {
                return values.get(key);
            }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    values.remove(key);
                } else {
                    values.put(key, value);
                }
            }

            @Override
            public void put(String key, String value, int timeout) {
                put(key, value);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }

    private static final TempFileCache TEMP_FILES = new TempFileCache();

    public TempFileCache getTempFileCache() {
        return TEMP_FILES;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }
}
