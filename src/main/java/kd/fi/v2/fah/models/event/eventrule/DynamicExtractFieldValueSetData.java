package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The value setting of a dynamic extract field: its id (branchId) and its value sets, one per
 * branch when it has several.
 */
public class DynamicExtractFieldValueSetData implements kd.fi.v2.fah.storage.IKeyedItem<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long branchId;
    private boolean multiBranch;
    private List<DynamicExtractFieldValueSet> fieldValueSetList = new ArrayList<>();

    public Long getBranchId() {
        return branchId;
    }

    public void setBranchId(Long branchId) {
        this.branchId = branchId;
    }

    public boolean isMultiBranch() {
        return multiBranch;
    }

    public void setMultiBranch(boolean multiBranch) {
        this.multiBranch = multiBranch;
    }

    public List<DynamicExtractFieldValueSet> getFieldValueSetList() {
        return fieldValueSetList;
    }

    public void setFieldValueSetList(List<DynamicExtractFieldValueSet> fieldValueSetList) {
        this.fieldValueSetList = fieldValueSetList;
    }

    private boolean asstAct;

    /** The key the setting is kept under by its page: its id (branchId). */
    public Long getItemKey() {
        return branchId;
    }

    /** Whether this is an accounting dimension group setting (one value per dimension). */
    public boolean isAsstAct() {
        return asstAct;
    }

    public void setAsstAct(boolean asstAct) {
        this.asstAct = asstAct;
    }

    /** The key a storage keeps the setting under: its id (branchId). */
    @Override
    public Long fetchKey() {
        return branchId;
    }
}
