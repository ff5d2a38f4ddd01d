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

    /** The hash, list and set values of a region, beside its text values. */
    private static final Map<Map<String, String>, Map<String, Object>> TYPED = new java.util.IdentityHashMap<>();

    private static Map<String, Object> typed(Map<String, String> values) {
        synchronized (TYPED) {
            return TYPED.computeIfAbsent(values, v -> new ConcurrentHashMap<>());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T typed(Map<String, String> values, String key, Class<?> kind, boolean create) {
        Map<String, Object> typed = typed(values);
        Object v = typed.get(key);
        if (v == null && values.containsKey(key) || v != null && !kind.isInstance(v)) {
            throw new IllegalStateException("WRONGTYPE Operation against a key holding the wrong kind of value");
        }
        if (v == null && create) {
            v = kind == Map.class ? new java.util.LinkedHashMap<String, String>()
                : kind == java.util.List.class ? new java.util.ArrayList<String>() : new java.util.LinkedHashSet<String>();
            typed.put(key, v);
        }
        return (T) v;
    }

    /** Adds the items to the list or set (kind) of the key, made when missing. */
    private static void addAll(Map<String, String> values, String key, Class<?> kind, String[] items) {
        java.util.Collection<String> c = typed(values, key, kind, true);
        synchronized (c) {
            java.util.Collections.addAll(c, items);
        }
    }

    private static DistributeSessionlessCache view(Map<String, String> values) {
        return new DistributeSessionlessCache() {
            @Override
            public String get(String key) {
                if (typed(values).containsKey(key)) {
                    throw new IllegalStateException("WRONGTYPE Operation against a key holding the wrong kind of value");
                }
                return values.get(key);
            }

            @Override
            public void put(String key, String hashKey, String value) {
                Map<String, String> hash = typed(values, key, Map.class, true);
                synchronized (hash) {
                    hash.put(hashKey, value);
                }
            }

            @Override
            public void put(String key, String hashKey, String value, int timeout) {
                put(key, hashKey, value);
            }

            @Override
            public String get(String key, String hashKey) {
                Map<String, String> hash = typed(values, key, Map.class, false);
                return hash == null ? null : hash.get(hashKey);
            }

            @Override
            public Map<String, String> getAll(String key) {
                Map<String, String> hash = typed(values, key, Map.class, false);
                return hash == null ? new java.util.LinkedHashMap<>() : new java.util.LinkedHashMap<>(hash);
            }

            @Override
            public java.util.List<String> getKeys(String key) {
                return new java.util.ArrayList<>(getAll(key).keySet());
            }

            @Override
            public void remove(String key, String hashKey) {
                Map<String, String> hash = typed(values, key, Map.class, false);
                if (hash != null) {
                    hash.remove(hashKey);
                    if (hash.isEmpty()) {
                        typed(values).remove(key);
                    }
                }
            }

            @Override
            public void addList(String key, String[] items) {
                addAll(values, key, java.util.List.class, items);
            }

            @Override
            public void addList(String key, String[] items, int timeout) {
                addList(key, items);
            }

            @Override
            public java.util.List<String> getList(String key) {
                java.util.List<String> list = typed(values, key, java.util.List.class, false);
                return list == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(list);
            }

            @Override
            public void addToSet(String key, String[] items) {
                addAll(values, key, java.util.Set.class, items);
            }

            @Override
            public void addToSet(String key, String[] items, int timeout) {
                addToSet(key, items);
            }

            @Override
            public java.util.Set<String> getSetValues(String key) {
                java.util.Set<String> set = typed(values, key, java.util.Set.class, false);
                return set == null ? new java.util.LinkedHashSet<>() : new java.util.LinkedHashSet<>(set);
            }

            @Override
            public java.util.List<String> getKeysWithPrefix(String prefix) {
                java.util.List<String> keys = new java.util.ArrayList<>();
                for (String k : values.keySet()) {
                    if (k.startsWith(prefix)) {
                        keys.add(k);
                    }
                }
                for (String k : typed(values).keySet()) {
                    if (k.startsWith(prefix)) {
                        keys.add(k);
                    }
                }
                java.util.Collections.sort(keys);
                return keys;
            }

            // Both arguments are ignored, so nothing expires in this stub, whereas the host's
            // cache gives the key that time to live.
            @Override
            public void expireAfter(String key, int seconds) {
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
                // The timeout is dropped, so the value stays for the whole run instead of expiring
                // as in the host's cache.
                put(key, value);
            }

            @Override
            public void remove(String key) {
                typed(values).remove(key);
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
