/*
 * Holds what is needed to query one source entity: the fields to read, each also given a query
 * alias and a result-row property, the select string and the primary key property. The three maps
 * are final and have no setters, so callers fill them in place. getEntryPKPropName builds the key
 * path from the entity type, so the type must be set before it is called.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;

/**
 * 取数要查询的来源单据实体：所有字段共同所在的实体（单据头或某一分录）、要查的字段、
 * 字段在查询中的别名，及查询结果行上对应的属性
 */
public class SelectedSourceEntity {
    private EntityType entityType;
    /**
     * Kept in insertion order and filled through the getter, since there is no setter.
     */
    private final Map<String, SourceBillFieldMode> selectedFields = new LinkedHashMap<>();
    private final Map<String, String> fldAlias = new LinkedHashMap<>();
    private final Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
    private String selectString;
    /**
     * Property on the query result row that holds the entity's primary key value; null until set.
     */
    private DynamicProperty entryPKProperty;

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public Map<String, SourceBillFieldMode> getSelectedFields() {
        return selectedFields;
    }

    /** 变量到查询别名 */
    public Map<String, String> getFldAlias() {
        return fldAlias;
    }

    /** 变量到查询结果行的属性 */
    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }

    public String getSelectString() {
        return selectString;
    }

    public void setSelectString(String selectString) {
        this.selectString = selectString;
    }

    /** 实体的主键：单据头为主键名，分录为“分录名.主键名” */
    public String getEntryPKPropName() {
        // A missing primary key falls back to "id". For an entry named entryentity with key id the
        // result is "entryentity.id"; for the bill header it is just "id".
        String pk = entityType.getPrimaryKey() == null ? "id" : entityType.getPrimaryKey().getName();
        if (entityType instanceof MainEntityType) {
            return pk;
        }
        return entityType.getName() + "." + pk;
    }

    public DynamicProperty getEntryPKProperty() {
        return entryPKProperty;
    }

    public void setEntryPKProperty(DynamicProperty entryPKProperty) {
        this.entryPKProperty = entryPKProperty;
    }
}
