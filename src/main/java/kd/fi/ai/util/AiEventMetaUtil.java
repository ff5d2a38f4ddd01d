/*
 * Builds a MainEntityType at run time from an event class record, so event data can be described
 * like a bill. Each row of the field entry becomes a header property. A row of type entry instead
 * becomes an EntryType whose own rows become its properties. Records are loaded by id through the
 * cache, and addField maps each field kind to a base data, decimal, date-time or text property.
 */
package kd.fi.ai.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务事件类（ai_eventclass）的实体元数据：事件类的字段分录定义事件数据的字段，
 * 类型为 entry 的字段是分录，其下级分录（entryentity）定义分录的字段。
 */
public class AiEventMetaUtil {
    public static final String EVENTCLASS = "ai_eventclass";

    /** 按事件类 id 取事件数据的实体类型；事件类不存在时返回 null。 */
    /** The same for an event class id of any form (a number or its text). */
    public static MainEntityType getEntityType(Object eventClassId) {
        // The id goes through its text, so a Long, an Integer or a numeric string all work. A
        // value that is not a number, null included, throws NumberFormatException.
        return getEntityType(Long.valueOf(String.valueOf(eventClassId)));
    }

    public static MainEntityType getEntityType(Long eventClassId) {
        DynamicObject eventClass = BusinessDataServiceHelper.loadSingleFromCache(eventClassId, EVENTCLASS);
        // A missing record gives null instead of a type.
        return eventClass == null ? null : getEntityTypeForDyn(eventClass);
    }

    /** 由事件类数据构建实体类型，实体标识为事件类编码。 */
    public static MainEntityType getEntityTypeForDyn(DynamicObject eventClass) {
        MainEntityType type = new MainEntityType(eventClass.getString("number"));
        String name = eventClass.getString("name");
        if (StringUtils.isNotBlank(name)) {
            type.setDisplayName(new LocaleString(name));
        }
        // The header type, and each entry type below it, gets a Long id property before its
        // fields.
        type.addProperty("id", Long.class);
        DynamicObjectCollection fields = eventClass.getDynamicObjectCollection("fieldentryentity");
        for (DynamicObject field : fields) {
            String fieldName = field.getString("fieldname");
            if (StringUtils.isBlank(fieldName)) {
                continue;
            }
            // Only a fieldtype of exactly "entry" makes an entry. Any other type, null included,
            // goes to addField as a plain field.
            if ("entry".equals(field.getString("fieldtype"))) {
                EntryType entryType = new EntryType(fieldName);
                entryType.setDisplayName(new LocaleString(field.getString("fieldalias")));
                entryType.addProperty("id", Long.class);
                for (DynamicObject entryField : field.getDynamicObjectCollection("entryentity")) {
                    addField(entryType, entryField.getString("entryfieldname"), entryField.getString("entryfieldalias"),
                        entryField.getString("entryfieldtype"));
                }
                // The entry type is linked to the header both as its parent and as the item type
                // of the EntryProp. A non-null item type is how BuildTree.findField and tranToken
                // recognise an entry and search inside it.
                entryType.setParent(type);
                EntryProp entry = new EntryProp();
                entry.setName(fieldName);
                entry.setDisplayName(new LocaleString(field.getString("fieldalias")));
                type.registerProperty(entry);
                entry.setItemType(entryType);
                entry.setFieldType("entry");
            } else {
                addField(type, fieldName, field.getString("fieldalias"), field.getString("fieldtype"));
            }
        }
        return type;
    }

    private static void addField(DynamicObjectType type, String name, String alias, String fieldType) {
        if (StringUtils.isBlank(name)) {
            return;
        }
        DynamicProperty p;
        // A null field type is treated as text.
        String kind = fieldType == null ? "text" : fieldType;
        // For example, "basedata:srcentity" gives a base data property referring to srcentity.
        if (kind.startsWith("basedata:")) {
            BasedataProp bd = new BasedataProp();
            bd.setBaseEntityId(kind.substring("basedata:".length()));
            p = bd;
        } else if ("decimal".equals(kind) || "amount".equals(kind)) {
            p = new DecimalProp();
        } else if ("date".equals(kind) || "datetime".equals(kind)) {
            p = new DateTimeProp();
        } else {
            p = new TextProp();
        }
        p.setName(name);
        // Only the part before the first colon is stored as the field type, so
        // "basedata:srcentity" is stored as "basedata". Kinds not matched above, such as
        // "integer", still get a TextProp but keep their own field type name.
        p.setFieldType(kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind);
        if (StringUtils.isNotBlank(alias)) {
            p.setDisplayName(new LocaleString(alias));
        }
        type.registerProperty(p);
    }
}
