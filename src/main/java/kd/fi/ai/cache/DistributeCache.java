package kd.fi.ai.cache;

import kd.bos.cache.DistributeSessionlessCache;

/**
 * One module's region of the distributed cache; keys are kept apart per module.
 */
public class DistributeCache extends kd.bos.ext.fi.ai.dap.cache.DistributeCache {
    public DistributeCache(DistributeSessionlessCache cache, CacheModule module) {
        super(cache, module.name());
    }
}
