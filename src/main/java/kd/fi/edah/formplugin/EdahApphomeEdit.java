/*
 * Fills two home-page bar charts that compare this month's and last month's counts for the
 * accounting organization held in the org cache. One chart counts active events per event class,
 * labelled by data model name where one exists, and the other counts business vouchers per source
 * bill. afterCreateNewData starts one background job per chart that queries the database, aligns
 * last month's counts to this month's top five labels and writes the result as JSON to a
 * distributed cache. A client callback, re-armed every 500 ms, waits for the job's finished key,
 * then builds the axes and series from the cached data and removes both cache keys.
 */
package kd.fi.edah.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.BindingContext;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.ai.mservice.builder.helper.CacheHelper;
import kd.fi.ai.util.TimeUtils;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.FahSerializeHelper;
import kd.fi.v2.fah.utils.ICommonDataValueUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Description:首页
 */
public class EdahApphomeEdit extends AbstractFormPlugin {

    /**
     * Used both as the chart control key and as the client callback name, and it picks the
     * event-class query path in the helpers below.
     */
    private static String EVENTNUM = "eventnum";

    /**
     * Chart control key and callback name for the voucher chart; it picks the source-bill query
     * path.
     */
    private static String EVENTHOUSENUM = "eventhousenum";

    /***
     * 核算组织
     */
    private Long orgId = 0L;
    /**
     * Type codes put on the event chart's x axis; setHandlechartXaxisTick appends to this list on
     * each call and does not clear it.
     */
    private List<String> typeLists1 = new ArrayList<>();
    /**
     * Source-bill codes put on the voucher chart's x axis, appended the same way as typeLists1.
     */
    private List<String> typeLists2 = new ArrayList<>();


    /**
     * The three date strings are computed when the plugin instance is created and bound through
     * to_date. Last month is the half-open range [firstDayOfLastMonth, firstDayOfMonth) and this
     * month is [firstDayOfMonth, firstDayOfNextMonth).
     */
    private String firstDayOfLastMonth = TimeUtils.getFirstDayOfLastMonth();


    private String firstDayOfMonth = TimeUtils.getFirstDayOfMonth();

    private String firstDayOfNextMonth = TimeUtils.getFirstDayOfNextMonth();

    private static final String MAP_KEY_TYPES = "types";

    private static final String MAP_KEY_NUMS = "nums";

    private static final String MAP_KEY_LNUMS = "lnums";

    /**
     * Counts events with fstatus '1' per event class number for one org within a creation-time
     * range. The descending order lets the month readers take the top five just by stopping after
     * five rows.
     */
    private static final String sql1 = "select b.fnumber fnumber ,count(1) fnum from t_ai_event a , t_ai_eventclass b  where a.feventclass = b.fid and a.fstatus='1'  and a.forg = ? and a.fcreatetime >=to_date(?) and a.fcreatetime <to_date(?) group by b.fnumber order by count(b.fnumber) desc";


    /**
     * Counts business vouchers per source bill for one org within a creation-time range, largest
     * count first, with the same top-five use as sql1.
     */
    private static final String sql2 = "select fsourcebill ,count(1) num from t_ai_bizvoucher  where forgid = ? and fcreatetime >=to_date(?) and fcreatetime <to_date(?) group by fsourcebill  order by count(fsourcebill) desc";


    public void initialize() {
        super.initialize();
    }


    /**
     * The callback name equals the chart key because loadChartData and doClientCallBack register
     * callbacks under chartName.
     */
    @Override
    public void clientCallBack(final ClientCallBackEvent e) {
        super.clientCallBack(e);
        String callBackName = e.getName();
        doClientCallBack(callBackName);
    }

