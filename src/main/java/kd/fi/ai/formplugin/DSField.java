package kd.fi.ai.formplugin;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A factor column of a dimension mapping: the entity or assistant group it takes values from
 * (entityId), its data type ("0" base data, "1" assistant data), the key of its column and the
 * caption.
 */
public class DSField {
    private String dataType;
    private String entityId;
    private String fieldKey;
    private LocaleString fieldName;

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }
}
