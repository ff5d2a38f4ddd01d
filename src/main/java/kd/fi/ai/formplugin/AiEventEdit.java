/*
 * Validates and reshapes each imported row of an external business event before the bill form
 * takes it in. beforeImportData first checks the source map for the model, org, code and data keys
 * and the code length. It then resolves the data model and business unit, and checks the model's
 * enable flag, plus the accounting event library license when appversion is "1". A passing row is
 * rewritten in place: references become maps, versionnum, entrycount and paging are set, and the
 * payload moves from data to a JSON string under data_tag. Model, org and license lookups go
 * through ThreadCache, so rows handled in one thread reuse earlier results.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.enums.EventPagingEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.utils.LicenseUtil;

/**
 * 外部业务事件数据模型插件
 */
public class AiEventEdit extends AbstractBillPlugIn
{

    /**
     * ThreadCache key of the one HashMap shared by model and org lookups; the "eventclass_" and
     * "org_" prefixes keep their entries apart.
     */
    private static final String CACHE_KEY = "AiEventEdit.cacheKey";

    /**
     * 数据模型
     */
    private static final String EVENTCLASS = "eventclass";

    private static final String ORG = "org";

    private static final String EVENTDATA = "data";


    private static final String EVENT_NUMBER = "number";

    /**
     * 数据接入前事件
     *
     * @param e 操作事件
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e)
    {
        // The source map is read and then edited in place, so the changes below become the
        // imported row.
        super.beforeImportData(e);
        Map<String, Object> eventClassData = e.getSourceData();
        String eventClassNumber = (String) eventClassData.get(EVENTCLASS);
        String orgNumber = (String) eventClassData.get(ORG);
        String eventNumber = (String) eventClassData.get(EVENT_NUMBER);
        // Checks run in a fixed order and each failure cancels the row and returns, so a row
        // carries only the first message that applies.
        if (StringUtils.isEmpty(eventClassNumber))
        {
            e.setCancelMessage(ResManager.loadKDString("外部数据模型不能为空。", "AiEventEdit_0",
                    "fi-ai-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        if (StringUtils.isEmpty(orgNumber))
        {
            e.setCancelMessage(ResManager.loadKDString("请填写业务单元。", "AiEventEdit_2",
                    "fi-ai-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        if (StringUtils.isEmpty(eventNumber))
        {
            e.setCancelMessage(ResManager.loadKDString("外部数据编码不能为空。", "AiEventEdit_4",
                    "fi-ai-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // 没有data字段或数据为空
        Object eventData = eventClassData.get(EVENTDATA);
        // The payload must be a non-empty Map; a list, string or empty object is rejected the same
        // as a missing key.
        if (null == eventData || !(eventData instanceof Map) || ((Map) eventData).isEmpty())
        {
            e.setCancelMessage(ResManager.loadKDString("未录入数据。","AiEventEdit_5",
                    "fi-ai-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // Safe to call length here because the emptiness check above already returned on a null
        // code.
        if (eventNumber.length() > 80)
        {
            e.setCancelMessage(ResManager.loadKDString("外部数据编码长度不可超过80个字符。", "AiEventEdit_6",
                    "fi-ai-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // The model is resolved before the org, so a row where both codes are unknown reports only
        // the model.
        DynamicObject eventClassdDyn = getEventClass(eventClassNumber);
        if (eventClassdDyn == null)
        {
            e.setCancelMessage(String.format(ResManager.loadKDString("不存在编码为“%s”的外部数据模型。",
                    "AiEventEdit_1", "fi-ai-formplugin", new Object[0]), eventClassNumber));
            e.setCancel(true);
            return;
        }

        if (!eventClassdDyn.getBoolean("enable"))
        {
            e.setCancelMessage(String.format(ResManager.loadKDString("外部数据模型“%s”已禁用，请启用后再接入数据。",
                    "AiEventEdit_8", "fi-ai-formplugin", new Object[0]), eventClassNumber));
            e.setCancel(true);
            return;
        }

        // The license is only consulted for models whose appversion is "1"; the && keeps
        // getLicense from running otherwise.
        if ("1".equals(eventClassdDyn.getString("appversion")) && !getLicense())
        {
            e.setCancelMessage(String.format(ResManager.loadKDString("没有会计事件库模块许可，请先购买许可。",
                    "AiEventEdit_7", "fi-ai-formplugin", new Object[0]), eventClassNumber));
            e.setCancel(true);
            return;
        }
        DynamicObject orgDyn = getOrg(orgNumber);
        if (orgDyn == null)
        {
            e.setCancelMessage(String.format(ResManager.loadKDString("不存在编码为“%s”的业务单元。",
                    "AiEventEdit_3", "fi-ai-formplugin", new Object[0]), orgNumber));
            e.setCancel(true);
            return;
        }
        // Plain codes are replaced by reference maps: the model by its id, the org by its number.
        Map<String, Object> eventClassMap = new HashMap<>();
        eventClassMap.put("id", eventClassdDyn.getLong("id"));
        e.getSourceData().put(EVENTCLASS, eventClassMap);
        e.getSourceData().put("versionnum", eventClassdDyn.getInt("versionnum"));
        Map<String, Object> orgMap = new HashMap<>();
        orgMap.put("number", orgNumber);
        e.getSourceData().put(ORG, orgMap);
        // entrycount must be computed here, while eventData still holds the payload that the next
        // line detaches from the row.
        int maxEntrySize = getMaxEntrySize((Map) eventData, eventClassdDyn);
        e.getSourceData().put("entrycount", maxEntrySize);
        e.getSourceData().put(EVENTDATA, null);
        Object paging = eventClassData.get("paging");
        // parseBoolean ignores case, so "TRUE" or "uncommit" give NO_COMMIT, while "no", "1" or a
        // missing key give COMMIT.
        if (paging != null && (Boolean.parseBoolean(paging.toString()) || "uncommit".equals(paging.toString())))
        {
            e.getSourceData().put("paging", EventPagingEnum.NO_COMMIT.getStatus());
        } else
        {
            e.getSourceData().put("paging", EventPagingEnum.COMMIT.getStatus());
        }
        // savedefault is written into the payload map itself, so it travels inside the data_tag
        // JSON rather than as a row field.
        Object saveDefault = eventClassData.get("savedefault");
        if (saveDefault != null)
        {
            ((Map) eventData).put("savedefault", Boolean.parseBoolean(saveDefault.toString()));
        }
        // After this the row keeps the payload only as this JSON string.
        e.getSourceData().put("data_tag", SerializationUtils.toJsonString(eventData));
    }

    /**
     * 获取业务单元
     *
     * @param orgNumber 业务单元编码
     * @return 业务单元信息
     */
    private DynamicObject getOrg(String orgNumber)
    {
        // The lambda ignores its key argument and queries by the captured orgNumber, fetching only
        // the id column.
        String cacheKey = "org_" + orgNumber;
        Function<String, DynamicObject> queryFunction = k -> QueryServiceHelper.queryOne("bos_org",
                "id", new QFilter("number", "=", orgNumber).toArray());
        return getOrgOrModelFromCache(cacheKey, queryFunction);
    }

