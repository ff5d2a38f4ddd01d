/*
 * Marks external data records (ai_event) of one external data model as expired through a web API.
 * The request's model number and record numbers select records with status "1". Each selected
 * record is then locked by a mutex key and checked for voucher-generation links. If both pass, the
 * records are expired, and their block data and unfinished entry data deleted, inside one new
 * transaction. Any validation, lock or link failure returns a failed result without changing data,
 * and the locks that were acquired are released once locking has been attempted.
 */
package kd.fi.ai.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.v2.fah.dao.biz.ExtDataQueryHelper;
import kd.fi.v2.fah.dao.biz.ExtDataSaveHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

/**
 * 外部数据API失效
 */
public class DisableAiEventApiSerice extends AbstractBillWebApiPlugin {

  /**
   * Request keys: EVENTCLASS carries the external data model number, EVENTIDS the list of record
   * numbers.
   */
  private static final String EVENTCLASS = "eventclass";
  private static final String EVENTIDS = "eventids";

  /**
   * 自定义方法，将status为"1"的指定外部数据失效
   *
   * @param params 方法参数
   * @return 失效结果
   */
  @Override
  public ApiResult doCustomService(Map<String, Object> params) {
    // 获取外部数据模型
    String eventclass = (String) params.get(EVENTCLASS);
    if (StringUtils.isEmpty(eventclass)) { // 判空
      return ApiResult.fail(
          ResManager.loadKDString("外部数据模型不能为空。", "DisableAiEventApiSerice_0", "fi-ai-formplugin",
              new Object[0]));
    }

    // 外部数据
    List<String> eventIdList = (List<String>) params.get(EVENTIDS);
    if (eventIdList == null || eventIdList.isEmpty()) { // 判空
      return ApiResult.fail(
          ResManager.loadKDString("外部数据编码不能为空。", "DisableAiEventApiSerice_1", "fi-ai-formplugin",
              new Object[0]));
    }
    List<QFilter> qFilters = new ArrayList<>();
    qFilters.add(new QFilter("eventclass.number", "=", eventclass));
    // Numbers that match no record, belong to another model or are not at status "1" are dropped
    // silently; the call fails below only when none remain, and repeated numbers load each record
    // once.
    qFilters.add(new QFilter("number", "in", eventIdList));
    qFilters.add(new QFilter("status", "=", "1"));
    DynamicObject[] eventDyns = BusinessDataServiceHelper.load(
        "ai_event", "id,number,status,eventclass", qFilters.toArray(new QFilter[0]));
    if (eventDyns == null || eventDyns.length == 0) { //检查是否存在外部数据
      return ApiResult.fail(
          ResManager.loadKDString("不存在可失效的外部数据。", "DisableAiEventApiSerice_2", "fi-ai-formplugin",
              new Object[0]));
    }

    // 外部数据id与编码
    Map<Long, String> map = new HashMap<>(eventDyns.length);
    // 加锁
    Map<String, String> keys = new HashMap<>(eventDyns.length);
    // Fills id → number, used later to name a linked record and to update the model table, and
    // lock key → number, where the key is the model masterid followed by the record number, e.g.
    // "M" and "E01" give "ME01".
    for (DynamicObject eventDyn : eventDyns) {
      map.put(eventDyn.getLong("id"), eventDyn.getString("number"));
      keys.put(eventDyn.getString("eventclass.masterid") + eventDyn.getString("number"),
          eventDyn.getString("number"));
    }
    //外部数据加锁
    Set<Object> lockedIds = MutexRequireUtil.eventRequireMutex(
        "ai_event", keys.keySet());

    // Every return from here on passes through the finally, so a partial set of acquired locks is
    // released too.
    try {
      // Fewer locks than keys means another operation holds some record; the number reported is
      // the first unlocked key in HashMap iteration order, so with several busy records which one
      // is named is not fixed.
      if (lockedIds.size() < keys.size()) {
        String unlockDataNumber = "";
        for (Map.Entry<String, String> keyEntry : keys.entrySet()) {
          if (!lockedIds.contains(keyEntry.getKey())) {
            unlockDataNumber = keyEntry.getValue();
            break;
          }
        }

        return ApiResult.fail(String.format(ResManager.loadKDString(
            "编码为“%s”的外部数据正在进行生成凭证或重新导入等操作", "DisableAiEventApiSerice_5",
            "fi-ai-formplugin", new Object[0]), unlockDataNumber));
      }
      // 关联查询DAP自动查询，只要存在一个关联关系，则不可失效
      Map<String, List<Long>> billTypeGroup = ExtDataQueryHelper.groupByBillType(map.keySet());
      // A single tracker row blocks the whole batch; the message names the record of the first
      // row, found by mapping its sourcebillid through the id → number map.
      DynamicObjectCollection dapTrackers = AiEventUtil.queryDapRelationByIds(billTypeGroup);
      if (dapTrackers != null && !dapTrackers.isEmpty()) { // 已生成凭证的外部数据不允许失效
        return ApiResult.fail(
            String.format(ResManager.loadKDString("编码为“%s”的外部数据已生成凭证，不能失效。",
                    "DisableAiEventApiSerice_3", "fi-ai-formplugin", new Object[0]),
                map.get(dapTrackers.get(0).getLong("sourcebillid"))));
      }

      //外部数据是否是新模型
      boolean isNewExtDataModel = !"ai_event".equals(billTypeGroup.keySet().iterator().next());

      // 在新事务中操作数据库，出错时回滚
      try (TXHandle txHandle = TX.requiresNew()) {
        // Expiry, model-table update, block deletion and unfinished-entry deletion commit or roll
        // back together.
        try {
          // 置为失效
          ExtDataSaveHelper.updateToExpired(map.keySet());

          //如果是新模型的外部数据，则额外更新外部数据模型分录
          if (isNewExtDataModel) {
            // The model table is updated by the numbers of the loaded records, not by the numbers
            // received in the request.
            ExtDataSaveHelper.updateToExpired(
                DataModelDaoImpl.getTableName(eventclass), new ArrayList<>(map.values()));
          }

          //删除阻断数据
          ExtDataSaveHelper.deleteBlock(map.keySet());

          //删除未完成的分录数据
          ExtDataSaveHelper.deleteUnfinishedEntryData(map.keySet(),
              eventclass, isNewExtDataModel);
        } catch (Exception e) {
          // Rolls back and rethrows, so the caller gets the exception instead of a success result
          // while the outer finally still releases the locks.
          txHandle.markRollback();
          throw e;
        }
      }
    } finally {
      //释放外部数据锁
      MutexRequireUtil.batchReleaseForScheme(lockedIds, "ai_event");
    }

    // 返回失效成功
    return ApiResult.success(
        ResManager.loadKDString("失效成功", "DisableAiEventApiSerice_4", "fi-ai-formplugin", new Object[0]));
  }
}
