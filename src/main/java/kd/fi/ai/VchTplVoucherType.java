/*
 * A plain bean that pairs a voucher group's id, number and localized name with the filter
 * expression deciding when the group applies. The name and the filter both start as empty objects,
 * so a freshly built instance can be read without null checks.
 */
package kd.fi.ai;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 凭证模板的一个凭证字：凭证类型及其适用条件
 */
public class VchTplVoucherType {
    private long vchGrpId;
    private String vchGrpNumber;
    /**
     * setVchGrpName turns a null argument into a new empty LocaleString, so getVchGrpName never
     * returns null.
     */
    private LocaleString vchGrpName = new LocaleString();
    private VchTplExpression filterSet = new VchTplExpression();

    public long getVchGrpId() {
        return vchGrpId;
    }

    public void setVchGrpId(long vchGrpId) {
        this.vchGrpId = vchGrpId;
    }

    public String getVchGrpNumber() {
        return vchGrpNumber;
    }

    public void setVchGrpNumber(String vchGrpNumber) {
        this.vchGrpNumber = vchGrpNumber;
    }

    public LocaleString getVchGrpName() {
        return vchGrpName;
    }

    public void setVchGrpName(LocaleString vchGrpName) {
        this.vchGrpName = vchGrpName == null ? new LocaleString() : vchGrpName;
    }

    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    /**
     * Unlike setVchGrpName, this stores null as given, so getFilterSet may return null after such
     * a call.
     */
    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet;
    }
}
