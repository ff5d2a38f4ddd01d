/*
 * Backs an admin form whose buttons read and edit entries in the distributed sessionless cache,
 * clear one base-data type's cache, list JVM system properties and environment variables, backfill
 * entry rows for registration bills in the ai database, and call members of the concrete classes
 * in a package. registerListener binds the button keys, and click sends each key to one handler.
 * The cache handlers follow one path: read region, type prefix, key, hash key and expiry from the
 * model, expand the key, check the inputs into an ordered result map, call the cache for the
 * chosen region, and write the map as JSON into cachevalue. afterCreateNewData fills the region
 * drop-down that these handlers read.
 */
package kd.fi.v2.fah.formplugin.admin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.util.DateUtil;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.formplugin.admin.util.ClassHelper;
import kd.fi.v2.fah.utils.StringUtils;

public class FahAdminToolEdit extends AbstractFormPlugin {

    /**
     * 缺省region时使用的字串
     */
    private final static String defaultRegion = "redis.serversForCache";

    /**
     * Each key here must also appear as a case in click; a button whose key is not registered
     * never raises click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 绑定按钮监听
        this.addClickListeners("removebdcache", "querycache", "querycachekey", "removecachekey", "setcache", "settl",
                               "querysysprops","btn_updata","btn_rundto");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        // A key with no matching case falls through the switch and does nothing.
        switch (source.getKey()) {
            case "removebdcache":
                removeBaseDataCache();
                break;
            case "removecachekey":
                removeCacheKey();
                break;
            case "querycache":
                queryCache();
                break;
            case "querycachekey":
                queryCacheKey();
                break;
            case "setcache":
                setCacheNew();
                break;
            case "settl":
                setTtl();
                break;
            case "querysysprops":
                querySysProps();
                break;
            case "btn_updata":
                updateRegBillData();
                break;
            case "btn_rundto":
                runDTOs();
                break;
        }
    }

    /**
     * Validation requires a hash key for the hash type but does not require an expiry, so a write
     * with no TTL is allowed. A null newcachevalue also blocks the write. Errors accumulate in
     * resultMap, so the page lists every problem at once.
     */
    private void setCacheNew() {
        Map<String, Object> resultMap = new LinkedHashMap<>(8);
        String regionValue = (String)this.getModel().getValue("regions");
        String keyType = getCacheKeyType();
        String cacheKey = (String)this.getModel().getValue("cachekey");
        String hashKey = (String)this.getModel().getValue("hashekey");
        Integer expireSecond = (Integer) this.getModel().getValue("expiresecond");
        // The key is expanded before validation, so the result shows the full key even when the
        // write is rejected.
        String fullKey = getCacheKeyAddPrefixAndSuffix(cacheKey);
        resultMap.put("fullKey", fullKey);
        boolean err = checkCachePageParams(regionValue, keyType, cacheKey, hashKey, true, expireSecond, false, resultMap);
        String cacheValue = (String)this.getModel().getValue("newcachevalue");
        resultMap.put("cacheValue", cacheValue);
        if(null == cacheValue) {
            resultMap.put("cacheValueErr", "cacheValue is null");
            err = true;
        }
        if(!err){
            // The defaultRegion caption stands for the null region that getRedisServerRegions adds
            // for the bare property, so it is mapped back to null before asking the factory for a
            // cache.
            String selectRegion = defaultRegion.equals(regionValue) ? null : regionValue;
            DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(selectRegion);
            String result = setRedisValue(distributeSessionlessCache, fullKey, keyType, hashKey, cacheValue, expireSecond);
            // For example, expiry 60 and a successful write give "expireSecond:60 s, ok". A null
            // expiry gives "expireSecond:null s, ok", and the value is written with no TTL.
            resultMap.put("setCache", "expireSecond:" + expireSecond + " s, " +  result);
        }
        setCacheValueOnPage(resultMap);
    }

