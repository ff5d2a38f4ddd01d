/*
 * Developer test page whose buttons run jobs against the AI database. One runs a timing test of
 * generated event data on forty threads, and one does a timed batch insert and delete of event
 * headers. Another rebuilds each dispatch scheme's field setting JSON from its input parameters
 * and parameter configuration rows. For the rebuild, schemes are read first, then their
 * configuration rows; the per-zone settings are built and written back in one batch update.
 * Results and errors are shown in the form's message field.
 */
package kd.fi.v2.fah.formplugin.devtools;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.cache.common.SimpleDataDistributeCacheService;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.event.DispatchFieldInfo;
import kd.fi.v2.fah.event.DispatchZoneFieldSettingInfo;
import kd.fi.v2.fah.event.DispatchZoneInfo;
import kd.fi.v2.fah.formplugin.devtools.pojo.FahEventDto;
import kd.fi.v2.fah.formplugin.devtools.task.JSONTestTask;
import kd.fi.v2.fah.formplugin.devtools.util.PerformanceUtil;
import kd.fi.v2.fah.utils.FahSerializeHelper;
import kd.fi.v2.fah.utils.StringUtils;

public class PerformanceTestPlugin extends AbstractFormPlugin {

    private static final SimpleDataDistributeCacheService cache = SimpleDataDistributeCacheService.getInstance();
    private static final String CACHEKEY_PREFIX = "PERFTEST_REDIS_PREFIX";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_test1", "btn_test2", "btn_test3", "btn_test4");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String controlKey = control.getKey();
        switch (controlKey) {
            case "btn_test1":
                testDBvsRedisMultiThread();
                break ;
            case "btn_test2":
                testJDBCvsDB();
                break ;
            case "btn_test3":
                try {
                    testTimeOut();
                } catch (InterruptedException e) {
                    // The checked interruption is rethrown unchecked because click cannot declare
                    // it.
                    throw new RuntimeException(e);
                }
                break ;
            case "btn_test4":
                updateDipsatchData();
                break ;
            default: break;
        }
    }

    /**
     * 根据调度方案入参和参数配置生成并更新调度方案的fieldsetting信息
     */
    private void updateDipsatchData() {
        // Schemes are read to build inParamMap, which maps scheme id to zone to db field to field
        // name, parsed from the JSON in fdispatchinparams. Empty values and a single space are
        // skipped before parsing.
        String sql = "select fid,fdispatchinparams,fcreateorg from t_fah_evt_disp_scheme";
        // 调度方案入参
        Map<Long, Map<String, Map<String, String>>> inParamMap = new HashMap<>(16);
        // 缓存创建组织
        Map<Long, Long> orgMap = new HashMap<>(16);
        try (DataSet dataSet = DB.queryDataSet("updateDipsatchData", FAHCommonConstant.AI, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String inparamStr = row.getString("fdispatchinparams");
                if (StringUtils.isNotEmpty(inparamStr) && !" ".equals(inparamStr)) {
                    inParamMap.put(row.getLong("fid"), SerializationUtils.fromJsonString(inparamStr, Map.class));
                    // orgMap gets the same keys as inParamMap, so every scheme id later reached
                    // through orgMap has parsed input parameters.
                    orgMap.put(row.getLong("fid"), row.getLong("fcreateorg"));
                }
            }
        }

        // With no scheme to process there is nothing to query or update, and returning here avoids
        // a where clause with no conditions.
        if (orgMap.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select fdispatchid,fparamfield,fparamvaluesource,fvaluezone from t_fah_evt_disp_paramcfg where (");
        // Each scheme adds one condition that matches it with its own creating organisation,
        // followed by " or ".
        for (Map.Entry<Long, Long> entry : orgMap.entrySet()) {
            sb.append("(fdispatchid = ").append(entry.getKey()).append(" and forgid = ").append(entry.getValue()).append(")")
                .append(" or ");
        }
        // 去掉末尾多余的 or
        sb.deleteCharAt(sb.lastIndexOf("r"));
        // Removing the last "r" and then the last "o" leaves two spaces from the trailing " or ".
        // For example, two schemes give where ((fdispatchid = 1 and forgid = 7) or (fdispatchid =
        // 2 and forgid = 7)  ) after the closing bracket.
        sb.deleteCharAt(sb.lastIndexOf("o"));
        sb.append(")");

        // zonemap collects the distinct zones of each scheme. cfgmap collects distinct (field,
        // value source) pairs per scheme and zone, keyed by the scheme id and zone joined as text,
        // so scheme 12 with zone A uses key 12A.
        Map<Long, Set<String>> zonemap = new HashMap<>(16);
        Map<String, Set<PairTuple<String,String>>> cfgmap = new HashMap<>(16);
        try (DataSet dataSet = DB.queryDataSet("updateDipsatchData2", FAHCommonConstant.AI, sb.toString())) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long dispatchid = next.getLong("fdispatchid");
                String paramfield = next.getString("fparamfield");
                String paramvaluesource = next.getString("fparamvaluesource");
                String valuezone = next.getString("fvaluezone");
                zonemap.computeIfAbsent(dispatchid, k -> new HashSet<>(16)).add(valuezone);
                cfgmap.computeIfAbsent(dispatchid + valuezone, k -> new HashSet<>(16)).add(new PairTuple<>(paramfield, paramvaluesource));
            }
        }

        Map<Long,DispatchZoneFieldSettingInfo> resultMap = new HashMap<>(16);
        for (Map.Entry<Long, Set<String>> entry : zonemap.entrySet()) {
            Long dispatchid = entry.getKey();
            DispatchZoneFieldSettingInfo cacheData = new DispatchZoneFieldSettingInfo();
            // Zone indexes count from 0 in the iteration order of the zone set, which for a
            // HashSet is not tied to the zone values.
            int index = 0;
            for (String zone : entry.getValue()) {
                String key = dispatchid + zone;
                Set<PairTuple<String, String>> fieldCfgs = cfgmap.get(key);
                DispatchZoneInfo zoneInfo = new DispatchZoneInfo();
                ///// 初始化zoneInfo
                zoneInfo.setIndex(ObjectConverterFactory.getString(index++));
                zoneInfo.setZone(zone);
                // A zone with configuration pairs is enabled and gets one field setting per pair.
                // Without pairs it is disabled and gets no field settings.
                if (fieldCfgs == null || fieldCfgs.isEmpty()) {
                    zoneInfo.setEnable(false);
                } else {
                    zoneInfo.setEnable(true);
                }
                if (zoneInfo.getEnable()) {
                    List<DispatchFieldInfo> list = new LinkedList<>();
                    for (PairTuple<String, String> fieldCfg : fieldCfgs) {
                        DispatchFieldInfo fieldInfo = new DispatchFieldInfo();
                        fieldInfo.setDbfield(fieldCfg.getKey());
                        fieldInfo.setFieldsource(fieldCfg.getValue());
                        // The scheme lookup finds an entry because configuration rows are only
                        // queried for schemes in inParamMap. A zone missing from the input
                        // parameters, or a field missing within that zone, gives a null field
                        // name.
                        Map<String, String> zoneParams = inParamMap.get(dispatchid).get(zone);
                        fieldInfo.setFieldname(zoneParams == null ? null : zoneParams.get(fieldInfo.getDbfield()));
                        list.add(fieldInfo);
                    }
                    zoneInfo.setFieldSettings(list);
                }
                //// 初始化Cache info
                cacheData.add(zoneInfo);
            }
            // Schemes with no configuration row get no entry here, so saveResultMap leaves their
            // stored field setting unchanged.
            resultMap.put(dispatchid, cacheData);
        }

        saveResultMap(resultMap);
    }

    private void saveResultMap(Map<Long, DispatchZoneFieldSettingInfo> resultMap) {
        // Each scheme's settings are serialized to JSON and written to ffieldsetting in one batch
        // of parameterized updates, one parameter row per scheme.
        String sql = "update t_fah_evt_disp_scheme set ffieldsetting = ? where fid = ?";
        List<Object[]> params = new LinkedList<>();
        for (Map.Entry<Long, DispatchZoneFieldSettingInfo> entry : resultMap.entrySet()) {
            // Parameter order follows the placeholders: the JSON text first, the scheme id second.
            Object[] param = new Object[] {
                    FahSerializeHelper.toJsonString(entry.getValue()),
                    entry.getKey()
            };
            params.add(param);
        }
        DB.executeBatch(FAHCommonConstant.AI, sql, params);
    }

    private void testTimeOut() throws InterruptedException {
    }

    /**
     * Decodes each array with the platform default charset and joins them with no separator,
     * writing the text null for a null element.
     */
    private String translateToString(List<byte[]> values) {
        StringBuilder sb = new StringBuilder();
        for (byte[] value : values) {
            if (value != null) {
                sb.append(new String(value));
            } else {
                sb.append("null");
            }
        }
        return sb.toString();
    }

    /**
     * Single-array form with the same default charset and null text.
     */
    private String translateToString(byte[] value) {
        if (value != null) {
            return new String(value);
        } else {
            return "null";
        }
    }

    private void testDBvsRedisMultiThread() {
        List<Future<String>> result = new LinkedList<>();
        // headsize and linesize from the form set how much event data is generated, and the one
        // list is shared by all tasks. Both fields must hold Integer values for these casts.
        List<FahEventDto> data = PerformanceUtil.getEventDtos((Integer)this.getModel().getValue("headsize"), (Integer)this.getModel().getValue("linesize"));

        // Forty tasks numbered 1 to 40 each get the form's flag value and are submitted under the
        // FEA_EXPORT_TASK task type. Their futures are kept in submission order.
        for (int i = 1; i <= 40; i ++) {
            JSONTestTask task = new JSONTestTask(i, data, (Boolean)this.getModel().getValue("flag"));
            Future<String> submit = ThreadService.submit(task, TaskType.FEA_EXPORT_TASK);
            result.add(submit);
        }

        try {
            StringBuilder sb = new StringBuilder();
            // Results are printed in submission order; the first get that throws ends the loop,
            // and only its error is shown on the form.
            for (Future<String> future : result) {
                String message = future.get();
                System.out.println(message);
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that catching InterruptedException cleared, before
                // the error text is shown.
                Thread.currentThread().interrupt();
            }
            this.getModel().setValue("message", e.getMessage());
        }
    }


    private void testJDBCvsDB() {
        String headSql = "INSERT INTO t_fah_event_header (fid, fnumber, forgid, fsrc_systype, fsrc_sysid, fsrc_billtype, fsrc_billno, fsrc_billid, fsourceentry, fsourceentryid, fevtclassid, fevttypeid, " +
        "fbizdate, fbookeddate, fruleid, fruleversion, fdispatchid, fdispatchversion, fevtlinecnt, fcreatestage, fcreatestatus, fneedacct, fbizdatastatus, fispreview, frelateid, " +
        "freversestatus, fcreatetime, fmodifytime, fcreatorid, fmodifierid, frequestid, fpartitiongrpcode) " +
        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // Header and line counts come from the form. generateInsertParams returns a pair whose key
        // is used as the parameter rows for headSql.
        Integer headSize = (Integer)this.getModel().getValue("headsize");
        Integer lineSize = (Integer)this.getModel().getValue("linesize");

        List<FahEventDto> data = PerformanceUtil.getEventDtos(headSize, lineSize);

        PairTuple<List<Object[]>, List<Object[]>> params = PerformanceUtil.generateInsertParams(data);

        // A new transaction keeps the deletes and the insert together, apart from any surrounding
        // transaction. On an exception it is marked for rollback and the error text goes to the
        // message field.
        try (final TXHandle tx = TX.requiresNew()) {
            try {
                long startTime = new Date().getTime();
                long endTime = new Date().getTime();
                double jdbcTime = (endTime - startTime) / 1000d;

                // 删除数据
                List<Object> headPKS = data.stream().map(d -> d.getFid()).collect(Collectors.toList());

                // Header rows with the generated ids are cleared first so the insert does not
                // clash with rows left by an earlier run. The second delete after timing removes
                // the inserted rows again.
                SqlBuilder deleteSql1 = new SqlBuilder();
                deleteSql1.appendIn("delete from t_fah_event_header where fid ", headPKS);
                DB.execute(FAHCommonConstant.AI, deleteSql1);

                // DB insert
                startTime = new Date().getTime();
                DB.executeBatch(FAHCommonConstant.AI, headSql, (List<Object[]>) params.getKey());
                endTime = new Date().getTime();
                // Elapsed milliseconds are divided by 1000 to give seconds, so 1500 ms shows as
                // 1.5.
                double dbTime = (endTime - startTime) / 1000d;

                SqlBuilder deleteSql2 = new SqlBuilder();
                deleteSql2.appendIn("delete from t_fah_event_header where fid ", headPKS);
                DB.execute(FAHCommonConstant.AI, deleteSql2);

                this.getModel().setValue("message", "JDBC insert time:" + jdbcTime +" DB insert time:" + dbTime);
            } catch (Exception ex) {
                tx.markRollback();
                this.getModel().setValue("message", ex.getMessage());
            }
        }
    }
}
