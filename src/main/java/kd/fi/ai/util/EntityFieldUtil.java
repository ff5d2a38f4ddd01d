/*
 * Checks that one setting of a voucher template row refers to fields of only one entry of the
 * source bill, and that this entry matches the entries used by the row's other settings.
 * validateDiffEntry serializes the setting to JSON, walks it for field tokens and maps each token
 * to its entry. It then compares the result with a formId-to-entry JSON map that is passed in as
 * text, which getCacheValueFromFormParameter reads from the form's custom parameter. putPageCache
 * and clearPageCache keep that map in the page cache under the caller's key.
 */
package kd.fi.ai.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VchReturnData;

/**
 * 凭证模板一行分录的各项设置（科目、核算维度、金额、摘要…）只能引用来源单据同一个分录的字段。
 * 模板界面按行在页面缓存里记下每个设置界面（formId）的设置引用了哪个分录，打开设置界面时通过参数
 * ai_vchtemplatecachekey 传入；设置界面确定时用 validateDiffEntry 校验，并把结果返回模板。
 */
public class EntityFieldUtil {
    public static final String CACHE_PARAM = "ai_vchtemplatecachekey";

    /** 设置中写字段表达式的属性。 */
    private static final Set<String> EXPRESSION_KEYS = Set.of("expression", "exp", "sourcefield", "sourceField",
        "sourceFieldKey", "entityExp", "mappingexp", "singleField", "fieldName");
    /**
     * Matches a double- or single-quoted literal, or a dotted identifier chain; literals are
     * matched whole so their contents are never taken as field names, e.g. in amount + 'x' only
     * amount is checked.
     */
    private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|'[^']*'|[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** 打开方传入的本行各设置引用的分录（formId 到分录标识的 JSON）。 */
    public static String getCacheValueFromFormParameter(IFormView view) {
        Object value = view.getFormShowParameter().getCustomParam(CACHE_PARAM);
        return value == null ? null : value.toString();
    }

    /**
     * 校验设置引用的字段：设置本身只能引用一个分录，且须与本行其他设置引用的分录相同。
     * 返回校验结果，通过时带上设置的 JSON、所引用的分录和设置界面标识。
     */
    public static VchReturnData validateDiffEntry(Object setting, String formId, String entityNumber, String cacheValue) {
        VchReturnData result = new VchReturnData();
        String json = SerializationUtils.toJsonString(setting);
        result.setDataStr(json);
        result.setFormId(formId);
        MainEntityType type = entityType(entityNumber);
        // When the entity can't be resolved the result carries only the JSON and formId; no status
        // or message is set here.
        if (type == null) {
            return result;
        }
        // A TreeSet keeps entry names unique and sorted, so the message lists each entry once in a
        // stable order.
        Set<String> entries = new TreeSet<>();
        try {
            collectEntries(MAPPER.readTree(json), null, type, entries);
        } catch (java.io.IOException e) {
            // The JSON was just produced from the setting itself, so a parse failure is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        if (entries.size() > 1) {
            result.setStatus(false);
            result.setMessage(String.format(ResManager.loadKDString("设置引用了不同分录（%s）的字段，请只引用同一分录的字段。",
                "EntityFieldUtil_0", "fi-ai-formplugin"), String.join("、", entries)));
            return result;
        }
        // Only head fields, or no fields, leave the entry null, and then no check against other
        // settings is made.
        String entry = entries.isEmpty() ? null : entries.iterator().next();
        result.setEntryName(entry);
        if (entry != null) {
            for (Map.Entry<String, String> other : readCache(cacheValue).entrySet()) {
                // The setting's own record is skipped, so saving the same form with a new entry is
                // not rejected by its old value; blank records are skipped too.
                if (!other.getKey().equals(formId) && StringUtils.isNotBlank(other.getValue()) && !entry.equals(other.getValue())) {
                    result.setStatus(false);
                    result.setMessage(String.format(ResManager.loadKDString(
                        "本行其他设置引用了分录（%s）的字段，与本设置引用的分录（%s）不同，请引用同一分录的字段。",
                        "EntityFieldUtil_1", "fi-ai-formplugin"), other.getValue(), entry));
                    return result;
                }
            }
        }
        return result;
    }

    /** 记下设置界面的校验结果所引用的分录。 */
    public static void putPageCache(IPageCache pageCache, String cacheKey, VchReturnData retData) {
        Map<String, String> map = readCache(pageCache.get(cacheKey));
        // A blank entry removes the form's record so it no longer constrains the row's other
        // settings.
        if (StringUtils.isBlank(retData.getEntryName())) {
            map.remove(retData.getFormId());
        } else {
            map.put(retData.getFormId(), retData.getEntryName());
        }
        // The whole map is rewritten as JSON each time; callers must pass the key the template
        // uses for this row.
        pageCache.put(cacheKey, SerializationUtils.toJsonString(map));
    }

    /** 设置被清空时，去掉该设置界面的记录。 */
    public static void clearPageCache(IPageCache pageCache, String cacheKey, VchReturnData retData) {
        Map<String, String> map = readCache(pageCache.get(cacheKey));
        map.remove(retData.getFormId());
        pageCache.put(cacheKey, SerializationUtils.toJsonString(map));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> readCache(String value) {
        Map<String, String> map = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(value)) {
            // The parsed map is put in unchecked, so its values are only assumed to be strings.
            map.putAll(SerializationUtils.fromJsonString(value, Map.class));
        }
        return map;
    }

    private static MainEntityType entityType(String entityNumber) {
        if (StringUtils.isBlank(entityNumber)) {
            return null;
        }
        // An all-digit number is first tried as the id of an event class; when none is found in
        // cache it is treated as an entity number.
        if (entityNumber.matches("\\d+")
            && BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(entityNumber), AiEventMetaUtil.EVENTCLASS) != null) {
            return AiEventMetaUtil.getEntityType(Long.valueOf(entityNumber));
        }
        return BuildTree.getMainEntityType(entityNumber, false);
    }

    private static void collectEntries(JsonNode node, String key, MainEntityType type, Set<String> entries) throws java.io.IOException {
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> f = fields.next();
                collectEntries(f.getValue(), f.getKey(), type, entries);
            }
        } else if (node.isArray()) {
            for (JsonNode item : node) {
                collectEntries(item, key, type, entries);
            }
        } else if (node.isTextual() && "filterString".equals(key) && node.asText().startsWith("{")) {
            collectEntries(MAPPER.readTree(node.asText()), null, type, entries);
        } else if (node.isTextual() && (key == null || EXPRESSION_KEYS.contains(key))) {
            Matcher m = TOKEN.matcher(node.asText());
            while (m.find()) {
                // Only the first segment of a dotted token decides the entry, e.g.
                // entryentity.amount gives entryentity, and material.number gives the entry that
                // holds material.
                String entry = m.group().startsWith("\"") || m.group().startsWith("'") ? null : entryOf(type, m.group().split("\\.")[0]);
                if (entry != null) {
                    entries.add(entry);
                }
            }
        }
    }

    /** 字段所在的分录；单据头字段和不认识的标识为 null。 */
    private static String entryOf(MainEntityType type, String name) {
        // A name that is a property of the head counts as its own entry if it is an entry, and as
        // no entry if it is a head field.
        if (type.getProperty(name) != null) {
            DynamicProperty p = type.getProperty(name);
            return p.getItemType() != null ? name : null;
        }
        // Otherwise the first entry whose item type has the field wins; a name found in no entry
        // gives null.
        for (IDataEntityProperty e : type.getProperties()) {
            DynamicProperty entry = (DynamicProperty) e;
            if (entry.getItemType() != null && BuildTree.findField(entry.getItemType(), name) != null) {
                return entry.getName();
            }
        }
        return null;
    }
}
