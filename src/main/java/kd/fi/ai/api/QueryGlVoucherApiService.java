/*
 * Looks up the general-ledger voucher numbers generated for given source bills of one bill type.
 * Tracker rows in ai_daptracker give voucher ids, which are matched against vouchers of one
 * account book type in a voucher entity resolved by a business service. Each match is returned as
 * a one-entry map of source bill id to voucher billno. An empty result at any step returns success
 * with a no-data message, and any exception returns a generic failure.
 */
package kd.fi.ai.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/*
 *根据指定单据类型和单据ID查询生成的凭证编号
 */
public class QueryGlVoucherApiService extends AbstractBillWebApiPlugin {

  private static final String SOURCEBILLID = "sourcebillid";
  private static final String BILLTYPE = "billtype";

  @Override
  public ApiResult doCustomService(Map<String, Object> params) {
    try {
      // 接口返回结果
      List<HashMap<Long, String>> data;
      // 解析入参
      String billtype = (String) params.get(BILLTYPE);
      if (StringUtils.isEmpty(billtype)) {
        return ApiResult.fail(ResManager.loadKDString("单据类型不能为空。", "QueryGlVoucherApiService_01",
            "fi-ai-formplugin", new Object[0]));
      }

      // The list is cast without checking its elements; the values go straight into the "in"
      // filter on sourcebillid.
      List<Long> sourcebillList = (List<Long>) params.get(SOURCEBILLID);
      //判空
      if (sourcebillList == null || sourcebillList.isEmpty()) {
        return ApiResult.fail(ResManager.loadKDString("单据ID不能为空。", "QueryGlVoucherApiService_02",
            "fi-ai-formplugin", new Object[0]));
      }
      QFilter sourcebillFilter = new QFilter(SOURCEBILLID, "in", sourcebillList);
      QFilter billTypeFilter = new QFilter(BILLTYPE, "=", billtype);

      // 查询指定单据
      try (DataSet dapDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
          "ai_daptracker", "sourcebillid sourcebillid,voucherid voucherid",
          new QFilter[]{sourcebillFilter, billTypeFilter}, null)) {

        //判断是否查询到数据
        if (!dapDataSet.isEmpty()) {
          List<Long> list = new ArrayList<>(8);
          // Iterates a copy so dapDataSet itself is still unread for the join below.
          Iterator iterator1 = dapDataSet.copy().iterator();
          while (iterator1.hasNext()) {
            Row row = (Row) iterator1.next();
            //获取voucherID
            list.add(row.getLong("voucherid"));
          }
          if (!list.isEmpty()) {
            //凭证过滤条件voucherid
            QFilter voucherFilter = new QFilter("id", "in", list);
            //获取账簿类型
            DynamicObject bookTypeObject = BusinessDataServiceHelper.loadSingle("bd_accountbookstype", "id",
                new QFilter[]{new QFilter("accounttype", "=", "1")});
            //如果账簿基础数据获取失败则直接返回，不往下执行
            if (bookTypeObject != null) {
              //账簿ID对应凭证表中booktype
              Long bookTypeId = bookTypeObject.getLong("id");
              //账簿过滤条件booktype
              QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
              //获取凭证表名称
              String entity = (String) DispatchServiceHelper
                  .invokeBizService("fi", "ai", "BuildVoucherService",
                      "getVoucherEntity", new Object[]{list.get(0)});
              //查询凭证得到id voucherId和billno
              try (DataSet voucherDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, "id voucherId,billno billno", new QFilter[]{voucherFilter, bookTypeFilter}, null);
                  // 获取sourcebillid和对应的billno
                  DataSet dataSet = dapDataSet.join(voucherDataSet).on("voucherid", "voucherId").select(new String[]{"sourcebillid", "billno"}).finish()) {
                if (!dataSet.isEmpty()) {
                  // 接口返回结果
                  data = new ArrayList<>(8);
                  Iterator iterator = dataSet.iterator();
                  while (iterator.hasNext()) {
                    // Each row gets its own one-entry map, so a bill linked to two vouchers yields
                    // two entries with the same key, e.g. [{100=V1}, {100=V2}], instead of one map
                    // losing a value.
                    HashMap<Long, String> map = new HashMap<>(1);
                    Row row = (Row) iterator.next();
                    // 结果集返回
                    map.put(row.getLong("sourcebillid"), row.getString("billno"));
                    data.add(map);
                  }
                  return ApiResult.success(data);
                }
              }
            }
          }
        }
      }
      // Reached when tracker rows, the book type or joined rows are missing; this is still a
      // success result.
      return ApiResult.success(
          ResManager.loadKDString("未查询到相关数据。", "QueryGlVoucherApiService_03", "fi-ai-formplugin",
              new Object[0]));
    } catch (Exception e) {
      // The exception is neither logged nor returned, so callers only see the generic message.
      return ApiResult.fail(
          ResManager.loadKDString("服务异常。", "QueryGlVoucherApiService_04", "fi-ai-formplugin",
              new Object[0]));
    }
  }
}
