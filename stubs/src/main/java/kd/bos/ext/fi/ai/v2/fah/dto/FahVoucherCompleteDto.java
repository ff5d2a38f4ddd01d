// Stand-in for the host platform (kd.bos.ext): the completeness check of source bills whose vouchers
// are to be deleted. A voucher may come from several bills; check() finds, through the ai_daptracker
// rows (billtype, sourcebillid, voucherid), every bill of the chosen bills' vouchers: the bills of
// the chosen type are the complete ids (once per voucher), and the bills not chosen are the missing
// bills, by bill type.
package kd.bos.ext.fi.ai.v2.fah.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DynamicObjectUtil;

public class FahVoucherCompleteDto {
    private final Set<Long> srcIds = new LinkedHashSet<>();
    private final String billType;
    private final Map<String, List<Long>> missBillMap = new LinkedHashMap<>();
    private final List<Long> completeIds = new ArrayList<>();

    public FahVoucherCompleteDto(Set<?> srcIds, String billType) {
        for (Object id : srcIds) {
            this.srcIds.add(DynamicObjectUtil.toLong(id));
        }
        this.billType = billType;
    }

    public void check() {
        missBillMap.clear();
        completeIds.clear();
        Set<Object> voucherIds = new LinkedHashSet<>();
        for (DynamicObject t : QFilter.select("ai_daptracker", new QFilter("billtype", "=", billType),
                new QFilter("sourcebillid", "in", new ArrayList<>(srcIds)))) {
            voucherIds.add(t.get("voucherid"));
        }
        for (Object voucherId : voucherIds) {
            for (DynamicObject t : QFilter.select("ai_daptracker", new QFilter("voucherid", "=", voucherId))) {
                Object bill = t.get("billtype");
                String type = String.valueOf(bill instanceof DynamicObject ? ((DynamicObject) bill).getPkValue() : bill);
                long billId = DynamicObjectUtil.toLong(t.get("sourcebillid"));
                if (billType.equals(type)) {
                    completeIds.add(billId);
                }
                if (!billType.equals(type) || !srcIds.contains(billId)) {
                    List<Long> ids = missBillMap.computeIfAbsent(type, k -> new ArrayList<>());
                    if (!ids.contains(billId)) {
                        ids.add(billId);
                    }
                }
            }
        }
    }

    public Map<String, List<Long>> getMissBillMap() {
        return missBillMap;
    }

    public List<Long> getCompleteIds() {
        return completeIds;
    }
}
