package kd.fi.v2.fah.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Names of entities and of the factors of dimension mappings. A factor is either a base data
 * entity, known by its number, or an assistant data type, known by its numeric id.
 */
public class FahEntityMetaHelper {
    private static final String ENTITY_OBJECT = "bos_entityobject";
    private static final String ASSISTANT_GROUP = "bos_assistantdatagroup";

    /** The names of the factors, in their order; fails when one of them is not found. */
    public static String[] batchGetFactorName(String[] factorKeys) {
        List<String> keys = new ArrayList<>();
        for (String key : factorKeys) {
            keys.add(key == null ? null : key.trim());
        }
        Map<String, String> names = batchGetFactorNameMap(keys);
        String[] out = new String[factorKeys.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = names.get(keys.get(i));
            if (out[i] == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("影响因素“%s”不存在。",
                    "FahEntityMetaHelper_0", "fi-ai-common", new Object[0]), keys.get(i)));
            }
        }
        return out;
    }

    /** The names of the factors by key; a key that is not found has no name. */
    public static Map<String, String> batchGetFactorNameMap(Collection<String> factorKeys) {
        List<String> numbers = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for (String key : factorKeys) {
            if (StringUtils.isBlank(key)) {
                continue;
            }
            if (isNumeric(key)) {
                ids.add(Long.valueOf(key));
            } else {
                numbers.add(key);
            }
        }
        Map<String, String> names = new HashMap<>();
        if (!numbers.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(ENTITY_OBJECT, "number,name",
                new QFilter[]{new QFilter("number", QCP.in, numbers)})) {
                names.put(row.getString("number"), row.getString("name"));
            }
        }
        if (!ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(ASSISTANT_GROUP, "id,name",
                new QFilter[]{new QFilter("id", QCP.in, ids)})) {
                names.put(String.valueOf(row.getLong("id")), row.getString("name"));
            }
        }
        return names;
    }

    /** The name of a base data entity, or null. */
    public static String getEntityName(String entityNumber) {
        return batchGetFactorNameMap(java.util.Collections.singletonList(entityNumber)).get(entityNumber);
    }

    /** The name of an assistant data type, or null. */
    public static String getEntityName(Long assistantGroupId) {
        if (assistantGroupId == null) {
            return null;
        }
        String key = String.valueOf(assistantGroupId);
        return batchGetFactorNameMap(java.util.Collections.singletonList(key)).get(key);
    }

    private static boolean isNumeric(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the field path of the type ("entryfield", "material.group.number"): the first part is
     * a field of the type or of one of its entries, each further part a field of the base data the
     * part before refers to. Each field found is handed to visitor; returns the last one, or null
     * when a part is not found.
     */
    public static kd.bos.dataentity.metadata.IDataEntityProperty findField(kd.bos.entity.MainEntityType type, String path,
            java.util.function.Consumer<kd.bos.dataentity.metadata.IDataEntityProperty> visitor) {
        if (type == null || path == null || path.isEmpty()) {
            return null;
        }
        kd.bos.entity.EntityType current = type;
        kd.bos.dataentity.metadata.IDataEntityProperty prop = null;
        for (String part : path.split("\\.")) {
            if (current == null) {
                return null;
            }
            prop = current.findProperty(part);
            if (prop == null) {
                return null;
            }
            visitor.accept(prop);
            current = prop instanceof kd.bos.entity.property.BasedataProp
                ? kd.bos.entity.EntityMetadataCache.getDataEntityType(((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId())
                : null;
        }
        return prop;
    }

    /** The field at the end of the field path of the type, or null; see findField. */
    public static kd.bos.dataentity.metadata.IDataEntityProperty findFieldByFullPath(kd.bos.entity.MainEntityType type, String path) {
        return findField(type, path, p -> { });
    }
}
