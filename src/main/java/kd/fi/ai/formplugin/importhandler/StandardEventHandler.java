/*
 * Checks one imported record's header and entry rows before import, and fills in derived values.
 * The header names either bill types or event types, never both in use, as a comma-separated list
 * of numbers. In "new" mode the code queries whether those numbers are already referenced and
 * cancels if so. Two passes over the entry rows then check that each row references a header
 * number, that every dimension covers every bill, that field and expression pairs are consistent,
 * and that no dimension and bill pair repeats. Each failure sets a cancel message and flag on the
 * event and returns at once, so only the first problem is reported.
 */
package kd.fi.ai.formplugin.importhandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.enums.BillTypeEnum;

/**
 * @Description 会计事件
 */
public class StandardEventHandler {

    /**
     *     单据/事件规则中 导入星瀚单据/事件分录页面的字段如下
     *    【单据/事件】.单据编号
     *    【单据/事件】.单据名称
     *    【单据/事件】.业务表元ID
     *    【单据/事件】.单据/事件标识
     */
    private static final String BILL = "bill";
    /**
     * Key in each entry row holding one of the header numbers; the row checks below compare
     * against it.
     */
    private static final String BILLNO = "billno";
    private static final String BILLTYPENAME = "billtypename";
    /**
     * Receives the BillTypeEnum value that marks the row as a bill or an event.
     */
    private static final String ENTITYBILLTYPE = "billorevent";
    /**
     * Receives the bill number itself for bill types, or the resolved event class id for event
     * types.
     */
    private static final String BILLID = "billid";
    private static final String FIELD = "field";
    private static final String FULLFIELD = "fullfield";
    private static final String EXP = "exp";
    private static final String EXPDESC = "expdesc";
    /**
     *单据/事件中【单据/事件】.业务维度分录上的业务维度编号
     */
    private static final String ASSTACTTYPE = "asstacttype";

    /**
     * Keys read from the header reference objects and the row dimension objects.
     */
    private static final String NAME= "name";
    private static final String NUMBER= "number";