    /**
     * 根据key类型设置缓存项
     * @param cache 缓存Cache
     * @param cacheKey 带前后缀的缓存Key
     * @param keyType 缓存类型：string/hash/list/set
     * @param hashKey 如果keyType = hash，必填
     * @param cacheValue 缓存值
     * @param expireSecond 过期时长，大于0表示有效，否则表示无穷大
     * @return 成功返回 ok，否则返回异常信息
     */
    private String setRedisValue(DistributeSessionlessCache cache, String cacheKey, String keyType, String hashKey,
                                 String cacheValue, Integer expireSecond) {
        // For a hash with an empty hash key nothing is written, yet "ok" is still returned.
        // setCacheNew blocks that case through checkCachePageParams. The key types "num" and ""
        // fall into the default string branch. List and set calls append the single value to the
        // existing key.
        try {
            switch (keyType) {
                case "hash":
                    if (!StringUtils.isEmpty(hashKey)) {
                        // An expiry of null, 0 or a negative number selects the overload without a
                        // TTL. For example, 0 gives a plain put.
                        if (notNeedSetTtl(expireSecond)) {
                            cache.put(cacheKey, hashKey, cacheValue);
                        } else {
                            cache.put(cacheKey, hashKey, cacheValue, expireSecond);
                        }
                    }
                    break;
                case "list":
                    if (notNeedSetTtl(expireSecond)) {
                        cache.addList(cacheKey, new String[]{cacheValue});
                    } else {
                        cache.addList(cacheKey, new String[]{cacheValue},expireSecond);
                    }
                    break;
                case "set":
                    if (notNeedSetTtl(expireSecond)) {
                        cache.addToSet(cacheKey, new String[]{cacheValue});
                    } else {
                        cache.addToSet(cacheKey, new String[]{cacheValue}, expireSecond);
                    }
                    break;
                case "string":
                default:
                    if (notNeedSetTtl(expireSecond)) {
                        cache.put(cacheKey, cacheValue);
                    } else {
                        cache.put(cacheKey, cacheValue, expireSecond);
                    }
            }
            return "ok";
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    /**
     * 设置 cacheKey 的过期时间
     */
    private void setTtl() {
        // Unlike setCacheNew, this path does not require a hash key but does require an expiry
        // (the last check flag is true).
        Map<String, Object> resultMap = new LinkedHashMap<>(8);
        String regionValue = (String)this.getModel().getValue("regions");
        String keyType = getCacheKeyType();
        String cacheKey = (String)this.getModel().getValue("cachekey");
        String hashKey = (String)this.getModel().getValue("hashekey");
        Integer expireSecond = (Integer) this.getModel().getValue("expiresecond");
        String fullKey = getCacheKeyAddPrefixAndSuffix(cacheKey);
        resultMap.put("fullKey", fullKey);
        boolean err = checkCachePageParams(regionValue, keyType, cacheKey, hashKey, false, expireSecond, true, resultMap);
        if(!err){
            String selectRegion = defaultRegion.equals(regionValue) ? null : regionValue;
            DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(selectRegion);
            // The expiry applies to the whole full key. Any hash key on the page is ignored, so
            // every field of a hash expires together.
            distributeSessionlessCache.expireAfter(fullKey, expireSecond);
            resultMap.put("setTtl", expireSecond + " s, " + "ok");
        }
        setCacheValueOnPage(resultMap);
    }

    private void setCacheValueOnPage(Map<String, Object> resultMap) {
        // WriteMapNullValue keeps null entries, such as an empty hash key, so every echoed input
        // appears in the output. LinkedHashMap keeps them in insertion order.
        String result = JSON.toJSONString(resultMap, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        this.getModel().setValue("cachevalue", result);
        this.getView().updateView();
    }

    /**
     * 删除缓存项
     */
    private void removeCacheKey() {
        // The value is read before and after removal, so the page shows what was deleted and what
        // remains. The expiry is read only to be echoed; it is not checked here.
        Map<String, Object> resultMap = new LinkedHashMap<>(8);
        String regionValue = (String)this.getModel().getValue("regions");
        String keyType = getCacheKeyType();
        String cacheKey = (String)this.getModel().getValue("cachekey");
        String hashKey = (String)this.getModel().getValue("hashekey");
        String fullKey = getCacheKeyAddPrefixAndSuffix(cacheKey);
        resultMap.put("fullKey", fullKey);
        Integer expireSecond = (Integer) this.getModel().getValue("expiresecond");
        boolean err = checkCachePageParams(regionValue, keyType, cacheKey, hashKey, true, expireSecond, false, resultMap);
        if(!err){
            String selectRegion = defaultRegion.equals(regionValue) ? null : regionValue;
            DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(selectRegion);
            Object valueBefore = getRedisValue(distributeSessionlessCache, fullKey, keyType, hashKey, false);
            // For the default region, selectRegion is null, so the label reads "[region:null]".
            String resultKeyBefore = String.format("[region:%1$s][%2$s][beforeRemove]", selectRegion, fullKey);
            resultMap.put(resultKeyBefore, valueBefore);
            // For a hash, only the given field is deleted and the other fields stay. For any other
            // type, the whole key is removed.
            if("hash".equals(keyType)) {
                distributeSessionlessCache.remove(fullKey, hashKey);
            } else {
                distributeSessionlessCache.remove(fullKey);
            }
            Object valueAfter = getRedisValue(distributeSessionlessCache, fullKey, keyType, hashKey, false);
            String resultKeyAfter = String.format("[region:%1$s][%2$s][afterRemove]", selectRegion, fullKey);
            resultMap.put(resultKeyAfter, valueAfter);
        }
        setCacheValueOnPage(resultMap);
    }

    /**
     * 检查参数
     */
    private boolean checkCachePageParams(String regionValue, String keyType, String cacheKey, String hashKey,
                                         boolean checkHashKey, Integer expireSecond,
                                         boolean checkExpireSecond, Map<String, Object> resultMap){
        // The inputs are echoed first so they appear in the output whether or not validation
        // passes. The method returns true when any check fails. An empty keyType, which comes from
        // an empty or "unknown" prefix, always fails, so writes and removals need a recognised
        // type prefix.
        resultMap.put("regionValue", regionValue);
        resultMap.put("cacheKey", cacheKey);
        resultMap.put("keyType", keyType);
        resultMap.put("hashKey", hashKey);
        resultMap.put("expireSecond", expireSecond);

        boolean err = false;
        if(StringUtils.isEmpty(regionValue)) {
            err = true;
            resultMap.put("regionErr", "please select region");
        }
        if(StringUtils.isEmpty(keyType)) {
            err = true;
            resultMap.put("keyTypeErr", "please select keyType");
        }
        if(StringUtils.isEmpty(cacheKey)) {
            err = true;
            resultMap.put("cacheKeyErr", "please input cacheKey");
        }
        if(checkHashKey && "hash".equals(keyType) && StringUtils.isEmpty(hashKey)) {
            err = true;
            resultMap.put("hashKeyErr", "please input hashKey");
        }
        if(checkExpireSecond && null == expireSecond) {
            resultMap.put("expireSecondErr", "please input expireSecond");
            err = true;
        }
        return err;
    }

    /**
     * 查询缓存项
     */
    private void queryCache() {
        // Passing false returns stored values. queryCacheKey passes true to list key names
        // instead.
        queryCache(false);
    }

    private void queryCacheKey() {
        queryCache(true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A null region from getRedisServerRegions cannot serve as a combo value, so it is shown
        // and stored as defaultRegion. The cache handlers translate it back to null.
        super.afterCreateNewData(e);
        //初始化 region 下拉选项
        Set<String> regions = getRedisServerRegions();
        List<ComboItem> items = new ArrayList<>(8);
        for(String region : regions) {
            ComboItem comboItem = new ComboItem();
            if(StringUtils.isEmpty(region)) {
                comboItem.setCaption(new LocaleString(defaultRegion));
                comboItem.setValue(defaultRegion);
            } else {
                comboItem.setCaption(new LocaleString(region));
                comboItem.setValue(region);
            }
            items.add(comboItem);
        }
        ComboEdit combo = (ComboEdit)this.getControl("regions");
        combo.setComboItems(items);
    }



    /**
     * An empty filter returns all properties and environment variables. Otherwise a name is kept
     * when it contains the filter text, case-sensitively. For example, "redis" keeps
     * "redis.serversForCache.r1". The output goes to propsvalue, not cachevalue.
     */
    private void querySysProps(){
        String sysprop = (String)this.getModel().getValue("sysprop");
        Properties properties = System.getProperties();
        Map<String, String> envProps = System.getenv();

        Map<String, Object> resultMap = new HashMap<>(2);
        Map<String, Object> propertiesMap = new HashMap<>(properties.size());
        if(StringUtils.isEmpty(sysprop))  { // 全量查询
            for(String propertyKey : properties.stringPropertyNames()) {
                propertiesMap.put(propertyKey, properties.get(propertyKey));
            }
            resultMap.put("properties", propertiesMap);
            resultMap.put("envProps", envProps);
        } else {
            for(String propertyKey : properties.stringPropertyNames()) {
                if(propertyKey.contains(sysprop)) {
                    propertiesMap.put(propertyKey, properties.get(propertyKey));
                }
            }
            Map<String, String> envPropsMap = new HashMap<>(envProps.size());
            for (Map.Entry<String, String> envProp : envProps.entrySet()) {
                String propertyKey = envProp.getKey();
                if(propertyKey.contains(sysprop))   {
                    envPropsMap.put(propertyKey, envProp.getValue());
                }
            }
            resultMap.put("properties", propertiesMap);
            resultMap.put("envProps", envPropsMap);
        }
        String result = JSON.toJSONString(resultMap, SerializerFeature.PrettyFormat);
        this.getModel().setValue("propsvalue", result);
    }

    private void queryCache(boolean onlyKeys) {
        String cacheKey = (String)this.getModel().getValue("cachekey");
        // With no key entered, the method returns without changing the page.
        if(StringUtils.isEmpty(cacheKey)) {
            return;
        }
        String hashKey = (String)this.getModel().getValue("hashekey");
        Map<String, Object> resultMap = new LinkedHashMap<>(8);
        String fullKey = getCacheKeyAddPrefixAndSuffix(cacheKey);
        String keyType = getCacheKeyType();
        Set<String> regions = getRedisServerRegions();
        String regionValue = (String)this.getModel().getValue("regions");
        Set<String> selectRegions ;
        // An empty region selection queries every configured region, including the null one.
        // defaultRegion queries only the null region, and any other value queries just that
        // region.
        if (StringUtils.isEmpty(regionValue)) { //选中空则查询所有region
            selectRegions = regions;
        } else if(defaultRegion.equals(regionValue)) {
            // Collections.singleton accepts null, so the loop below passes a null region to the
            // factory.
            selectRegions = Collections.singleton(null);
        } else {
            selectRegions = Collections.singleton(regionValue);
        }

        resultMap.put("onlyKeys:", onlyKeys);
        resultMap.put("regions:", regions);
        resultMap.put("selectRegions:", selectRegions);
        resultMap.put("hashekey:", hashKey);
        // The account id is echoed so the prefix applied by getCacheKeyAddPrefixAndSuffix can be
        // checked against it.
        resultMap.put("acctId:", CacheKeyUtil.getAcctId());

        // Each region adds one entry labelled with the region and the full key. A failed read
        // stores the exception message instead of a value.
        for(String region : selectRegions) {
            DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
            Object value = getRedisValue(distributeSessionlessCache, fullKey, keyType, hashKey, onlyKeys);
            String resultKey = String.format("[region:%1$s][%2$s]", region, fullKey);
            resultMap.put(resultKey, value);
        }
        setCacheValueOnPage(resultMap);
    }


    /**
     * 根据cacheKey 前缀判断key类型
     * 1. pageCache / baseDataCache / appCache / hash : hash
     * 2. string：string
     * 3. num: num
     * 4. list: list
     * 5. set: set
     * 6. 其它（含 unknown）或无前缀: 空
     */
    private String getCacheKeyType() {
        // For example, the prefix "appCache" gives "hash" and "num" gives "num". An empty result
        // fails checkCachePageParams and sends getRedisValue into its probing branch.
        String cacheTypePrefix = (String)this.getModel().getValue("cachetypeprefix");
        if(StringUtils.isEmpty(cacheTypePrefix)){
            return "";
        }
        String keyType ;
        switch (cacheTypePrefix) {
            case "pageCache":
            case "baseDataCache":
            case "appCache":
            case "hash":
                keyType = "hash";
                break;
            case "string":
                keyType = "string";
                break;
            case "num":
                keyType = "num";
                break;
            case "list":
                keyType = "list";
                break;
            case "set":
                keyType = "set";
                break;
            case "unknown":
            default:
                keyType = "";
        }
        return keyType;
    }

    /**
     * 补全cacheKey 前后缀，缺省不补
     */
    private String getCacheKeyAddPrefixAndSuffix(String cacheKey) {
        // For example, prefix appCache, account A and key "k" give "A.k_appcache_". pageCache
        // gives "A.pagecache.k". baseDataCache takes the account from RequestContext rather than
        // CacheKeyUtil. All other prefixes, such as string or hash, leave the key unchanged.
        String cacheTypePrefix = (String)this.getModel().getValue("cachetypeprefix");
        if(StringUtils.isEmpty(cacheTypePrefix)){
            return cacheKey;
        }
        String keyPrefix;
        String keySuffix;
        switch (cacheTypePrefix) {
            case "pageCache":
                keyPrefix = CacheKeyUtil.getAcctId() + ".pagecache.";
                keySuffix = "";
                break;
            case "baseDataCache":
                keyPrefix = RequestContext.get().getAccountId() + ".";
                keySuffix = "";
                break;
            case "appCache":
                keyPrefix = CacheKeyUtil.getAcctId() + ".";
                keySuffix = "_appcache_";
                break;
            case "null":
            default:
                keyPrefix = "";
                keySuffix = "";
        }
        return keyPrefix + cacheKey + keySuffix;
    }

    /**
     * A property "redis.serversForCache.r1" yields region "r1". The bare property
     * "redis.serversForCache" yields a null element, which the HashSet holds at most once. With no
     * such properties the set is empty and the drop-down has no items.
     */
    private Set<String> getRedisServerRegions() {
        Set<String> regions = new HashSet<>(8);
        Properties properties = System.getProperties();
        Set<String> propertyKeys = properties.stringPropertyNames();
        for (String propertyKey : propertyKeys) {
            if (propertyKey.startsWith("redis.serversForCache.")) {
                String region = propertyKey.replace("redis.serversForCache.","");
                regions.add(region);
            }
            if(propertyKey.equals("redis.serversForCache")) {
                regions.add(null);
            }
        }
        return regions;
    }

    private Object getRedisValue(DistributeSessionlessCache cache, String cacheKey, String keyType, String hashKey, boolean onlyKeys) {
        try{
            Object value;
            // With onlyKeys, a hash returns its field names, filtered by hashKey when one is
            // given. Strings, lists and sets instead return the cache keys that start with the
            // full key.
            switch(keyType) {
                case "hash":
                    if(StringUtils.isEmpty(hashKey)) {
                        value = onlyKeys ? cache.getKeys(cacheKey) : cache.getAll(cacheKey);
                    } else {
                        value = onlyKeys ? matchHashKey(cache.getKeys(cacheKey), hashKey) : cache.get(cacheKey, hashKey);
                    }
                    break;
                case "string":
                    value = onlyKeys ? cache.getKeysWithPrefix(cacheKey) : cache.get(cacheKey);
                    break;
                case "list":
                    value = onlyKeys ? cache.getKeysWithPrefix(cacheKey) : cache.getList(cacheKey);
                    break;
                case "set":
                    value = onlyKeys ? cache.getKeysWithPrefix(cacheKey) : cache.getSetValues(cacheKey);
                    break;
                case "num":
                // With an unknown type, the readers getAll, get, getList and getSetValues are
                // tried in that order. The first one that does not throw wins, even if it returns
                // null. If all four throw, the last exception message is returned.
                default://类型未知时依次尝试各种读取方式
                    if(onlyKeys) {
                        return cache.getKeysWithPrefix(cacheKey);
                    }
                    value = null;
                    // 依次调用以下方法，取第一个成功的结果
                    List<Function<String, Object>> funcList = new ArrayList<>(4);
                    funcList.add(cache::getAll);
                    funcList.add(cache::get);
                    funcList.add(cache::getList);
                    funcList.add(cache::getSetValues);
                    for(Function<String, Object> func : funcList) {
                        try{
                            value = func.apply(cacheKey);
                            break;
                        } catch (Exception e) {
                            value = e.getMessage();
                        }
                    }
            }
            return value;
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    /**
     * Returns null for a null or empty key list. Otherwise it keeps keys that contain hashKey,
     * ignoring case. For example, keys ["UserA","b"] with hashKey "usera" give ["UserA"].
     */
    private List<String> matchHashKey(List<String> keys, String hashKey) {
        if(CollectionUtils.isEmpty(keys)) {
            return null;
        }
        List<String> matchKeys = new ArrayList<>(keys.size());
        for(String key : keys) {
            if(key.toLowerCase().contains(hashKey.toLowerCase())) {
                matchKeys.add(key);
            }
        }
        return matchKeys;
    }


    /**
     * basedatatype_id holds the entity number passed to the metadata lookup. If it is empty, the
     * method returns and writes no timestamp.
     */
    private void removeBaseDataCache() {

        String baseDataType = (String)this.getModel().getValue("basedatatype_id");
        if(StringUtils.isEmpty(baseDataType)){
            return;
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseDataType);
        BusinessDataServiceHelper.removeCache(dataEntityType);

        // The current time plus "exc ok." is written to reuslt1 as the only sign that the removal
        // ran.
        this.getModel().setValue("reuslt1", DateUtil.getLongFormat().format(new Date()) + " exc ok.");
    }

    private boolean notNeedSetTtl(Integer expireSecond){
        // For example, null, 0 and -5 all give true.
        return null == expireSecond || expireSecond <= 0;
    }

    /**
     * 补全老版本注册单据的状态字段，并为缺少分录的单据生成分录
     */
    private void updateRegBillData(){
        // The status field is filled when it is empty, a single space or null.
        String updateBillInfo = "update t_fah_regbill set fsrcbillstatusfield = 'billstatus' where fsrcbillstatusfield = '' or fsrcbillstatusfield = ' ' or fsrcbillstatusfield is null";

        // This update runs in its own new transaction, so it is committed before the entry rows
        // are built. It stays applied even if the insert later fails. On error the transaction is
        // marked for rollback and the exception is rethrown.
        try (TXHandle h= TX.requiresNew()) {
            try {
                //更新单据的状态来源字段为默认值  "billstatus"
                DB.execute(FAHCommonConstant.AI, updateBillInfo);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
        long maxId;
        String qrySql="select max(fentryid) as entryid from t_fah_regbill_en";
        // New entry ids continue from the current maximum fentryid. The fixed constant is used
        // only when the query returns no row.
        maxId = DB.query(DBRoute.of("ai"), qrySql, (rs)->{
            long id;
            if(rs.next()){
                id= rs.getLong("entryid");
            }else {
                id= 3997052735425653760L;
            }
            return id;
        });
        // The increment makes the first new id exceed the existing maximum. For example, a maximum
        // of 100 gives the new rows 101, 102 and so on, in the order the rows are read.
        ++maxId;
        //查询没有分录的主表数据ID、状态
        qrySql="select fid,fsrcbillstatus,fsrcbilldatefield from t_fah_regbill where fid not in (select fid from t_fah_regbill_en)";
        List<Object[]> updateParam =new ArrayList<>();
        String qrySqlR2B = qrySql;
        try (DataSet rows =DB.queryDataSet(this.getClass().getName(), DBRoute.of("ai"), qrySqlR2B)) {
            for (Row row : rows) {
                Object[] item=new Object[4];
                String srcFStatus= row.getString("fsrcbillstatus");
                item[0]= row.getLong("fid");
                item[1]=maxId;
                maxId++;
                //前后各去掉一个字符
                item[2]=(srcFStatus == null || srcFStatus.length() < 2) ? " " : srcFStatus.substring(1, srcFStatus.length()-1);

                item[3]= row.getString("fsrcbilldatefield");
                updateParam.add(item);
            }
        }

        if(!updateParam.isEmpty()){
            //写入分录数据
            String inSql="INSERT INTO t_fah_regbill_en (fid,fentryid,fseq,fsrcbillstatusval,fsrcbilldatefieldnum,fevtstatusfieldnum,fdescription) VALUES (?,?,1,?,?,' ',' ');";

            // The batch insert runs in its own new transaction and is rolled back as a whole if
            // any row fails.
            try (TXHandle h= TX.requiresNew()) {
                try {
                    DB.executeBatch(FAHCommonConstant.AI,inSql, updateParam);
                } catch (Exception e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 实例化指定包下的具体类，并调用其方法、构造器、toString、equals、hashCode
     */
    private void runDTOs() {
        String packageName = (String)this.getModel().getValue("packagepath");
        Set<Class<?>> clzFromPkg = null;
        // If scanning the package fails, clzFromPkg stays null, no class is called, and the
        // notification reports 0.
        try {
            clzFromPkg = ClassHelper.getClzFromPkg(packageName);
        }catch (Exception e) {
            //ignore
        }
        Set<Class<?>> clzSet = new HashSet<>();
        if(null !=clzFromPkg && !clzFromPkg.isEmpty()) {
            for (Class<?> type : clzFromPkg) {
                // Interfaces and abstract classes are skipped because newInstance cannot create
                // them.
                if(!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
                    clzSet.add(type);
                }
            }
        }

        // Each class gets its own try. The steps run in order: no-arg instance, tryAccessMethods,
        // an int constructor called with 1, toString, equals against a fresh instance, then
        // hashCode. The first step that throws ends the work for that class, so a class without a
        // public int constructor never reaches toString, equals or hashCode.
        for(Class clz : clzSet) {
            try {
                Object obj = clz.newInstance();
                ClassHelper.tryAccessMethods(obj);
                Constructor constructor = clz.getConstructor(int.class);
                constructor.newInstance(1);
                Object result = obj.toString();
                result = obj.equals(clz.newInstance());
                result = obj.hashCode();
            } catch (Exception e) {
                //ignore
            }
        }
        // The count covers every concrete class found, including those whose calls threw.
        this.getView().showSuccessNotification("success! class number: " + clzSet.size());
    }


}
