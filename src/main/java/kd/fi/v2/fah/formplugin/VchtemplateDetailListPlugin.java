/*
 * Lists the source bills whose vouchers are still incomplete after a delete-voucher run, and lets
 * the user delete vouchers for the bills that are complete. afterCreateNewData removes ids that
 * already succeeded, runs FahVoucherCompleteDto.check, and fills one grid row per missing bill
 * with its entity name and bill number. It also saves the complete ids and the bill type in the
 * page cache. Clicking btnok reads both back, runs the deletevoucher operation on the complete
 * ids, then returns the serialized result and page id to the parent and closes.
 */
package kd.fi.v2.fah.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.v2.fah.dto.FahVoucherCompleteDto;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * 凭证模板明细列表
 */
public class VchtemplateDetailListPlugin extends AbstractFormPlugin {

    /**
     * Page cache key for the JSON list of complete ids; it is written in buildOperateResult and
     * read in click.
     */
    private static final String cacheCompleteKey = "completebillkey";

    /**
     * Page cache key for the entity name; click needs it to run the operation on the same entity.
     */
    private static final String BillTypeKey = "billtypekey";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Button check = this.getControl("btnok");
        check.addClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object opresult = this.getView().getFormShowParameter().getCustomParam("opresult");
        Object sourceId = this.getView().getFormShowParameter().getCustomParam("sourceId");
        Object entityname = this.getView().getFormShowParameter().getCustomParam("entityname");
        if (opresult == null || sourceId == null || entityname == null) {
            return;
        }
        OperationResult opResult = (OperationResult) DataEntitySerializer
                .deSerializerFromString((String) opresult, OrmUtils.getDataEntityType(OperationResult.class));
        Set<Long> srcIds = SerializationUtils.fromJsonString((String) sourceId, Set.class);
        String billType = (String) entityname;

        getPageCache().put(BillTypeKey, billType);
        buildOperateResult(opResult, billType, srcIds);
    }

    private void buildOperateResult(OperationResult opResult, String billType,
                                    Set<Long> srcIds) {
        // 排除已删除成功的单据
        srcIds.removeAll(opResult.getSuccessPkIds());

        FahVoucherCompleteDto vchComplete = new FahVoucherCompleteDto(srcIds, billType);
        vchComplete.check();
        Map<String, List<Long>> missBillMap = vchComplete.getMissBillMap();
        // distinct removes repeated ids, so each complete bill is passed to the delete operation
        // once.
        getPageCache().put(cacheCompleteKey, SerializationUtils.toJsonString(vchComplete.getCompleteIds().stream().distinct().collect(Collectors.toList())));
        int maxSize = 0;
        // The row count is the total of all missing-id lists; lists of 3 and 2 ids give 5 rows.
        for (List<Long> billIds : missBillMap.values())
            maxSize += billIds.size();
        int[] entryseq = this.getModel().batchCreateNewEntryRow("entryentity", maxSize);
        int i = 0;
        for (Map.Entry<String, List<Long>> entries : missBillMap.entrySet()) {
            String entityKey = entries.getKey();
            String metaName = getMetaName(entityKey);
            List<Long> ids = entries.getValue();
            // Name of this entity's bill number field, used both as the field to select and as the
            // key to read the value back.
            String billNoFormBill = DapBuildVoucherCommonUtil.getBillNoFormBill(entityKey);
            if (!ids.isEmpty()) {
                Map<Long, String> longStringMap = queryBillNumber(entityKey, ids, billNoFormBill);
                // An id that the query did not return gets a null bill number in its row.
                for (Long id : ids) {
                    this.getModel().setValue("billtype", metaName, entryseq[i]);
                    this.getModel().setValue("billno", longStringMap.get(id), entryseq[i]);
                    i++;
                }
            }
        }
    }

    private String getMetaName(String entityKey) {
        return EntityMetadataCache.getDataEntityType(entityKey).getDisplayName().getLocaleValue();
    }

    private Map<Long, String> queryBillNumber(String entityKey, List<Long> ids, String billNoFormBill) {
        Map<Long, String> result = new HashMap<>();
        DynamicObjectCollection dataCol =
                QueryServiceHelper.query(entityKey, billNoFormBill + ",id", new QFilter("id", "in", ids).toArray());
        if (dataCol == null || dataCol.isEmpty()) {
            return result;
        }
        for (DynamicObject data : dataCol) {
            result.put(data.getLong("id"), data.getString(billNoFormBill));
        }
        return result;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals("btnok")) {
            String cpk = getPageCache().get(cacheCompleteKey);
            String billType = getPageCache().get(BillTypeKey);
            // If the cached value is blank, the click does nothing and the form stays open.
            if (StringUtils.isNotBlank(cpk)) {
                List<Long> cids = SerializationUtils.fromJsonString(cpk, List.class);

                OperationResult deletevoucher = OperationServiceHelper.executeOperate("deletevoucher", billType, cids.toArray(), OperateOption.create());
                DataEntitySerializerOption option = new DataEntitySerializerOption();
                // Complex properties are included so the nested success and error info survives
                // serialization for the parent.
                option.setIncludeComplexProperty(true);
                String op_result = DataEntitySerializer.serializerToString(deletevoucher, option);

                Map<String, String> returnData = new HashMap<>(2);
                returnData.put("operationresultdata", op_result);
                returnData.put("pageid", this.getView().getFormShowParameter().getCustomParam("pageid"));
                // The parent receives a JSON map with the serialized operation result and the page
                // id taken from this form's params.
                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                this.getView().close();
            }

        }
    }

}
