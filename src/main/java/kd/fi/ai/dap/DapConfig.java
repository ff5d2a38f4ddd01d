package kd.fi.ai.dap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The voucher generation settings of a source bill (ai_dapconfig): whether it takes part, and its
 * org and voucher date fields.
 */
public class DapConfig {
    private String billEntity;
    private long eventClassId;
    private boolean dap;
    private final List<String> bizOrgFields = new ArrayList<>();
    private final List<String> voucherDateFields = new ArrayList<>();

    public static DapConfig of(DynamicObject row) {
        DapConfig cg = new DapConfig();
        cg.billEntity = row.getString("billentity");
        cg.eventClassId = row.getLong("eventclass");
        cg.dap = row.getBoolean("isdap");
        split(row.getString("bizorgfields"), cg.bizOrgFields);
        split(row.getString("vchdatefields"), cg.voucherDateFields);
        return cg;
    }

    private static void split(String text, List<String> into) {
        if (text != null) {
            for (String f : text.split(",")) {
                if (!f.trim().isEmpty()) {
                    into.add(f.trim());
                }
            }
        }
    }

    public String getBillEntity() {
        return billEntity;
    }

    public long getEventClassId() {
        return eventClassId;
    }

    public boolean isDap() {
        return dap;
    }

    /** The bill's org fields that a voucher's accounting org is taken from. */
    public List<String> getBizOrgFields() {
        return bizOrgFields;
    }

    public List<String> getVoucherDateFields() {
        return voucherDateFields;
    }
}
