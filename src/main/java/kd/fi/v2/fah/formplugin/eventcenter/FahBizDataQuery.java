/*
 * Lets a user query event-line dimension data by choosing accounting dimension types row by row,
 * running the search in the background and showing the hits in a paged grid with generated text
 * columns. The flow starts when the query button is pressed. beforeItemClick rebuilds the dynamic
 * columns, then itemClick stores a batch id and start time in the page cache and starts
 * executeTask on a worker thread. onProgress polls the task status for that batch id until it
 * reports 99, then showData loads the rows and records a history entry. The page cache carries the
 * shared state between these callbacks: batchId, startdata, elementList, DIM_COLUMN_LIST,
 * TOTAL_DATA_CACHE and asstActTypeIdMap.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.EntryFieldApWrapper;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.dao.BizDimDao;
import kd.fi.v2.fah.element.Element;
import kd.fi.v2.fah.element.EntryElement;
import kd.fi.v2.fah.element.TextElement;
import kd.fi.v2.fah.task.FahTaskStatus;
import kd.fi.v2.fah.task.FahTaskStatusPushService;
import kd.fi.v2.fah.utils.LicenseUtil;

/**
 * <p>
 * 事件维度数据查询功能
 */
public class FahBizDataQuery extends AbstractFormPlugin implements ProgresssListener, RowClickEventListener {
    private static final String ENTRYENTITY = "entryentity";
    private static final String QUERYHISTORYENTRY = "queryhistoryentry";
    /**
     * Page-cache key for the Base64 set of distinct event line ids from the last result; itemClick
     * clears it before each new query.
     */
    public static final String TOTAL_DATA_CACHE = "totalDataCache";
    /**
     * Page-cache key for the Base64 list of lower-cased dimension numbers written by
     * getElementList and read by queryRows to fill the dimension columns.
     */
    public static final String DIM_COLUMN_LIST = "DimColumnList";
    /**
     * Formats history start and end times to the millisecond, for rows loaded at form creation and
     * for rows added after a query.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("queryvalue");
        addItemClickListeners("toolbarap", "advcontoolbarap1");
        ProgressBar bar = this.getProgressBar();
        bar.addProgressListener(this);
        EntryGrid entryGrid = this.getControl(QUERYHISTORYENTRY);
        entryGrid.addRowClickListener(this);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Rebuilds the status service from the batch id that itemClick cached, so this poll reads
        // the status of the query that was last started.
        FahTaskStatusPushService fahTaskStatusPushService =
                this.getTaskStatusPushService(SerializationUtils.deSerializeFromBase64(this.getPageCache().get("batchId")));
        FahTaskStatus taskStatus = fahTaskStatusPushService.getStatus();
        // With no status yet the bar stays at 0.
        int pct = (null == taskStatus) ? 0 : taskStatus.getPercent();
        Label progress = this.getControl("progresstext");
        // A percent of exactly 99 is taken as the finish signal: any other value, 100 included,
        // only moves the bar and shows the status message, while 99 loads the results and stops
        // polling. For example 40 shows 40 and the message, and 99 calls showData and then stop.
        if (pct != 99) {
            progressEvent.setProgress(pct);
            if (taskStatus != null) {
                String msg = taskStatus.getMsg();
                this.getModel().setValue("executioninformation_tag", msg);
                progress.setText(msg);
            }
        } else {
            // showData runs before the bar is stopped, so the result grid and history row are
            // filled in the same poll that ends the progress display.
            this.showData();
            progressEvent.setProgress(pct);
            String msg = ResManager.loadKDString("业务维度查询完成", "DimGroupInfoQueryService_8", "fi-ai-business", new Object[0]);
            progress.setText(msg);
            this.getModel().setValue("executioninformation_tag", msg);
            this.getProgressBar().stop();
        }
        this.getView().updateView("flexpanelap3");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // Only history-grid clicks react; the clicked row's stored plan text is copied into the
        // header field and its panel is refreshed.
        if (QUERYHISTORYENTRY.equals(((EntryGrid) evt.getSource()).getKey())) {
            IDataModel dataModel = this.getModel();
            dataModel.setValue("queryplaninfo_tag", dataModel.getValue("entryqueryplaninfo"));
            this.getView().updateView("flexpanelap3");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the history grid from stored query records when a new form data set is created.
        super.afterCreateNewData(e);
        DataSet dataSet = BizDimDao.getQueryHistory();
        IDataModel dataModel = this.getModel();
        // 加载查询历史记录
        int i = 0;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            dataModel.createNewEntryRow(QUERYHISTORYENTRY);
            Date startdata = row.getDate("fcreatedt");
            Date enddata = row.getDate("fcompleteddt");
            dataModel.setValue("startdata", sdf.format(startdata), i);
            dataModel.setValue("enddata", sdf.format(enddata), i);
            dataModel.setValue("entryqueryplaninfo", row.getString("fQueryPlanInfo"), i);
            dataModel.setValue("id", row.getString("ftransid"), i);
            // Elapsed time is split into whole seconds and a zero-padded millisecond remainder.
            // For example, 2045 ms gives 2 and 045, shown as "2.045" followed by the seconds unit.
            Long timeDiff = (enddata.getTime() - startdata.getTime()) / 1000;
            dataModel.setValue("timeconsuming",
                    timeDiff + "." + String.format("%03d", (enddata.getTime() - startdata.getTime()) % 1000) +
                            ResManager.loadKDString("秒", "FahBizDataQuery_10", "fi-ai-formplugin", new Object[0]), i);
            i++;
        }
        // The DataSet is closed by hand here, unlike the try-with-resources used in showData.
        dataSet.close();
    }

    @Override
    public void click(EventObject evt) {
        // Clicking the query-value field opens a modal value picker whose parameters depend on the
        // data type of the chosen dimension type.
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        if ("queryvalue".equals(key)) {
            String number = "defValue";
            String value = (String) this.getModel().getValue("queryvalue");
            DynamicObject asstacttype = (DynamicObject) this.getModel().getValue("asstacttype");
            String fieldtype = null, baseprop = null, assistprop = null;
            // Types "1" and "2" switch the picker to the design variant and pass the base-data
            // reference, with "2" also passing the assistant type number. Types "3" to "6" only
            // pass a field-type code. Any other type leaves fieldtype null and keeps the default
            // picker.
            switch (asstacttype.getString("datatype")) {
                case "1":
                    fieldtype = "1";
                    baseprop = asstacttype.getString("valuesource.number");
                    number = "defValueDesign";
                    break;
                case "2":
                    fieldtype = "2";
                    baseprop = "bos_assistantdata_detail";
                    assistprop = asstacttype.getString("assistanttype.number");
                    number = "defValueDesign";
                    break;
                case "3":
                    fieldtype = "6";
                    break;
                case "4":
                    fieldtype = "5";
                    break;
                case "5":
                    fieldtype = "3";
                    break;
                case "6":
                    fieldtype = "0";
                    break;
                default:
                    break;
            }
            FormShowParameter dynamicValueImput = new FormShowParameter();
            dynamicValueImput.setFormId("fah_dynamic_valueimput");
            dynamicValueImput.getOpenStyle().setShowType(ShowType.Modal);
            dynamicValueImput.setStatus(OperationStatus.EDIT);
            // This action id is what closedCallBack matches to handle the picker's returned value.
            dynamicValueImput.setCloseCallBack(new CloseCallBack(this, "FahDynamicValueImput"));
            // 传参
            dynamicValueImput.setCustomParam("number", number);
            dynamicValueImput.setCustomParam("value", value);
            dynamicValueImput.setCustomParam("fieldtype", fieldtype);
            dynamicValueImput.setCustomParam("isFromBizDataQuery", "true");
            dynamicValueImput.setCustomParam("baseprop", baseprop);
            dynamicValueImput.setCustomParam("assistprop", assistprop);
            // The picker is asked for multiple selection, which is why base and assistant results
            // return lists of names and ids.
            dynamicValueImput.setCustomParam("isMul", "true");
            this.getView().showForm(dynamicValueImput);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Turns the picker's JSON result into two fields: queryvalue holds the display text and
        // valuejson holds a Base64-serialized list of the typed values for the background query.
        super.closedCallBack(evt);
        if ("FahDynamicValueImput".equals(evt.getActionId())) {
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                IDataModel dataModel = this.getModel();
                DynamicObject asstacttype = (DynamicObject) this.getModel().getValue("asstacttype");
                String datatype = asstacttype.getString("datatype");
                List<Object> value = new LinkedList<>();
                Object objectValue;
                // The branch is picked from the dimension type's data type through
                // DataValueTypeEnum, and types it cannot map fall to the default branch and change
                // nothing.
                switch (DataValueTypeEnum.getEnumByAsstActType(datatype)) {
                    case BaseProp:
                    case AssistProp:
                        // For base and assistant data the result is a map of parallel "name" and
                        // "id" lists. Names are joined with commas for display, null names are
                        // dropped, and the id list is serialized as is.
                        HashMap<String, List<Object>> valueMap = (HashMap) SerializationUtils.fromJsonString((String) returnData, Map.class);
                        if (!valueMap.isEmpty()) {
                            dataModel.setValue("queryvalue", valueMap.get("name").stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(",")));
                            dataModel.setValue("valuejson", SerializationUtils.serializeToBase64(valueMap.get("id")));
                        }
                        break;
                    case String:
                        objectValue = SerializationUtils.fromJsonString((String) returnData, String.class);
                        value.add(objectValue);
                        dataModel.setValue("valuejson", SerializationUtils.serializeToBase64(value));
                        dataModel.setValue("queryvalue", objectValue);
                        break;
                    case Decimal:
                        // Decimals are rounded half-up to the dimension type's precision before
                        // being stored. For example, with a precision of 2, 3.145 becomes 3.15.
                        int percision = asstacttype.getInt("percision");
                        objectValue = SerializationUtils.fromJsonString((String) returnData, BigDecimal.class);
                        BigDecimal roundedDecimal = ((BigDecimal) objectValue).setScale(percision, RoundingMode.HALF_UP);
                        value.add(roundedDecimal);
                        dataModel.setValue("valuejson", SerializationUtils.serializeToBase64(value));
                        dataModel.setValue("queryvalue", roundedDecimal.toString());
                        break;
                    case Date:
                        objectValue = SerializationUtils.fromJsonString((String) returnData, Date.class);
                        // Dateformat "1" keeps day precision and any other value keeps only year
                        // and month.
                        String format = "1".equals(asstacttype.getString("dateformat")) ? "yyyy-MM-dd" : "yyyy-MM";
                        SimpleDateFormat sdf = new SimpleDateFormat(format);
                        String formattedDate = sdf.format(objectValue);
                        try {
                            // Formatting and then parsing back truncates the date to midnight of
                            // the day or to the first day of the month, so the stored value
                            // matches the displayed text.
                            value.add(sdf.parse(formattedDate));
                        } catch (ParseException e) {
                            throw new RuntimeException(e);
                        }
                        dataModel.setValue("valuejson", SerializationUtils.serializeToBase64(value));
                        dataModel.setValue("queryvalue", formattedDate);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Declaring the result entry as a custom control makes the framework ask onGetControl for
        // it, where the paged dynamic grid is supplied.
        this.getView().addCustomControls(ENTRYENTITY);
    }

    /**
     * 进度条控件
     *
     * @return
     */
    private ProgressBar getProgressBar() {
        ProgressBar bar = this.getControl("progressbarap");
        return bar;
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btnquery".equals(itemKey)) {
            // 查询按钮点击事件，查询数据，并且保留查询历史和执行信息
            // 执行信息和查询方案信息
            // 执行信息：执行百分之多少，正在执行中...任务执行完毕
            long batchId = DB.genLongId("t_fah_temp_trans");
            // 重置进度条以及进度条文字显示
            ProgressBar bar = this.getProgressBar();
            bar.start();
            bar.setPercent(0);
            Label progress = this.getControl("progresstext");
            progress.setText(ResManager.loadKDString("开始查询", "FahBizDataQuery_12", "fi-ai-formplugin", new Object[0]));
            // 以下为任务执行
            this.getPageCache().remove(TOTAL_DATA_CACHE);
            Date startdata = new Date();
            // The start time is cached because showData, which runs in a later callback, computes
            // the elapsed time from it.
            this.getPageCache().put("startdata", SerializationUtils.serializeToBase64(startdata));
            this.getPageCache().put("batchId", SerializationUtils.serializeToBase64(batchId));
            // The query runs on a pool thread, so this handler returns at once and onProgress
            // picks up progress through the batch id.
            ThreadService.execute(() -> this.executeTask(batchId), TaskType.FAH_MASTER_DATA_VALIDATE);
        } else if ("btndelete".equals(itemKey)) {
            // A set gathers the ids of the selected history rows so duplicates are removed before
            // deletion.
            Set<Long> ids = new HashSet<Long>(8);
            IDataModel dataModel = this.getModel();
            int[] indexs = ((EntryGrid) this.getView().getControl("queryhistoryentry")).getSelectRows();
            for (int index : indexs) {
                ids.add((Long) dataModel.getValue("id", index));
            }
            // Only when rows are selected are they removed from storage and the grid, using the
            // same selected indexes for both, and the grid is refreshed in either case.
            if (!ids.isEmpty()) {
                BizDimDao.deleteHistory(ids);
                this.getModel().deleteEntryRows("queryhistoryentry", indexs);
            }
            this.getView().updateView("queryhistoryentry");
        }
    }

    private void showData() {
        // Reads the finished task's status message. Here it is a Base64 map whose "ids" entry
        // lists the matched event line ids and whose "msg" entry holds the query plan text.
        FahTaskStatusPushService fahTaskStatusPushService =
                this.getTaskStatusPushService(SerializationUtils.deSerializeFromBase64(this.getPageCache().get("batchId")));
        Map<String, Object> msgMap = SerializationUtils.deSerializeFromBase64(fahTaskStatusPushService.getStatus().getMsg());
        List<Long> ids = (List<Long>) msgMap.get("ids");
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Joins event headers to their lines and left-joins accounting entry headers and lines, so
        // one event line can produce several rows.
        sqlBuilder.append("select tr.fnumber,tr.forgid,tr.fcreatetime,tr.fid eventid,tr.fsrc_billno,tr.fsrc_billid,tr.fevtclassid,tr.fevttypeid," +
                "te.fentryid evtlineid,te.flinetypeid,te.fsrcbillentryid,te.fdimgrpvalid,th.fbooktypeid,th.forgid org,th.fperiodid,tl.faccountid," +
                "tl.fassgrpid from t_fah_event_header tr join t_fah_event_line te on tr.fid = te.fid left join t_fah_ae_headers th on tr.fid = th.fsrceventid left join t_fah_ae_lines tl on th.fid = tl.fid ");
        if (ids != null && !ids.isEmpty()) {
            // More than 500000 matched ids stops the load with a tip, and in that case no rows are
            // shown and no history is saved.
            if (ids.size() > 500000) {
                this.getView().showTipNotification(ResManager.loadKDString("查询命中的数据量过大，请增加过滤条件后查询。", "", "fi-ai-formplugin", new Object[0]));
                return;
            }
            sqlBuilder.appendIn(" where te.fentryid", ids.toArray());
        } else {
            // With no ids the always-false condition keeps the statement valid and returns no
            // rows, so an empty result still records a history entry.
            sqlBuilder.append("where 1!=1");
        }
        // Both the event header and the accounting entry header must carry status "4".
        sqlBuilder.append(" and tr.fstatus = ?", new Object[]{"4"});
        sqlBuilder.append(" and th.fstatus = ?", new Object[]{"4"});
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), FAHCommonConstant.AI, sqlBuilder)) {
            // Reading a DataSet consumes it, so the copy is read to count every id while the
            // original still feeds the first page.
            try (DataSet copyDateSet = dataSet.copy()) {
                IDataModel model = this.getModel();
                EntryGrid grid = this.getView().getControl(ENTRYENTITY);
                int pageRow = grid.getPageRow();
                int startRowIndex = 0;
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
                // The entry is emptied and its start index reset so that queryRows, which writes
                // from row 0, lines up with the new data.
                entryEntities.clear();// 清空原有分录数据行
                entryEntities.setStartRowIndex(0); // 当前起始位置是0行
                Set<Long> totalDataIds = new HashSet<>();
                // Ids are distinct event lines. For example, 3 lines each joined to 2 entry lines
                // give 6 rows but a total of 3, and that total sets the grid's row count.
                for (Row row : copyDateSet) {
                    totalDataIds.add(row.getLong("evtlineid"));
                }
                this.getPageCache().put(TOTAL_DATA_CACHE, SerializationUtils.serializeToBase64(totalDataIds));
                // beginInit and endInit suppress change events during the bulk fill, and
                // setDataChanged(false) keeps the loaded rows from marking the form as modified.
                model.beginInit();
                // Only the first page is filled here, and DIM_COLUMN_LIST tells which dimension
                // columns to populate.
                FahBizDataQuery.queryRows(model, pageRow, startRowIndex, dataSet, (String) this.getPageCache().get(DIM_COLUMN_LIST));
                model.endInit();
                model.setDataChanged(false);
                ((EntryGrid) this.getView().getControl(ENTRYENTITY)).getEntryState().setCurrentPageIndex(1);
                dataEntity.getDataEntityState().setEntryRowCount(ENTRYENTITY, totalDataIds.size());//总行数
                dataEntity.getDataEntityState().setEntryPageSize(ENTRYENTITY, pageRow); // 分页每页的大小
                dataEntity.getDataEntityState().setEntryStartRowIndex(ENTRYENTITY, startRowIndex); // 数据重新填充后起始行受影响
                this.getView().updateView(ENTRYENTITY);
                // The result grid is made read-only after loading.
                this.getView().setEnable(false, new String[]{ENTRYENTITY});
            }
        }
        // Elapsed time runs from the cached start to now, so it covers the background run and the
        // polling delay.
        Date enddata = new Date();
        Date startdata = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("startdata"));
        Long batchId = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("batchId"));
        IDataModel dataModel = this.getModel();
        dataModel.createNewEntryRow(QUERYHISTORYENTRY);
        int index = dataModel.getEntryRowCount(QUERYHISTORYENTRY) - 1;
        dataModel.setValue("startdata", sdf.format(startdata), index);
        dataModel.setValue("enddata", sdf.format(enddata), index);
        Long timeDiff = (enddata.getTime() - startdata.getTime()) / 1000;
        dataModel.setValue("timeconsuming",
                timeDiff + "." + String.format("%03d", (enddata.getTime() - startdata.getTime()) % 1000)
                        + ResManager.loadKDString("秒", "FahBizDataQuery_10", "fi-ai-formplugin", new Object[0]), index);
        // The history row takes the batch id as its id, which btndelete later uses to remove the
        // stored record.
        dataModel.setValue("id", batchId, index);
        String msg = (String) msgMap.get("msg");
        dataModel.setValue("entryqueryplaninfo_tag", msg, index);
        // Saving the record lets afterCreateNewData show this query the next time the form opens.
        BizDimDao.insertQueryHistory(batchId, startdata, enddata, msg);
        dataModel.setValue("queryplaninfo_tag", msg);
        this.getView().updateView(QUERYHISTORYENTRY);
    }

    /**
     * 执行查询任务，根据缓存的事件参数查询数据
     *
     * @param batchId
     */
    private void executeTask(Long batchId) {
        FahTaskStatusPushService fahTaskStatusPushService = this.getTaskStatusPushService(batchId);
        // The status is reset to 0 for this batch before the query begins, so the first poll does
        // not see an old finish value.
        fahTaskStatusPushService.updateStatus(0);
        IDataModel model = this.getModel();
        // The model, which holds the conditions the user entered, and the batch id are passed to
        // the data access call that runs the search.
        BizDimDao.queryBizDimDateSet(model, batchId);
    }

    private static FahTaskStatusPushService getTaskStatusPushService(Long taskId) {
        // onProgress, showData and executeTask each build their own instance from this fixed name
        // and the batch id instead of sharing one object.
        return new FahTaskStatusPushService("FahBizDataQuery", taskId);
    }

    /**
     * Fills at most pageRow entry rows from dataSet, starting at startRowIndex, into the result
     * entry and writes them from model row 0, so the caller must empty the entry first. Dimension
     * values are then looked up in one call for all rows and copied into each dynamic column named
     * in dimColumn. For example, with pageRow 50 and 120 result rows, rows 0 to 49 are written.
     */
    public static void queryRows(IDataModel model, int pageRow, int startRowIndex, DataSet dataSet, String dimColumn) {
        Map<Integer, Long> dimGrpValIds = new HashMap<>(pageRow);
        int rowIndex = 0;
        for (Row row : dataSet.limit(startRowIndex, pageRow)) {
            model.createNewEntryRow(ENTRYENTITY);
            model.setValue("eorg", row.getLong("forgid"), rowIndex);
            model.setValue("eventid", row.getLong("eventid"), rowIndex);
            model.setValue("linetypeid", row.getLong("flinetypeid"), rowIndex);
            model.setValue("sourcebillnumber", row.getString("fsrc_billno"), rowIndex);
            model.setValue("sourcebillid", row.getLong("fsrc_billid"), rowIndex);
            model.setValue("sourcebillentryid", row.getLong("fsrcbillentryid"), rowIndex);
            model.setValue("eventclass", row.getLong("fevtclassid"), rowIndex);
            model.setValue("eventtype", row.getLong("fevttypeid"), rowIndex);
            model.setValue("period", row.getLong("fperiodid"), rowIndex);
            model.setValue("org", row.getLong("org"), rowIndex);
            model.setValue("booktype", row.getLong("fbooktypeid"), rowIndex);
            model.setValue("accountid", row.getLong("faccountid"), rowIndex);
            model.setValue("assgrp", row.getLong("fassgrpid"), rowIndex);
            // The dimension-group value id is remembered by row index so the batch lookup below
            // can be mapped back to the right row.
            dimGrpValIds.put(rowIndex, row.getLong("fdimgrpvalid"));
            rowIndex++;
        }
        // 按维度组合值查询维度数据
        Map<Long, Map<String, String>> dimData = BizDimDao.queryDimData(new ArrayList<>(dimGrpValIds.values()));
        // When no column list is cached, only the fixed columns are filled.
        if (StringUtils.isNotBlank(dimColumn)) {
            // 如果有查询过维度模型，将模型的编码缓存，复制给分录维度字段
            List<String> dimList = SerializationUtils.deSerializeFromBase64(dimColumn);
            for (String dimNum : dimList) {
                for (Map.Entry<Integer, Long> indexAndDim : dimGrpValIds.entrySet()) {
                    Map<String, String> dimVal = dimData.get(indexAndDim.getValue());
                    // Rows whose group value has no dimension data keep that column empty.
                    if (null != dimVal) {
                        model.setValue(dimNum, dimVal.get(dimNum), indexAndDim.getKey());
                    }
                }
            }
        }
    }

    /**
     * 字段更改
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Tracks which dimension type is chosen on each condition row, keyed by row index, so the
        // query button can build one column per chosen type.
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        e.getChangeSet()[0].getOldValue();
        Map<Integer, Long> asstActTypeIdMap = this.getAsstActTypeIdMap();
        if ("asstacttype".equals(propertyName)) {
            // Clearing the field removes the row's entry, and setting it stores the chosen type's
            // id under that row index.
            if (newValue == null) {
                asstActTypeIdMap.remove(e.getChangeSet()[0].getRowIndex());
            } else {
                asstActTypeIdMap.put(e.getChangeSet()[0].getRowIndex(), ((DynamicObject) newValue).getLong("id"));
            }
        }
        // The map is written back after every property change, including changes to other fields,
        // which rewrite it unchanged.
        cacheAsstActTypeIdMap(asstActTypeIdMap);
    }

    private void cacheAsstActTypeIdMap(Map<Integer, Long> asstActTypeIdMap) {
        this.getPageCache().put("asstActTypeIdMap", SerializationUtils.serializeToBase64(asstActTypeIdMap));
    }

    protected Map<Integer, Long> getAsstActTypeIdMap() {
        // The map is rebuilt from the page cache on each call, so callers must save any change
        // with cacheAsstActTypeIdMap. A missing or empty entry gives an empty TreeMap ordered by
        // row index.
        Map<Integer, Long> asstActTypeIdMap;
        if (!kd.fi.v2.fah.utils.StringUtils.isEmpty(this.getView().getPageCache().get("asstActTypeIdMap"))) {
            asstActTypeIdMap = SerializationUtils.deSerializeFromBase64(this.getView().getPageCache().get("asstActTypeIdMap"));
        } else {
            asstActTypeIdMap = new TreeMap<>();
        }
        return asstActTypeIdMap;
    }

    /**
     * 删除行
     *
     * @param e
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // Entries are dropped for deleted rows that still have a dimension type, keeping the
        // cached map in step with the condition rows.
        int[] rowIndexs = e.getRowIndexs();
        Map<Integer, Long> asstActTypeIdMap = this.getAsstActTypeIdMap();
        IDataModel dataModel = this.getModel();
        for (int rowIndex : rowIndexs) {
            Object asstActType = dataModel.getValue("asstacttype", rowIndex);
            if (asstActType != null) {
                asstActTypeIdMap.remove(rowIndex);
            }
        }
        cacheAsstActTypeIdMap(asstActTypeIdMap);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Only the query button rebuilds columns, and it does so before itemClick starts the
        // background task.
        if (!"btnquery".equals(evt.getItemKey())) return;
        this.getEntryElement();
        DynamicObjectCollection asstActTypes = null;
        // With no dimension types chosen the collection stays null, which gives an empty column
        // list and an empty DIM_COLUMN_LIST.
        if (!this.getAsstActTypeIdMap().isEmpty()) {
            asstActTypes = QueryServiceHelper.query("ai_asstacttype", "name,number",
                    new QFilter[]{new QFilter("id", "in", this.getAsstActTypeIdMap().values().toArray())});
        }
        // Old result rows are removed before the entry's columns are replaced.
        this.getModel().deleteEntryData(ENTRYENTITY);
        // The new column elements are cached before entryBuild, because getEntryElement reads them
        // back from the page cache.
        this.cacheElements(this.getElementList(asstActTypes));
        this.entryBuild();
        this.getView().updateView(ENTRYENTITY);
    }

    public void entryBuild() {
        // Pushes the current entry layout, fixed fields plus cached dynamic columns, to the view.
        this.getEntryElement().build(this.getView());
    }

    private void cacheElements(LinkedList<Element> elementList) {
        // A null list leaves the previously cached columns in place.
        if (elementList != null) {
            this.getPageCache().put("elementList", SerializationUtils.serializeToBase64(elementList));
        }
    }

    private LinkedList<Element> getElements() {
        // With nothing cached, the entry has only its fixed fields.
        if (this.getPageCache().get("elementList") != null) {
            return SerializationUtils.deSerializeFromBase64(this.getPageCache().get("elementList"));
        }
        return new LinkedList<Element>();
    }

    /**
     * 构建分录元素
     *
     * @return 分录元素
     */
    private EntryElement getEntryElement() {
        // Built fresh on every call from the cached dynamic columns and the form's runtime
        // metadata, so getEntityType, onGetControl and entryBuild all see the same column set.
        EntryElement entryElement = new EntryElement(ENTRYENTITY, true, false);
        if (!getElements().isEmpty()) {
            entryElement.setItems(getElements());
        }
        // 分录元素不分页
        entryElement.setSplitPage(false);
        FormMetadata metadata = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber("fah_bizdataquery", MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber("fah_bizdataquery", MetaCategory.Form), MetaCategory.Entity);

        EntryAp ap = new EntryAp();
        EntryFieldApWrapper wrapper = new EntryFieldApWrapper();
        // Finds the result entry's layout in the form metadata and binds each of its field layouts
        // to the matching entity field. If the entry is absent, an empty EntryAp is used.
        for (ControlAp<?> v : metadata.getItems()) {
            if (ENTRYENTITY.equals(v.getKey())) {
                ap = (EntryAp) v;
                for (ControlAp<?> controlAp : ap.getItems()) {
                    ((EntryFieldAp) controlAp).setField(entityMetadata.getFieldByKey(controlAp.getKey()));
                    wrapper.setSrcAp((EntryFieldAp) controlAp);
                    wrapper.clearFormMetadata();
                }
            }
        }
        entryElement.setAp(ap);
        return entryElement;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The dynamic columns are registered on a clone of the entity type, and the framework is
        // given the clone in place of the original.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            // A failed clone is rethrown as a framework exception carrying the original message.
            throw new KDException(ex, new ErrorCode("LoadCustomControlMetasSample", ex.getMessage()));
        }
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(ENTRYENTITY);
        this.getEntryElement().registerEntryProp(entryType);
        e.setNewEntityType(newMainType);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Supplies controls for the dynamic columns and the entry itself by matching the requested
        // key to element names, but only when dynamic columns exist.
        EntryElement entryElement = this.getEntryElement();
        List<Element> items = new ArrayList<>(entryElement.getItems());
        if (!items.isEmpty()) {
            items.add(entryElement);
            Optional<Element> first = items.stream().filter(x -> x.getName().equals(e.getKey())).findFirst();
            Control control = null;
            if (first.isPresent()) {
                Element element = first.get();
                control = element.getControl(this.getView());
                e.setControl(control);
            }
        }
        // 业务维度信息
        if (StringUtils.equals(e.getKey(), ENTRYENTITY)) {
            FahBizDimEntryGridControl entryGrid = new FahBizDimEntryGridControl();
            entryGrid.setView(this.getView());
            entryGrid.setKey(ENTRYENTITY);
            entryGrid.setEntryKey(ENTRYENTITY);
            // 分页
            entryGrid.setSplitPage(true);
            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                oldGrid = findControl(ENTRYENTITY);
            }
            // Copying the old grid's items keeps its existing columns on the replacement grid.
            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
            }
            e.setControl(entryGrid);
        }
    }

    private Control findControl(String key) {
        // Starts a search from the form root for a control with the given key.
        FormRoot root = (FormRoot) this.getView().getRootControl();
        return findControl(key, root.getItems());
    }

    private Control findControl(String key, List<Control> items) {
        // Depth-first search that returns the first control whose key matches, looks inside
        // containers, and returns null when nothing matches.
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    private LinkedList<Element> getElementList(DynamicObjectCollection collection) {
        // Turns each selected dimension type into a text column whose key is its lower-cased
        // number and whose caption is its name. For example, number "ABC01" becomes the key
        // "abc01".
        LinkedList<Element> entryElementList = new LinkedList<Element>();
        // 添加到列表中
        List<String> dimColumnList = new LinkedList<>();
        if (collection != null && !collection.isEmpty()) {
            for (DynamicObject row : collection) {
                String fieldNumber = row.getString("number").toLowerCase();
                String fieldName = row.getString("name");

                Element element = new TextElement(fieldNumber, fieldName, ENTRYENTITY);
                entryElementList.add(element);
                dimColumnList.add(fieldNumber);
            }
        }
        // The list is cached even when it is empty, which replaces any columns from a previous
        // query so queryRows fills no stale dimension columns.
        this.getPageCache().put(DIM_COLUMN_LIST, SerializationUtils.serializeToBase64(dimColumnList));
        return entryElementList;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The form does not open unless the current user holds the event-library licence, and the
        // user sees a message saying why.
        if (!LicenseUtil.hasFahLicenseWithUser()) {
            String msg = ResManager.loadKDString("没有财务+供应链+制造分组中会计事件库应用许可，请联系管理员。", "FahEventListPlugin_3", "fi-ai-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(msg);
        } else {
            super.preOpenForm(e);
        }
    }
}
