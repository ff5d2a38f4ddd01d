/*
 * Builds the columns that a filter on a source entity may offer. getFilterColumnsAll asks for head
 * and entry fields with ids. getFilterColumns adds the head fields first and then, when asked, the
 * fields of each property that carries an item type. addColumns turns each plain field into an
 * ordered map. Columns follow property order: head fields, then each entry's fields.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/**
 * 会计平台对来源实体的元数据处理：过滤条件可选的字段（过滤列）
 */
public class DapEntityTypeUtil {

    /** 单据头与各分录的全部字段（含 id）。 */
    public static List<Map<String, Object>> getFilterColumnsAll(MainEntityType entityType) {
        return getFilterColumns(entityType, true, true);
    }

    /**
     * 过滤列：每列有字段标识 fieldName、名称 fieldCaption、字段类型 type，分录字段另有所在分录 entryName。
     */
    public static List<Map<String, Object>> getFilterColumns(MainEntityType entityType, boolean includeId, boolean readEntry) {
        List<Map<String, Object>> columns = new ArrayList<>();
        // A null entity gives an empty, mutable list, not null.
        if (entityType == null) {
            return columns;
        }
        addColumns(entityType, null, includeId, columns);
        if (readEntry) {
            for (IDataEntityProperty p : entityType.getProperties()) {
                // Every property is cast to DynamicProperty; a non-null item type marks it as an
                // entry, and its name becomes the entry of that entry's columns.
                DynamicObjectType item = ((DynamicProperty) p).getItemType();
                if (item != null) {
                    addColumns(item, p.getName(), includeId, columns);
                }
            }
        }
        return columns;
    }

    private static void addColumns(DynamicObjectType type, String entry, boolean includeId, List<Map<String, Object>> columns) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            // Entry properties, "seq" and, unless includeId is set, "id" are skipped; && binds
            // before ||, so includeId only affects "id".
            if (dp.getItemType() != null || "seq".equals(p.getName()) || "id".equals(p.getName()) && !includeId) {
                continue;
            }
            Map<String, Object> column = new LinkedHashMap<>();
            // An entry's id is written with its entry name, e.g. "entryentity.id" for an entry
            // named entryentity, so it stays apart from the head "id".
            column.put("fieldName", "id".equals(p.getName()) && entry != null ? entry + ".id" : p.getName());
            column.put("fieldCaption", EntityTreeUtil.fieldText(dp));
            column.put("type", dp.getFieldType());
            if (entry != null) {
                column.put("entryName", entry);
            }
            columns.add(column);
        }
    }
}
