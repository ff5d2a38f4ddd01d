/*
 * Runs a voucher-template self-check against one existing bill and writes a step-by-step log into
 * a code editor on the form. The form holds a bill type and number, org, book type, account table,
 * period, date, and JSON settings for the account getter and the assist dimension getter. The
 * check button goes through click(), which validates the inputs and confirms the bill exists.
 * docheck then compiles three getters kept in fields, builds one select over the bill fields they
 * need, queries the bill, and passes each row to getacctGetHandle, which resolves the account, its
 * assist dimensions and the versioned account. The two description controls open modal setting
 * forms, and the close callbacks write the returned JSON back into the model.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AccountView;
import kd.fi.ai.Org;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.accsys.AccountBookInfo;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountGetFromMapHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AcctGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchFlexMappingGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.builder.logger.BuildVchLogger;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;

/**
 * 凭证模板自检
 *
 */
public class AiAutoCheckBuildVoucherPlugin extends AbstractFormPlugin {

    /**
     * Key of the account description control, used in two roles. It is a click target, so a click
     * opens the account setting form. It is also the action id given to CloseCallBack, so
     * closedCallBack can send that form's result to receiveAcctsSet.
     */
    private final static String Key_FAccountDesc = "faccountdesc";

    /**
     * Model field that stores the account setting as VchTplAccts JSON. docheck deserializes and
     * compiles it, showAcctsSetForm passes it to the setting form, and showAsstsSetForm reads it
     * to work out which assist types the accounts carry.
     */
    private final static String Key_FAccounts = "faccounts";

    /**
     * Key of the assist dimension description control. Like the account key, it is both the click
     * target that opens the assist form and the action id that routes that form's result to
     * receiveAsstsSet.
     */
    private final static String Key_FAsstDesc = "fasstdesc";

    /**
     * Model field holding the assist dimension setting as VchTplAsst JSON. receiveAcctsSet clears
     * it when the account expression reads a source-bill property directly. For
     * condition-expression accounts receiveAcctsSet rebuilds it so it keeps only the item maps
     * that fit the chosen accounts.
     */
    private final static String Key_FAssts = "fassts";

    /**
     * Book type field. Its id goes into the AcctBookInfo of the check, into the account book
     * lookup of the period type, and into the version-replace parameter at the end of
     * getacctGetHandle.
     */
    private final static String KEY_BOOKTYPE = "booktype";

    /**
     * Account table field. docheck puts its id on the book info, and getacctGetHandle uses it for
     * every lookup of an account by number. When it is empty, showAcctsSetForm falls back to the
     * accounting system book, then to the org's account books.
     */
    private final static String Key_FAcctTableId = "faccttableid";
    /**
     * Key of the code editor that receives the whole log. docheck sets its text both on the early
     * stop, when no bill field is involved, and at the very end.
     */
    private final static String context = "ntextbot";
    /**
     * Keys of the map returned by getacctGetHandle. A value under ERROR_MESSAGE marks a failed
     * row: docheck stops the row loop there and prints that message in its own block.
     */
    private final static String ERROR_MESSAGE = "errormessage";
    /**
     * Result key for the account id that the getters resolved, taken before version replacement.
     */
    private final static String ACCTCOL = "accountvalue";
    /**
     * Result key for the map of assist values. The map holds the group id under ASSINFO and the
     * flex values under their display names.
     */
    private final static String ASSCOL = "assistvalue";
    /**
     * Result key for the StringBuilder of logged steps. docheck joins the steps of all rows run
     * under this same key.
     */
    private final static String JILU = "jiluliucheng";

    /**
     * Key inside the assist value map for the assist group id. The id comes either from the second
     * element of an expression result or from loadGrpID, and it is fed to the version replacement.
     */
    private final static String ASSINFO = "assinfo";
    /**
     * Getter compiled from the account setting. getacctGetHandle reads its source type, its
     * hand-input flag and its constant values, and calls GetVchFldValue for the mapping,
     * expression and common-mapping branches. docheck assigns it before any row is run.
     */
    private AcctGetHandle acctGetHandle;
    /**
     * Getter compiled from the assist setting with the auto-check flag set. After the account is
     * resolved, getacctGetHandle gives it the date, evaluates each row with it, and logs its
     * getInfo text.
     */
    private AsstGetHandle asstGetHandle;
    /**
     * Getter built over the template's account list. getacctGetHandle uses it only for
     * condition-expression accounts, where its result list carries an account id at index 0 and an
     * account number at index 1.
     */
    private AccountDirectoryGetHandle accountGetHandle;

    /**
     * 初始化事件
     */
    @Override
    public void initialize() {
        super.initialize();
        // Registers both description controls, so their clicks reach click(EventObject) and open
        // the matching modal setting form.
        addClickListeners("faccountdesc", "fasstdesc");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The check button is registered here rather than in initialize. click(EventObject)
        // matches its key "check" and calls click(), which validates the fields before docheck
        // runs.
        Button control = this.getControl("check");
        control.addClickListener(this);
    }

    /**
     * 自检主逻辑
     */
    private void docheck() {
        // The whole log is built in one StringBuilder and handed to this editor only at the early
        // stop or at the end. If an exception escapes midway, no partial log is shown.
        CodeEdit ct = (CodeEdit) this.getControl(context);
        StringBuilder info = new StringBuilder();
        info.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7").append(ResManager.loadKDString("开始执行自检。下面日志内容会比较多，除自检问题之外还会有专门给开发分析的日志内容。", "AiAutoCheckBuildVoucherPlugin_51", "fi-ai-formplugin", new Object[0])).append("\"\n");
        info.append("\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n")
                .append("\t | \t\t").append(ResManager.loadKDString("获取单据数据", "AiAutoCheckBuildVoucherPlugin_1", "fi-ai-formplugin", new Object[0])).append("--");
        //获取单据  单据主键
        DynamicObject sbill = (DynamicObject) this.getModel().getValue("billtype");
        String billno = (String) this.getModel().getValue("billno");
        String billtype = sbill.getString("number");
        // The bill is looked up again by its number within the bill type's entity. click() has
        // already checked that this query returns a row, so the id is read here without a null
        // check.
        DynamicObject queryOne = QueryServiceHelper.queryOne(billtype, "id,billno", new QFilter("billno", "=", billno).toArray());
        Object id = queryOne.get("id");

        // The bill's entity key, name, number and id are logged on one line, so the log shows
        // which record the check ran against.
        info.append(String.format(ResManager.loadKDString("单据标识：“%1$s”", "AiAutoCheckBuildVoucherPlugin_2", "fi-ai-formplugin", new Object[0]), billtype)).append(" ;---")
                .append(String.format(ResManager.loadKDString("单据名称：“%1$s”", "AiAutoCheckBuildVoucherPlugin_3", "fi-ai-formplugin", new Object[0]), sbill.getString("name"))).append(" ;---")
                .append(String.format(ResManager.loadKDString("单据编号：“%1$s”", "AiAutoCheckBuildVoucherPlugin_4", "fi-ai-formplugin", new Object[0]), billno)).append(" ;---")
                .append(String.format(ResManager.loadKDString("单据ID：“%1$s”", "AiAutoCheckBuildVoucherPlugin_5", "fi-ai-formplugin", new Object[0]), id)).append("\n");
        info.append("\t | \t\t");
        info.append(ResManager.loadKDString("获取科目表达式", "AiAutoCheckBuildVoucherPlugin_6", "fi-ai-formplugin", new Object[0])).append("--");
        // The raw JSON of both settings is echoed into the log before parsing. A null setting
        // leaves its log label without a value.
        Object ats = this.getModel().getValue(Key_FAccounts);
        Object as = this.getModel().getValue(Key_FAssts);
        if (ats != null) {
            info.append(ats);
            info.append("\n");
        }
        info.append("\t | \t\t");
        info.append(ResManager.loadKDString("获取核算维度表达式", "AiAutoCheckBuildVoucherPlugin_7", "fi-ai-formplugin", new Object[0])).append("--");
        if (as != null) {
            info.append(as);
            info.append("\n");
        }


