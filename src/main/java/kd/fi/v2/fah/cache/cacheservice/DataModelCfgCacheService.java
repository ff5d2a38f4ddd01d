package kd.fi.v2.fah.cache.cacheservice;

import kd.bos.cache.ThreadCache;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

/**
 * Model configurations by model number, loaded once per request.
 */
public class DataModelCfgCacheService {
    private static final String KEY_PREFIX = "fah_datamodelcfg_";

    public Object loadFromCache(String modelNumber) {
        return ThreadCache.get(KEY_PREFIX + modelNumber, () -> DataModelDaoImpl.loadModelFromCache(modelNumber));
    }
}