    /**
     * 获取数据模型
     *
     * @param eventClassNumber 数据模型编码
     * @return 数据模型
     */
    private DynamicObject getEventClass(String eventClassNumber)
    {
        // Cache key is prefixed so a model and an org sharing a code do not collide in the shared
        // map.
        String cacheKey = "eventclass_" + eventClassNumber;
        Function<String, DynamicObject> queryFunction = k -> DataModelDaoImpl
                .queryDataModelByNumberCommon(eventClassNumber);
        return getOrgOrModelFromCache(cacheKey, queryFunction);
    }

    /**
     * 获取证书判断
     *
     * @return 是否有会计事件库许可
     */
    private boolean getLicense()
    {
        String cacheKey = "license_fah";
        // The license answer is computed once per thread cache and reused for every later row.
        return (boolean) ThreadCache.get(cacheKey, LicenseUtil::hasFahLicense);
    }

    /**
     * 获取业务单元或数据模型缓存的数据，如果不存在则调用queryFunction获取数据，并存入缓存
     *
     * @param cacheKey      缓存key
     * @param queryFunction 如果不存在则调用queryFunction获取数据，并存入缓存
     * @return 缓存数据
     */
    private DynamicObject getOrgOrModelFromCache(String cacheKey,
                                                 Function<String, DynamicObject> queryFunction)
    {
        // computeIfAbsent stores nothing when the query returns null, so an unknown code is
        // queried again on every row that uses it.
        HashMap<String, DynamicObject> orgOrModelCache = (HashMap) ThreadCache.get(CACHE_KEY,
                HashMap::new);
        return orgOrModelCache.computeIfAbsent(cacheKey, queryFunction);
    }

    /**
     * 获取最大分录长度
     *
     * @param data          业务数据
     * @param eventClassdDyn 事件类型动态对象
     * @return 最大分录长度
     */
    private int getMaxEntrySize(Map<String, Object> data, DynamicObject eventClassdDyn)
    {
        // Returns the row count of the longest entry list in the payload, or 0 when the model has
        // no entry fields.
        int size = 0;
        // 分录名称列表
        List<String> entryNames = new ArrayList<>();
        // Every field of the model whose fieldtype is "entry" counts as an entry.
        for (DynamicObject field : eventClassdDyn.getDynamicObjectCollection("fieldentryentity"))
        {
            // Only model fields whose fieldtype is "entry" are counted; their fieldname is the
            // payload key to look up.
            if ("entry".equals(field.getString("fieldtype")))
            {
                entryNames.add(field.getString("fieldname"));
            }
        }
        // 无分录直接返回
        if (entryNames.isEmpty())
        {
            return size;
        }
        // 根据分录名称获取数据的分录行数
        for (String entryName : entryNames)
        {
            // Entries absent from the payload or holding an empty list add nothing, so they count
            // as 0 rows.
            if (data == null || !data.containsKey(entryName))
            {
                continue;
            }
            List<Object> list = (List) data.get(entryName);
            if (list == null || list.isEmpty())
            {
                continue;
            }

            // Keeps the running maximum: lists of 3 and 5 rows give 5, not the sum 8.
            size = size > list.size() ? size : list.size();
        }
        return size;
    }

    /**
     * Both bind-data overrides only call the base class and add no behavior.
     */
    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
    }

    @Override
    public void beforeBindData(EventObject e)
    {
        super.beforeBindData(e);
    }
}
