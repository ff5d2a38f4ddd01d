/*
 * Runs a voucher-generation wizard form. Each account-book entry row holds a business unit,
 * accounting org, book type, book, period and build type, and has a sub-entry of source-bill rows.
 * Each source-bill row holds a bill type, the chosen bill IDs as JSON, a union type and match
 * fields. Clicking the default node of the scheme tree prefills these rows from voucher templates.
 * Field changes cascade from org to book to period. Clicking a bill row's filter description opens
 * a filtered bill lookup whose callback stores the selected IDs. The build button validates every
 * row and turns each book row into a BuildVchScheme. It then opens a progress form and reports
 * that form's JSON result in closedCallBack. The page cache holds the last clicked tree node and
 * the non-field list that the expression form needs.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.AcctBook;
import kd.fi.ai.AppBookConfig;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.ai.dap.DapBookHelper;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.formplugin.dao.VchTemplateReader;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.builder.SelectedSourceBill;
import kd.fi.ai.util.AccSysConfigsReader;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.v2.fah.constant.FormBuilderConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.FahSerializeHelper;

import org.apache.commons.collections4.ListUtils;

/**
 * Serves as the tree-node click listener for the scheme tree and as the before-F7 listener for the
 * period, accounting org, source bill and business unit fields. All of these are registered in
 * initialize.
 */
public class BuildVchWizardEdit extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener {
    /**
     * Written to by doBuildVoucher when building the schemes throws.
     */
    private static Log log = LogFactory.getLog(BuildVchWizardEdit.class);

    /**
     * Key of the top-level account-book entry. Key_SrcBillSubEntity is its sub-entry, so each bill
     * row belongs to one book row. That is why some setValue calls pass a sub-row index followed
     * by the parent book row index.
     */
    private static String Key_AcctBookEntity = "acctbookentity";
    private static String Key_SrcBillSubEntity = "srcbillsubentity";

    private static String Key_TVScheme = "tv_scheme";

    /**
     * Per-row checkbox. getBuildScheme skips book rows where it is false.
     */
    private static String Key_FSelectedBook = "fselectedbook";
    private static String Key_FAcctBook = "facctbook";
    private static String Key_FPeriod = "fperiod";
    /**
     * Build-type code written as "0" by fillAcctBooks. getBuildScheme compares it with
     * BuildVoucherType ordinal strings.
     */
    private static String Key_FBuildType = "fbuildtype";
    private static final String KEY_BIZORG = "bizorg";
    private static final String KEY_ACCTORG = "acctorg";
    private static final String KEY_BOOKTYPE = "booktype";
    // Sub Entry fields
    private static String Key_FSelectedBill = "fselectedbill";
    /**
     * The selected bill type's primary key is its entity number string, so its getPkValue() is
     * cast to String wherever a bill entity key is needed.
     */
    private static String Key_FSourceBill = "fsourcebill";
    private static String Key_FBillFilterDesc = "fbillfilterdesc";
    /**
     * Holds the JSON array of bill primary keys picked in the lookup. Key_FBillFilterDesc holds
     * the readable bill numbers shown to the user. getBuildScheme needs both to be non-empty
     * before it uses the row.
     */
    private static String Key_FBillFilter = "fbillfilter";
    /**
     * String code compared with GLVoucherUnionType.getValue(). Any unmatched code falls back to
     * Single.
     */
    private static String Key_FUnionType = "funiontype";
    /**
     * Display text of the match-field expression. Key_FMatchFieldKey holds the expression itself,
     * which becomes the scheme's union fields.
     */
    private static String Key_FMatchFieldName = "fmatchfieldname";
    private static String Key_FMatchFieldKey = "fmatchfieldkey";

    private static String Key_btnBuild = "btnbuild";

    /**
     * ID of the single child node that fillSchemeList adds under the root. Clicking it is what
     * fills the account-book rows.
     */
    private static String SchemeId_Default = "default_scheme";
    /**
     * Page-cache key holding the ID of the last clicked tree node. Clicking the same node again
     * then does not refill the rows.
     */
    private static String CacheKey_CurrSchemeId = "currschemeid";
    /**
     * Page-cache key for the non-field list that findMatchFields computes. showExpressionSetForm
     * forwards it to the expression form.
     */
    private static final String NON_FIELDS = "nonFields";

    /**
     * Wires the scheme tree, the two clickable fields, the toolbar and the four F7 fields to this
     * plugin. Without these registrations treeNodeClick, click, itemClick and beforeF7Select would
     * never fire.
     */
    public void initialize() {
        super.initialize();
        // register listener
        TreeView tView = (TreeView)this.getControl(Key_TVScheme);
        tView.addTreeNodeClickListener(this);
        // Registering click listeners on these two field keys is what routes their clicks to
        // click(), which opens the bill lookup and the expression form.
        this.addClickListeners(new String[] {Key_FBillFilterDesc, Key_FMatchFieldName});

        Toolbar bar = this.getControl("toolbarap");
        // Toolbar item clicks reach itemClick, which starts the build for btnbuild.
        bar.addItemClickListener(this);
        
        //获取期间控件。
        BasedataEdit periodCtl = (BasedataEdit)this.getControl(Key_FPeriod);
        // Each F7 control registered here gets its lookup list narrowed in beforeF7Select
        // according to its key.
        periodCtl.addBeforeF7SelectListener(this);
        //核算组织控件增加f7查询事件
        BasedataEdit acctOrgCtl = (BasedataEdit)this.getControl(KEY_ACCTORG);
        acctOrgCtl.addBeforeF7SelectListener(this);
        //获取来源单据控件。
        BasedataEdit sourcebill = (BasedataEdit)this.getControl(Key_FSourceBill);
        sourcebill.addBeforeF7SelectListener(this);
      //获取业务单元控件。
        BasedataEdit bizorg = (BasedataEdit)this.getControl(KEY_BIZORG);
        bizorg.addBeforeF7SelectListener(this);
    }

