package kd.fi.ai.cache;

import kd.bos.cache.DistributeSessionlessCache;

/**
 * One module's region of the distributed cache; keys are kept apart per module.
 */
public class DistributeCache {
    private final DistributeSessionlessCache cache;
    private final String prefix;

    public DistributeCache(DistributeSessionlessCache cache, CacheModule module) {
        this.cache = cache;
        this.prefix = module.name() + ".";
    }

    public String get(String key) {
        return cache.get(prefix + key);
    }

    public void put(String key, String value) {
        cache.put(prefix + key, value);
    }

    public void remove(String key) {
        cache.remove(prefix + key);
    }
}
