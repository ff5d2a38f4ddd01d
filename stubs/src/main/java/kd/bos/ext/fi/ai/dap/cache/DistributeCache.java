// Stand-in for the host platform (kd.bos.ext): one module's region of the distributed cache.
package kd.bos.ext.fi.ai.dap.cache;

import kd.bos.cache.DistributeSessionlessCache;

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