    /**
     * The scheme tree is rebuilt after each data bind. No book rows exist until the user clicks
     * the default node.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Fill Scheme Tree List
        this.fillSchemeList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change record is read, and its row index identifies the account-book row
        // being edited.
        IDataEntityProperty property = e.getProperty();
        String pName = property.getName();
        ChangeData[] cdata = e.getChangeSet();
        ChangeData changeData = cdata[0];
        // A business-unit change derives the accounting org first, then that org's first book with
        // account type "1", and from that book the current period and book type. For example, a
        // unit with an org relation to org 200 writes org 200, then the first matching book of org
        // 200 and its curperiod.
        if (KEY_BIZORG.equalsIgnoreCase(pName)) {
            DynamicObject newBizOrg = (DynamicObject)changeData.getNewValue();
            if (newBizOrg == null) {
                // Clearing the unit clears org, book and period on the same row. The book type
                // value is left as it was.
                this.getModel().setValue(KEY_ACCTORG, null, changeData.getRowIndex());
                this.getModel().setValue(Key_FAcctBook, null, changeData.getRowIndex());
                this.getModel().setValue(Key_FPeriod, null, changeData.getRowIndex());
            } else {
                // The first org relation decides the accounting org. Without relations, a unit
                // flagged fisaccounting acts as its own accounting org. Otherwise acctOrgID stays
                // null and the book query below filters on a null org.
                DynamicObjectCollection orgRels = AccSysConfigsReader.getAccOrgFromBizOrg(newBizOrg.getLong("id"));
                Long acctOrgID = null;
                if (orgRels != null && orgRels.size() > 0) {
                    acctOrgID = orgRels.get(0).getLong("toorg");
                } else if (newBizOrg.getBoolean("fisaccounting")) {
                    acctOrgID = newBizOrg.getLong("id");
                }

                this.getModel().setValue(KEY_ACCTORG, acctOrgID, changeData.getRowIndex());
                QFilter orgFilter = new QFilter("org", "=", acctOrgID);
                // Only books whose book type has account type "1" qualify. When several match, the
                // first row the query returns is used.
                QFilter accountTypeFilter = new QFilter("bookstype.accounttype", "=", "1");
                DynamicObjectCollection books =
                    QueryServiceHelper.query("gl_accountbook", "id,bookstype.id,curperiod.id",
                        new QFilter[] {orgFilter, accountTypeFilter});
                if (books == null || books.size() == 0) {
                    this.getModel().setValue(Key_FAcctBook, null, changeData.getRowIndex());
                    this.getModel().setValue(Key_FPeriod, null, changeData.getRowIndex());
                } else {
                    this.getModel().setValue(Key_FAcctBook, books.get(0).getLong("id"), changeData.getRowIndex());
                    this.getModel().setValue(Key_FPeriod, books.get(0).getLong("curperiod.id"),
                        changeData.getRowIndex());
                    this.getModel().setValue(KEY_BOOKTYPE, books.get(0).getLong("bookstype.id"),
                        changeData.getRowIndex());
                }
                // Only the descriptions are cleared here and the stored IDs in fbillfilter stay.
                // Because getBuildScheme ignores a bill row whose description is empty, the old
                // selection is dropped from the build until the user picks bills again.
                int billCount = this.getModel().getEntryRowCount(Key_SrcBillSubEntity);
                for (int i = 0; i < billCount; i++) {
                    // 业务单元有变化时，清空该行下各来源单据的过滤描述
                    this.getModel().setValue(Key_FBillFilterDesc, null, i, changeData.getRowIndex());
                }
            }
        } else if (KEY_ACCTORG.equalsIgnoreCase(pName)) {
            // Same book and period lookup as the business-unit branch, but starting from the
            // chosen org, with no relation lookup.
            DynamicObject newAcctOrg = (DynamicObject)changeData.getNewValue();
            if (newAcctOrg == null) {
                this.getModel().setValue(Key_FAcctBook, null, changeData.getRowIndex());
                this.getModel().setValue(Key_FPeriod, null, changeData.getRowIndex());
            } else {
                QFilter orgFilter = new QFilter("org", "=", newAcctOrg.getLong("id"));
                QFilter accountTypeFilter = new QFilter("bookstype.accounttype", "=", "1");
                DynamicObjectCollection books =
                    QueryServiceHelper.query("gl_accountbook", "id,bookstype.id,curperiod.id",
                        new QFilter[] {orgFilter, accountTypeFilter});
                if (books == null || books.size() == 0) {
                    this.getModel().setValue(Key_FAcctBook, null, changeData.getRowIndex());
                    this.getModel().setValue(Key_FPeriod, null, changeData.getRowIndex());
                } else {
                    this.getModel().setValue(Key_FAcctBook, books.get(0).getLong("id"), changeData.getRowIndex());
                    this.getModel().setValue(Key_FPeriod, books.get(0).getLong("curperiod.id"),
                        changeData.getRowIndex());
                    this.getModel().setValue(KEY_BOOKTYPE, books.get(0).getLong("bookstype.id"),
                        changeData.getRowIndex());
                }
            }
        } else if (KEY_BOOKTYPE.equalsIgnoreCase(pName)) {
            // 选择账簿类型时默认带出账簿和当前期间。
            DynamicObject newBookType = (DynamicObject)changeData.getNewValue();

            if (newBookType == null) {
                this.getModel().setValue(Key_FAcctBook, null, changeData.getRowIndex());
                this.getModel().setValue(Key_FPeriod, null, changeData.getRowIndex());
            } else {
                // The book is looked up by both org and book type, so without an org on this row
                // nothing is changed and the handler returns early.
                DynamicObject newAcctOrg = (DynamicObject)this.getModel().getValue(KEY_ACCTORG, changeData.getRowIndex());
                if (newAcctOrg == null) {
                    return;
                }
                QFilter orgFilter = new QFilter("org", "=", newAcctOrg.getLong("id"));
                QFilter bookTypeFilter = new QFilter("bookstype", "=", newBookType.getLong("id"));
                // queryOne takes a single matching book. When none exists, book and period are
                // cleared so they cannot stay from another type.
                DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id,bookstype.id,curperiod.id",
                    new QFilter[] {orgFilter, bookTypeFilter});
                if (book == null) {
                    this.getModel().setValue(Key_FAcctBook, null, changeData.getRowIndex());
                    this.getModel().setValue(Key_FPeriod, null, changeData.getRowIndex());
                } else {
                    this.getModel().setValue(Key_FPeriod, book.getLong("curperiod.id"), changeData.getRowIndex());
                    this.getModel().setValue(Key_FAcctBook, book.getLong("id"), changeData.getRowIndex());
                }
            }
        } else if (Key_FSourceBill.equalsIgnoreCase(pName)) {
            // 如果来源单据有变化，那么将之前的过滤条件置空
            this.getModel().setValue(Key_FBillFilter, null, changeData.getRowIndex(),
                this.getModel().getEntryCurrentRowIndex(Key_AcctBookEntity));
            this.getModel().setValue(Key_FBillFilterDesc, null, changeData.getRowIndex(),
                this.getModel().getEntryCurrentRowIndex(Key_AcctBookEntity));
        } else if (Key_FMatchFieldName.equalsIgnoreCase(pName)) {
            // An emptied display name also empties the expression key, so no hidden expression
            // survives as union fields.
            if (ObjectUtils.isEmpty(changeData.getNewValue())) {
                this.getModel().setValue(Key_FMatchFieldKey, null, changeData.getRowIndex(),
                    this.getModel().getEntryCurrentRowIndex(Key_AcctBookEntity));
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        // Clicking the node that is already current is ignored. Otherwise the default scheme
        // refills the rows and any clicked node, including the root "0", becomes the cached
        // current node.
        String nodeId = (String)event.getNodeId();
        String currSchemeId = (String)this.getPageCache().get(CacheKey_CurrSchemeId);
        if (nodeId.equalsIgnoreCase(currSchemeId)) {
            return;
        }
        if (SchemeId_Default.equalsIgnoreCase(nodeId)) {
            this.fillAcctBooks();
        }
        this.getPageCache().put(CacheKey_CurrSchemeId, nodeId);
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent event) {

    }

    /**
     * The build can start from the toolbar item here or from a control with the same key in
     * click().
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (Key_btnBuild.equals(key)) {
            doBuildVoucher();
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control srcControl = (Control)evt.getSource();
        if (srcControl.getKey().equalsIgnoreCase(Key_btnBuild)) {
            doBuildVoucher();
        } else if (srcControl.getKey().equalsIgnoreCase(Key_FBillFilterDesc)) {
            // The lookup is built for the current bill row, and the book-level values come from
            // the current book row read below.
            int currBillEntryRowIndex = this.getModel().getEntryCurrentRowIndex(Key_SrcBillSubEntity);
            DynamicObject billRow = this.getModel().getEntryRowEntity(Key_SrcBillSubEntity, currBillEntryRowIndex);
            if (null == billRow.getDynamicObject(Key_FSourceBill)) {

                this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择来源单据。", "BuildVchWizardEdit_0", "fi-ai-formplugin", new Object[0]));
                return;
            }
            // For example, a fi bill type's key such as "ap_finapbill" becomes both the lookup's
            // entity and the DapCache key.
            String entityKey = (String)((DynamicObject)billRow.getDynamicObject(Key_FSourceBill)).getPkValue();
            ListShowParameter para = new ListShowParameter();
            para.setLookUp(true);
            // Expense-report bill keys are swapped for their layout list forms by
            // getListEntityKey. Other keys are used unchanged.
            para.setBillFormId(this.getListEntityKey(entityKey));
            para.setFormId("bos_listf7");
            // 设置弹出页面大小
            StyleCss css = new StyleCss();
            css.setWidth("1068");
            css.setHeight("648");
            para.getOpenStyle().setInlineStyleCss(css);

            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setMultiSelect(true);
            para.setShowUsed(true);
            para.setShowTitle(false);
            para.setShowQuickFilter(true);
            para.setIsolationOrg(false);
            String billIdJson = (String)this.getModel().getValue(Key_FBillFilter);
            if (StringUtils.isNotBlank(billIdJson)) {
            }
            // Unit, org, period and book are read from the current account-book row, which is the
            // parent of the clicked bill row.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(Key_AcctBookEntity);
            DynamicObject bizorg = (DynamicObject)this.getModel().getValue(KEY_BIZORG, entryCurrentRowIndex);
            DynamicObject accOrg = (DynamicObject)this.getModel().getValue(KEY_ACCTORG, entryCurrentRowIndex);
            DynamicObject period = (DynamicObject)this.getModel().getValue(Key_FPeriod, entryCurrentRowIndex);
            DynamicObject book = (DynamicObject)this.getModel().getValue(Key_FAcctBook, entryCurrentRowIndex);
            // 增加权限过滤
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), 
                    "ai", this.getView().getEntityId(), PermissonType.CREATEVOUCHER.getPermId());

            if (bizorg == null)// 当业务单元没选择时
            {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择业务单元。", "BuildVchWizardEdit_5", "fi-ai-formplugin", new Object[0]));
                return;
            }
            // 判断业务单元是否有权限。
            if (!result.hasAllOrgPerm() && (null == result.getHasPermOrgs()
                || !result.getHasPermOrgs().contains((Long)bizorg.getPkValue()))) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("业务单元“%s”没有凭证生成权限。",
                        "BuildVchWizardEdit_6",
                        "fi-ai-formplugin", new Object[] {bizorg.getString("name")}));
                return;
            }
            if (accOrg == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择核算组织。", "BuildVchWizardEdit_1", "fi-ai-formplugin", new Object[0]));
                return;
            }
            if (period == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择期间。", "BuildVchWizardEdit_2", "fi-ai-formplugin", new Object[0]));
                return;
            }
            if (this.getModel().getValue(KEY_BOOKTYPE, entryCurrentRowIndex) == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择账簿类型。", "BuildVchWizardEdit_3", "fi-ai-formplugin", new Object[0]));
                return;
            }
            // Voucher settings are looked up per bill entity and business unit. A null result
            // stops here with a tip instead of opening an unfiltered list.
            DapConfig cg = DapCache.getDapConfig(entityKey, bizorg.getLong("id"));
            if (cg == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("单据未设置凭证模板，或核算主体不是实体账簿。", 
                            "BuildVchWizardEdit_7", "fi-ai-formplugin", new Object[0]));
                return;
            }
            // Each entry added to this list is a separate condition that the lookup applies
            // together with the others.
            List<QFilter> list = new ArrayList<QFilter>();
            List<String> orgFields = cg.getBizOrgFields();
            // Bills are limited to the chosen unit through every org field in the settings. For
            // example, fields org and settleorg with unit 9 give org = 9 OR settleorg = 9. With no
            // org fields the lookup is not opened.
            if (orgFields.size() == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("单据未设置凭证模板。", "BuildVchWizardEdit_4", "fi-ai-formplugin", new Object[0]));
                return;
            } else if (orgFields.size() == 1) {
                QFilter orgFilter = new QFilter(orgFields.get(0), "=", bizorg.getPkValue());
                list.add(orgFilter);
            } else {
                List<QFilter> orgFilters = new ArrayList<QFilter>(orgFields.size());
                for (String orgField : orgFields) {
                    orgFilters.add(new QFilter(orgField, "=", bizorg.getPkValue()));
                }
                QFilter[] orgFilterArray = orgFilters.toArray(new QFilter[0]);
                QFilter combinedOrgFilter = orgFilterArray[0];
                for (int i = 1; i < orgFilterArray.length; i++) {
                    combinedOrgFilter = combinedOrgFilter.or(orgFilterArray[i]);
                }
                list.add(combinedOrgFilter);
            }
            // Keeps bills whose status code compares at or above 'C'.
            list.add(new QFilter("billstatus", ">=", 'C'));

            // Each non-blank voucher-date field gets a begin-to-end range from the period, and the
            // ranges are OR-ed. For example, bizdate and auditdate give (bizdate in period) OR
            // (auditdate in period). With no usable field, no date condition is added.
            List<String> vdateFields = cg.getVoucherDateFields();

            List<QFilter> vdateFilters = new ArrayList<>();
            for (String vdateField : vdateFields) {
                if (StringUtils.isNotBlank(vdateField)) {
                    QFilter beginFilter = new QFilter(vdateField, ">=", period.getDate("begindate"));
                    QFilter endFilter = new QFilter(vdateField, "<=", period.getDate("enddate"));
                    vdateFilters.add(beginFilter.and(endFilter));
                }
            }
            QFilter[] vdateFilterArray = vdateFilters.toArray(new QFilter[0]);
            if (vdateFilterArray.length == 1) {
                list.add(vdateFilterArray[0]);
            } else if (vdateFilterArray.length > 1) {
                QFilter combinedVdateFilter = vdateFilterArray[0];
                for (int i = 1; i < vdateFilterArray.length; i++) {
                    combinedVdateFilter = combinedVdateFilter.or(vdateFilterArray[i]);
                }
                list.add(combinedVdateFilter);
            }
            // 根据所选账簿对应的业务账簿或账簿类型过滤单据。
            String billBookTypeField = DapCache.getBillBookTypeField(entityKey);
            String billBookField = DapCache.getBillBookField(entityKey);
            
            // Since && binds tighter than ||, this reads (type field set and without a dot) OR
            // (book field set and without a dot), so dotted paths alone add no book condition.
            // Inside, a blank type field filters by book IDs, a blank book field filters by book
            // types, and otherwise both are OR-ed.
            if (StringUtils.isNotBlank(billBookTypeField)&&!billBookTypeField.contains(".")||(StringUtils.isNotBlank(billBookField)&&!billBookField.contains("."))){
                // Business books mapped to the chosen accounting book for this bill entity. A null
                // or empty set adds no book condition.
                Set<Long> bizBookIds =DapBookHelper.getBizBooks(entityKey, book.getLong("id"));
                if (bizBookIds!=null && bizBookIds.size()>0) {
                    
                    //如果根据账簿类型表达式，没有找到账簿类型字段信息，则根据业务单据的账簿字段来查单据
                    if(StringUtils.isBlank(billBookTypeField)) {
                        QFilter bookfilter = new QFilter(billBookField, "in", bizBookIds);
                        list.add(bookfilter);
                    }
                    else {
                
                        //如果根据账簿表达式，没有找到账簿字段信息，则根据账簿类型字段查单据
                        if(StringUtils.isBlank(billBookField)) {
                            QFilter bookTypefilter = getBookTypeFilter (entityKey, billBookTypeField, bizBookIds);    
                            list.add(bookTypefilter);                        
                        } else {
                            QFilter bookfilter = new QFilter(billBookField, "in", bizBookIds);
                            QFilter bookTypefilter = getBookTypeFilter (entityKey, billBookTypeField, bizBookIds);
                            list.add(bookfilter.or(bookTypefilter));
                        }
                    }
                }
            }

            EntityMetadataCache.getDataEntityType(entityKey).getDBRouteKey();
            // 以下单据只显示未生成凭证的单据
            if ("cas_paybill".equals(entityKey)||"cas_recbill".equals(entityKey)
                ||"ar_finarbill".equals(entityKey)||"ap_finapbill".equals(entityKey)
                ||"ar_busbill".equals(entityKey)||"ap_busbill".equals(entityKey)
                ||"ap_adjexchbill".equals(entityKey)||"ap_verifyrecord".equals(entityKey)
                ||"ar_liquidation".equals(entityKey)||"ap_liquidation".equals(entityKey)
                ||"ap_settlerecord".equals(entityKey)||"ar_baddebtreserve".equals(entityKey)
                ||"ar_revcfmbill".equals(entityKey)||"ar_settlerecord".equals(entityKey)
                ||"ar_verifyrecord".equals(entityKey)||"ar_baddebtlossbill".equals(entityKey)){
                // For the listed receivable, payable and cash entities, only rows with isvoucher =
                // "0" are kept. Other entities get no such condition.
                list.add(new QFilter("isvoucher","=","0"));
            }
            
            para.getListFilterParameter().setQFilters(list);

            // The action ID equals the filter description key, so closedCallBack knows to store
            // the picked bill IDs on the current bill row.
            CloseCallBack closeCallBack = new CloseCallBack(this, Key_FBillFilterDesc);
            para.setCloseCallBack(closeCallBack);
            this.getView().showForm(para);
        } else if (srcControl.getKey().equalsIgnoreCase(Key_FMatchFieldName)) {
            // Show Expression Setting Form
            matchFieldBeforeSelectListener(evt);
            this.showExpressionSetForm(Key_SrcBillSubEntity, Key_FMatchFieldKey, Key_FMatchFieldName);
        }

    }

	/**
	 * Collects source bill IDs recorded in ai_daptracker for one bill type and org. The loop
	 * counts rows, not distinct IDs, so it stops after the 10000th row. Duplicates can leave the
	 * set smaller. For example, 12000 rows stop at 10000 rows read.
	 */
	private Set<Long> getHasBuildVchBillids(String billType, long orgId) {
		Set<Long> ids = new HashSet<Long>(10000);
		QFilter billTypeQfilter = new QFilter("billtype", "=", billType);
		QFilter orgQfilter = new QFilter("org.id", "=", orgId);
		int i = 0;
		// The try-with-resources block closes the DataSet even when the loop breaks early.
		try (DataSet set = QueryServiceHelper.queryDataSet(
				"kd.fi.ai.formplugin.BuildVchWizardEdit.getHasBuildVchBillids", "ai_daptracker", "sourcebillid",
				new QFilter[] { billTypeQfilter, orgQfilter }, null)) {
			for (Row row : set) {
				i++;
				ids.add(row.getLong("sourcebillid"));
				if (i >= 10000) {
					break;
				}
			}
		}
		return ids;
	}

