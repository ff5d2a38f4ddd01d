/*
 * Groups a template's entries under one filter. seq orders the group, filterSet decides which
 * bills it applies to, and vchEntrys lists the entries it produces.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * A business group of a template: its entries, built for the bills that pass its filter.
 */
public class VchTplBizGroup {
    private String id;
    /**
     * A primitive int, so a group whose seq is never set sorts as 0.
     */
    private int seq;
    /**
     * Starts as an empty expression rather than null.
     */
    private VchTplExpression filterSet = new VchTplExpression();
    /**
     * Starts as an empty list. setVchEntrys keeps the caller's list itself.
     */
    private List<VchTplEntry> vchEntrys = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet;
    }

    public List<VchTplEntry> getVchEntrys() {
        return vchEntrys;
    }

    public void setVchEntrys(List<VchTplEntry> vchEntrys) {
        this.vchEntrys = vchEntrys;
    }
}
