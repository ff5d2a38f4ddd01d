/*
 * Holds an entry's cash flow setting: the main table item and the supplementary item, each with a
 * display description. sourcetype chooses how the main item is found, among a constant id, a field
 * mapping id, an expression or the conditional fixed list. The class keeps all of these side by
 * side and does not reconcile them.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * 凭证模板分录的现金流量：主表项目（固定值、按条件取的固定项目、字段映射或表达式）及补充资料项目
 */
public class VchTplCashflow {
    /**
     * Left null by default. Nothing here clears the fields that belong to the other source types
     * when it changes.
     */
    private String sourcetype;
    /**
     * Primitive longs, so constid, fieldmappingid and suppcfid each read as 0 when unset, not
     * null.
     */
    private long constid;
    private long fieldmappingid;
    private String exp;
    private String description;
    /**
     * The supplementary item id is kept apart from the main item, with its own description in
     * supdescription.
     */
    private long suppcfid;
    private String supdescription;
    /**
     * These two descriptions are separate strings from description and supdescription, and setting
     * one does not update the other.
     */
    private String newconstdesc;
    private String newsuppcfitemdesc;
    /**
     * The conditional fixed main items. Each VchTplCashflowConst carries its own filterSet, and
     * the list starts empty rather than null.
     */
    private List<VchTplCashflowConst> vchFixData = new ArrayList<>();
    /**
     * Starts as an empty list. The setter keeps the caller's list itself.
     */
    private List<VchTplSuppcfitem> vchFixSuppcfData = new ArrayList<>();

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

    public long getFieldmappingid() {
        return fieldmappingid;
    }

    public void setFieldmappingid(long fieldmappingid) {
        this.fieldmappingid = fieldmappingid;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getSuppcfid() {
        return suppcfid;
    }

    public void setSuppcfid(long suppcfid) {
        this.suppcfid = suppcfid;
    }

    public String getSupdescription() {
        return supdescription;
    }

    public void setSupdescription(String supdescription) {
        this.supdescription = supdescription;
    }

    public String getNewconstdesc() {
        return newconstdesc;
    }

    public void setNewconstdesc(String newconstdesc) {
        this.newconstdesc = newconstdesc;
    }

    public String getNewsuppcfitemdesc() {
        return newsuppcfitemdesc;
    }

    public void setNewsuppcfitemdesc(String newsuppcfitemdesc) {
        this.newsuppcfitemdesc = newsuppcfitemdesc;
    }

    public List<VchTplCashflowConst> getVchFixData() {
        return vchFixData;
    }

    public void setVchFixData(List<VchTplCashflowConst> vchFixData) {
        this.vchFixData = vchFixData;
    }

    public List<VchTplSuppcfitem> getVchFixSuppcfData() {
        return vchFixSuppcfData;
    }

    public void setVchFixSuppcfData(List<VchTplSuppcfitem> vchFixSuppcfData) {
        this.vchFixSuppcfData = vchFixSuppcfData;
    }
}
