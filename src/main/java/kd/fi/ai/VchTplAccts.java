/*
 * Holds every field of an entry's account setting side by side. sourcetype decides which fields a
 * reader should use, but this class does not clear or check the others when it changes.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry's account setting: a fixed account ("fix": constid), an account mapping ("mapping": mappingid, flexible mapping), accounts by condition ("conditionexp") or a bill field ("exp"); handinput "1" when accounts are named by number.
 */
public class VchTplAccts {
    /**
     * Left null by default. VchTplEntry.isBlank treats a null sourcetype together with a constid
     * of 0 as "no account".
     */
    private String sourcetype;
    /**
     * A primitive long that is 0 when unset. Setting it to any non-zero value makes
     * VchTplEntry.isBlank see an account even while sourcetype is null.
     */
    private long constid;
    private String acctNumber;
    private String acctName;
    private String exp;
    /**
     * A primitive mappingid reads as 0 when unset. flexMappingId below is a boxed Long and reads
     * as null, so the two need different "unset" checks.
     */
    private long mappingid;
    private Long flexMappingId;
    /**
     * Kept as a string flag, not a boolean, so callers compare it with "1" as text.
     */
    private String handinput;
    /**
     * Both collections start non-null and empty. Their setters store the caller's object itself,
     * so later changes to that object show through here.
     */
    private List<VchTplAcctFactorMap> factorMaps = new ArrayList<>();
    private VchTplAccounts vchTplAcccounts = new VchTplAccounts();

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public long getConstid() {
        return constid;
    }

    public void setConstid(long constid) {
        this.constid = constid;
    }

    public String getAcctNumber() {
        return acctNumber;
    }

    public void setAcctNumber(String acctNumber) {
        this.acctNumber = acctNumber;
    }

    public String getAcctName() {
        return acctName;
    }

    public void setAcctName(String acctName) {
        this.acctName = acctName;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public long getMappingid() {
        return mappingid;
    }

    public void setMappingid(long mappingid) {
        this.mappingid = mappingid;
    }

    public Long getFlexMappingId() {
        return flexMappingId;
    }

    public void setFlexMappingId(Long flexMappingId) {
        this.flexMappingId = flexMappingId;
    }

    public String getHandinput() {
        return handinput;
    }

    public void setHandinput(String handinput) {
        this.handinput = handinput;
    }

    public List<VchTplAcctFactorMap> getFactorMaps() {
        return factorMaps;
    }

    public void setFactorMaps(List<VchTplAcctFactorMap> factorMaps) {
        this.factorMaps = factorMaps;
    }

    public VchTplAccounts getVchTplAcccounts() {
        return vchTplAcccounts;
    }

    public void setVchTplAcccounts(VchTplAccounts vchTplAcccounts) {
        this.vchTplAcccounts = vchTplAcccounts;
    }
}
