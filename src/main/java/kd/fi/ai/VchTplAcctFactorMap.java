package kd.fi.ai;

/**
 * A factor of an account mapping: the item class it maps and where its value comes from (a source field, or an entity expression).
 */
public class VchTplAcctFactorMap {
    private String itemClass;
    private String sourceFieldKey = "";
    private String expdescentity = "";
    private String entityExp = "";

    public String getItemClass() {
        return itemClass;
    }

    public void setItemClass(String itemClass) {
        this.itemClass = itemClass;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public void setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
    }

    public String getExpdescentity() {
        return expdescentity;
    }

    public void setExpdescentity(String expdescentity) {
        this.expdescentity = expdescentity;
    }

    public String getEntityExp() {
        return entityExp;
    }

    public void setEntityExp(String entityExp) {
        this.entityExp = entityExp;
    }
}
