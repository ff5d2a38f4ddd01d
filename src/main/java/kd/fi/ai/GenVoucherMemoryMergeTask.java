package kd.fi.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What one generation run keeps in memory until it ends: the vouchers that must still be merged
 * (keyed by what they merge on), the trackers that link their bills to them and are saved with the
 * merged voucher, the entry order of each template, and the entry count of each voucher saved.
 */
public class GenVoucherMemoryMergeTask {
    private final String taskId;
    private final Set<Long> billIds;
    private final String entityNumber;
    private final Map<String, List<DynamicObject>> curr_task_needMergeVoucher = new LinkedHashMap<>();
    private final Map<Long, String> vch_tpl_entry_sort = new HashMap<>();
    private final Map<DynamicObject, List<DynamicObject>> trackersNotToSave = new HashMap<>();
    private final Map<Long, Integer> glVoucher_seq_entry = new HashMap<>();

    public GenVoucherMemoryMergeTask(String taskId, Set<Long> billIds, String entityNumber) {
        this.taskId = taskId;
        this.billIds = billIds;
        this.entityNumber = entityNumber;
    }

    public String getTaskId() {
        return taskId;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The vouchers to merge, by merge key; each group becomes one voucher. */
    public Map<String, List<DynamicObject>> getCurr_task_needMergeVoucher() {
        return curr_task_needMergeVoucher;
    }

    /** Per template, its entry order ("FirstDebit", "TemplateOrder" or "OriginalOrder"). */
    public Map<Long, String> getVch_tpl_entry_sort() {
        return vch_tpl_entry_sort;
    }

    /** Per voucher waiting to be merged, the trackers of its bills. */
    public Map<DynamicObject, List<DynamicObject>> getTrackersNotToSave() {
        return trackersNotToSave;
    }

    /** Per voucher saved, the number of its entries. */
    public Map<Long, Integer> getGlVoucher_seq_entry() {
        return glVoucher_seq_entry;
    }

    public void addNeedMergeVoucher(String mergeKey, DynamicObject voucher, List<DynamicObject> trackers) {
        curr_task_needMergeVoucher.computeIfAbsent(mergeKey, k -> new ArrayList<>()).add(voucher);
        trackersNotToSave.put(voucher, trackers);
    }
}
