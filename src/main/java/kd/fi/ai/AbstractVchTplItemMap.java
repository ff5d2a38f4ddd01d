/*
 * Describes one dimension of a template entry: its type, name, number and kind. It also holds the
 * value source chosen for it, which is a bill field key, a constant with its type and display
 * name, a dimension-map id, an expression with its description, or a flex mapping id. A
 * conditional value set with its name comes last. Every field has a plain getter and setter, and
 * setFlexMappingid is the only setter that changes what it receives. constName and exp start empty
 * rather than null, and vchTplAgrss starts as an empty object.
 */
package kd.fi.ai;

/**
 * 核算维度项的取值设置：核算维度类型，及其取值来源（单据字段、固定值、核算维度对照、表达式、业财映射，只能选一项），
 * 另可按条件取不同的固定资料（vchTplAgrss）
 */
public class AbstractVchTplItemMap {
    private String itemClass;
    private String itemName;
    private String itemNumber;
    private String itemType;
    private String sourceFieldKey;
    private String constType;
    private String constValue;
    /**
     * Starts as "" so that a constant without a display name reads as empty text, not null.
     */
    private String constName = "";
    /**
     * Starts as "" so an entry with no expression can be tested with isEmpty without a null check.
     */
    private String exp = "";
    private String expDesc;
    private String vchTplAgrssName;
    private VchTplAgrss vchTplAgrss = new VchTplAgrss();
    /**
     * This is a primitive long, so an unset dimension-map id reads as 0.
     */
    private long asstDimMapID;
    /**
     * Boxed, but it reads 0 both before any set and after null is set, so a caller can compare it
     * with 0 without checking for null.
     */
    private Long flexMappingid = 0L;

    public String getItemClass() {
        return itemClass;
    }

    public void setItemClass(String itemClass) {
        this.itemClass = itemClass;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public void setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
    }

    public String getConstType() {
        return constType;
    }

    public void setConstType(String constType) {
        this.constType = constType;
    }

    public String getConstValue() {
        return constValue;
    }

    public void setConstValue(String constValue) {
        this.constValue = constValue;
    }

    public String getConstName() {
        return constName;
    }

    public void setConstName(String constName) {
        this.constName = constName;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public String getExpDesc() {
        return expDesc;
    }

    public void setExpDesc(String expDesc) {
        this.expDesc = expDesc;
    }

    public String getVchTplAgrssName() {
        return vchTplAgrssName;
    }

    public void setVchTplAgrssName(String vchTplAgrssName) {
        this.vchTplAgrssName = vchTplAgrssName;
    }

    public VchTplAgrss getVchTplAgrss() {
        return vchTplAgrss;
    }

    public void setVchTplAgrss(VchTplAgrss vchTplAgrss) {
        // Unlike the flex mapping id, null is stored as given here, so getVchTplAgrss can return
        // null after this call.
        this.vchTplAgrss = vchTplAgrss;
    }

    public long getAsstDimMapID() {
        return asstDimMapID;
    }

    public void setAsstDimMapID(long asstDimMapID) {
        this.asstDimMapID = asstDimMapID;
    }

    public Long getFlexMappingid() {
        return flexMappingid;
    }

    public void setFlexMappingid(Long flexMappingid) {
        this.flexMappingid = flexMappingid == null ? 0L : flexMappingid;
    }

    /** 用户在核算维度设置里自己加的维度（不是科目带出的）。 */
    private boolean newAdd;
    /** 维度取自定义值。 */
    private boolean iscustom;

    public boolean isNewAdd() {
        return newAdd;
    }

    public void setNewAdd(boolean newAdd) {
        this.newAdd = newAdd;
    }

    public boolean isIscustom() {
        return iscustom;
    }

    public void setIscustom(boolean iscustom) {
        this.iscustom = iscustom;
    }
}
