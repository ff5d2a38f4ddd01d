// Stand-in for the host platform (kd.bos.ext): hands out a module's region of the host's distributed cache.
package kd.bos.ext.fi.ai.dap.cache;

import kd.bos.cache.CacheFactory;

public class CacheHelper {
    private static final String REGION = "fi-ai-dap";

    public static DistributeCache getDistributeCache(CacheModule module) {
        return new DistributeCache(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION), module);
    }
}