    /**
     * Maps business books to their book types for a bills filter. The entity's app number selects
     * an AppBookConfig that names the book entity and its type field. The books are loaded and
     * their type IDs collected. For example, books 11 and 12 both of type 7 yield
     * billBookTypeField in {7}. No loaded books yields an empty in-set.
     */
    private QFilter getBookTypeFilter (String entityKey, String billBookTypeField, Set<Long> bizBookIds) {
        String appNumber=DapCache.getBillEntityAppNumber(entityKey);
        AppBookConfig appconfig=DapCache.appConfig.get(appNumber);
        DynamicObject[] bizbooks= BusinessDataServiceHelper.
                load(appconfig.bookEntity, "id,"+appconfig.bookEntityTypeField, new QFilter[] { new QFilter("id", "in", bizBookIds) } );

        Set<Long> bizBookTypeIDs = new HashSet<Long>(bizbooks.length);

        for (DynamicObject bizbook : bizbooks) {
            bizBookTypeIDs.add((bizbook.getLong(appconfig.bookEntityTypeField+".id")));
        }
        QFilter bookTypefilter = new QFilter(billBookTypeField, "in",bizBookTypeIDs);
        return bookTypefilter;
    }
    /**
     * 匹配字段的查看前事件
     * @param e
     */
    private void matchFieldBeforeSelectListener(EventObject e) {
        
        int rowIndex = this.getModel().getEntryCurrentRowIndex(Key_SrcBillSubEntity);
        DynamicObject sourceBill = (DynamicObject)this.getModel().getValue(Key_FSourceBill, rowIndex);
        if (null == sourceBill) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择来源单据。", "BuildVchWizardEdit_0", "fi-ai-formplugin", new Object[0]));
        }        
    }

    /**
     * The indexOf(...) == 0 checks are prefix tests. For example, "er_tripreimbursebill_x" maps to
     * er_layout_tripreimburse, and keys matching no prefix are returned as they are.
     */
    private String getListEntityKey(String entityKey) {
        if (entityKey.indexOf("er_tripreimbursebill") == 0) {
            return "er_layout_tripreimburse";
        } else if (entityKey.indexOf("er_tripreqbill") == 0) {
            return "er_layout_tripreqbill";
        } else if (entityKey.indexOf("er_dailyreimburse") == 0) {
            return "er_layout_dailyreimburse";
        } else if (entityKey.indexOf("er_dailyloanbill") == 0) {
            return "er_layout_dailyloanbill";
        } else if (entityKey.indexOf("er_publicreimbursebill") == 0) {
            return "er_layout_publicreimburse";
        } else {
            return entityKey;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (Key_FBillFilterDesc.equalsIgnoreCase(actionId)) {
            // A null return leaves the row unchanged. Otherwise the keys are stored as JSON, which
            // getBuildScheme parses back as a Set, and the readable numbers are written beside
            // them.
            ListSelectedRowCollection data = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (data != null) {
                int currBillEntryRowIndex = this.getModel().getEntryCurrentRowIndex(Key_SrcBillSubEntity);
                this.getModel().setValue(Key_FBillFilter, SerializationUtils.toJsonString(data.getPrimaryKeyValues()),
                    currBillEntryRowIndex);

                this.getModel().setValue(Key_FBillFilterDesc, getFbillfilterdesc(data.getPrimaryKeyValues()),
                    currBillEntryRowIndex);
            }
        } else if (Key_FMatchFieldName.equalsIgnoreCase(actionId)) {
            // Set Expression template for FExpression/FDescription/FExprType
            this.receiveExpressionSet(closedCallBackEvent, Key_SrcBillSubEntity, Key_FMatchFieldKey,
                Key_FMatchFieldName);   
        }else if ("ai_buildvch_progress".equalsIgnoreCase(actionId)) {
            // The progress form returns a JSON map. isSuccess parses with a default of false. The
            // success or error text replaces the generic message only when present, and a failure
            // shows as a tip rather than a success notice.
            String data = (String)closedCallBackEvent.getReturnData();
            if (data != null) {
                Map<String, String> map = (Map<String, String>)SerializationUtils.fromJsonString(data, Map.class);
                if (map != null) {
                    Boolean isSuccess = ObjectConverterFactory.getBoolean(map.get("isSuccess"), false);
                    IFormView view = this.getView();
                    String genResult =ResManager.loadKDString("已生成凭证，请查看凭证生成报告确认是否成功。",
                        "BuildVchWizardEdit_13", "fi-ai-formplugin", new Object[0]);
                    if (isSuccess) {
                        String successMsg = map.get("success");
                        if (StringUtils.isNotEmpty(successMsg)) {
                            genResult = successMsg;
                        }
                        view.showSuccessNotification(genResult);
                    } else {
                        String error = map.get("error");
                        if (StringUtils.isNotBlank(error)) {
                            genResult = error;
                        }
                        view.showTipNotification(genResult);
                    }
                }
            }
        }

    }

    // 选择单据时，显示单据
    private String getFbillfilterdesc(Object[] primaryKeyValues) {
        // Reads the source bill of the current bill row because no row index is passed.
        List<String> billNoArr = new ArrayList<String>(10);
        DynamicObject sourcebillObject =(DynamicObject)this.getModel().getValue(Key_FSourceBill);
        List<Object> aList = Arrays.asList(primaryKeyValues);
        Boolean cc=false;
        // Only the first ten keys are looked up, and "..." marks that more exist. For example, 12
        // picked bills show ten numbers followed by "...". Numbers come in query order, and keys
        // with no matching bill add nothing.
        if (primaryKeyValues.length > 10) {
            aList = aList.subList(0, 10);
            cc=true;
        } 
        String billType = sourcebillObject.getString("number");
        // Bill-number field name for this bill type, used both as the selected column and as the
        // row key read below.
        String billNo= DapBuildVoucherCommonUtil.getBillNoFormBill(billType);
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.ai.formplugin.BuildVchWizardEdit", billType, billNo,
                new QFilter("id", "in", aList).toArray(), null);
        try {
        		 Iterator<Row> iterator = queryDataSet.iterator();  
                 while (iterator.hasNext()) {  
                     Row next = iterator.next();  
                     String q = (String)next.get(billNo);
                     billNoArr.add(q);
                 }  
        } finally {
            // Closing in finally releases the DataSet even when reading a row fails.
            queryDataSet.close();
        }
        String billNums = String.join(",", billNoArr);
        if(cc)
        {
        	billNums=billNums+"...";
        }
        return billNums;
    }

    /**
     * Validates every book row in order, whether or not it is checked, and stops at the first
     * problem with one tip. For each row, every bill row must have a source bill. The message
     * shows the 1-based book row, so index 2 reports row 3.
     */
    private boolean buildVchPreCheck() {
        int bookRowCount = this.getModel().getEntryRowCount(Key_AcctBookEntity);
        for (int row = 0; row < bookRowCount; row++) {
            DynamicObject bizOrg = (DynamicObject)this.getModel().getValue(KEY_BIZORG, row);
            if (bizOrg == null)// 当业务单元没选择时
            {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择业务单元。", "BuildVchWizardEdit_5", "fi-ai-formplugin", new Object[0]));
                return false;
            }
            // Permission is fetched again for each row, with the same rule as the bill lookup:
            // all-org permission or the unit's ID in the permitted list.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), 
                    "ai", this.getView().getEntityId(), PermissonType.CREATEVOUCHER.getPermId());
            // 判断业务单元是否有权限。
            if (!result.hasAllOrgPerm() && (null == result.getHasPermOrgs()
                || !result.getHasPermOrgs().contains((Long)bizOrg.getPkValue()))) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("业务单元“%s”没有凭证生成权限。",
                        "BuildVchWizardEdit_6",
                        "fi-ai-formplugin", new Object[] {bizOrg.getString("name")}));
                return false;
            }
            if (this.getModel().getValue(KEY_ACCTORG, row) == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择核算组织。", "BuildVchWizardEdit_1", "fi-ai-formplugin", new Object[0]));
                return false;
            }
            if (this.getModel().getValue(KEY_BOOKTYPE, row) == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择账簿类型。", "BuildVchWizardEdit_3", "fi-ai-formplugin", new Object[0]));
                return false;
            }
            if (this.getModel().getValue(Key_FPeriod, row) == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择期间。", "BuildVchWizardEdit_2", "fi-ai-formplugin", new Object[0]));
                return false;
            }
            DynamicObject bookRowDO = this.getModel().getEntryRowEntity(Key_AcctBookEntity, row);
            DynamicObjectCollection billSubDOS = (DynamicObjectCollection)bookRowDO.getDynamicObjectCollection(Key_SrcBillSubEntity);
            for (DynamicObject billSubDO : billSubDOS) {
                if (billSubDO.getDynamicObject(Key_FSourceBill) == null) {
                    this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("请选择账簿分录第“%1$s”行的来源单据。",
                            "BuildVchWizardEdit_10", "fi-ai-formplugin", new Object[0]), row + 1));
                    return false;
                }
            }
        }
        return true;
    }

    private void doBuildVoucher() {

        boolean allowBuild = this.buildVchPreCheck();
        if (!allowBuild) {
            return;
        }
        // A random batch ID keys an empty fail list and an empty fail-info map in the shared
        // cache. getBuildScheme hands the same ID to every scheme.
        DistributeCache Cache = CacheHelper.getDistributeCache(CacheModule.generationvoucherfail);
        String cacheKeyId = UUID.randomUUID().toString();
        List<Long> resultList = new ArrayList<>();
        Map<Long, String> resultinfo = new HashMap<>();
        Cache.put("generation-voucher-fail" + cacheKeyId, SerializationUtils.toJsonString(resultList));
        Cache.put("generation-voucher-failinfo" + cacheKeyId, SerializationUtils.toJsonString(resultinfo));
        List<BuildVchScheme> schemalist = new ArrayList<BuildVchScheme>(8);
        try {
            // One scheme is created per book row before any selection check, so this list is empty
            // only when the entry has no rows.
            schemalist = this.getBuildScheme(cacheKeyId);
            if (schemalist.isEmpty()) {
                return;
            }
        } catch (Exception e) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("生成凭证异常，请联系开发人员查看。", "BuildVchWizardEdit_27", "fi-ai-formplugin", new Object[0]));
            log.error(e);
            log.error("##########  DAP凭证生成  doBuildVoucher()  #  打印日志错误： " + e.getMessage());
            return;
        }
        
        // An unchecked book row, or a checked row with no usable bill row, still yields a scheme
        // with no books. Any such scheme blocks the whole build with this tip.
        List<BuildVchScheme> nullBooks = schemalist.stream().filter(v -> {
            return v.getSelectedBooks().size() == 0;
        }).collect(Collectors.toList());

        if (!nullBooks.isEmpty()) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString(
                        "请勾选需要生成凭证的账簿、核算组织、期间、来源单据、单据范围和汇总方式。",
                        "BuildVchWizardEdit_9", "fi-ai-formplugin", new Object[0]));
            return;
        }
        // The progress form gets the page ID, the scheme count and the schemes as JSON. Its close
        // action ID routes the result back to closedCallBack.
        String pageId = this.getPageCache().getPageId();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("ai_buildvch_progress");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("pageId", pageId);
        param.setCustomParam("schemaCount", schemalist.size());
        param.setCustomParam("schemalist", FahSerializeHelper.toJsonString(schemalist));
        // callback
        param.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "ai_buildvch_progress"));
        this.getView().showForm(param);
    }

    /**
     * Builds a root node with ID "0" and no parent, holding one default-scheme child whose parent
     * is "0". treeNodeClick reacts to the child's ID.
     */
    private void fillSchemeList() {
        TreeNode root = new TreeNode("", "0",
            ResManager.loadKDString("全部方案", "BuildVchWizardEdit_14", "fi-ai-formplugin", new Object[0]));
        root.setChildren(new ArrayList<>());
        TreeNode defScheme = new TreeNode("0", SchemeId_Default,
            ResManager.loadKDString("默认方案", "BuildVchWizardEdit_15", "fi-ai-formplugin", new Object[0]));
        root.addChild(defScheme);
        TreeView tree = this.getView().getControl(Key_TVScheme);
        tree.addNode(root);

        root.setIsOpened(true);
    }

    private void fillAcctBooks() {
        // Orgs the user may view vouchers for. Each gets the first gl_accountbook of that org.
        // When it has none, it gets the book found through its first accounting-org relation, and
        // orgs with neither are left out.
        List<Long> bizOrgIds = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
        Map<Long, DynamicObject> orgList = new HashMap<Long, DynamicObject>();
        for (Long bizid : bizOrgIds) {
            DynamicObject book = BusinessDataServiceHelper.loadSingle("gl_accountbook", "id,curperiod.id",
                new QFilter[] {new QFilter("org", "=", bizid)});
            if (book != null) {
                orgList.put(bizid, book);
            } else {
                DynamicObjectCollection coll = AccSysConfigsReader.getAccOrgFromBizOrg(bizid);
                if (coll != null && coll.size() > 0) {
                    DynamicObject accOrg = coll.get(0).getDynamicObject("toorg");
                    DynamicObject bookInfo = AccSysConfigsReader.getBookFromAccSys(accOrg.getLong("id"));
                    orgList.put(bizid, bookInfo);
                }
            }
        }
        // Find out suggested source bills
        DynamicObject[] vchTempObjs = VchTemplateReader.LoadVchTemplates();
        Map<Long, HashSet<String>> fitBills = new HashMap<Long, HashSet<String>>(); // Fit
                                                                                    // only
                                                                                    // for
                                                                                    // specific
                                                                                    // account
                                                                                    // book
        HashSet<String> fitAllBills = new HashSet<String>(); // Fit for all
        for (DynamicObject obj : vchTempObjs) {
            DynamicObject srcBillObj = obj.getDynamicObject("fsourcebill");
            String srcBillId = (null == srcBillObj) ? "" : srcBillObj.getPkValue().toString();
            if (StringUtils.isBlank(srcBillId)) {
                continue;
            }
            DynamicObjectCollection acctBookRows = obj.getDynamicObjectCollection("facctbookid");
            if (acctBookRows == null || acctBookRows.size() == 0) {
                if (!fitAllBills.contains(srcBillId)) {
                    fitAllBills.add(srcBillId);
                }
            } else {
                for (DynamicObject row : acctBookRows) {
                    long acctBookId = row.getLong("fbasedataid_id");
                    if (acctBookId > 0) {
                        if (!fitBills.containsKey(acctBookId)) {
                            fitBills.put(acctBookId, new HashSet<String>());
                        }
                        HashSet<String> fitBill = fitBills.get(acctBookId);
                        if (!fitBill.contains(srcBillId)) {
                            fitBill.add(srcBillId);
                        }
                    }
                }
            }
        }
        // Fill account books
        int rowCount = this.getModel().getEntryRowCount(Key_AcctBookEntity);
        // Rows are only added, never removed, so an entry that already has more rows than orgs
        // keeps its extra rows.
        if (orgList.size() > rowCount) {
            this.getModel().batchCreateNewEntryRow(Key_AcctBookEntity, orgList.size() - rowCount);
        }
        Set<Map.Entry<Long, DynamicObject>> bizOrgs = orgList.entrySet();
        int acctBookRow = 0;
        HashSet<String> fitThisAcctBook = new HashSet<String>();
        // Rows follow the HashMap's iteration order, one row per org starting at row 0.
        for (Map.Entry<Long, DynamicObject> ety : bizOrgs) {
            this.getModel().setValue(KEY_BIZORG, ety.getKey(), acctBookRow);
            // The sub-entry writes below pass only a sub-row index, so they rely on this being the
            // current book row.
            this.getModel().setEntryCurrentRowIndex(Key_AcctBookEntity, acctBookRow);
            this.getModel().setValue(Key_FSelectedBook, Boolean.TRUE, acctBookRow);
            DynamicObject acctBookObj = orgList.get(ety.getKey());
            long acctBookId = (Long)acctBookObj.getPkValue();
            this.getModel().setValue(Key_FAcctBook, acctBookId, acctBookRow);
            DynamicObject currPeriod = (DynamicObject)acctBookObj.get("curperiod");
            if (currPeriod != null) {
                this.getModel().setValue(Key_FPeriod, currPeriod.getPkValue(), acctBookRow);
            } 
            // Every prefilled row starts with build-type code "0".
            this.getModel().setValue(Key_FBuildType, "0", acctBookRow);

            // Handle source bills
            Set<String> bookSet = fitBills.get(acctBookId);
            if (null != bookSet && !bookSet.isEmpty()) {
                fitThisAcctBook.addAll(bookSet);
            }
            for (String srcBillId : fitAllBills) {
                if (!fitThisAcctBook.contains(srcBillId)) {
                    fitThisAcctBook.add(srcBillId);
                }
            }
            if (fitThisAcctBook.size() > 0) {
                int billRowCount = this.getModel().getEntryRowCount(Key_SrcBillSubEntity);
                // Sub-rows are added when too few exist for this book's bills.
                if (billRowCount < fitThisAcctBook.size()) {
                    this.getModel().batchCreateNewEntryRow(Key_SrcBillSubEntity, fitThisAcctBook.size() - billRowCount);
                }
                int srcBillRow = 0;
                for (String srcBill : fitThisAcctBook) {
                    // Each suggested bill starts selected, with description "全部", empty IDs, union
                    // code "0" and no match fields. With empty IDs, getBuildScheme skips the row
                    // until bills are picked.
                    this.getModel().setValue(Key_FSelectedBill, Boolean.TRUE, srcBillRow);
                    this.getModel().setValue(Key_FSourceBill, srcBill, srcBillRow);
                    this.getModel().setValue(Key_FBillFilterDesc,
                        ResManager.loadKDString("全部", "BuildVchWizardEdit_16", "fi-ai-formplugin", new Object[0]),
                        srcBillRow);
                    this.getModel().setValue(Key_FBillFilter, "", srcBillRow);
                    this.getModel().setValue(Key_FUnionType, "0", srcBillRow);
                    this.getModel().setValue(Key_FMatchFieldName, "", srcBillRow);
                    this.getModel().setValue(Key_FMatchFieldKey, "", srcBillRow);
                    srcBillRow++;
                }
            }
            acctBookRow++;
            fitThisAcctBook.clear();
        }

    }

    /**
     * Turns each book row into a BuildVchScheme with its own transaction ID, batch ID and relation
     * caches. The caches fill while the selected bills are read. The current row indices are saved
     * first and restored at the end because the loop moves the current book row.
     */
    private List<BuildVchScheme> getBuildScheme(String batchCacheId) {
        List<BuildVchScheme> result = new ArrayList<BuildVchScheme>(8);
        int currBookEntryRowIndex = this.getModel().getEntryCurrentRowIndex(Key_AcctBookEntity);
        int currBillEntryRowIndex = this.getModel().getEntryCurrentRowIndex(Key_SrcBillSubEntity);

        int bookRowCount = this.getModel().getEntryRowCount(Key_AcctBookEntity);
        for (int bookRowIndex = 0; bookRowIndex < bookRowCount; bookRowIndex++) {
            //创建业务组织与核算组织关系缓存
            Map<Long, Set<AcctBook>> acctOrg2acctOrgCache = new HashMap<Long, Set<AcctBook>>();
            //创建业务账簿与核算账簿关系缓存
            Map<String, Set<AcctBook>> bizBook2AcctBookCache = new HashMap<String, Set<AcctBook>>();
            // The helper keeps these two maps, and whatever it records while reading bills ends up
            // in the scheme through the setters at the end of the iteration.
            DapBookHelper bookHelper = new DapBookHelper(bizBook2AcctBookCache, acctOrg2acctOrgCache);
            BuildVchScheme scheme = new BuildVchScheme();
            scheme.setTransId(UUID.randomUUID().toString());
            scheme.setBatchCacheId(batchCacheId);
            result.add(scheme);

            // The scheme is already in the result before this check, so unchecked rows still yield
            // an empty scheme.
            boolean selectedBook = (Boolean)this.getModel().getValue(Key_FSelectedBook, bookRowIndex);
            if (!selectedBook) {
                continue;
            }
            this.getModel().setEntryCurrentRowIndex(Key_AcctBookEntity, bookRowIndex);
            DynamicObject bookRow = this.getModel().getEntryRowEntity(Key_AcctBookEntity, bookRowIndex);
            SelectedAcctBook acctBook = new SelectedAcctBook();
            long bizOrgID = (Long)bookRow.getDynamicObject("bizorg").getPkValue();
            acctBook.setBizOrgId(bizOrgID);
            acctBook.setBookId((Long)bookRow.getDynamicObject(Key_FAcctBook).getPkValue());
            acctBook.setPeriodId((Long)bookRow.getDynamicObject(Key_FPeriod).getPkValue());
            acctBook.setCoverGLVoucher(false);
            // TODO DONT Check Cover Voucher now
            String buildType = bookRow.getString(Key_FBuildType);
            if (String.valueOf(BuildVoucherType.OnlyBizVoucher.ordinal()).equals(buildType)) {
                acctBook.setBuildVoucherType(BuildVoucherType.OnlyBizVoucher);
            } else if (String.valueOf(BuildVoucherType.OnlyGLVoucher.ordinal()).equals(buildType)) {
                acctBook.setBuildVoucherType(BuildVoucherType.OnlyGLVoucher);
            } else if (DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam(bizOrgID)) {
                acctBook.setBuildVoucherType(BuildVoucherType.BillToBizAndGLVoucher);
            } else {
                acctBook.setBuildVoucherType(BuildVoucherType.BizAndGLVoucher);
            }

            DynamicObject bookRowDO = this.getModel().getEntryRowEntity(Key_AcctBookEntity, bookRowIndex);
            DynamicObjectCollection billSubDOS = (DynamicObjectCollection)bookRowDO.getDynamicObjectCollection(Key_SrcBillSubEntity);
            for (DynamicObject billDO : billSubDOS) {
                boolean selectedBill = billDO.getBoolean(Key_FSelectedBill);
                if (!selectedBill) {
                    continue;
                }
                String billEntityNumber = (String)billDO.getDynamicObject(Key_FSourceBill).getPkValue();
                String billIdString = billDO.getString(Key_FBillFilter);
                Set<Object> billIds = new HashSet<Object>();
                String billIdStringdesc = billDO.getString(Key_FBillFilterDesc);
                // Bill rows lacking either the stored IDs or the description add nothing, so an
                // unpicked row contributes no bills.
                if (!StringUtils.isEmpty(billIdString) && !StringUtils.isEmpty(billIdStringdesc)) {

                    billIds = (Set<Object>)SerializationUtils.fromJsonString(billIdString, Set.class);

                    SelectedSourceBill sourceBill = new SelectedSourceBill();
                    sourceBill.setEntityNumber(billEntityNumber);
                    sourceBill.setBillIds(billIds);
                    String unionType = billDO.getString(Key_FUnionType);
                    if (String.valueOf(GLVoucherUnionType.UnionAll.getValue()).equals(unionType)) {
                        sourceBill.setUnionType(GLVoucherUnionType.UnionAll);
                    } else if (String.valueOf(GLVoucherUnionType.UnionByFields.getValue()).equals(unionType)) {
                        sourceBill.setUnionType(GLVoucherUnionType.UnionByFields);
                    } else if (String.valueOf(GLVoucherUnionType.UnionSpanBill.getValue()).equals(unionType)) {
                        sourceBill.setUnionType(GLVoucherUnionType.UnionSpanBill);
                    } else {
                        sourceBill.setUnionType(GLVoucherUnionType.Single);
                    }
                    String unionFieldKeys = billDO.getString(Key_FMatchFieldKey);
                    sourceBill.setUnionFields(unionFieldKeys);
                    //get billbookfields
                    DapConfig cg = DapCache.getDapConfigCache(billEntityNumber);
                    String billBookTypeField = DapCache.getBillBookTypeField(billEntityNumber);
                    String billBookField = DapCache.getBillBookField(billEntityNumber);
                  //获取过滤单据范围
                    StringBuilder sbSel=new StringBuilder();
                    String selector="id,"+DapBuildVoucherCommonUtil.getBillNoFormBill(billEntityNumber);
                    sbSel.append(selector);
                    
                    for (String orgPropName:cg.getBizOrgFields()) {
                        sbSel.append(",");
                        sbSel.append(orgPropName);
                        String[] pops = orgPropName.split("\\.");
                        if (pops.length > 1) {
                            for (int i = 0 ; i < (pops.length - 1) ; i++) {
                                sbSel.append(",");
                                if (i > 0) {                                    
                                    for (int j = 0 ; j < i ; j++) {
                                        sbSel.append(pops[j]);
                                        sbSel.append(".");
                                    }
                                }
                                sbSel.append(pops[i]);
                                sbSel.append(".id");
                            }                            
                        }
                    }
                    if (StringUtils.isNotBlank(billBookField)) {
                        sbSel.append(",");
                        sbSel.append(billBookField);
                        String[] pops = billBookField.split("\\.");
                        if (pops.length > 1) {
                            for (int i = 0 ; i < (pops.length - 1) ; i++) {
                                sbSel.append(",");
                                if (i > 0) {                                    
                                    for (int j = 0 ; j < i ; j++) {
                                        sbSel.append(pops[j]);
                                        sbSel.append(".");
                                    }
                                }
                                sbSel.append(pops[i]);
                                sbSel.append(".id");
                            }                            
                        }
                    }
                    if (StringUtils.isNotBlank(billBookTypeField)) {
                        sbSel.append(",");
                        sbSel.append(billBookTypeField);
                        String[] pops = billBookTypeField.split("\\.");
                        if (pops.length > 1) {
                            for (int i = 0 ; i < (pops.length - 1) ; i++) {
                                sbSel.append(",");
                                if (i > 0) {                                    
                                    for (int j = 0 ; j < i ; j++) {
                                        sbSel.append(pops[j]);
                                        sbSel.append(".");
                                    }
                                }
                                sbSel.append(pops[i]);
                                sbSel.append(".id");
                            }                            
                        }
                    }
                    List<Object> params2 = new ArrayList<>(sourceBill.getBillIds());
                    // IDs are queried in chunks of 500, so 1201 picked bills take three queries of
                    // 500, 500 and 201.
                    List<List<Object>> p2s = ListUtils.partition(params2, 500);
                    p2s.forEach(e->{
                        DynamicObjectCollection bills = QueryServiceHelper.query(
                                billEntityNumber, sbSel.toString(), new QFilter[] {
                                        new QFilter("id", "in",e)
                                    });
                        for(DynamicObject bill:bills) {
                            //保存单据与核算账簿关系
                            bookHelper.getSingleBillAcctBook(billEntityNumber, cg.getBizOrgFields(), 
                                    billBookField, billBookTypeField, bill);
                        }
                            
                    });
                    
                    acctBook.getSelectedSourceBills().add(sourceBill);
                }
            }
            // A book joins the scheme only when at least one bill row qualified.
            if (acctBook.getSelectedSourceBills().size() > 0) {
                scheme.getSelectedBooks().add(acctBook);
            }
            scheme.setAcctOrg2acctOrgCache(acctOrg2acctOrgCache);
            scheme.setBizBook2AcctBookCache(bizBook2AcctBookCache);
        }
        this.getModel().setEntryCurrentRowIndex(Key_AcctBookEntity, currBookEntryRowIndex);
        this.getModel().setEntryCurrentRowIndex(Key_SrcBillSubEntity, currBillEntryRowIndex);

        return result;
    }

    /**
     * Show Expression Setting Form 显示表达式模板
     * 
     * @param entityKey 对应分录模型
     * @param expressionFldKey 对应的表达式字段
     * @param descFldKey 对应的描述字段
     */
    private void showExpressionSetForm(String entityKey, String expressionFldKey, String descFldKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_expression");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        int rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
        // Get Current Expression and Desc
        String expression = (String)this.getModel().getValue(expressionFldKey, rowIndex);
        String descFldValue = (String)this.getModel().getValue(descFldKey, rowIndex);

        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.DynamicText);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String exprJson = SerializationUtils.toJsonString(exprObj);

        // Set required data to Expression Form
        showParameter.setCustomParam("expression", exprJson);

        // The click handler has already checked that the current row has a source bill before this
        // is reached.
        String entityNumber = (String)((DynamicObject)this.getModel().getValue(Key_FSourceBill, rowIndex)).getPkValue();
        // findMatchFields must run before NON_FIELDS is read from the page cache below because it
        // is what writes that entry.
        String fieldNodes = findMatchFields(entityNumber);// BillEntityNumber
        if (null != entityNumber) {
            showParameter.getCustomParams().put("entitynumber", entityNumber);
            showParameter.getCustomParams().put("build", entityNumber);
        }

        showParameter.setCustomParam("treenodes", fieldNodes);
        showParameter.setCustomParam(NON_FIELDS, this.getPageCache().get(NON_FIELDS));

        CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    /**
     * Receive Expression Setted return data
     * 
     * @param closedCallBackEvent 表达式设置返回对象
     * @param entityKey 对应分录模型
     * @param expressionFldKey 对应的表达式字段
     * @param descFldKey 对应的描述字段
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey,
        String expressionFldKey, String descFldKey) {

        // A null return changes nothing. A blank string clears both fields. Otherwise the outer
        // VchReturnData carries a second JSON string holding the expression, and its expression
        // and translated text fill the key and name fields of the current row.
        if (closedCallBackEvent.getReturnData() != null) {
            String str = (String)closedCallBackEvent.getReturnData();
            VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(str, VchReturnData.class);
            int row = this.getModel().getEntryCurrentRowIndex(entityKey);

            if (StringUtils.isBlank(str)) {
                this.getModel().setValue(expressionFldKey, "", row);
                this.getModel().setValue(descFldKey, "", row);
            } else {
                VchTplExpression exprObj =
                    (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                this.getModel().setValue(expressionFldKey, exprObj.getExpression(), row);
                this.getModel().setValue(descFldKey, exprObj.getExprTran(), row);
            }
        }
    }

    /**
     * Build Match Fields
     * 
     * @param entityNumber 来源单据
     */
    private String findMatchFields(String entityNumber) {
        MainEntityType srcMainET = EntityMetadataCache.getDataEntityType(entityNumber);

        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(srcMainET);
        option.setReadEntryEntity(false);
        option.setExprType(ExpressionType.DynamicText);

        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        this.getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));

        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
        String toJson = SerializationUtils.toJsonString(tree);
        return toJson;
    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		Object source=event.getSource();
		Control sourceCtl = (Control)source;
        String key = sourceCtl.getKey();
        int row = event.getRow();       
        if(Key_FPeriod.equals(key)) {

            DynamicObject acctBook = (DynamicObject)this.getModel().getValue(Key_FAcctBook, row);
            if (acctBook == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("没有找到对应的账簿设置，请检查核算体系配置。", "BuildVchWizardEdit_26", "fi-ai-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            else
            {
                ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
                // Periods are limited to the period type of the row's book.
                Long periodTypeID = acctBook.getLong("periodtype.id");
                List<QFilter> list = new ArrayList<QFilter>();
                list.add(new QFilter("periodtype", "=",  periodTypeID));
                param.getListFilterParameter().setQFilters(list);
            }
            
        }
        else if(KEY_ACCTORG.equals(key)) {
            DynamicObject bizorg = (DynamicObject)this.getModel().getValue(BuildVchWizardEdit.KEY_BIZORG, row);
            // Candidates are the unit itself, its related accounting orgs and the org set from
            // DapUtil, merged into one ID set.
            if(bizorg != null) {
                DynamicObjectCollection orgRels=AccSysConfigsReader.getAccOrgFromBizOrg(bizorg.getLong("id"));
                List<Long> ids=new ArrayList<Long>();
                ids.add(bizorg.getLong("id"));
                for(DynamicObject orgRel : orgRels) {
                    ids.add(orgRel.getLong("toorg"));
                }
                Set<Long> acctOrg=DapUtil.getAcctOrgIncludeSelf(bizorg.getLong("id"));
                acctOrg.addAll(ids);
                ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
                List<QFilter> list = new ArrayList<QFilter>();
                list.add(new QFilter("id", "in", acctOrg));
                param.getListFilterParameter().setQFilters(list);
            }
            else {
                //当业务单元为空时禁止选择核算组织。
                event.setCancel(true);
                return;
            }                
        }
        //来源单据只显示可生成凭证的单据
        else if(Key_FSourceBill.equals(key)){
            ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
            List<QFilter> list = new ArrayList<QFilter>();
            // Only bill entities that support voucher generation are offered, excluding those of
            // the form-builder app.
            list.add(new QFilter("id", "in", DapUtil.getDapBillEntitys()));
            list.add(new QFilter("bizappid", "<>", FormBuilderConstant.BIZ_APP_ID));
            param.getListFilterParameter().setQFilters(list);
        }
        //获取业务单元根据用户权限过滤
        else if(KEY_BIZORG.equals(key)){
            //增加权限过滤
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), 
                    "ai", this.getView().getEntityId(), PermissonType.CREATEVOUCHER.getPermId());
            // 判断业务单元是否有权限。
            if(result !=null && !result.hasAllOrgPerm()){
                List<Long> orgIds=result.getHasPermOrgs();
                ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
                List<QFilter> list = new ArrayList<QFilter>();
                if(orgIds !=null && !orgIds.isEmpty()){
                    list.add(new QFilter("id", "in", orgIds));
                } else{
                    list.add(QFilter.of("1!=1"));
                }
                param.getListFilterParameter().setQFilters(list);
            }
        }
	}
}