    /**
     * Builds a label-to-count lookup for last month. Labels are resolved exactly as in
     * getEventnumMonth, so a lookup by this month's label finds the matching class. If two class
     * numbers resolve to the same name, the later row overwrites the earlier one.
     */
    private HashMap<String, Integer> getEventnumLastMonth() {
        HashMap<String, Integer> map = new HashMap<>(16);
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.EdahApphomeEdit", DBRoute.of("fi"), sql1, new Object[]{orgId, firstDayOfLastMonth, firstDayOfMonth})) {
            Iterator<Row> iterator = queryDataSet.iterator();
            ORM orm = ORM.create();
            while (iterator.hasNext()){
                Row row = iterator.next();
                int num = (int) row.getInteger("FNUM");
                String type = row.getString("FNUMBER");
                String name = getDataModelName(orm, type);
                if(!StringUtils.isEmpty(name)){
                    type = name;
                }
                map.put(type,num);
            }
        }
        return map;
    }

    /**
     * Reads at most one fah_ext_datamodel row with this number, ordered by status and then
     * versionnum descending, and returns its name, or an empty string when no row matches. Callers
     * run one such query per result row.
     */
    private String getDataModelName(ORM orm, String number){
        DynamicObjectCollection dataModels = orm.query("fah_ext_datamodel",
                "id,name",
                new QFilter[]{new QFilter("number", "=", number)},
                "status desc,versionnum desc",1);
        if(!dataModels.isEmpty()){
            return ((DynamicObject)dataModels.get(0)).getString("name");
        }
        return "";
    }

    /**
     * Returns this month's top five event classes as two parallel lists under types and nums;
     * index i of each list describes the same class.
     */
    private HashMap<String,List<Object>> getEventnumMonth() {
        HashMap<String,List<Object>> map = new HashMap<>(2);
        List<Object> types = new ArrayList<>(5);
        List<Object> nums = new ArrayList<>(5);
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.EdahApphomeEdit", DBRoute.of("fi"), sql1, new Object[]{orgId, firstDayOfMonth, firstDayOfNextMonth})) {
            Iterator<Row> iterator = queryDataSet.iterator();
            ORM orm = ORM.create();
            // i counts down from 5, so at most five rows are read; the SQL order makes them the
            // five largest counts.
            for (int i = 5; iterator.hasNext() && i > 0; i--) {
                Row row = iterator.next();
                int num = (int) row.getInteger("FNUM");
                String type = row.getString("FNUMBER");
                String name = getDataModelName(orm, type);
                if(!StringUtils.isEmpty(name)){
                    type = name;
                }
                types.add(type);
                nums.add(num);
            }
        }
        map.put(MAP_KEY_TYPES,types);
        map.put(MAP_KEY_NUMS,nums);
        return map;
    }

    /**
     * Keys stay the raw source-bill codes, not display names, so they match the types list from
     * getEventhousenumMonth, which also keeps codes; names are resolved only when the axis is
     * built.
     */
    private HashMap<String, Integer> getEventhousenumLastMonth() {
        HashMap<String, Integer> map = new HashMap<>(16);
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.EdahApphomeEdit", DBRoute.of("fi"), sql2, new Object[]{orgId, firstDayOfLastMonth, firstDayOfMonth})) {
            for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
                Row row = iterator.next();
                int num = (int) row.getInteger("NUM");
                String type = row.getString("FSOURCEBILL");
                map.put(type,num);
            }
        }
        return map;
    }

    /**
     * Same top-five parallel lists as getEventnumMonth, but for vouchers by source bill, with no
     * name lookup.
     */
    private HashMap<String,List<Object>> getEventhousenumMonth() {
        HashMap<String,List<Object>> map = new HashMap<>(2);
        List<Object> types = new ArrayList<>(5);
        List<Object> nums = new ArrayList<>(5);
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.EdahApphomeEdit", DBRoute.of("fi"), sql2, new Object[]{orgId, firstDayOfMonth, firstDayOfNextMonth})) {
            Iterator<Row> iterator = queryDataSet.iterator();
            for (int i = 5; iterator.hasNext() && i > 0; i--) {
                Row row = iterator.next();
                int num = (int) row.getInteger("NUM");
                String type = row.getString("FSOURCEBILL");
                types.add(type);
                nums.add(num);
            }
        }
        map.put(MAP_KEY_TYPES,types);
        map.put(MAP_KEY_NUMS,nums);
        return map;
    }

    /**
     * The org comes from CacheHelper.getOrg and converts to 0 when absent or not numeric; 0 shows
     * a tip and loads no chart. orgId must be set before loadChartData, because the background
     * suppliers read this field when they run their queries.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        orgId = ObjectConverterFactory.getLong(CacheHelper.getOrg("org"), 0L);
        if (orgId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                    "EdahApphomeEdit_0", "fi-ai-formplugin", new Object[0]));
        } else{
            loadChartData(EVENTNUM,this::getEventNumData);
            loadChartData(EVENTHOUSENUM,this::getEventHouseNumData);
        }
    }

    /**
     * Builds the category x axis from at most the first five types. Event labels are used as they
     * are. Each source-bill code is looked up as an entity type, and its display name is used when
     * present, otherwise the code itself.
     */
    private Axis setHandlechartXaxisTick(final HistogramChart customchart, final String type, final List<String> types) {
        Axis xaxis = customchart.createXAxis(ResManager.loadKDString("", "EdahApphomeEdit_4",
                "fi-ai-formplugin", new Object[0]), AxisType.category);
        ArrayList<String> xDimensions = new ArrayList<>(5);
        if (EVENTNUM.equals(type)) {
            if (types != null) {
                int size = types.size() <= 5 ? types.size() : 5;
                for (int i = 0; i < size; i++) {
                    xDimensions.add(types.get(i));
                    typeLists1.add(types.get(i));
                }
            }
        } else if (EVENTHOUSENUM.equals(type)) {
            if (types != null) {
                int size = types.size() <= 5 ? types.size() : 5;
                for (int i = 0; i < size; i++) {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(types.get(i));
                    if (entityType.getDisplayName() != null) {
                        xDimensions.add(entityType.getDisplayName().toString());
                    } else {
                        xDimensions.add(types.get(i));
                    }
                    typeLists2.add(types.get(i));
                }
            }
        }
        xaxis.setCategorys(xDimensions);
        xaxis.setPosition(Position.bottom);
        xaxis.setPropValue("nameGap", "5");
        HashMap<String, Object> map = new HashMap<>();
        // ECharts padding is ordered top, right, bottom, left.
        int[] aa = new int[]{0, 0, -25, -35};
        map.put("padding", aa);
        xaxis.setPropValue("nameTextStyle", map);
        HashMap<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        xaxis.setPropValue("axisTick", axisTick);
        this.setLineColor(xaxis, "#999999");
        return xaxis;
    }

    /**
     * Adds a value y axis and two 20px bar series, last month in blue and then this month in
     * green, so the legend lists last month first. toArray into a five-slot array pads short lists
     * with null. For example, [7,3] becomes [7,3,null,null,null], and an empty list becomes five
     * nulls.
     */
    private void setHandleChartData(final HistogramChart customchart, final List<Integer> curMonthData, final List<Integer> lastMonthData) {
        Axis taskNumberAxis = customchart.createYAxis(ResManager.loadKDString("(条数)", "EdahApphomeEdit_1",
                "fi-ai-formplugin", new Object[0]), AxisType.value);
        taskNumberAxis.setPosition(Position.insideTopLeft);
        taskNumberAxis.setPropValue("nameGap", "5");
        HashMap<String, Object> map = new HashMap<>();
        int[] aa = new int[]{0, 0, 5, -45};
        map.put("padding", aa);
        taskNumberAxis.setPropValue("nameTextStyle", map);

        BarSeries expireSeries = customchart.createBarSeries(ResManager.loadKDString("上月",
                "EdahApphomeEdit_3", "fi-ai-formplugin", new Object[0]));
        expireSeries.setBarWidth("20px");
        expireSeries.setAnimationDuration(2000);

        Integer[] handleTaskData = ICommonDataValueUtil.isEmptyObject(lastMonthData)?new Integer[5]:lastMonthData.toArray(new Integer[5]);
        expireSeries.setData(handleTaskData);
        map = new HashMap<>();
        HashMap<String, Object> normap = new HashMap<>();
        // The color is an ECharts gradient expression held as text; the path list added below
        // names this same itemStyle/normal/color property.
        map.put("color",
                "new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": \'#1E90FF\'}, {\"offset\": 1, \"color\": \'#1E90FF\'}])");
        normap.put("normal", map);
        expireSeries.setPropValue("itemStyle", normap);
        ArrayList<Object> list = new ArrayList<>();
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        expireSeries.addFuncPath(list);
        expireSeries.setLabel((Label) null);

        BarSeries expireSeries2 = customchart.createBarSeries(ResManager.loadKDString("本月",
                "EdahApphomeEdit_2", "fi-ai-formplugin", new Object[0]));
        expireSeries2.setBarWidth("20px");
        expireSeries2.setAnimationDuration(2000);

        Integer[] handleTaskData2 = ICommonDataValueUtil.isEmptyObject(curMonthData)?new Integer[5]:curMonthData.toArray(new Integer[5]);
        expireSeries2.setData(handleTaskData2);
        map = new HashMap<>();
        normap = new HashMap<>();
        map.put("color",
                "new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": \'#008000\'}, {\"offset\": 1, \"color\": \'#008000\'}])");
        normap.put("normal", map);
        expireSeries2.setPropValue("itemStyle", normap);
        list = new ArrayList<>();
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        expireSeries2.addFuncPath(list);
        expireSeries2.setLabel((Label) null);

        HashMap<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", false);
        taskNumberAxis.setPropValue("axisTick", axisTick);
        HashMap<String, Object> splitLine = new HashMap<>();
        HashMap<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);

        taskNumberAxis.setPropValue("splitLine", splitLine);
        this.setLineColor(taskNumberAxis, "#999999");

        customchart.setShowLegend(true);
        customchart.setLegendAlign(XAlign.right, YAlign.top);
        customchart.setShowTooltip(true);
        // Binding comes after every axis, series and legend setting so that all of them are
        // included.
        customchart.bindData((BindingContext) null);
    }

    /**
     * Looks up last month's count for each label in this month's order, so bar i of both series
     * refers to the same category, and a label with no row last month gives null. For labels [A,B]
     * and last month {B=4}, the result is [null,4,null,null,null]. typeLists must hold at most
     * five entries, which the month readers guarantee.
     */
    private Integer[] getHandleChartData(String type, List<String> typeLists) {
        Integer[] num = new Integer[5];
        if (typeLists != null) {
            if (EVENTNUM.equals(type)) {
                HashMap<String, Integer> map = getEventnumLastMonth();
                for (int i = 0; i < typeLists.size(); i++) {
                    num[i] = map.get(typeLists.get(i));
                }
            } else if (EVENTHOUSENUM.equals(type)) {
                HashMap<String, Integer> map = getEventhousenumLastMonth();
                for (int i = 0; i < typeLists.size(); i++) {
                    num[i] = map.get(typeLists.get(i));
                }
            }
        }
        return num;
    }

    /**
     * Runs this month's query again and copies up to five counts into a five-slot array, leaving
     * the unused slots null.
     */
    private Integer[] getHandleChartData2(String type) {
        Integer[] num = new Integer[5];
        if (EVENTNUM.equals(type)) {
            HashMap<String,List<Object>> mapTypes = getEventnumMonth();
            if(mapTypes != null){
                List<Object> nums = mapTypes.get(MAP_KEY_NUMS);
                if(nums != null){
                    int size = nums.size() <= 5 ? nums.size() : 5;
                    for (int i = 0; i < size; i++) {
                        num[i] = (Integer) nums.get(i);
                    }
                }
            }
        } else if (EVENTHOUSENUM.equals(type)) {
            HashMap<String,List<Object>> mapTypes = getEventhousenumMonth();
            if(mapTypes != null){
                List<Object> nums = mapTypes.get(MAP_KEY_NUMS);
                if(nums != null){
                    int size = nums.size() <= 5 ? nums.size() : 5;
                    for (int i = 0; i < size; i++) {
                        num[i] = (Integer) nums.get(i);
                    }
                }
            }
        }
        return num;
    }

    /**
     * Sets the axis line color through the ECharts axisLine.lineStyle.color property path.
     */
    private void setLineColor(final Axis axix, final String color) {
        HashMap<String, Object> axisLineMap = new HashMap<>();
        HashMap<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

    /**
     * Runs on each 500 ms callback. While the chart control is missing or the finished key is
     * empty, it re-arms itself. Otherwise it hides the loading mask, shows the chart, draws it
     * from cached JSON and then removes both keys, including on the early returns, so that a later
     * load for the same page and chart starts clean.
     */
    private void doClientCallBack(final String chartName) {
        HistogramChart chart = getControl(chartName);
        String pageId = getView().getPageId();
        DistributeCache cache = kd.fi.ai.cache.CacheHelper.getDistributeCache(CacheModule.aieventclass);

        // Keys have the form pageId.chartName.suffix, so data for one open page never mixes with
        // another page's data.
        String keyFinish = MessageFormat.format("{0}.{1}.{2}", pageId, chartName, CACHE_SUFFIX_FINISHED);
        // keep polling until the background load has marked the chart data as finished
        if (chart == null || kd.bos.dataentity.utils.StringUtils.isEmpty(cache.get(keyFinish))) {
            getView().addClientCallBack(chartName, 500);
        } else{
            getView().hideLoading();
            getView().setVisible(true,chartName);
            String keyData = MessageFormat.format("{0}.{1}.{2}", pageId, chartName, CACHE_SUFFIX_CHART_DATA);
            // The list values come back as JSON arrays, which the code casts to fastjson JSONArray
            // before converting the elements.
            Map chartData = FahSerializeHelper.fromJsonString(cache.get(keyData),Map.class);
            if(chartData != null){
                Object typeArr = chartData.get(MAP_KEY_TYPES);
                Object curMData = chartData.get(MAP_KEY_NUMS);
                // With no types or no current counts, nothing is drawn and the chart stays visible
                // but empty.
                if(ICommonDataValueUtil.isEmptyObject(typeArr) || ICommonDataValueUtil.isEmptyObject(curMData)){
                    clearCache(pageId,chartName);
                    return;
                }
                List<String> types = ((JSONArray)typeArr).toJavaList(String.class);
                if(ICommonDataValueUtil.isEmptyObject(types)){
                    clearCache(pageId,chartName);
                    return;
                }
                List<Integer> curMonthData = ((JSONArray)curMData).toJavaList(Integer.class);
                Object lastMData = chartData.get(MAP_KEY_LNUMS);
                // Missing last-month data becomes an empty list, which setHandleChartData turns
                // into five nulls.
                List<Integer> lastMonthData = ICommonDataValueUtil.isEmptyObject(lastMData)?new ArrayList<>():
                        ((JSONArray)lastMData).toJavaList(Integer.class);
                // The axis categories and the nums series share one order, so each bar sits under
                // its own label.
                setHandlechartXaxisTick(chart,chartName, types);
                setHandleChartData(chart, curMonthData, lastMonthData);
                chart.setMargin(Position.left, "40px");
                chart.setMargin(Position.top, "30px");
                chart.setLegendPropValue("itemWidth", 10);
                chart.setLegendPropValue("itemHeight", 10);
            }
            clearCache(pageId,chartName);
        }
    }

    /**
     * Clears and hides the chart and shows the loading mask, then arms the first callback before
     * the job starts. pageId is read here, on the calling thread, and captured by the lambda so
     * that the job writes under the same key the callback reads.
     */
    private void loadChartData(String chartName,Supplier<Map<String,List<Object>>> dataGetFunc){
        HistogramChart chart = getControl(chartName);
        if(chart != null){
            chart.clearData();
            getView().showLoading(null);
            getView().setVisible(false,chartName);

            getView().addClientCallBack(chartName, 500);
            String pageId = getView().getPageId();
            ThreadPools.executeOnce(chartName, () -> asyncLoadChart(pageId, chartName, dataGetFunc));
        }
    }

    /**
     * Suffix of the cache key that holds the chart's JSON data.
     */
    private static final String CACHE_SUFFIX_CHART_DATA = "CHARTDATA";

    /**
     * Suffix of the cache key whose non-empty value tells the callback that the data is ready.
     */
    private static final String CACHE_SUFFIX_FINISHED = "FINISHED";

    /**
     * Writes the data key before the finished key, so any poll that sees finished also finds data.
     * The finished value is just the key text, since only non-emptiness is checked. If the
     * supplier throws, neither key is written and the callback keeps re-arming.
     */
    private void asyncLoadChart(String pageId, String chartName,Supplier<Map<String,List<Object>>> dataGetFunc) {
        DistributeCache cache = kd.fi.ai.cache.CacheHelper.getDistributeCache(CacheModule.aieventclass);
        String key = MessageFormat.format("{0}.{1}.{2}", pageId, chartName, CACHE_SUFFIX_CHART_DATA);
        cache.put(key, FahSerializeHelper.toJsonString(dataGetFunc.get()));
        key = MessageFormat.format("{0}.{1}.{2}", pageId, chartName, CACHE_SUFFIX_FINISHED);
        cache.put(key, key);
    }

    /**
     * Produces the event chart payload: types and nums for this month's top five, plus lnums, a
     * list of five last-month counts aligned to types by label, with null where a label is
     * missing.
     */
    private Map<String,List<Object>> getEventNumData(){
        Map<String,List<Object>> currMonthData = getEventnumMonth();
        List<String> types = currMonthData.get(MAP_KEY_TYPES).stream()
                .map(Object::toString).collect(Collectors.toList());
        Integer[] lastMonthNums = getHandleChartData(EVENTNUM, types);
        currMonthData.put(MAP_KEY_LNUMS,Arrays.asList((Object[]) lastMonthNums));
        return currMonthData;
    }

    /**
     * Produces the voucher chart payload the same way, with source-bill codes as the labels and
     * alignment keys.
     */
    private Map<String,List<Object>> getEventHouseNumData(){
        Map<String,List<Object>> currMonthData = getEventhousenumMonth();
        List<String> types = currMonthData.get(MAP_KEY_TYPES).stream()
                .map(Object::toString).collect(Collectors.toList());
        Integer[] lastMonthNums = getHandleChartData(EVENTHOUSENUM, types);
        currMonthData.put(MAP_KEY_LNUMS,Arrays.asList((Object[]) lastMonthNums));
        return currMonthData;
    }

    /**
     * Removes both keys of one page and chart pair; doClientCallBack calls it on every path that
     * reads the finished flag.
     */
    private void clearCache(String pageId,String chartName){
        DistributeCache cache = kd.fi.ai.cache.CacheHelper.getDistributeCache(CacheModule.aieventclass);
        String key = MessageFormat.format("{0}.{1}.{2}", pageId, chartName, CACHE_SUFFIX_FINISHED);
        String key1 = MessageFormat.format("{0}.{1}.{2}", pageId, chartName, CACHE_SUFFIX_CHART_DATA);
        cache.remove(key);
        cache.remove(key1);
    }
}
