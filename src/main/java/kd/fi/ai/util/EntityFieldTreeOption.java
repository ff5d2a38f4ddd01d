/*
 * Holds the settings that EntityTreeUtil.getEntityFieldNodes reads to build a field tree: the
 * entity, whether entries are read and which ones, the expression type that shapes node ids, the
 * field classes to keep and whether id fields appear. Fresh options read every entry, use Formula
 * expressions, keep all field types and leave out id fields.
 */
package kd.fi.ai.util;

import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.fi.ai.ExpressionType;

/**
 * 构建实体字段树的选项：实体、是否读取分录、表达式类型、只取某类字段、是否包含 id 字段、只读取哪些分录
 */
public class EntityFieldTreeOption {
    private MainEntityType entityType;
    private boolean readEntryEntity = true;
    /**
     * Formula keeps field ids as plain names; DynamicText wraps them in braces in the tree.
     */
    private ExpressionType exprType = ExpressionType.Formula;
    /**
     * Either null or a non-empty list; the tree builder casts each element to Class.
     */
    private java.util.List<?> fieldTypes;
    private boolean includeID;
    /**
     * Null means every entry is read; otherwise only entries whose names are in the set.
     */
    private Set<String> entrySet;

    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOption();
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setEntityType(kd.bos.dataentity.metadata.IDataEntityType entityType) {
        // The cast throws ClassCastException when the type is not a MainEntityType.
        this.entityType = (MainEntityType) entityType;
    }

    public boolean isReadEntryEntity() {
        return readEntryEntity;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    public ExpressionType getExprType() {
        return exprType;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }

    /** The classes of the fields to list; null for all fields. */
    public java.util.List<?> getFieldTypes() {
        return fieldTypes;
    }

    public void setFieldType(Class<?> fieldType) {
        this.fieldTypes = fieldType == null ? null : java.util.Collections.singletonList(fieldType);
    }

    /** The field types as a list of classes; null or empty for all fields. */
    public void setFieldType(Object fieldTypes) {
        java.util.List<?> list = fieldTypes instanceof java.util.List ? (java.util.List<?>) fieldTypes : null;
        // A value that is not a list, or an empty list, clears the filter so all fields are
        // listed.
        this.fieldTypes = list == null || list.isEmpty() ? null : list;
    }

    public boolean isIncludeID() {
        return includeID;
    }

    public void setIncludeID(boolean includeID) {
        this.includeID = includeID;
    }

    public Set<String> getEntrySet() {
        return entrySet;
    }

    public void setEntrySet(Set<String> entrySet) {
        this.entrySet = entrySet;
    }
}