    /**
     * 导入星瀚单据时校验
     */
    public void beforeImporChecktData(BeforeImportDataEventArgs e) {
        // Only the value "new" triggers the duplicate-reference queries; any other value,
        // including null, skips them.
        String type = (String) e.getOption().get("importtype");

        // This map is changed in place: BILL and ASSTACTTYPE are added to it, and entry rows gain
        // name, id and type keys.
        Map<String, Object> sourceData = e.getSourceData();
        //单据类型/事件类型
        JSONObject billtypes = (JSONObject) sourceData.get("billtype");
        // When both header objects are present, the bill type branches take precedence everywhere
        // below.
        JSONObject eventtypes = (JSONObject) sourceData.get("eventtype");
        // Filled only in the event branch, mapping event class number to id, so entry rows can be
        // resolved to ids in the second pass.
        HashMap<String, Long> map = new HashMap<>(16);
        String numbers = "";
        if (StringUtils.isBlank(billtypes) && StringUtils.isBlank(eventtypes)) {
            e.setCancelMessage(ResManager.loadKDString("星瀚单据和会计事件不能同时为空。",
                    "StandardEventHandler_0", "fi-ai-formplugin"));
            e.setCancel(true);
            return;
        }
        // 单据类型多选
        if(StringUtils.isNotBlank(billtypes)) {
            // A comma-separated list, e.g. "A,B", that is later split for queries and entry
            // checks.
            numbers = (String) billtypes.get("number");
        } else if (StringUtils.isNotBlank(eventtypes)) {
            //事件多选
            numbers = (String)eventtypes.get("number");
        }
        if (StringUtils.isNotBlank(billtypes)) {
            // 校验单据编码有无重复数据
            if ("new".equals(type)) {
                // Adds one placeholder per number, so "A,B" gives "in (?,?)", and the split array
                // is bound as parameters.
                StringBuilder sbSelectSql = new StringBuilder("select count(1) NUM from t_ai_morebilltype where fbasedataid in (");
                String[] split = numbers.split(",");
                if (split != null && split.length > 0) {
                    for (int i = 0; i < split.length; i++) {
                        if (i == split.length - 1) {
                            sbSelectSql.append("?)");
                        } else {
                            sbSelectSql.append("?,");
                        }
                    }
                }
                // The count query returns one row; any positive count means at least one number is
                // already referenced.
                try (DataSet dsData = DB.queryDataSet("kd.fi.ai.formplugin.AiStandardeventEdit", DBRoute.of("ai"), sbSelectSql.toString(), split);){
                    Iterator<Row> iterRow = dsData.iterator();
                    if (iterRow.hasNext()) {
                        Long num = iterRow.next().getLong("NUM");
                        if(num > 0L) {
                            e.setCancelMessage(ResManager.loadKDString("新增数据时，导入的单据已有对应的标准事件，不能重复引用。",
                                    "StandardEventHandler_1", "fi-ai-formplugin"));
                            e.setCancel(true);
                            return ;
                        }
                    }
                }
            }
            // The header display value for the bill or event is taken from the reference object's
            // name.
            sourceData.put(BILL,billtypes.get(NAME));
        } else if (StringUtils.isNotBlank(eventtypes)){
            //事件多选
            String[] split = numbers.split(",");
            if (split != null && split.length > 0) {
                ArrayList<QFilter> qfList = new ArrayList<>();
                // Loads the event classes whose number is in the header list, fetching only id and
                // number.
                QFilter qf = new QFilter(NUMBER, "in", split);
                qfList.add(qf);
                DynamicObject[] object = BusinessDataServiceHelper.load("ai_eventclass",
                        "id,number", qfList.toArray(new QFilter[qfList.size()]));
                StringBuilder aieventClassSql = new StringBuilder();
                // Cancels only when none match; a partial match passes here and is caught per row
                // later, through a missing map entry.
                if (object == null || object.length == 0) {
                    e.setCancelMessage(ResManager.loadKDString("外部数据模型：[%s]不存在。",
                            "StandardEventHandler_9", "fi-ai-formplugin",numbers));
                    e.setCancel(true);
                    return ;
                }
                // Builds the id list closed by a bracket, e.g. ids 10 and 20 give "10,20)", which
                // completes the "in (" opened below.
                for (int i = 0; i < object.length; i++) {
                    map.put((String) object[i].get("number"),(Long)object[i].get("id"));
                    if (i == object.length - 1) {
                        aieventClassSql.append(object[i].get("id"));
                        aieventClassSql.append(")");
                    } else {
                        aieventClassSql.append(object[i].get("id"));
                        aieventClassSql.append(",");
                    }
                }
                if ("new".equals(type)) {
                    StringBuilder sbSelectSql = new StringBuilder("select count(1) NUM from t_ai_moreeventtype where fbasedataid in (");
                    sbSelectSql.append(aieventClassSql);
                    // The ids are inlined into the SQL text, so no parameters are passed here.
                    try (DataSet dsData = DB.queryDataSet("kd.fi.ai.formplugin.AiStandardeventEdit", DBRoute.of("ai"), sbSelectSql.toString());){
                        Iterator<Row> iterRow = dsData.iterator();
                        if (iterRow.hasNext()) {
                            Long num = iterRow.next().getLong("NUM");
                            if(num > 0L) {
                                e.setCancelMessage(ResManager.loadKDString("新增数据时，导入的事件已有对应的标准事件，不能重复引用。",
                                        "StandardEventHandler_2", "fi-ai-formplugin"));
                                e.setCancel(true);
                                return ;
                            }
                        }
                    }
                }
                sourceData.put(BILL,eventtypes.get(NAME));
            }
        }

        // Entry rows, each a JSON object; the checks below read and update these objects directly.
        JSONArray entrys = (JSONArray) sourceData.get("entryentity");

        Set<String> listNums=strToArrayList(numbers);
        String asstacttypenos = "";
        //业务维度编码+分录上的单据
        Set<String> sets = new HashSet<>();
        //有业务维度的分录行数
        int dimRows = 0;
        //分录上的业务维度
        Set<String> asstacttypeSet = new HashSet<>();
        //分录上的单据
        Set<String> billSet = new HashSet<>();
        // Without entries the header BILL value is already written, but ASSTACTTYPE is not set.
        if (entrys == null) {
            //没有分录数据则不校验
            return;
        }
        // First pass: every row, with or without a dimension, must name a header number; distinct
        // bills and dimensions are collected only from rows that have a dimension.
        for (int i = 0; i < entrys.size(); i++) {
            JSONObject entry = (JSONObject) entrys.get(i);
            //单据编码
            String billno = (String) entry.get(BILLNO);
            if (!listNums.contains(billno)) {
                e.setCancelMessage(ResManager.loadKDString("分录单据编号字段列取值应来源于单据头的单据.编码。",
                        "StandardEventHandler_3", "fi-ai-formplugin"));
                e.setCancel(true);
                return ;
            }
            //业务维度
            JSONObject asstacttype = (JSONObject) entry.get("asstacttypeid");
            if (asstacttype == null) {
                //无业务维度则跳过
                continue;
            }
            //业务维度编码
            String asstacttypeno = asstacttype.getString(NUMBER);
            //所有的业务维度
            asstacttypeSet.add(asstacttypeno);
            //所有的单据
            billSet.add(billno);
        }

        // Example: 2 bills and 3 dimensions need 6 rows, so 5 rows cancel. The count compared
        // includes rows without a dimension.
        if (!billSet.isEmpty() && !asstacttypeSet.isEmpty()) {
            //必录项规则：所有单据+所有业务维度乘积得到的组合数,如果分录小于乘积数则不通过
            int size = billSet.size() * asstacttypeSet.size();
            if (entrys.size() < size) {
                e.setCancelMessage(ResManager.loadKDString("存在业务维度不全的单据类型/事件类型，"
                        + "无需取值的业务维度请保留行并将取值字段置空。",
                        "StandardEventHandler_4", "fi-ai-formplugin"));
                e.setCancel(true);
                return ;
            }
        }
        // Second pass: validates field pairs and enriches only rows that carry a dimension.
        for (int i = 0; i < entrys.size(); i++) {
            JSONObject entry = (JSONObject) entrys.get(i);
            //单据编码
            String billno = (String) entry.get(BILLNO);
            //单据字段
            String field = entry.getString(FIELD);
            //单据字段值
            String fullfield = entry.getString(FULLFIELD);
            //取字段表达式字段
            String exp = entry.getString(EXP);
            //取字段表达式计算公式字段
            String expdesc = entry.getString(EXPDESC);
            //业务维度
            JSONObject asstacttype = (JSONObject) entry.get("asstacttypeid");

            if (asstacttype == null) {
                //无业务维度则不校验
                continue;
            }
            //业务维度编码
            String asstacttypeno = asstacttype.getString(NUMBER);

            // Each row may use a field pair or an expression pair, or neither: each pair must be
            // complete or empty, and two complete pairs are rejected below.
            if ((StringUtils.isNotBlank(field) && StringUtils.isBlank(fullfield))
                    || (StringUtils.isBlank(field) && StringUtils.isNotBlank(fullfield))) {
                e.setCancelMessage(ResManager.loadKDString("单据字段和取单据字段值字段"
                                + "必须同时存在或同时为空。",
                        "StandardEventHandler_5", "fi-ai-formplugin"));
                e.setCancel(true);
                return ;
            }

            if ((StringUtils.isNotBlank(exp) && StringUtils.isBlank(expdesc))
                    || (StringUtils.isBlank(exp) && StringUtils.isNotBlank(expdesc))) {
                e.setCancelMessage(ResManager.loadKDString("取字段表达式字段和取字段表达式计算"
                                + "公式字段必须同时存在或同时为空。",
                        "StandardEventHandler_6", "fi-ai-formplugin"));
                e.setCancel(true);
                return ;
            }

            if (StringUtils.isNotBlank(exp) && StringUtils.isNotBlank(expdesc)
                    && StringUtils.isNotBlank(field) && StringUtils.isNotBlank(fullfield)) {
                e.setCancelMessage(ResManager.loadKDString("单据字段和取单据字段值字段与取字段表达式字段和"
                                + "取字段表达式计算公式字段不能同时存在。",
                        "StandardEventHandler_7", "fi-ai-formplugin"));
                e.setCancel(true);
                return ;
            }

            //给单据类型名称，单据表单元标识，单据/事件标识赋值
            if (StringUtils.isNotBlank(billtypes)) {
                final DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(billno,
                        "bos_entityobject", "name");
                final OrmLocaleValue value = (OrmLocaleValue) object.get(NAME);
                entry.put(BILLTYPENAME, value.getLocaleValue());
                entry.put(BILLID, billno);
                entry.put(ENTITYBILLTYPE, BillTypeEnum.BILL.getValue());
            } else if (StringUtils.isNotBlank(eventtypes)) {
                // A header number with no loaded event class has no map entry here, which cancels
                // the import for that row.
                Long eventClassId = map.get(billno);
                if (eventClassId == null) {
                    e.setCancelMessage(ResManager.loadKDString("外部数据模型：[%s]不存在。",
                            "StandardEventHandler_9", "fi-ai-formplugin", billno));
                    e.setCancel(true);
                    return ;
                }
                final DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(eventClassId,
                        "ai_eventclass", "name");
                final OrmLocaleValue value = (OrmLocaleValue) object.get(NAME);
                entry.put(BILLTYPENAME, value.getLocaleValue());
                entry.put(BILLID, eventClassId);
                entry.put(ENTITYBILLTYPE, BillTypeEnum.EVENT.getValue());
            }

            // Collects dimension numbers in row order, e.g. rows with D1 and D2 give "D1,D2"; the
            // separator depends on the row's position among all rows.
            if (i != entrys.size() - 1) {
                asstacttypenos = asstacttypenos + asstacttypeno + ",";
            } else {
                asstacttypenos = asstacttypenos + asstacttypeno;
            }
            //业务维度+单据只能有一条
            sets.add(asstacttypeno + billno);
            // Counts rows that reached this point, which the duplicate check below compares with
            // the number of distinct keys.
            dimRows++;
        }

        // Each row with a dimension contributes the key dimension number plus bill number. With 4
        // such rows but only 3 distinct keys, a pair repeats and the import is cancelled.
        if (!sets.isEmpty() && sets.size() < dimRows) {
            e.setCancelMessage(ResManager.loadKDString("同一个维度下不能有重复的单据配置，请检查分录的数据。",
                    "StandardEventHandler_8", "fi-ai-formplugin"));
            e.setCancel(true);
            return ;
        }
        //处理业务维度
        JSONObject asstacttype = new JSONObject();
        // The header dimension is written as an object holding only the joined number list, and it
        // replaces any earlier value.
        asstacttype.put(NUMBER, asstacttypenos);
        sourceData.put(ASSTACTTYPE, asstacttype);
    }

    /**
     * Splits on commas and removes duplicates; matching is exact, with no trimming, so "A, B"
     * yields " B".
     */
    private HashSet<String> strToArrayList(String s)  {
        String[] temp = s.split(",");
        List<String> result = Arrays.asList(temp);
        return new HashSet<String>(result);
    }

}
