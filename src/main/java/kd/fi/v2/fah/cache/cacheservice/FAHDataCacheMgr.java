/*
 * Holds one shared instance that gives out a single data model configuration cache service,
 * created along with it.
 */
package kd.fi.v2.fah.cache.cacheservice;

/**
 * The caches of the accounting event library.
 */
public class FAHDataCacheMgr {
    public static final FAHDataCacheMgr instance = new FAHDataCacheMgr();

    private final DataModelCfgCacheService dataModelCfgCacheService = new DataModelCfgCacheService();

    public DataModelCfgCacheService getDataModelCfgCacheService() {
        return dataModelCfgCacheService;
    }
}
