// Stand-in for the host platform (kd.bos): a column of a list's filter panel.
package kd.bos.filter;

public class FilterColumn {
    private String fieldName;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    private Object defaultValue;

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    private kd.bos.dataentity.entity.LocaleString caption;
    private boolean entityField = true;

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    public boolean isEntityField() {
        return entityField;
    }

    public void setEntityField(boolean entityField) {
        this.entityField = entityField;
    }
}
