package kd.fi.v2.fah.dao.task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.dto.RequestTaskBillDto;

/**
 * Generation requests and their source bills: fah_request_task is the request, fah_request_bill
 * one source bill of a request (requestid, srcbilltype, srcbillid, srcbillno).
 */
public class FahRequestTaskDaoImpl {
    public static final String REQUEST_BILL = "fah_request_bill";
    private static final String BILL_STATUS = "billstatus";

    /** The requests that hold a bill whose number contains the text, newest first by id. */
    public static List<Long> queryTaskByBillNo(String billNo) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(REQUEST_BILL, "requestid",
            new QFilter[]{new QFilter("srcbillno", QCP.like, "%" + billNo + "%")}, "requestid desc")) {
            ids.add(row.getLong("requestid"));
        }
        return new ArrayList<>(ids);
    }

    /** The bill ids of the request, by bill type. */
    public static Map<String, List<Long>> queryBillInfoByRequestId(Long requestId) {
        Map<String, List<Long>> out = new LinkedHashMap<>();
        if (requestId == null) {
            return out;
        }
        for (DynamicObject row : QueryServiceHelper.query(REQUEST_BILL, "srcbilltype,srcbillid",
            new QFilter[]{new QFilter("requestid", QCP.equals, requestId)}, "id")) {
            out.computeIfAbsent(row.getString("srcbilltype"), k -> new ArrayList<>()).add(row.getLong("srcbillid"));
        }
        return out;
    }

    /**
     * The rows to show for the bills: each bill's number (from the bill type's own number field)
     * and status, and its org and date read from the fields that the bill type's registration
     * names (key: org field, value: date field).
     */
    public static List<RequestTaskBillDto> getBillListDisplayInfo(Map<String, PairTuple<String, String>> regInfo,
                                                                  Map<String, List<Long>> bills) {
        List<RequestTaskBillDto> out = new ArrayList<>();
        for (Map.Entry<String, List<Long>> e : bills.entrySet()) {
            String billType = e.getKey();
            PairTuple<String, String> fields = regInfo.get(billType);
            String orgField = fields == null ? null : fields.getKey();
            String dateField = fields == null ? null : fields.getValue();
            String billNoField = DapBuildVoucherCommonUtil.getBillNoFormBill(billType);
            StringBuilder select = new StringBuilder("id," + billNoField + "," + BILL_STATUS);
            if (orgField != null) {
                select.append(',').append(orgField);
            }
            if (dateField != null) {
                select.append(',').append(dateField);
            }
            DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache(billType, "bos_entityobject");
            for (DynamicObject row : QueryServiceHelper.query(billType, select.toString(),
                new QFilter[]{new QFilter("id", QCP.in, e.getValue())}, "id")) {
                RequestTaskBillDto dto = new RequestTaskBillDto();
                dto.setId(row.getLong("id"));
                dto.setBillType(type);
                dto.setBillNumber(row.getString(billNoField));
                dto.setBillStatus(row.getString(BILL_STATUS));
                if (orgField != null) {
                    dto.setOrgId(row.getLong(orgField));
                }
                if (dateField != null) {
                    dto.setSrcDate(row.getDate(dateField));
                }
                out.add(dto);
            }
        }
        return out;
    }
}
