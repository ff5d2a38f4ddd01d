// Stand-in for the host platform (kd.bos.ext): a field a voucher template adds to the voucher, with
// where its value comes from and whether it sits on the head or on the entries.
package kd.bos.ext.fi.ai.builder.plugin.field;

import kd.bos.ext.fi.ai.builder.plugin.fieldenum.ValDependFieldType;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort;

public class VchTplField {
    private ValDependFieldType valDependFieldType;
    private String fieldName;
    private String tplFieldKey;
    private String tplFieldName;
    private VchTplFieldSort vchTplFieldSort;

    public ValDependFieldType getValDependFieldType() {
        return valDependFieldType;
    }

    public void setValDependFieldType(ValDependFieldType valDependFieldType) {
        this.valDependFieldType = valDependFieldType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getTplFieldKey() {
        return tplFieldKey;
    }

    public void setTplFieldKey(String tplFieldKey) {
        this.tplFieldKey = tplFieldKey;
    }

    public String getTplFieldName() {
        return tplFieldName;
    }

    public void setTplFieldName(String tplFieldName) {
        this.tplFieldName = tplFieldName;
    }

    public VchTplFieldSort getVchTplFieldSort() {
        return vchTplFieldSort;
    }

    public void setVchTplFieldSort(VchTplFieldSort vchTplFieldSort) {
        this.vchTplFieldSort = vchTplFieldSort;
    }
}