        info.append("\t | \t\t");
        info.append(ResManager.loadKDString("调起DAP科目编译器--执行DAP变量编译。", "AiAutoCheckBuildVoucherPlugin_52", "fi-ai-formplugin", new Object[0]));
        //汇总需要的单据字段
        VchTplAccts acctSet = new VchTplAccts();
        // A blank setting keeps the freshly created empty VchTplAccts or VchTplAsst. The getters
        // are then still built and compiled, just with no expression.
        if (StringUtils.isNotBlank(ats)) {
            acctSet = (VchTplAccts) SerializationUtils.fromJsonString(ats.toString(), VchTplAccts.class);
        }
        VchTplAsst asst = new VchTplAsst();
        if (StringUtils.isNotBlank(as)) {
            asst = (VchTplAsst) SerializationUtils.fromJsonString(as.toString(), VchTplAsst.class);
        }
        // Collects every variable the three getters need, keyed by variable key. A field requested
        // by more than one getter ends up as a single entry, so it is selected only once.
        Map<String, IVariableMode> sourceFields = new HashMap<>(8);
        DynamicObject orgDy = (DynamicObject) this.getModel().getValue("org");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sbill.getString("number"));
        // The task context carries the source entity type, a build context with a logger and a
        // reporter, an empty source bill and the book info. It is filled in before the getters are
        // created, and the same object is passed to each getter and later to getacctGetHandle.
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setSrcEntityType(dataEntityType);

        IBuildVchContext bvc = new BuildVchContext();
        bvc.setLogger(new BuildVchLogger(""));
        taskContext.setBuildVchContext(bvc);
        taskContext.getBuildVchContext().setReporter(new BuildVchReporter());
        taskContext.setSourceBill(new SourceBillInfo());
        //设置账簿
        AcctBookInfo acctBookInfo = new AcctBookInfo();
        // The book is built from the form: org id from the org field, book type and account table
        // from their fields, and the start date from the date field. The voucher type is fixed to
        // BizAndGLVoucher for the check.
        long accOrgId = ObjectConverterFactory.getLong(orgDy.getPkValue());
        acctBookInfo.setAcctOrgId(accOrgId);
        DynamicObject bookType = (DynamicObject) this.getModel().getValue(KEY_BOOKTYPE);
        Long bookTypeId = ObjectConverterFactory.getLong(bookType.getPkValue());
        acctBookInfo.setBookTypeId(bookTypeId);
        acctBookInfo.setAccountTableId(Long.parseLong((((DynamicObject) this.getModel().getValue(Key_FAcctTableId)).getPkValue()).toString()));
        acctBookInfo.setBuildVoucherType(BuildVoucherType.BizAndGLVoucher);
        acctBookInfo.setSelectDateStart((Date) this.getModel().getValue("date"));
        QFilter accOrgFilter = new QFilter("org", "=", accOrgId);
        QFilter bookTypeFilter = new QFilter("bookstype", "=", bookTypeId);
        // The period type is read from the general ledger account book that matches both the org
        // and the book type. The code expects such a book to exist, because it reads periodtype
        // from the result directly.
        DynamicObject periodType = QueryServiceHelper.queryOne("gl_accountbook", "periodtype", new QFilter[]{accOrgFilter, bookTypeFilter});
        acctBookInfo.setPeriodTypeId(periodType.getLong("periodtype"));

        taskContext.setBookInfo(acctBookInfo);

        // The build context takes a map of books. The single book of this check is stored under
        // key 0.
        Map<Long, AcctBookInfo> books = new HashMap(1);
        books.put(0L, acctBookInfo);
        bvc.setBooks(books);
        //获取取数器上下文
        acctGetHandle = new AcctGetHandle(taskContext, acctSet);

        // The assist getter is put into auto-check mode. getacctGetHandle copies its getInfo text
        // into the log after it evaluates a row.
        asstGetHandle = new AsstGetHandle(taskContext, asst);
        asstGetHandle.setAiAutoCheck(true);
        // Unlike the other two getters, this one is built from the template's account list rather
        // than from the whole setting. It is the getter the condition-expression branch of
        // getacctGetHandle calls.
        accountGetHandle = new AccountDirectoryGetHandle(taskContext, acctSet.getVchTplAcccounts());

        String compileDoneMsg = ResManager.loadKDString("编译已完成。", "AiAutoCheckBuildVoucherPlugin_9", "fi-ai-formplugin", new Object[0]);
        // Each getter is compiled before its handler or its variables are read. The account
        // handler gets the auto-check flag only when compiling produced an
        // AccountGetFromMapHandle, the type that the mapping branch of getacctGetHandle casts to.
        acctGetHandle.Compile();
        if (acctGetHandle.getHandler() instanceof AccountGetFromMapHandle) {
            AccountGetFromMapHandle handler = (AccountGetFromMapHandle) acctGetHandle.getHandler();
            handler.setAiAutoCheck(true);
        }
        info.append("acctGetHandle").append(compileDoneMsg);
        asstGetHandle.Compile();
        info.append("asstGetHandle").append(compileDoneMsg);
        accountGetHandle.Compile();
        info.append("accountGetHandle").append(compileDoneMsg);
        // Variables from all three getters are merged into sourceFields. allfield only lists their
        // names for the log line that follows.
        BuildHelper.AddVarsToFldList(sourceFields, acctGetHandle.getVars());
        BuildHelper.AddVarsToFldList(sourceFields, asstGetHandle.getVars());
        BuildHelper.AddVarsToFldList(sourceFields, accountGetHandle.getVars());
        List<String> allfield = sourceFields.values().stream().map(v -> v.getVar()).collect(Collectors.toList());
        info.append(String.format(ResManager.loadKDString("编译获取全部字段：%1$s。", "AiAutoCheckBuildVoucherPlugin_10", "fi-ai-formplugin", new Object[0]), String.join(",", allfield))).append("\n");
        // When no getter refers to a bill field there is nothing to query. The log so far is
        // written with a notice and the check ends.
        if (allfield.isEmpty()) {
            info.append(ResManager.loadKDString("“科目和核算维度取数均不涉及单据上的字段，暂无法使用模板自检系统。”", "AiAutoCheckBuildVoucherPlugin_53", "fi-ai-formplugin", new Object[0]));
            ct.setText(info.toString());
            return;
        }
        EntityType commonEntity = null;
        //找出所有单据字段共同所属的实体
        for (Map.Entry<String, IVariableMode> varItem : sourceFields.entrySet()) {
            // Each SourceBillFieldMode contributes the entity that owns its field, and any other
            // mode contributes null. ComparerEntity folds these into commonEntity, the one entity
            // the select is built against, such as the header or an entry.
            IVariableMode var = varItem.getValue();
            EntityType fieldEntity = null;
            if (var instanceof SourceBillFieldMode) {
                fieldEntity = (EntityType) ((SourceBillFieldMode) var).getSourceField().getParent();
            }
            commonEntity = BuildHelper.ComparerEntity(commonEntity, fieldEntity);
        }
        //构建select
        SelectedSourceEntity selectedSourceEntity = new SelectedSourceEntity();
        selectedSourceEntity.setEntityType(commonEntity);
        //组装字段
        sourceFields.entrySet().stream()
                .filter(entry -> entry.getValue() instanceof SourceBillFieldMode)
                .forEach(entry -> {
                    // Only bill-field variables are put into the select. Variables of other modes
                    // are left out of the query.
                    SourceBillFieldMode mode = selectedSourceEntity.getSelectedFields().put(entry.getKey(), (SourceBillFieldMode) entry.getValue());
                });
        // After this call selectedSourceEntity holds an alias for each selected variable, for the
        // primary key and for the entry key, plus the comma-joined select string used in the query
        // below.
        buildSelectString(selectedSourceEntity, dataEntityType);
        //查询
        DynamicObjectCollection rows = null;
        IDataEntityProperty pkProperty = dataEntityType.getPrimaryKey();
        String pkPropName = pkProperty.getName();
        // The query is filtered to this one bill by its primary key. When the selected fields come
        // from an entry, the data set can still hold several rows, one per entry.
        QFilter billIdsFilter = new QFilter(pkPropName, "=", Long.parseLong(id.toString()));

        // Ends up holding the values of the last row run together with the combined log. If the
        // query returns no rows it stays empty, and the final log prints no step details.
        Map<String, Object> queryResult = new HashMap<String, Object>(8);
        // The data set is opened in try-with-resources, so it is closed even when a getter throws
        // while the rows are processed.
        try (DataSet dsn = QueryServiceHelper.queryDataSet(AiAutoCheckBuildVoucherPlugin.class.getName(), billtype, selectedSourceEntity.getSelectString(), new QFilter[]{billIdsFilter}, null)) {
            List<Row> pageRows = new ArrayList<Row>(2);
            RowMeta rowMeta = dsn.getRowMeta();
            int cols = rowMeta.getFieldCount();
            // Rows are read within a TX.notSupported scope. Each value is copied by column index
            // into a PersistedArrayRow, so the whole list can be turned into DynamicObjects after
            // the data set has been walked.
            try (TXHandle h = TX.notSupported()) {
                while (dsn.hasNext()) {
                    Row row = dsn.next();
                    Object[] values = new Object[cols];
                    for (int i = 0; i < cols; i++) {
                        values[i] = row.get(i);
                    }
                    PersistedArrayRow prow = new PersistedArrayRow(rowMeta, values, false);
                    pageRows.add(prow);
                }
                if (!pageRows.isEmpty()) {
                    // ORMUtil turns the copied rows into plain DynamicObjects whose properties
                    // carry the select aliases. The properties of that type are what
                    // buildSourceRowPropsDictory maps each variable to, which lets the getters
                    // read values by variable.
                    rows = ORMUtil.toDynamicObjectCollection(pageRows.iterator(), dsn.getRowMeta(), "PlainObject");
                    DynamicObjectType dType = rows.getDynamicObjectType();
                    //组装字段的属性
                    buildSourceRowPropsDictory(selectedSourceEntity, dType);

                    // Every row of the bill is run through the getters in turn, and the steps of
                    // all rows run are logged together. The map keeps only the values of the last
                    // row run, and the run stops at the first row that ends with an error.
                    StringBuilder allSteps = new StringBuilder();
                    for (DynamicObject r : rows) {
                        Map<String, Object> rowResult = getacctGetHandle(taskContext, selectedSourceEntity.getFldProperties(), r);
                        allSteps.append(rowResult.get(JILU));
                        queryResult.clear();
                        queryResult.putAll(rowResult);
                        queryResult.put(JILU, allSteps);
                        if (rowResult.get(ERROR_MESSAGE) != null) {
                            break;
                        }
                    }
                }
            }

        }
        info.append("\t | \t\t");
        // The combined step log of every row run is printed after the compile steps, followed by a
        // line break.
        info.append(ResManager.loadKDString("编译器执行完毕，开始调用取数器进行取数。", "AiAutoCheckBuildVoucherPlugin_11", "fi-ai-formplugin", new Object[0])).append("\n\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n").append("\n\n\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n")
                .append(queryResult.get(JILU)).append("\n");
        // An error from the last row run is printed in its own block, ahead of the result block,
        // so the cause appears right after the steps that led to it.
        if (queryResult.get(ERROR_MESSAGE) != null) {
            info.append("\n\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");
            info.append("\t | \t\t").append(String.format(ResManager.loadKDString("取数过程的异常信息：%1$s%2$s", "AiAutoCheckBuildVoucherPlugin_12", "fi-ai-formplugin", new Object[0]), "\n", queryResult.get(ERROR_MESSAGE))).append("\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");

        }
        // The result block shows the account id from before version replacement and the assist
        // value map. The versioned account and group ids appear only in the step log.
        info.append("\n\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n")
                .append("\t | \t\t").append("-----------------------------------------------result-----------------------------------------------------------------\n")
                .append("\t | \t\t").append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7").append(String.format(ResManager.loadKDString("取数中获取的科目信息：“%1$s”。", "AiAutoCheckBuildVoucherPlugin_13", "fi-ai-formplugin", new Object[0]), queryResult.get(ACCTCOL))).append("\"\n")
                .append("\t | \t\t").append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7").append(String.format(ResManager.loadKDString("取数中获取的核算维度横表信息：“%1$s”。", "AiAutoCheckBuildVoucherPlugin_14", "fi-ai-formplugin", new Object[0]), queryResult.get(ASSCOL))).append("\"\n")
                .append("\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");

        ct.setText(info.toString());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Controls are matched by key, ignoring case, after the base handler has run. Clicks on
        // any other control do nothing here.
        Control ctlSource = (Control) evt.getSource();
        if (ctlSource.getKey().equalsIgnoreCase("faccountdesc")) {
            this.showAcctsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("fasstdesc")) {
            this.showAsstsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("check")) {
            click();
        }
    }

    /**
     * click方法中的入口操作
     */
    private void click() {
        DynamicObject sbill = (DynamicObject) this.getModel().getValue("billtype");
        String billno = (String) this.getModel().getValue("billno");
        Object acctTableValue = this.getModel().getValue(Key_FAcctTableId);
        Object orgValue = this.getModel().getValue("org");
        Object bookTypeValue = this.getModel().getValue(KEY_BOOKTYPE);
        Object periodValue = this.getModel().getValue("period");
        // Bill type, bill number, account table, org, book type and period must all be filled. If
        // any is missing, an error notification is shown and the check does not start.
        if (sbill == null || StringUtils.isBlank(billno) || acctTableValue == null || orgValue == null || bookTypeValue == null || periodValue == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写必录字段。", "AiAutoCheckBuildVoucherPlugin_15", "fi-ai-formplugin", new Object[0]));
            return;
        }
        String billtype = sbill.getString("number");
        // Confirms that the number exists in the chosen bill type's entity before docheck runs,
        // because docheck reads the id from the same query without checking for null.
        DynamicObject queryOne = QueryServiceHelper.queryOne(billtype, "id,billno", new QFilter("billno", "=", billno).toArray());
        if (queryOne == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("单据编码不存在，请重新填写。", "AiAutoCheckBuildVoucherPlugin_16", "fi-ai-formplugin", new Object[0]));
            return;
        }
        docheck();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the key that showAcctsSetForm or showAsstsSetForm passed to
        // CloseCallBack. It tells which setting form has just closed, and other ids are ignored.
        String actionId = closedCallBackEvent.getActionId();
        if (Key_FAccountDesc.equalsIgnoreCase(actionId)) {
            this.receiveAcctsSet(closedCallBackEvent);
        } else if (Key_FAsstDesc.equalsIgnoreCase(actionId)) {
            this.receiveAsstsSet(closedCallBackEvent);
        }
    }

    private void receiveAcctsSet(ClosedCallBackEvent closedCallBackEvent) {
        // A null return value means the form closed without data, and the fields keep their
        // values. A blank string clears both the account JSON and its description.
        if (closedCallBackEvent.getReturnData() != null) {
            String str = (String) closedCallBackEvent.getReturnData();
            IDataModel model = this.getModel();
            if (StringUtils.isBlank(str)) {
                model.setValue(Key_FAccounts, "");
                model.setValue(Key_FAccountDesc, "");
            } else {
                // The returned string is a VchReturnData. Its data string is the VchTplAccts JSON
                // that is later stored unchanged in faccounts.
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(str, VchReturnData.class);
                VchTplAccts vchTempAccts = (VchTplAccts) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAccts.class);
                Set<String> allAsstTypeID = new HashSet<>();
                String sourcetype = vchTempAccts.getSourcetype();

                // For condition-expression accounts, the assist type ids of the chosen leaf
                // accounts are looked up by account id (handInput "0"). They are cached as JSON
                // under "vch" for the rebuild further below.
                if ("conditionexp".equalsIgnoreCase(sourcetype)) {
                    allAsstTypeID = updateAsstTypeId(vchTempAccts, "0");

                    this.getPageCache().put("vch", SerializationUtils.toJsonString(allAsstTypeID));
                }


                // An empty account name clears both account fields, even when the form returned a
                // setting.
                if ("".equals(vchTempAccts.getAcctName())) {
                    model.setValue(Key_FAccounts, "");
                    model.setValue(Key_FAccountDesc, "");
                } else {
                    model.setValue(Key_FAccounts, retData.getDataStr());
                    String acctName = vchTempAccts.getAcctName();
                    model.setValue(Key_FAccountDesc, acctName);
                    if (!StringUtils.isEmpty(acctName)) {
                        acctName = acctName.trim();
                        // If the trimmed name starts with either source-bill property function,
                        // the assist controls are disabled and both assist fields cleared. For
                        // example, "GetSourceBillPropertyValue(x)" disables them. Any other
                        // non-empty name enables them again.
                        boolean asstDescDisabled = acctName.indexOf("GetSourceBillVCPropertyValue(") == 0
                                || acctName.indexOf("GetSourceBillPropertyValue(") == 0;
                        this.getView().setEnable(Boolean.valueOf(!asstDescDisabled), new String[]{Key_FAsstDesc, Key_FAssts});
                        if (asstDescDisabled) {
                            model.setValue(Key_FAsstDesc, "");
                            model.setValue(Key_FAssts, "");
                        }
                    }
                    // Condition-expression accounts get their assist setting rebuilt so that only
                    // the item maps of assist types the chosen accounts carry are kept. fassts is
                    // always overwritten in this branch, with an empty setting when nothing is
                    // kept.
                    if ("conditionexp".equalsIgnoreCase(sourcetype)) {
                        String newFasstdesc = "";
                        String newFassts = "";

                        VchTplAsst newVchTplAsst = new VchTplAsst();
                        List<AbstractVchTplItemMap> newVchLists = new ArrayList<AbstractVchTplItemMap>();
                        List<VchTplAsstDimFactorSource> newVchSourceLists = new ArrayList<VchTplAsstDimFactorSource>();
                        // When the accounts carry assist types, the description is cleared first
                        // and then rebuilt from the kept item names. With no types, fassts becomes
                        // an empty setting and the description is left as it was.
                        if (allAsstTypeID.size() != 0) {
                            this.getModel().setValue(Key_FAsstDesc, "");
                            String allAsstTypeIDCache = this.getPageCache().get("vch");
                            if (StringUtils.isNotBlank(allAsstTypeIDCache)) {

                                // The cached set was written from allAsstTypeID earlier in this
                                // same call. The intersection below keeps the types that appear in
                                // both sets.
                                Set<String> allAsstTypeIDSet = (Set<String>) SerializationUtils.fromJsonString(allAsstTypeIDCache, Set.class);
                                if (allAsstTypeIDSet != null & allAsstTypeIDSet.size() > 0) {
                                    // The current assist JSON is the source of the item maps to
                                    // keep. If it is blank, nothing is copied and fassts becomes
                                    // an empty setting.
                                    String fassts = (String) model.getValue(Key_FAssts);
                                    if (StringUtils.isNotBlank(fassts)) {
                                        VchTplAsst vchTplAsst = (VchTplAsst) SerializationUtils.fromJsonString(fassts, VchTplAsst.class);

                                        Set<String> result = new HashSet<>();
                                        result.addAll(allAsstTypeID);
                                        result.retainAll(allAsstTypeIDSet);
                                        if (result.size() > 0) {
                                            // For each shared type, every item map with that item
                                            // class is copied field by field into a new map marked
                                            // as not custom. Its item name is added to the
                                            // description, followed by a slash.
                                            for (String asstType : result) {
                                                if (vchTplAsst == null || vchTplAsst.getItemClassMaps() == null) {
                                                    continue;
                                                }
                                                List<AbstractVchTplItemMap> vchLists = vchTplAsst.getItemClassMaps();
                                                List<VchTplAsstDimFactorSource> vchListsSource = vchTplAsst.getAsstFactors();
                                                if (vchLists != null && vchLists.size() > 0) {
                                                    for (int i = 0; i < vchLists.size(); i++) {
                                                        if (!asstType.equals(vchLists.get(i).getItemClass())) {
                                                            continue;
                                                        }
                                                        AbstractVchTplItemMap vchMap = new AbstractVchTplItemMap();
                                                        newFasstdesc = newFasstdesc + vchLists.get(i).getItemName() + "/";
                                                        vchMap.setAsstDimMapID(vchLists.get(i).getAsstDimMapID());
                                                        vchMap.setConstName(vchLists.get(i).getConstName());
                                                        vchMap.setConstType(vchLists.get(i).getConstType());
                                                        vchMap.setConstValue(vchLists.get(i).getConstValue());
                                                        vchMap.setExp(vchLists.get(i).getExp());
                                                        vchMap.setExpDesc(vchLists.get(i).getExpDesc());
                                                        vchMap.setItemClass(vchLists.get(i).getItemClass());
                                                        vchMap.setIscustom(false);
                                                        vchMap.setItemName(vchLists.get(i).getItemName());
                                                        vchMap.setItemNumber(vchLists.get(i).getItemNumber());
                                                        vchMap.setItemType(vchLists.get(i).getItemType());
                                                        vchMap.setSourceFieldKey(vchLists.get(i).getSourceFieldKey());
                                                        vchMap.setVchTplAgrss(vchLists.get(i).getVchTplAgrss());
                                                        vchMap.setVchTplAgrssName(vchLists.get(i).getVchTplAgrssName());
                                                        newVchLists.add(vchMap);
                                                        // When the item map points at an assist dimension
                                                        // mapping and the setting has factor sources, the
                                                        // mapping's factor names are queried. Each factor
                                                        // source with a matching name is copied as well, so
                                                        // the factors follow their item maps.
                                                        if (vchLists.get(i).getAsstDimMapID() > 0 && vchListsSource != null && vchListsSource.size() > 0) {
                                                            QFilter filter = new QFilter("id", "=", vchLists.get(i).getAsstDimMapID());
                                                            ArrayList<QFilter> array = new ArrayList<>();
                                                            array.add(filter);
                                                            DynamicObjectCollection dObejct = QueryServiceHelper.query("ai_asstdimmaptype", "factorname", array.toArray(new QFilter[array.size()]));
                                                            if (dObejct != null && dObejct.size() > 0) {
                                                                for (int j = 0; j < dObejct.size(); j++) {
                                                                    DynamicObject dob = (DynamicObject) dObejct.get(j);
                                                                    for (int k = 0; k < vchListsSource.size(); k++) {
                                                                        if (!dob.get("factorname").equals(vchListsSource.get(k).getFactorName())) {
                                                                            continue;
                                                                        }
                                                                        VchTplAsstDimFactorSource vchMapSource = new VchTplAsstDimFactorSource();
                                                                        vchMapSource.setDataType(vchListsSource.get(k).getDataType());
                                                                        vchMapSource.setEntityExp(vchListsSource.get(k).getEntityExp());
                                                                        vchMapSource.setEntityExpDesc(vchListsSource.get(k).getEntityExpDesc());
                                                                        vchMapSource.setFactorKey(vchListsSource.get(k).getFactorKey());
                                                                        vchMapSource.setFactorName(vchListsSource.get(k).getFactorName());
                                                                        vchMapSource.setSourceFieldKey(vchListsSource.get(k).getSourceFieldKey());
                                                                        newVchSourceLists.add(vchMapSource);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            allAsstTypeID.removeAll(result);

                                        }

                                    }
                                }
                            }
                        }
                        // The rebuilt lists replace the stored assist JSON. The description drops
                        // its final slash, so the names "A/B/" become "A/B".
                        newVchTplAsst.setItemClassMaps(newVchLists);
                        newVchTplAsst.setAsstFactors(newVchSourceLists);
                        newFassts = SerializationUtils.toJsonString(newVchTplAsst);
                        this.getModel().setValue(Key_FAssts, newFassts);
                        if (StringUtils.isNotBlank(newFasstdesc)) {
                            this.getModel().setValue(Key_FAsstDesc, newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")));
                        }
                    }
                }
            }
        }
    }

    private void receiveAsstsSet(ClosedCallBackEvent closedCallBackEvent) {
        // Handles null and blank returns the same way as the account side. A setting without item
        // maps clears both fields; otherwise the JSON and its description are stored.
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue(Key_FAssts, "");
                this.getModel().setValue(Key_FAsstDesc, "");
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplAsst vchTempAsst = (VchTplAsst) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAsst.class);
                if (vchTempAsst.getItemClassMaps().isEmpty()) {
                    this.getModel().setValue(Key_FAssts, "");
                    this.getModel().setValue(Key_FAsstDesc, "");
                } else {
                    this.getModel().setValue(Key_FAssts, retData.getDataStr());
                    this.getModel().setValue(Key_FAsstDesc, vchTempAsst.getDesc());
                }
            }
        }
    }

    private void showAcctsSetForm() {
        // getFormShowParameter throws a business exception when no bill type is chosen, so the
        // account form only opens with a source bill set.
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_vchacct");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        String acctsJson = (String) this.getModel().getValue(Key_FAccounts);
        acctsJson = (String) this.getModel().getValue(Key_FAccounts);
        // The current account JSON is passed in, so the form opens showing the existing setting.
        showParameter.setCustomParam("vchaccounts", acctsJson);

        // org_id holds the id of the org field. It is cached under "orgid" and passed to the form.
        Long orgId = (Long) this.getModel().getValue("org_id");
        this.getPageCache().put("orgid", orgId.toString());
        showParameter.setCustomParam("orgid", orgId);

        // Book type id 0 is passed to the form and used for the accounting system lookup below,
        // whatever the book type field holds.
        long bookTypeID = 0;
        showParameter.setCustomParam("booktypeid", bookTypeID);
        showParameter.setCustomParam("obj", ((DynamicObject) this.getModel().getValue("billtype")).getPkValue().toString());
        showParameter.setCustomParam("isevent", false);
        // The account table is resolved in order: first the field's id, then the accounting system
        // book of the org with book type 0. If it is still 0, the form gets a JSON list of the
        // account table ids of all the org's account books, and accttableid is passed as 0.
        long acctTabId = getAcctTableId();
        if (acctTabId == 0) {
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeID);
            if (book != null) {
                acctTabId = book.getAccountTableId();

            }
            if (acctTabId == 0) {
                DynamicObjectCollection dyns = QueryServiceHelper.query("gl_accountbook", "accounttable.id id", new QFilter("org", "=", orgId).toArray());
                List<Long> list = new ArrayList<Long>();
                for (DynamicObject dyn : dyns) {
                    list.add(dyn.getLong("id"));
                }
                showParameter.setCustomParam("accttablelist", SerializationUtils.toJsonString(list));
            }
        }
        showParameter.setCustomParam("accttableid", acctTabId);

        // No template cache key and no tree nodes are passed, and the row index is 0. The button
        // key ties the form to the account description control.
        showParameter.setCustomParam("ai_vchtemplatecachekey", null);
        showParameter.setCustomParam("ai_button_key", "ai_vchacct-faccountdesc");
        showParameter.setCustomParam("ai_row_index", 0);

        showParameter.setCustomParam("treenodes", null);
        // Here readSourceBill returns the bill type's key. An "event" flag left in the page cache
        // is forwarded to this form once and then removed.
        String id = readSourceBill();
        String event = this.getPageCache().get("event");
        if (StringUtils.isNotBlank(event)) {
            showParameter.setCustomParam("event", event);
            this.getPageCache().remove("event");
        }
        showParameter.setCustomParam("build", id);
        // Closing the form calls closedCallBack with this action id, which hands the result to
        // receiveAcctsSet.
        CloseCallBack closeCallBack = new CloseCallBack(this, Key_FAccountDesc);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void showAsstsSetForm() {
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_vchasst");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        String acctsJson = (String) this.getModel().getValue(Key_FAccounts);
        String acctsDescJson = (String) this.getModel().getValue(Key_FAccountDesc);

        // Assist settings need an account first. A blank account description shows a message and
        // opens nothing.
        if (StringUtils.isBlank(acctsDescJson)) {
            this.getView().showMessage(ResManager.loadKDString("请设置科目。", "AiAutoCheckBuildVoucherPlugin_54", "fi-ai-formplugin", new Object[0]));
            return;
        }
        // The stored account JSON and the current assist setting, or an empty one, are combined by
        // updateAsstFromAcct. It adds an item map for each assist type the accounts carry before
        // the setting is sent to the form.
        VchTplAccts vchTempAccts = (VchTplAccts) SerializationUtils.fromJsonString(acctsJson, VchTplAccts.class);

        String asstsJson = (String) this.getModel().getValue(Key_FAssts);
        VchTplAsst assts = null;
        if (StringUtils.isBlank(asstsJson)) {
            assts = new VchTplAsst();
        } else {
            assts = (VchTplAsst) SerializationUtils.fromJsonString(asstsJson, VchTplAsst.class);
        }

        updateAsstFromAcct(vchTempAccts, assts);

        // Both sourcetype and accttype carry the account source type. origin is the JSON set of
        // assist type ids of the template accounts, looked up by account id.
        showParameter.setCustomParam("sourcetype", vchTempAccts.getSourcetype());

        showParameter.setCustomParam("vchassts", SerializationUtils.toJsonString(assts));
        showParameter.setCustomParam("accttype", vchTempAccts.getSourcetype());

        showParameter.setCustomParam("origin", SerializationUtils.toJsonString(updateAsstTypeId(vchTempAccts, "0")));
        String id = readSourceBill();

        // An "event" flag left in the page cache is forwarded once and removed, as in the account
        // form.
        String event = this.getPageCache().get("event");
        if (StringUtils.isNotBlank(event)) {
            showParameter.setCustomParam("event", event);
            this.getPageCache().remove("event");
        }
        showParameter.setCustomParam("build", id);

        // orgid is passed only when an org is chosen.
        DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
        if (createorg != null) {
            showParameter.setCustomParam("orgid", createorg.getPkValue());
        }

        showParameter.setCustomParam("ai_vchtemplatecachekey", null);
        showParameter.setCustomParam("ai_button_key", "ai_vchasst-fasstdesc");
        showParameter.getCustomParams().put("treenodes", null);
        // Closing the form calls closedCallBack with this action id, which hands the result to
        // receiveAsstsSet.
        CloseCallBack closeCallBack = new CloseCallBack(this, Key_FAsstDesc);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private FormShowParameter getFormShowParameter() {
        // Every setting form opened here gets the bill type's key as billEntityNumber,
        // entitynumber and sourcebill, plus the event flag from getSourceTuple. A missing bill
        // type throws a business exception, so no form opens.
        Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
        DynamicObject sourceBill = (DynamicObject) sourceTuple.item2;
        if (sourceBill == null) {
            throw new KDBizException(ResManager.loadKDString("请选择来源单据。", "AiAutoCheckBuildVoucherPlugin_55", "fi-ai-formplugin", new Object[0]));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("isevent", sourceTuple.item1);
        showParameter.setCustomParam("billEntityNumber", ((DynamicObject) sourceTuple.item2).getPkValue().toString());
        showParameter.setCustomParam("entitynumber", ((DynamicObject) sourceTuple.item2).getPkValue().toString());
        showParameter.setCustomParam("sourcebill", ((DynamicObject) sourceTuple.item2).getPkValue().toString());
        return showParameter;
    }

    private Tuple<Boolean, DynamicObject> getSourceTuple() {
        // Returns the pair (event flag, source bill). On this form the flag is always false and
        // the bill is the bill type value, which is null when the field is empty.
        return new Tuple<Boolean, DynamicObject>(Boolean.valueOf(false), (DynamicObject) this.getModel().getValue("billtype"));
    }

    private void updateAsstFromAcct(VchTplAccts vchTempAccts, VchTplAsst assts) {
        // Collects the assist type ids carried by the configured accounts and appends a
        // VchTplAcctItemMap to assts for each id that assts lacks. assts is changed in place and
        // then serialized for the assist form.
        String sourcetype = vchTempAccts.getSourcetype();
        //读取所有可选的 核算维度类别。 已去重。
        Set<String> allAsstTypeID = new HashSet<>();

        String handInput = vchTempAccts.getHandinput();
        // Fixed account: unless handInput is "1", the single account is loaded by its constant id.
        // If the load throws, an error notification is shown and assts is left unchanged.
        if ("fix".equalsIgnoreCase(sourcetype)) {//固定值
            if (!"1".equals(handInput)) {
                Long acctID = vchTempAccts.getConstid();
                DynamicObject acct = new DynamicObject();
                try {
                    acct = BusinessDataServiceHelper.loadSingle(acctID, "bd_accountview", "id,checkitementry.id,checkitementry.asstactitem");
                } catch (Exception e) {
                    this.getView().showErrorNotification(ResManager.loadKDString("根据科目ID查询科目出错，请检查科目配置。", "AiAutoCheckBuildVoucherPlugin_56", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
                for (DynamicObject assitem : checkitementry) {
                    DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
                    if (asstactitem == null) {
                        continue;
                    }
                    allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
                }
            } else {
                // Hand-typed fixed account: every leaf account with that number is loaded, and all
                // their assist item ids are collected into the set.
                String accoutNumber = vchTempAccts.getAcctNumber();
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("number", "=", accoutNumber));
                filters.add(new QFilter("isleaf", "=", true));
                DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview", "id,checkitementry.id,checkitementry.asstactitem", filters.toArray(new QFilter[0]));
                for (DynamicObject acct : accts) {
                    DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
                    for (DynamicObject assitem : checkitementry) {
                        DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
                        if (asstactitem == null) {
                            continue;
                        }
                        allAsstTypeID.add(asstactitem.getString("id"));
                    }
                }
            }
        } else if ("mapping".equalsIgnoreCase(sourcetype)) { //取数规则,科目映射
            // Mapping: the master id of the account on each mapping entry is collected, skipping
            // entries with no account. The accounts with those master ids are then queried through
            // queryBaseDataObjects for the chosen org's id.
            Long mappingID = vchTempAccts.getMappingid();
            DynamicObject mapping = BusinessDataServiceHelper.loadSingle(mappingID, "ai_accountmaptype", "id,entryentity.id,entryentity.accfield");
            DynamicObjectCollection entryentity = mapping.getDynamicObjectCollection("entryentity");

            //取所有可能的科目
            Set<Object> accIds = new HashSet<>();
            for (DynamicObject mapEntry : entryentity) {
                DynamicObject acct = mapEntry.getDynamicObject("accfield");
                if (acct == null) {
                    continue;
                }
                accIds.add(acct.get("masterid"));
            }

            QFilter qf = new QFilter("masterid", "in", accIds);

            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            DynamicObject[] accts = SysBasePropDataDaoImpl.queryBaseDataObjects("bd_accountview", createorg.getLong("id"), "id,checkitementry.id,checkitementry.asstactitem", qf.toArray());

            if (accts != null && accts.length > 0) {
                for (DynamicObject acct : accts) {
                    DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
                    for (DynamicObject assitem : checkitementry) {
                        DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
                        if (asstactitem == null) {
                            continue;
                        }
                        allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
                    }
                }
            }
        } else if ("conditionexp".equalsIgnoreCase(sourcetype)) { //按条件表达式取数
            // Condition expression: the ids come from updateAsstTypeId, which uses the account's
            // own hand-input flag to decide whether to match by number or by id.
            allAsstTypeID = updateAsstTypeId(vchTempAccts, handInput);
        }
        // Expression accounts leave the assist setting unchanged. Every other source type,
        // including ones not handled above, only appends item maps, and an empty id set appends
        // nothing.
        if (!"exp".equalsIgnoreCase(sourcetype)) {
            boolean itemMapDeleteFlag = false;
            List<AbstractVchTplItemMap> acctItemMap = assts.getItemClassMaps();
            Iterator<AbstractVchTplItemMap> acctItemMapIt = acctItemMap.iterator();
            while (acctItemMapIt.hasNext()) {
                AbstractVchTplItemMap x = acctItemMapIt.next();
                if (!allAsstTypeID.contains(x.getItemClass())) {

                }

            }

            //添加科目映射
            Set<String> currentItemIDs = assts.getAllItemID();
            // Ids already returned by getAllItemID are skipped, so reopening the form does not
            // duplicate item maps. For example, existing {1001} with account types {1001,1002}
            // adds only 1002.
            for (String acctItemID : allAsstTypeID) {
                if (!currentItemIDs.contains(acctItemID)) {
                    VchTplAcctItemMap itemMap = new VchTplAcctItemMap();
                    itemMap.setItemClass(acctItemID);
                    assts.getItemClassMaps().add(itemMap);
                }
            }

            //自动从源列表中删除不存在的类型。
            if (itemMapDeleteFlag) {
                Set<String> allFactorEntitys = new HashSet<>();
                for (AbstractVchTplItemMap itemMap : acctItemMap) {
                    if (itemMap.getAsstDimMapID() == 0) {
                        continue;
                    }

                    DynamicObject asstDimMap = BusinessDataServiceHelper.loadSingle(itemMap.getAsstDimMapID(), "ai_asstdimmaptype", "id,fieldmapentry.entityid");

                    DynamicObjectCollection mapentry = asstDimMap.getDynamicObjectCollection("fieldmapentry");
                    for (DynamicObject map : mapentry) {
                        allFactorEntitys.add(map.getString("entityid"));
                    }

                }

                List<VchTplAsstDimFactorSource> asstFactors = assts.getAsstFactors();
                Iterator<VchTplAsstDimFactorSource> asstFactorsIt = asstFactors.iterator();
                while (asstFactorsIt.hasNext()) {
                    VchTplAsstDimFactorSource x = asstFactorsIt.next();
                    if (allFactorEntitys.contains(x.getFactorKey())) {

                    } else {
                        asstFactorsIt.remove();
                    }
                }
            }
        }
    }

    private Set<String> updateAsstTypeId(VchTplAccts vchTempAccts, String handInput) {
        // Reads the template's account list. handInput "1" matches accounts by number and any
        // other value by id; only leaf accounts are loaded, and the ids of their assist items are
        // returned as strings.
        Set<String> asstTypeIds = new HashSet<>();
        Set<String> accoutNumbers = new HashSet<>();
        List<QFilter> filters = new ArrayList<>();
        Set<Long> accountIds = new HashSet<>();
        List<VchTplAccount> vchTplAccounts = vchTempAccts.getVchTplAcccounts().getItems();
        if ("1".equals(handInput)) {
            for (VchTplAccount vchTplAccount : vchTplAccounts) {
                accoutNumbers.add(vchTplAccount.getAccountNumber());
            }
            filters.add(new QFilter("number", "in", accoutNumbers));

        } else {
            for (VchTplAccount vchTplAccount : vchTplAccounts) {
                accountIds.add(vchTplAccount.getAccountid());
            }
            filters.add(new QFilter("id", "in", accountIds));
        }
        filters.add(new QFilter("isleaf", "=", true));
        DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview", "id,checkitementry.id,checkitementry.asstactitem,masterid", filters.toArray(new QFilter[0]));
        // Each account's assist item entries are read, and entries without an assist item are
        // skipped. The set removes duplicates, so types shared by several accounts appear once.
        for (DynamicObject acct : accts) {

            DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
            for (DynamicObject assitem : checkitementry) {
                DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
                if (asstactitem == null) {
                    continue;
                }
                asstTypeIds.add(Long.toString(asstactitem.getLong("id")));
            }
        }
        return asstTypeIds;
    }

    /**
     * 读取来源单据信息
     *
     * @return 来源单据主键
     */
    private String readSourceBill() {
        // With the event flag set and a bill present, the bill's id is returned and "event" is
        // cached. Otherwise the bill's primary key is returned as a String, or null when there is
        // no bill.
        Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
        DynamicObject sourceBill = (DynamicObject) sourceTuple.item2;
        if (((Boolean) sourceTuple.item1).booleanValue()) {
            if (sourceBill != null) {
                this.getPageCache().put("event", "true");
                return sourceBill.getLong("id") + "";
            }
        } else if (sourceBill != null) {
            String srcFormNumber = (String) sourceBill.getPkValue();
            return srcFormNumber;
        }
        return null;
    }

    private long getAcctTableId() {
        // Returns 0 when the account table field is empty. showAcctsSetForm treats 0 as a signal
        // to look the table up elsewhere.
        DynamicObject acctTabObj = (DynamicObject) this.getModel().getValue(Key_FAcctTableId);
        long acctTabId = 0;
        if (acctTabObj != null) {
            acctTabId = (Long) acctTabObj.getPkValue();
        }
        return acctTabId;
    }

    /**
     * 生成select字段
     */
    private static void buildSelectString(SelectedSourceEntity selectedSourceEntity, MainEntityType mainEntityType) {
        List<String> selectFldStrings = new ArrayList<String>(selectedSourceEntity.getSelectedFields().size());
        // Aliases are numbered by position. The primary key keeps its own name but still uses
        // index 0, so the entry key becomes f1 and the fields f2, f3 and so on. For example,
        // primary key id, entry key E and fields X, Y give "id,E f1,<X full name> f2,<Y full name>
        // f3".
        int fldIndex = 0;

        //主键字段，用来在dict中找回记录
        String pkPropName = mainEntityType.getPrimaryKey().getName();
        // The primary key is selected only when fldAlias does not already hold it, and under its
        // own name, so each row can be matched back to the bill.
        if (!selectedSourceEntity.getFldAlias().containsKey(pkPropName)) {
            selectedSourceEntity.getFldAlias().put(pkPropName, pkPropName);
            selectFldStrings.add(pkPropName);
            fldIndex++;
        }

        //分录主键字段，判断分录中是否有数据
        String entryPKPropName = selectedSourceEntity.getEntryPKPropName();
        if (!selectedSourceEntity.getFldAlias().containsKey(entryPKPropName)) {
            String alias = "f" + Integer.toString(fldIndex);
            selectedSourceEntity.getFldAlias().put(entryPKPropName, alias);
            // When the common entity is a SubEntryType, the entry key is qualified with its parent
            // entity's name, so the query reaches it through that parent.
            if (selectedSourceEntity.getEntityType() instanceof SubEntryType) {
                //增加分录前缀
                selectFldStrings.add(selectedSourceEntity.getEntityType().getParent().getName() + "." + entryPKPropName + " " + alias);
            } else {
                selectFldStrings.add(entryPKPropName + " " + alias);
            }
            fldIndex++;
        }

        for (Map.Entry<String, SourceBillFieldMode> fldItem : selectedSourceEntity.getSelectedFields().entrySet()) {
            SourceBillFieldMode fldMode = fldItem.getValue();
            String var = fldMode.getVar();
            // A variable that already has an alias is skipped, so each field is selected once even
            // when several getters use it.
            if (selectedSourceEntity.getFldAlias().containsKey(var)) {
                continue;
            }
            String fldAlias = "f" + Integer.toString(fldIndex);
            String selectFldString = fldMode.getFullPropName() + " " + fldAlias;
            selectFldStrings.add(selectFldString);
            selectedSourceEntity.getFldAlias().put(var, fldAlias);
            fldIndex++;
        }

        // The comma-joined list becomes the select string passed to queryDataSet in docheck.
        String selectString = StringUtils.join(selectFldStrings.toArray(new Object[selectFldStrings.size()]), ",");
        selectedSourceEntity.setSelectString(selectString);
    }

    /**
     * 组装DataSet返回动态对象的属性列表
     */
    private static void buildSourceRowPropsDictory(SelectedSourceEntity sourceEntity, DynamicObjectType dType) {
        // Maps each variable to the row property named by its alias. This has to run after the
        // query, because the DynamicObjectType only exists once the returned rows have been
        // converted.
        for (Map.Entry<String, String> fldAliasItem : sourceEntity.getFldAlias().entrySet()) {
            String var = fldAliasItem.getKey();
            String alias = fldAliasItem.getValue();
            DynamicProperty property = (DynamicProperty) dType.getProperty(alias);
            sourceEntity.getFldProperties().put(var, property);
        }

        // The entry key's alias, assigned in buildSelectString, locates its property in the row
        // type. The property is stored on sourceEntity next to the variable properties.
        String entryPKPropName = sourceEntity.getEntryPKPropName();
        String entryPKPropAlias = sourceEntity.getFldAlias().get(entryPKPropName);
        DynamicProperty entryPKProp = (DynamicProperty) dType.getProperty(entryPKPropAlias);
        sourceEntity.setEntryPKProperty(entryPKProp);
    }

    /**
     * 调起DAP取数器进行取数
     */
    private Map<String, Object> getacctGetHandle(ISingleTaskContext taskContext, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // The returned map always holds the JILU log. ERROR_MESSAGE is set at the first failed
        // step, ASSCOL once the account is resolved, and ACCTCOL only when every step succeeds.
        // Each failure returns at once, after the log is closed.
        Map<String, Object> result = new HashMap<>(8);
        // The account table, org and date are read from the form for every row. They feed the
        // number-based account lookups and the org comparison below.
        Long tableId = Long.parseLong((((DynamicObject) this.getModel().getValue(Key_FAcctTableId)).getPkValue()).toString());
        Long orgId = Long.parseLong((((DynamicObject) this.getModel().getValue("org")).getPkValue()).toString());
        Date date = (Date) this.getModel().getValue("date");
        StringBuilder sbf = new StringBuilder();
        result.put(JILU, sbf);
        // An accountID of 0 means no account was found. asstID is set only by the expression
        // branch when its result is an array.
        long accountID = 0;//科目ID
        long asstID = 0;//核算维度ID
        Object[] accountArrayVal = null;//如果是表达式 返回两个值
        // A setting with no source type cannot be evaluated, so the row fails before any getter is
        // called.
        String sourceType = this.acctGetHandle.getVchTempAccts().getSourcetype();
        if (sourceType == null) {
            String msg = ResManager.loadKDString("获取科目出错，科目取值来源类型不存在，请检查凭证模板科目相关配置。", "AiAutoCheckBuildVoucherPlugin_17", "fi-ai-formplugin", new Object[0]) + "\n";
            sbf.append("\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");
            result.put(ERROR_MESSAGE, msg);
            return result;
        }
        if ("fix".equalsIgnoreCase(sourceType)) {
            //固定值取数
            sbf.append("\t | \t\t");
            sbf.append(ResManager.loadKDString("科目已配置按固定值取值，正在执行固定值取数。", "AiAutoCheckBuildVoucherPlugin_18", "fi-ai-formplugin", new Object[0]));
            sbf.append("\n");
            // Exactly "0" uses the constant account id. Any other value looks up the account by
            // number in the form's org, account table and date, and a blank number leaves the id
            // at 0.
            if ("0".equals(this.acctGetHandle.getVchTempAccts().getHandinput())) {
                accountID = this.acctGetHandle.getVchTempAccts().getConstid();
            } else {
                Object number = this.acctGetHandle.getVchTempAccts().getAcctNumber();
                if (number != null && StringUtils.isNotEmpty(number.toString())) {
                    AccountView accountview = BaseDataLoader.loadAccountByNumAndOrg(taskContext.getBuildVchContext(), String.valueOf(number), orgId, tableId, date);
                    if (accountview != null) {
                        accountID = accountview.getId();
                    }
                }
            }
            sbf.append("\t | \t\t");
            sbf.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7").append(String.format(ResManager.loadKDString("固定值取数科目ID为：“%1$s”。", "AiAutoCheckBuildVoucherPlugin_19", "fi-ai-formplugin", new Object[0]), accountID)).append("\"\n");

            // A zero id ends the row with an error that points at the account data or the org's
            // access to it.
            if (accountID == 0 || StringUtils.isBlank(accountID)) {
                StringBuilder msgsbf = new StringBuilder();
                msgsbf.append("\t | \t\t");
                msgsbf.append("\"!~!~!~!~!~!~!~!~!~!~!~");
                msgsbf.append(ResManager.loadKDString("通过固定值取数失败，请检查科目数据是否异常，或科目不是科目表或组织访问权限内的数据。", "AiAutoCheckBuildVoucherPlugin_45", "fi-ai-formplugin", new Object[0]));
                msgsbf.append("!~!~!~!~!~!~!~!~!~!~!~!\"\n");
                result.put(ERROR_MESSAGE, msgsbf);
                sbf.append("\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");
                return result;
            }
        } else if ("mapping".equalsIgnoreCase(sourceType)) {
            //科目映射取数
            String mappingMessage = ResManager.loadKDString("科目已配置按映射关系取值，正在执行映射关系取数。", "AiAutoCheckBuildVoucherPlugin_20", "fi-ai-formplugin", new Object[0]);
            String mappingDetailMessage = ResManager.loadKDString("以下为映射关系取数过程。", "AiAutoCheckBuildVoucherPlugin_21", "fi-ai-formplugin", new Object[0]);
            sbf.append("\t | \t\t");
            sbf.append(mappingMessage);
            sbf.append("--------------------------------------");
            sbf.append(mappingDetailMessage);
            sbf.append("\n");
            // The getter returns the account id as a Long, and the map handler's info text is
            // logged. A null or zero result leaves accountID at 0, which triggers the error below.
            // The cast assumes the compiled handler is the map handler.
            Object acctCompiler = this.acctGetHandle.GetVchFldValue(fldProperties, sourceRow, null);
            AccountGetFromMapHandle handler = (AccountGetFromMapHandle) this.acctGetHandle.getHandler();
            String info = handler.getInfo();
            sbf.append("\t | \t\t");
            sbf.append(String.format(ResManager.loadKDString("映射关系内部执行结果：%1$s%2$s", "AiAutoCheckBuildVoucherPlugin_22", "fi-ai-formplugin", new Object[0]), "\n", info));

            if (acctCompiler == null || (Long) acctCompiler == 0) {
            } else {
                accountID = (Long) acctCompiler;
            }
            sbf.append("\t | \t\t");
            sbf.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7").append(String.format(ResManager.loadKDString("映射关系取数科目ID为：“%1$s”。", "AiAutoCheckBuildVoucherPlugin_23", "fi-ai-formplugin", new Object[0]), accountID)).append("\"\n");
            if (accountID == 0 || StringUtils.isBlank(accountID)) {
                StringBuilder msgsbf = new StringBuilder();
                msgsbf.append("\t | \t\t");
                msgsbf.append("\"!~!~!~!~!~!~!~!~!~!~!~");
                msgsbf.append(ResManager.loadKDString("映射关系取数失败，请查看前面映射关系内部执行结果是否有异常，如果没有，则科目影响因素根据上面的影响因素结果没有匹配到数据，请检查科目影响因素是否配置，配置数据是否存在私有隔离或者数据配置异常。", "AiAutoCheckBuildVoucherPlugin_46", "fi-ai-formplugin", new Object[0]));
                msgsbf.append("!~!~!~!~!~!~!~!~!~!~!~!\"\n");
                result.put(ERROR_MESSAGE, msgsbf);
                sbf.append("\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");
                return result;
            }
        } else if ("exp".equalsIgnoreCase(sourceType)) {
            //表达式取数
            sbf.append("\t | \t\t");
            sbf.append(ResManager.loadKDString("科目已配置按表达式取值，正在执行表达式取数。", "AiAutoCheckBuildVoucherPlugin_24", "fi-ai-formplugin", new Object[0]));
            sbf.append("\n");
            // An array result holds the account id at index 0 and the assist group id at index 1.
            // A Long is taken as the account id. Any other result is read as an account number:
            // the expression is evaluated as a formula and the account is looked up by number,
            // org, table and date.
            Object acctCompiler = this.acctGetHandle.GetVchFldValue(fldProperties, sourceRow, null);
            if (acctCompiler != null && acctCompiler.getClass().isArray()) {
                accountArrayVal = (Object[]) acctCompiler;
                accountID = (Long) accountArrayVal[0];
                asstID = (Long) accountArrayVal[1];
            } else if (acctCompiler instanceof Long) {
                accountID = (Long) acctCompiler;
            } else {
                String formula = this.acctGetHandle.getVchTempAccts().getExp();
                FormulaMode<Object> valueMode = new FormulaMode<>(taskContext, formula);
                Object number = valueMode.GetValue(fldProperties, sourceRow, null);
                if (number != null && StringUtils.isNotEmpty(number.toString())) {
                    AccountView accountview = BaseDataLoader.loadAccountByNumAndOrg(taskContext.getBuildVchContext(), String.valueOf(number), orgId, tableId, date);
                    if (accountview != null) {
                        accountID = accountview.getId();
                    }
                }
            }

            sbf.append("\t | \t\t");
            sbf.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7").append(String.format(ResManager.loadKDString("表达式取数科目ID为：“%1$s”。", "AiAutoCheckBuildVoucherPlugin_25", "fi-ai-formplugin", new Object[0]), accountID)).append("\"\n");

            if (accountID == 0 || StringUtils.isBlank(accountID)) {
                StringBuilder msgsbf = new StringBuilder();
                msgsbf.append("\t | \t\t");
                msgsbf.append("\"!~!~!~!~!~!~!~!~!~!~!~");
                msgsbf.append(ResManager.loadKDString("通过表达式取数异常，请检查表达式是否正确；如果是函数取数，请检查函数配置，或检查上游单凭证是否存在科目满足函数匹配条件。", "AiAutoCheckBuildVoucherPlugin_47", "fi-ai-formplugin", new Object[0]));
                msgsbf.append("!~!~!~!~!~!~!~!~!~!~!~!\"\n");
                result.put(ERROR_MESSAGE, msgsbf);
                sbf.append("\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");
                return result;
            }
        } else if ("conditionexp".equalsIgnoreCase(sourceType)) {
            //按条件表达式取数
            sbf.append("\t | \t\t");
            sbf.append(ResManager.loadKDString("科目已配置按条件表达式取值，正在执行表达式取数。", "AiAutoCheckBuildVoucherPlugin_26", "fi-ai-formplugin", new Object[0]));
            sbf.append("\n");

            // The directory getter is expected to return two items. With hand input "0", index 0
            // is the account id; otherwise index 1 is an account number looked up in the form's
            // org. A list of any other size leaves accountID at 0 and raises no error here.
            if ("0".equals(this.acctGetHandle.getVchTempAccts().getHandinput())) {
                List<Object> list = this.accountGetHandle.GetVchFldValue(fldProperties, sourceRow, null);
                if (!list.isEmpty() && list.size() == 2) {
                    accountID = Long.parseLong(list.get(0).toString());
                }
            } else {
                List<Object> list = this.accountGetHandle.GetVchFldValue(fldProperties, sourceRow, null);
                if (!list.isEmpty() && list.size() == 2) {
                    String number = list.get(1).toString();
                    sbf.append("\t | \t\t");
                    sbf.append(String.format(ResManager.loadKDString("取数成功，科目编码为：“%1$s”；现在开始根据编码获取当前组织有权限的数据，组织ID为：“%2$s”。", "AiAutoCheckBuildVoucherPlugin_27", "fi-ai-formplugin", new Object[0]), number, orgId)).append("\n");
                    AccountView accountview = BaseDataLoader.loadAccountByNumAndOrg(taskContext.getBuildVchContext(), String.valueOf(number), orgId, tableId, date);
                    // A number that matches no account the org can use ends the row with an error.
                    if (accountview == null) {
                        StringBuilder msgsbf = new StringBuilder();
                        msgsbf.append("\t | \t\t");
                        msgsbf.append("\"!~!~!~!~!~!~!~!~!~!~!~");
                        msgsbf.append(ResManager.loadKDString("通过条件表达式获取的编码进行重取数据失败，没有获取到当前组织有权限的科目数据。", "AiAutoCheckBuildVoucherPlugin_48", "fi-ai-formplugin", new Object[0]));
                        msgsbf.append("!~!~!~!~!~!~!~!~!~!~!~!\"\n");
                        result.put(ERROR_MESSAGE, msgsbf);
                        sbf.append("\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");
                        return result;
                    }
                    sbf.append("\t | \t\t");
                    sbf.append(ResManager.loadKDString("科目取数成功。", "AiAutoCheckBuildVoucherPlugin_29", "fi-ai-formplugin", new Object[0]));
                    sbf.append("\n");
                    accountID = accountview.getId();
                }
            }

            sbf.append("\t | \t\t");
            sbf.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7").append(String.format(ResManager.loadKDString("条件表达式取数成功，科目ID为：“%1$s”。", "AiAutoCheckBuildVoucherPlugin_30", "fi-ai-formplugin", new Object[0]), accountID));
            sbf.append("\"\n");
        } else if ("commonmapping".equalsIgnoreCase(sourceType)) {
            //通用映射取数
            Object acctCompiler = null;
            // The flex-mapping handler gets the auto-check flag and the date, and its info text is
            // logged; any other handler uses the plain call. A null or zero result leaves
            // accountID at 0, and this branch raises no error of its own.
            AbstractGetValueHandle<Object> handler = acctGetHandle.getHandler();
            if (handler instanceof VchFlexMappingGetHandle) {
                ((VchFlexMappingGetHandle) handler).setAutoCheck(true);
                acctCompiler = ((VchFlexMappingGetHandle) handler).GetVchFldValue(fldProperties, sourceRow, null, date);
                sbf.append("\t | \t\t");
                sbf.append(((VchFlexMappingGetHandle) handler).getInfo());
                sbf.append("\"\n");
            } else {
                acctCompiler = acctGetHandle.GetVchFldValue(fldProperties, sourceRow, null);
            }
            if (acctCompiler == null || (Long) acctCompiler == 0) {
            } else {
                accountID = (Long) acctCompiler;
            }
        }

        /**
         * 核算维度赋值 由于核算维度需要从科目当中获取，
         * 所以就在这里定义核算维度的方法
         */
        Map<String, Object> assV = new HashMap<>(8);
        // The assist map is attached before the further steps, so rows that fail later still
        // return it. An asstID taken from an expression result becomes its first group id.
        result.put(ASSCOL, assV);
        if (asstID != 0) {
            assV.put(ASSINFO, String.valueOf(asstID));
        }
        sbf.append("\t | \t\t");
        sbf.append(ResManager.loadKDString("取数器根据取数规则获取的科目ID进行二次取数，获取科目的完整信息，正在执行二次取数。", "AiAutoCheckBuildVoucherPlugin_32", "fi-ai-formplugin", new Object[0]));
        sbf.append("\n");
        AccountView tpAccountView;
        try {
            // Second fetch: the full account is loaded by id. An account view with id 0, a
            // non-leaf account (isIsleft false) or an exception ends the row with an error, and
            // the exception's stack trace goes into the message.
            tpAccountView = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(), accountID);
            if (tpAccountView.getId() == 0L) {
                StringBuilder msgsbf = new StringBuilder();
                msgsbf.append("\t | \t\t");
                msgsbf.append("\"!~!~!~!~!~!~!~!~!~!~!~");
                msgsbf.append(ResManager.loadKDString("根据获取的科目ID取数失败，无法查到对应科目信息，请检查配置是否是科目的属性，或对应的科目属性是否已经不存在。", "AiAutoCheckBuildVoucherPlugin_49", "fi-ai-formplugin", new Object[0]));
                msgsbf.append("!~!~!~!~!~!~!~!~!~!~!~!\"\n");
                result.put(ERROR_MESSAGE, msgsbf);
                sbf.append("\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");
                return result;
            }
            if (!tpAccountView.isIsleft()) {
                String msg = String.format(ResManager.loadKDString("根据配置成功获取科目ID为：“%1$s”；-但是科目为非明细科目，请检查凭证模板科目相关配置。%2$s", "AiAutoCheckBuildVoucherPlugin_58", "fi-ai-formplugin", new Object[0]), accountID, "\n");
                result.put(ERROR_MESSAGE, msg);
                sbf.append("\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");
                return result;
            }
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("根据配置成功获取科目ID为：“%1$s”；-但是通过这个ID去查询科目具体信息抛异常。异常信息为：%2$s。%3$s", "AiAutoCheckBuildVoucherPlugin_59", "fi-ai-formplugin", new Object[0]), accountID, ExceptionUtils.getExceptionStackTraceMessage(e), "\n");
            result.put(ERROR_MESSAGE, msg);
            sbf.append("\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");
            return result;
        }

        sbf.append("\t | \t\t");
        sbf.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7").append(String.format(ResManager.loadKDString("二次取数成功，取出完整的科目信息：number：%1$s；---longnumber：%2$s；---accountOrgId：%3$s；---ID：%4$s；---accounttable：%5$s", "AiAutoCheckBuildVoucherPlugin_35", "fi-ai-formplugin", new Object[0]), tpAccountView.getNumber(), tpAccountView.getLongNumber(), tpAccountView.getOrgid(), tpAccountView.getId(), tpAccountView.getAcctTableId()));
        sbf.append("\"\n");
        long tpOrgID = tpAccountView.getOrgid();
        // Third fetch: when the account belongs to another org than the form's, the same number is
        // looked up for the form's org, table and date. The id and the view are replaced by that
        // account, or the row fails with a message naming the org.
        if (tpOrgID != orgId) {
            sbf.append("\t | \t\t");
            sbf.append(ResManager.loadKDString("科目的组织和模板的组织不同，进行三次取数，根据模板组织取出模板有权限的科目数据，开始执行取数。", "AiAutoCheckBuildVoucherPlugin_36", "fi-ai-formplugin", new Object[0]));
            sbf.append("\n");
            String tpNumber = tpAccountView.getNumber();
            AccountView newAccountView = BaseDataLoader.loadAccountByNumAndOrg(taskContext.getBuildVchContext(), tpNumber, orgId, tableId, date);
            if (newAccountView == null) {
                //获取主体名称
                Org acctOrg = BaseDataLoader.loadOrg(taskContext.getBuildVchContext(), orgId);
                String msg = String.format(ResManager.loadKDString("根据凭证模板获取到的科目编码“%1$s”在核算主体“%2$s”对应科目表中没有匹配的会计科目。%3$s", "AiAutoCheckBuildVoucherPlugin_60", "fi-ai-formplugin", new Object[0]), tpNumber, acctOrg.getName(), "\n");
                result.put(ERROR_MESSAGE, msg);
                sbf.append("\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");
                return result;
            }
            accountID = newAccountView.getId();
            tpAccountView = newAccountView;
            sbf.append("\t | \t\t");
            sbf.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7").append(String.format(ResManager.loadKDString("三次取数成功，取出完整的科目信息：number：%1$s；---longnumber：%2$s；---accountOrgId：%3$s；---ID：%4$s；---accounttable：%5$s", "AiAutoCheckBuildVoucherPlugin_37", "fi-ai-formplugin", new Object[0]), tpAccountView.getNumber(), tpAccountView.getLongNumber(), tpAccountView.getOrgid(), tpAccountView.getId(), tpAccountView.getAcctTableId()));
            sbf.append("\"\n");
        }

        sbf.append("\t | \t\t");
        String message = ResManager.loadKDString("科目取数完成，开始进行核算维度取数。", "AiAutoCheckBuildVoucherPlugin_38", "fi-ai-formplugin", new Object[0]);
        sbf.append(message);
        sbf.append("\n\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");
        sbf.append("\n\n\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");

        // The assist getter is given the date for its flex mapping before it evaluates the row.
        // Its info text is logged whether or not any values were found.
        this.asstGetHandle.SetFlexMappingData(date);
        FlexEntireData flexEntireData = this.asstGetHandle.GetVchFldValue(fldProperties, sourceRow, null);
        String assinfo = this.asstGetHandle.getInfo();
        sbf.append("\t | \t\t");
        sbf.append(String.format(ResManager.loadKDString("核算维度内部取数：%1$s%2$s", "AiAutoCheckBuildVoucherPlugin_61", "fi-ai-formplugin", new Object[0]), "\n", assinfo)).append("\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n").append("\n\n\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");

        // Only flex values whose prop id matches one of the account's assist flex fields are kept,
        // compared ignoring case, in the account's field order and first match per field. For
        // example, values for A, B, C with account fields C, A keep C and then A.
        if (accountID != 0 && flexEntireData.getFlexDatas().size() > 0) {
            AccountView acct = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(), accountID);
            //找出当前科目对应的核算属性
            List<FlexEntireData.FlexData> flexList = new ArrayList<>();
            for (String flexField : acct.getAsstactitemFlexFields()) {
                Iterator<FlexEntireData.FlexData> it = flexEntireData.getFlexDatas().iterator();
                while (it.hasNext()) {
                    FlexEntireData.FlexData fd = it.next();
                    if (fd.getPropId().equalsIgnoreCase(flexField)) {
                        flexList.add(fd);
                        break;
                    }
                }
            }
            flexEntireData.setFlexDatas(flexList);

            //获取核算维度分组ID
            Long assgrpid = BaseDataLoader.loadGrpID(taskContext.getBuildVchContext(), flexEntireData);
            if (assgrpid != null && assgrpid != 0L) {
                assV.put(ASSINFO, assgrpid.toString());
            }
            //将核算维度横表赋值到assV
            Map<String, String> flexName = getFlexName(flexList);
            for (FlexEntireData.FlexData flex : flexList) {
                assV.put(flexName.get(flex.getPropId()), flex.getValue());
            }

        }

        sbf.append("\t | \t\t");
        sbf.append(ResManager.loadKDString("开始进行科目版本化取数。", "AiAutoCheckBuildVoucherPlugin_40", "fi-ai-formplugin", new Object[0]));
        sbf.append("\n");
        sbf.append("\t | \t\t");
        sbf.append(String.format(ResManager.loadKDString("版本化科目前取数结果为：科目ID：“%1$s”；  核算维度ID：“%2$s”", "AiAutoCheckBuildVoucherPlugin_43", "fi-ai-formplugin", new Object[0]), accountID, assV.get(ASSINFO))).append("\n");
        // Version replacement: the account is loaded again so its master id can be read. The
        // master id, period, book type and assist group id (0 when there is none) go into the
        // parameter for getCurAccountForDap, and the group id is read back from the parameter
        // afterwards.
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountID, "bd_accountview");
        DynamicObject booktype = (DynamicObject) this.getModel().getValue(KEY_BOOKTYPE);
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        AccountVersionReplaceParam rep = new AccountVersionReplaceParam(orgId,
                account.getLong("masterid"),
                0L,
                0L,
                "",
                period,
                Long.parseLong(booktype.getPkValue().toString()),
                account,
                assV.get(ASSINFO) != null ? Long.parseLong(assV.get(ASSINFO).toString()) : 0L);
        DynamicObject newAccount = AccountRefUtils.getCurAccountForDap(rep);
        long newAccountID = newAccount.getLong("id");
        long newAssgrpId = rep.getAssgrpId();
        sbf.append("\t | \t\t");
        sbf.append("\"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7").append(String.format(ResManager.loadKDString("版本化科目取数结果：科目ID：“%1$s”；  核算维度ID：“%2$s”", "AiAutoCheckBuildVoucherPlugin_42", "fi-ai-formplugin", new Object[0]), newAccountID, newAssgrpId)).append("\"\n");
        sbf.append("\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\u2504\u2505\n");
        // ACCTCOL holds the id from before version replacement. newAccountID and newAssgrpId are
        // only written to the log.
        result.put(ACCTCOL, accountID);

        return result;
    }

    private Map<String, String> getFlexName(List<FlexEntireData.FlexData> flexPropCol) {
        // Returns a map from flex field to display name. An empty list returns an empty map
        // without running a query.
        Map<String, String> result = new HashMap<String, String>(flexPropCol.size());
        if (flexPropCol.isEmpty()) {
            return result;
        }
        // One "?" placeholder per flex value keeps the IN list parameterized. For example, two
        // values give "in (?,?)", with their prop ids as the parameters in the same order.
        List<String> collect = flexPropCol.stream().map(v -> "?").collect(Collectors.toList());
        String join = String.join(",", collect);
        Object[] params = flexPropCol.stream().map(v -> v.getPropId()).toArray();
        // Names come from the localized property table joined on entry id, limited to the zh_CN
        // locale and queried on the sys route. Fields without a zh_CN name are missing from the
        // map.
        String sql = "select a.fflexfield as flex,b.fname as fn from t_bas_flex_property a left join t_bas_flex_property_L b on a.fentryid = b.fentryid where b.flocaleid = 'zh_CN' and a.fflexfield in (" + join + ")";
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.AiAutoCheckBuildVoucherPlugin", DBRoute.of("sys"), sql, params)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                result.put(row.getString("flex"), row.getString("fn"));
            }
        }
        return result;
    }
}
