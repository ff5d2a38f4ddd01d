/*
 * Backs a list form for voucher templates: a left tree of clouds, applications, bills and event
 * groups decides which templates fill the entry grid, and button and toolbar handlers create,
 * edit, copy, delete, enable, disable, assign, import and export them. Most actions read the
 * selected accounting org from the page-cache key orgfilter, which the filter container's init and
 * search events write. They read the current tree node from the key number, which loadTempInfo
 * writes on every load. initTree caches the serialized tree roots and a map from aggregate node id
 * to bill ids, which loadTempInfo and the search box read back later. Checkbox changes on a
 * selected leaf node are saved into ai_dapconfig records, and each save is followed by clearing
 * DapCache entries.
 */
package kd.fi.ai.formplugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchFormulaFilterset;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;
import kd.fi.ai.dap.MutexVchTempleteUtil;
import kd.fi.ai.enums.CheckBoxEnum;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.DapFileUtil;
import kd.fi.ai.util.VchTempDataRulePermUtil;
import kd.fi.ai.util.VchTemplateMultiLangUtil;
import kd.fi.v2.fah.constant.FormBuilderConstant;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.utils.OperationLogUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * 凭证模板列表插件
 */
public class VchTemplateConfigsListPlugin extends AbstractListPlugin
		implements ClickListener, RowClickEventListener, TreeNodeClickListener,
		TreeNodeQueryListener, HyperLinkClickListener, ItemClickListener, BeforeFilterF7SelectListener, SearchEnterListener {

	private static final String AUDIT = "audit";
	/**
	 * Permission item id that assign checks through checkFunctionPerm; the same literal is passed
	 * again for the assign data-rule check.
	 */
	private static final String assignPermItemID = "80513208000000ac";
	/**
	 * Page-cache key holding the JSON list of org ids, as strings, that the user may view;
	 * filterContainerInit writes it, and it is read when building org filters and passed on to the
	 * edit form.
	 */
	private static final String PERM_ORGS = "permOrgs";
	private static Log log = LogFactory.getLog(VchTemplateConfigsListPlugin.class);

	/**
	 * Page-cache key for the id of the tree node last loaded into the grid; loadTempInfo writes
	 * it, and the reloads after each action read it back.
	 */
	private static final String KEY_BILLNO = "number";
	/**
	 * Page-cache key for the selected accounting org id as a string; an empty string is cached
	 * when the user has no viewable org.
	 */
	private static final String KEY_ORG_FILTER = "orgfilter";
	/**
	 * Page-cache key for the enable filter value: "1", "0", or an empty string for no filter.
	 */
	private static final String KEY_ENABLE_FILTER = "enableFilter";
	private static final String TOOLBARAP = "toolbarap";
	private static final String KEY_ENTRYENTITY = "entryentity";
	private static final String KEY_FBILLNO = "fbillno";
	private static final String Key_NewVchtemplateBtn = "newvchtemplatebtn";
	private static final String Key_ChangeVchtemplateBtn = "changevchtemplatebtn";
	private static final String Key_DelVchtemplateBtn = "delvchtemplatebtn";
	private static final String Key_CoptyVchtemplateBtn = "copyvchtemplatebtn";
	private static final String Key_accounttable = "accounttable";
	/**
	 * Mutex type passed to MutexVchTempleteUtil when a template is locked for editing.
	 */
	private static final String TYPE = "ai_vchtemplete";

	public final static String FLAG_AI_EVENTCLASS = "@ai_eventclass";
	/**
	 * Prefix of tree node ids for event groups; loadTempInfo treats every id starting with it as
	 * an aggregate node.
	 */
	public final static String FLAG_AI_EVENTGROUP = "@ai_eventgroup";

	/**
	 * Id of the bill-list root node; loadTempInfo treats it as an aggregate node covering every
	 * bill id collected in the base info map.
	 */
	private String BILL_ROOT_ID = "1";
	/**
	 * Id of the external-data root node; loading it lists templates of every event class.
	 */
	private String AI_EVENT_ROOT_ID = "2";

	/**
	 * Voucher type id to name map, filled on first use by getVoucherTypeName and kept for the life
	 * of this plugin instance.
	 */
	private Map<String, String> voucherTypeMap = new LinkedHashMap<>();
	/**
	 * Bill tree control captured in initialize and used by initTree to add and focus nodes.
	 */
	private TreeView treev;

	/**
	 * Wires the tree, grid row clicks, the four template buttons and the search box, when the form
	 * has one, to this plugin, then configures the filter container.
	 */
	@Override
	public void initialize() {
		super.initialize();
		TreeView fieldTree = this.getView().getControl("billtree");
		fieldTree.addTreeNodeClickListener(this);
		fieldTree.addTreeNodeQueryListener(this);
		treev = fieldTree;

		EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
		entryentity.addRowClickListener(this);

		addClickListeners(Key_NewVchtemplateBtn);
		addClickListeners(Key_DelVchtemplateBtn);
		addClickListeners(Key_CoptyVchtemplateBtn);
		addClickListeners(Key_ChangeVchtemplateBtn);

		Search search = this.getView().getControl("searchfield");
		if (search != null) {
			search.addEnterListener(this);
		}

		setCommonFilter();
	}

	/**
	 * 按组织、功能权限同时判断
	 * @param permItem
	 * @return
	 */
	private boolean checkPermission(String permItem) {
		String appId = AppMetadataCache.getAppInfo("iep").getId();
		Long orgId = null;
		try {
			// A missing org maps to 0L; a non-numeric value, including the empty string cached for
			// users without orgs, makes parseLong throw and the check returns false. E.g. "" gives
			// NumberFormatException and false.
			orgId = getPageCache().get("orgfilter") == null ? 0L : Long.parseLong(getPageCache().get("orgfilter"));
		} catch (NumberFormatException e) {
			return false;
		}
		// Only a result of exactly 1 counts as granted.
		return PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), orgId, appId,
				"ai_vchtemplate", permItem) == 1;
	}

	/**
	 * 新增按钮的权限校验，组织无法解析时不允许新增
	 * @return
	 */
	private boolean checkNewPermission() {
		String appId = AppMetadataCache.getAppInfo("iep").getId();
		Long orgId = null;
		try {
			// Same org parsing as checkPermission, with the permission item fixed to the one
			// copyTemplateOperate also checks.
			orgId = getPageCache().get("orgfilter") == null ? 0L : Long.parseLong(getPageCache().get("orgfilter"));
		} catch (NumberFormatException e) {
			return false;
		}
		return PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), orgId, appId,
				"ai_vchtemplate", "47156aff000000ac") == 1;
	}

	/**
	 * Binds the filter container to ai_vchtemplate and routes its init, search and F7 events here;
	 * filterContainerInit then replaces the columns and seeds the page cache.
	 */
	private void setCommonFilter() {
		FilterContainer filterContainer = this.getControl("filtercontainerap");
		filterContainer.setEntityId("ai_vchtemplate");
		filterContainer.setBillFormId("ai_vchtemplate");

		filterContainer.addFilterContainerInitListener(event -> filterContainerInit(event));
		filterContainer.addSearchClickListener(event -> filterSearchClickEvent(event));
		filterContainer.addBeforeF7SelectListener(this);
	}

	/**
	 * Copies the user's filter choices into the page cache and reloads the current node. FieldName
	 * and Value are parallel lists, so index j of one pairs with index j of the other: FieldName
	 * [org.id, enable] with Value [100, 1] caches orgfilter=100 and enableFilter=1.
	 */
	private void filterSearchClickEvent(SearchClickEvent event) {
		Map<String, List<Map<String, List<Object>>>> map = event.getFilterValues();
		List<Map<String, List<Object>>> customlist = map.get("customfilter");
		if (customlist != null && customlist.size() > 0) {
			for (int i = 0; i < customlist.size(); i++) {
				Map<String, List<Object>> map1 = customlist.get(i);
				List<Object> listValue = map1.get("Value");
				List<Object> listFieldName = map1.get("FieldName");
				for (int j = 0; j < listFieldName.size(); j++) {
					if (listFieldName.get(j).equals("org.id")) {
						// An org entry with an empty value list leaves the previously cached org
						// in place.
						if (listValue.size() > 0) {
						    String key = (String) listValue.get(j).toString();
                            getPageCache().put(KEY_ORG_FILTER, key);
                        }
					} else if (listFieldName.get(j).equals("enable")) {
						String key = (String) listValue.get(j).toString();
						getPageCache().put(KEY_ENABLE_FILTER, key);
					}
				}
			}
			// The reload runs only when custom filters were sent, and it reuses the node last
			// loaded so the grid stays on the same tree node.
			String billno = getPageCache().get(KEY_BILLNO);
			loadTempInfo(billno);
		}
	}

	/**
	 * Rebuilds the filter bar with exactly two common columns, org and enable status, and seeds
	 * permOrgs, orgfilter and enableFilter in the page cache before any template is loaded.
	 */
	private void filterContainerInit(FilterContainerInitEvent event) {
		event.getSchemeFilterColumns().clear();
		List<FilterColumn> listFilterColumns = event.getCommonFilterColumns();
		listFilterColumns.clear();
		CommonFilterColumn stateCol = new CommonFilterColumn();
		stateCol.setCaption(new LocaleString(
				ResManager.loadKDString("适用组织", "VchTemplateConfigsListPlugin_0", "fi-ai-formplugin")));
		stateCol.setFieldName("org.id");
		stateCol.setEntityField(false);
		List<ComboItem> comboItems = getAcctOrgComboItem("ai_vchtemplate", PermissonType.VIEW);
		// With no viewable org the user is told so, but the columns are still built, with an empty
		// org list.
		if (comboItems.isEmpty()) {
			this.getView().showMessage(ResManager.loadKDString("未分配凭证模板的【查询】权限，请联系管理员。",
					"VchTemplateConfigsListPlugin_58", "fi-ai-formplugin"));
		}
		List<String> accOrgIdList = new ArrayList<>(comboItems.size());
		for (ComboItem cb : comboItems) {
			accOrgIdList.add(cb.getValue());
		}
		// Cached as JSON for getPerOrgList, isHashPer and the edit form's permOrgs parameter.
		getPageCache().put(PERM_ORGS, SerializationUtils.toJsonString(accOrgIdList));
		stateCol.setComboItems(comboItems);
		// Default org: the request's org if the user may view it, otherwise the first permitted
		// org, otherwise an empty string. E.g. request org 5 with permitted ["7", "9"] yields "7".
		String reqOrg = Long.toString(RequestContext.get().getOrgId());
		if (!accOrgIdList.contains(reqOrg) && accOrgIdList.size() > 0) {
			reqOrg = accOrgIdList.get(0);
		} else if (accOrgIdList.isEmpty()) {
			reqOrg = "";
		}
		getPageCache().put(KEY_ORG_FILTER, reqOrg);
		stateCol.setDefaultValue(reqOrg);
		listFilterColumns.add(stateCol);

		CommonFilterColumn enableCol = new CommonFilterColumn();
		enableCol.setCaption(new LocaleString(
				ResManager.loadKDString("使用状态", "VchTemplateConfigsListPlugin_1", "fi-ai-formplugin")));
		enableCol.setFieldName("enable");
		// The unrestricted option carries an empty value, which makes addVchtemplateFilter add no
		// enable condition.
		List<ComboItem> enableList = new ArrayList<>(3);
		enableList.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("不限", "VchTemplateConfigsListPlugin_2", "fi-ai-formplugin")), ""));
		enableList.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("启用", "VchTemplateConfigsListPlugin_3", "fi-ai-formplugin")), "1"));
		enableList.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("禁用", "VchTemplateConfigsListPlugin_4", "fi-ai-formplugin")), "0"));
		enableCol.setComboItems(enableList);
		enableCol.setDefaultValue("1");
		enableCol.setEntityField(false);
		listFilterColumns.add(enableCol);
		// Matches the column default, so the first load lists only templates whose enable value is
		// "1".
		getPageCache().put(KEY_ENABLE_FILTER, "1");
	}

	public void entryRowDoubleClick(RowClickEvent evt) {

	}

	/**
	 * Dispatches the four template buttons. checkOrgIsSelect returns nothing; the operation that
	 * follows runs its own permission and org checks.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control ctlSource = (Control) evt.getSource();
		String ctlKey = ctlSource.getKey();
		switch (ctlKey) {
			case Key_NewVchtemplateBtn:
				newTemplate();
				break;
			case Key_DelVchtemplateBtn:
				checkOrgIsSelect();
				confirmDeleteOperate();
				break;
			case Key_CoptyVchtemplateBtn:
				checkOrgIsSelect();
				copyTemplateOperate();
				break;
			case Key_ChangeVchtemplateBtn:
				checkOrgIsSelect();
				changeTemplateOperate();
				break;
		}
	}

	/**
	 * 修改凭证模板的方法
	 */
	private void changeTemplateOperate() {
		// Functional permission is checked first, then the data rule over the selected template
		// ids; either failure stops before the grid rows are read.
		boolean permission = checkPermission("4715a0df000000ac");
		if (!permission) {
			this.getView().showMessage(
                    ResManager.loadKDString("当前用户没有修改权限。", "VchTemplateConfigsListPlugin_40",
                            "fi-ai-formplugin"));
			return;
		}
		// 校验数据规则
		permission = VchTempDataRulePermUtil.checkOptDataRule("4715a0df000000ac",
				new QFilter[] { new QFilter("id", "in", getSelectedIds()) });
		if (!permission) {
			this.getView().showMessage(ResManager.loadKDString("您没有当前选中[凭证模板]的[修改]操作的数据规则权限，请联系管理员。",
                    "VchTemplateConfigsListPlugin_53", "fi-ai-formplugin"));
			return;
		}
		EntryGrid eg = (EntryGrid) this.getControl("entryentity");
		// Each selected row's fbillid and orgapply.id give the template id and its creating org.
		int[] rows = eg.getEntryState().getSelectedRows();
		if (rows != null && rows.length > 0) {
			List<Long> pkValueArr = new ArrayList<>(rows.length);
			List<Long> createOrgArr = new ArrayList<>(rows.length);
			for (int i = 0; i < rows.length; i++) {
				DynamicObject entryterity = this.getView().getModel().getEntryRowEntity(KEY_ENTRYENTITY, rows[i]);
				Long pkValue = Long.parseLong(entryterity.get("fbillid").toString());
				Long createOrg = Long.parseLong(entryterity.get("orgapply.id").toString());
				pkValueArr.add(pkValue);
				createOrgArr.add(createOrg);
			}
			// Only a single template can be edited at a time.
			if (pkValueArr.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("不支持批量修改。",
                        "VchTemplateConfigsListPlugin_41", "fi-ai-formplugin"));
				return;
			}
			// 不能修改非本组织创建的数据
			String useOrgIDStr = getPageCache().get(KEY_ORG_FILTER);
			// When an org is selected it must equal the template's creating org; with no org
			// selected this check is skipped.
			if (StringUtils.isNotBlank(useOrgIDStr)) {
				Long useOrgID = Long.parseLong(useOrgIDStr);
				if (!useOrgID.equals(createOrgArr.get(0))) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("不能修改非本组织创建的数据。", "VchTemplateConfigsListPlugin_46",
                            "fi-ai-formplugin")));
					return;
				}
			}
			Set<Long> lockIDs = new HashSet<>();
			try {
				Set<Long> set = new HashSet<>(1);
				set.add(pkValueArr.get(0));
				// Tries to lock the template; the returned set holds the ids actually locked, so
				// an empty set means the lock was not obtained.
				lockIDs = MutexVchTempleteUtil.requireMutex(TYPE, set, 60);
				if (lockIDs.isEmpty()) {
					// Looks up the lock holder's name and stores the id under templeteId so the
					// viewTemplete confirm callback can open the template read-only.
					HashMap<String, String> map = MutexVchTempleteUtil.getPseron(TYPE, pkValueArr.get(0));
					String name = map.isEmpty() ? "" : map.get("name");
					getPageCache().put("templeteId", pkValueArr.get(0).toString());
					Map<Integer, String> btnNameMaps = new HashMap<>(2);
					btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消",
                            "VchTemplateConfigsListPlugin_42", "fi-ai-formplugin"));
					btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("查看单据",
                            "VchTemplateConfigsListPlugin_43", "fi-ai-formplugin"));
					this.getView()
							.showConfirm(
                                    String.format(ResManager.loadKDString("“%s”正在编辑，请稍后再试或联系管理员。",
                                            "VchTemplateConfigsListPlugin_44", "fi-ai-formplugin"), name), null,
									MessageBoxOptions.YesNo, null, new ConfirmCallBackListener("viewTemplete"),
									btnNameMaps, SerializationUtils.toJsonString(new HashMap<>()));
					return;
				}
				// The locked id opens the edit form in EDIT mode.
				showTemplateEditForm(lockIDs.iterator().next(), null, "EDIT");
			} catch (Exception e) {
				// On any exception the locks taken so far are released in a separate new
				// transaction; a failing release marks that transaction for rollback.
				try (TXHandle txHandle = TX.requiresNew()) {
					try {
						MutexVchTempleteUtil.batchRelease(TYPE, lockIDs);
					} catch (Throwable th) {
						txHandle.markRollback();
					}
				}
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "VchTemplateConfigsListPlugin_45", "fi-ai-formplugin"));
		}
	}

	/**
	 * 复制凭证模板的方法
	 */
	private void copyTemplateOperate() {
		// Copying checks the same permission item as newTemplate and shows the same no-permission
		// message, because a copy creates a template.
		boolean permission = checkPermission("47156aff000000ac");
		if (!permission) {
			this.getView().showMessage(
                    ResManager.loadKDString("当前用户没有新增权限。", "VchTemplateConfigsListPlugin_5",
                            "fi-ai-formplugin"));
			return;
		}
		// 校验数据规则
		permission = VchTempDataRulePermUtil.checkOptDataRule("47156aff000000ac",
				new QFilter[] { new QFilter("id", "in", getSelectedIds()) });
		if (!permission) {
			this.getView().showMessage(ResManager.loadKDString("您没有当前选中[凭证模板]的[新增(复制)]操作的数据规则权限，请联系管理员。",
					"VchTemplateConfigsListPlugin_55", "fi-ai-formplugin"));
			return;
		}
		EntryGrid eg = (EntryGrid) this.getControl("entryentity");
		int[] rows = eg.getEntryState().getSelectedRows();
		if (rows != null && rows.length > 0) {
			List<Long> pkValueArr = new ArrayList<>(rows.length);
			for (int i = 0; i < rows.length; i++) {
				DynamicObject entryterity = this.getView().getModel().getEntryRowEntity(KEY_ENTRYENTITY, rows[i]);
				Long pkValue = Long.parseLong(entryterity.get("fbillid").toString());
				pkValueArr.add(pkValue);
			}
			if (pkValueArr.size() > 1) {
				this.getView().showTipNotification(
                        ResManager.loadKDString("不支持批量复制。", "VchTemplateConfigsListPlugin_6",
                                "fi-ai-formplugin"));
				return;
			}
			// COPY mode passes the source id; showTemplateEditForm turns it into the copyid
			// parameter and sends pkvalue 0.
			showTemplateEditForm(pkValueArr.get(0), null, "COPY");
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
					"VchTemplateConfigsListPlugin_45", "fi-ai-formplugin"));
		}
	}

	/**
	 * 删除的确认方法
	 */
	private boolean confirmDeleteOperate() {
		boolean permission = checkPermission("4715e1f1000000ac");
		if (!permission) {
			this.getView().showMessage(
                    ResManager.loadKDString("当前用户没有删除权限。", "VchTemplateConfigsListPlugin_8",
                            "fi-ai-formplugin"));
			return false;
		}
		// 校验数据规则
		permission = VchTempDataRulePermUtil.checkOptDataRule("4715e1f1000000ac",
				new QFilter[] { new QFilter("id", "in", getSelectedIds()) });
		if (!permission) {
			this.getView().showMessage(ResManager.loadKDString("您没有当前选中[凭证模板]的[删除]操作的数据规则权限，请联系管理员。",
                    "VchTemplateConfigsListPlugin_54", "fi-ai-formplugin"));
			return false;
		}
		AbstractGrid grid = this.getView().getControl(KEY_ENTRYENTITY);
		int[] rows = grid.getEntryState().getSelectedRows();
		if (rows != null && rows.length > 0) {
			// Only the confirmation is shown here; the deletion runs in delTemplate when
			// confirmCallBack receives callback id callBackId.
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("callBackId", this);
			this.getView().showConfirm(ResManager.loadKDString("确认删除选择的凭证模板？",
                    "VchTemplateConfigsListPlugin_9", "fi-ai-formplugin"), MessageBoxOptions.OKCancel,
                    ConfirmTypes.Delete, confirmCallBackListener);
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择要删除的凭证模板。",
                    "VchTemplateConfigsListPlugin_10", "fi-ai-formplugin"));
		}
		// Returns true whenever both permission checks pass, whether or not rows were selected.
		return true;
	}

	/**
	 * Handles three confirm dialogs by callback id: the delete confirmation, the locked-template
	 * prompt that offers viewing, and the multi-language upgrade prompt.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		if (e.getCallBackId().equals("callBackId")) {
			int result = e.getResult().getValue();
			if (result == MessageBoxResult.Yes.getValue()) {
				delTemplate();
			}
		} else if ("viewTemplete".equals(e.getCallBackId())) {
			MessageBoxResult result = e.getResult();
			// The cached template id must be present and non-zero; it is removed before opening so
			// a later prompt cannot reuse it.
			if (MessageBoxResult.Yes.equals(result)
					&& StringUtils.isNotBlank(getPageCache().get("templeteId"))
					&& !"0".equals(getPageCache().get("templeteId"))) {
				Long templeteId = Long.parseLong(getPageCache().get("templeteId"));
				getPageCache().remove("templeteId");
				showTemplateEditForm(templeteId, null, "VIEW");
			}
		} else if ("refreshMultiLang".equals(e.getCallBackId())) {
			// Either answer builds the tree; Yes upgrades the multi-language list data first.
			MessageBoxResult result = e.getResult();
			if (MessageBoxResult.Yes.equals(result)) {
				VchTemplateMultiLangUtil.upgradeVchTemplateMultiLang(getModel(), getView());
				initTree();
			} else {
				initTree();
			}
		}
	}

	/**
	 * 删除凭证模板
	 */
	private void delTemplate() {
		AbstractGrid grid = this.getView().getControl(KEY_ENTRYENTITY);
		int[] rows = grid.getEntryState().getSelectedRows();
		if (rows != null && rows.length > 0) {
			List<Long> pkValueArr = new ArrayList<>(rows.length);
			for (int row : rows) {
				DynamicObjectCollection entryterity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
				Long pkValue = Long.parseLong(entryterity.get(row).get("fbillid").toString());
				pkValueArr.add(pkValue);
			}

			// 不能删除非本组织创建的数据
			String useOrgIDStr = getPageCache().get(KEY_ORG_FILTER);
			// isCreateDelete is true when any selected template was created by an org other than
			// the current one; with no org cached the check is skipped.
			if (StringUtils.isNotEmpty(useOrgIDStr) && isCreateDelete(pkValueArr, useOrgIDStr)) {
				this.getView().showTipNotification(
                        ResManager.loadKDString("选择数据中存在当前组织不是数据的创建组织，不能删除。",
                                "VchTemplateConfigsListPlugin_38", "fi-ai-formplugin"));
				return;
			}
			// isEnable is true when any selected template has enable "0", and such a selection
			// blocks the delete.
			if (isEnable(pkValueArr)) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"选择的数据中包含被禁用的数据，无法删除。", "VchTemplateConfigsListPlugin_11", "fi-ai-formplugin"));
				return;
			}

			OperateOption option = OperateOption.create();
			// The option passes ai_buildreport under ignorerefentityids to the platform delete
			// operation.
			option.setVariableValue("ignorerefentityids", "ai_buildreport");
			OperationResult result = OperationServiceHelper.executeOperate("delete", "ai_vchtemplate",
					pkValueArr.toArray(), option);
			if (result.isSuccess()) {
				this.getView().showSuccessNotification(
                        ResManager.loadKDString("删除成功。", "VchTemplateConfigsListPlugin_12",
                                "fi-ai-formplugin"));
			} else {
				this.getView().showOperationResult(result);
			}
			// The grid is reloaded from the current node whether the delete succeeded or not.
			String nodeId = getPageCache().get(KEY_BILLNO);
			loadTempInfo(nodeId);
		}
	}

	/**
	 * After the edit form closes, the grid reloads only when a current node is stored; after the
	 * import dialog closes, its return data drives doImport.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if ("ai_vchtemplateedit".equals(closedCallBackEvent.getActionId())) {
			String billno = getPageCache().get(KEY_BILLNO);
			if (null != billno && billno.trim().length() > 0) {
				loadTempInfo(billno);
			}
		} else if ("import".equals(closedCallBackEvent.getActionId())) {
			// 导入结束，关闭导入页面回调
			doImport((Map<String, Object>) closedCallBackEvent.getReturnData());
		}
	}

	/**
	 * 新增模板
	 */
	private void newTemplate() {

		boolean permission = checkNewPermission();
		if (!permission) {
			this.getView().showMessage(
				ResManager.loadKDString("当前用户没有新增权限。", "VchTemplateConfigsListPlugin_5",
                                "fi-ai-formplugin"));
			return;
		}

		// The current tree node decides what the new template is created for.
		String billNo = getPageCache().get(KEY_BILLNO);
		// 非业务域事件需要校验是否为 数据模型如果不是提示先选择
		if (billNo.indexOf("@ai_eventclass") < 0) {
			try {
				if ("1".equals(billNo)) {
					billNo = "";
				}
				EntityMetadataCache.getDataEntityType(billNo);
			} catch (Exception e) {
				log.error(e);
				this.getView().showTipNotification(ResManager.loadKDString("请在左树选择具体的单据进行新增。",
                        "VchTemplateConfigsListPlugin_13", "fi-ai-formplugin"));
				return;
			}
		}
		// 参与生成凭证的已选中
		boolean isdap = (Boolean) this.getModel().getValue("isdap");
		if (!isdap) {
			this.getView().showTipNotification(ResManager.loadKDString("请勾选“参与生成凭证”。",
                    "VchTemplateConfigsListPlugin_14", "fi-ai-formplugin"));
			return;
		}
		// Id 0 marks a new record; the node id travels as the number parameter.
		showTemplateEditForm(0L, billNo, "NEW");
	}

	/**
	 * Opens ai_vchtemplateedit in a new main tab for status NEW, EDIT, COPY or VIEW, passing the
	 * template id, node id, permitted orgs and selected org, and caching the creating org under
	 * createOrg. Its close callback ai_vchtemplateedit reloads the grid.
	 */
	private void showTemplateEditForm(Long pkValue, String billNo, String status) {
		String useOrgIdStr = getPageCache().get(KEY_ORG_FILTER);

		// Writing modes require an org; VIEW does not.
		if ((("EDIT".equals(status) || "NEW".equals(status) || "COPY".equals(status))
				&& StringUtils.isEmpty(useOrgIdStr))) {
			this.getView().showMessage(ResManager.loadKDString("请选择核算组织。",
                    "VchTemplateConfigsListPlugin_36", "fi-ai-formplugin"));
			return;
		} else if ("NEW".equals(status) ||"COPY".equals(status)) {
			List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList("ai_vchtemplate");
			if (createOrgs.isEmpty()) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("不存在有权限创建凭证模板的组织单元，请检查功能权限或控制规则是否配置正确。",
                        "VchTemplateConfigsListPlugin_39", "fi-ai-formplugin")));
				return;
			}
			Long useOrgId = Long.valueOf(useOrgIdStr);
			Set<Long> createOrgSet = new HashSet<>(createOrgs);
			if (!createOrgSet.contains(useOrgId) && !createOrgs.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("当前组织不能创建凭证模板，请联系管理员在“基础数据管控策略”控制规则处添加为创建组织。",
                        "VchTemplateConfigsListPlugin_47", "fi-ai-formplugin"));
				return;
			}

		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_vchtemplateedit");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getOpenStyle().setTargetKey("_submaintab_");
		showParameter.setParentPageId(this.getView().getPageId());
		// For COPY the source id goes into copyid and pkValue becomes 0, so the form receives
		// pkvalue 0 and the creating org comes from the filter below.
		if ("COPY".equals(status)) {
			showParameter.setCustomParam("status", "COPY");
			showParameter.setCustomParam("copyid", pkValue.toString());
			pkValue = 0L;
		} else if ("EDIT".equals(status)) {
			showParameter.setCustomParam("status", "EDIT");
		} else if ("VIEW".equals(status)) {
			showParameter.setCustomParam("status", "VIEW");
		}
		showParameter.setCustomParam("pkvalue", pkValue.toString());
		showParameter.setCustomParam(KEY_BILLNO, billNo);
		showParameter.setCustomParam(PERM_ORGS, getPageCache().get(PERM_ORGS));
		showParameter.setCustomParam(KEY_ORG_FILTER, getPageCache().get(KEY_ORG_FILTER));
		// New and copied templates take the selected org as creating org; existing ones take
		// createorg, falling back to org when createorg is 0. E.g. createorg 0 and org 100 cache
		// createOrg=100.
		if (pkValue == 0L) {
			String orgId = getPageCache().get(KEY_ORG_FILTER);
			boolean isEmpty = kd.fi.v2.fah.utils.StringUtils.isEmpty(orgId);
			if (!isEmpty) {
				showParameter.setCustomParam("createorg", orgId);
			}
			getPageCache().put("createOrg", orgId);
		} else {
			DynamicObject tp = BusinessDataServiceHelper.loadSingle(pkValue,
                    "ai_vchtemplate", "id,org,createorg");
			Long createOrgID = tp.getLong("createorg.id") == 0L ? tp.getLong("org.id")
					: tp.getLong("createorg.id");
			getPageCache().put("createOrg", createOrgID.toString());
		}
		if ("NEW".equals(status)) {
			showParameter.setCustomParam("status", "NEW");
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, "ai_vchtemplateedit");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * Builds the tree at once when the multi-language flag is on; otherwise it asks first, and
	 * confirmCallBack builds the tree under refreshMultiLang for either answer.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		if (FahOptimizeControlPanel.getCacheVchTemplateMultiLang()) {
			initTree();
		} else {
			this.getView().showConfirm(ResManager.loadKDString(
					"当前列表未做多语言升级，可能导致部分字段显示异常，是否进行多语言升级？（数据升级仅影响列表字段显示）",
					"VchTemplateConfigsListPlugin_62", "fi-ai-formplugin"), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("refreshMultiLang", this));
		}
	}

	/**
	 * Builds the bill tree and, unless the fi_ai feature is blacklisted for iep, the external-data
	 * tree, then focuses and clicks a default node. The base info map filled while building the
	 * bill tree is cached as baseInfo before the click, because loadTempInfo reads it to tell
	 * aggregate nodes from leaves.
	 */
	private void initTree() {
		Map<String, List<String>> basedataInfo = new HashMap<>();
		TreeNode firstRoot = initBillTree(basedataInfo);

		treev.addNode(firstRoot);
		if (!ProductSettingServiceHelper.hasBlackFeature("iep", "fi_ai")) {
			TreeNode aiEventRoot = initAIEventTree();
			if (null != aiEventRoot) {
				treev.addNode(aiEventRoot);
				// Cached for the search box, which searches this serialized root again in getList.
				getPageCache().put("secondRoot", SerializationUtils.toJsonString(aiEventRoot));
			}
		}

		// 默认选中单据列表下的第一个节点，没有子节点时选中单据列表根节点
		List<TreeNode> children = firstRoot.getChildren();
		TreeNode focusNode;
		if (null != children && !children.isEmpty()) {
			focusNode = children.get(0);
		} else {
			focusNode = firstRoot;
		}

		treev.focusNode(focusNode);
		getPageCache().put("baseInfo", SerializationUtils.toJsonString(basedataInfo));
		// Firing the click loads the grid for the focused node through treeNodeClick and
		// loadTempInfo.
		treev.treeNodeClick(focusNode.getParentid(), focusNode.getId());
		getPageCache().put("firstRoot", SerializationUtils.toJsonString(firstRoot));
	}

	/**
	 * 外部数据目录
	 * 
	 * @return
	 */
	private TreeNode initAIEventTree() {
		// Loads event classes with status C whose appversion is not "1", and builds group and
		// class nodes under root "2"; returns null when no class is found, so initTree adds no
		// external-data root.
		QFilter qfilter = new QFilter("id", ">", 0L).and(new QFilter("status", "=", "C"))
				.and(new QFilter("appversion", "<>", "1"));
		DynamicObject[] eventClasses = BusinessDataServiceHelper.load("ai_eventclass", "id,group.id,name",
				qfilter.toArray());
		if (eventClasses.length == 0) {
			return null;
		}
		TreeNode aiEventRoot = new TreeNode();
		aiEventRoot.setParentid("");
		aiEventRoot.setId(AI_EVENT_ROOT_ID);
		aiEventRoot.setText(
                ResManager.loadKDString("外部数据（老模型）", "VchTemplateConfigsListPlugin_15", "fi-ai-formplugin"));
		aiEventRoot.setIsOpened(true);

		// 数据集 分组树根
		Set<Long> groups = Stream.of(eventClasses).map(e -> e.getLong("group.id"))
				.collect(Collectors.toCollection(HashSet::new));
		// 补充上级分组，保证子分组能挂到树上
		Set<Long> pending = new HashSet<>(groups);
		// Walks up the group hierarchy one level per query: each round fetches the parents of the
		// ids found last round and keeps only parents not seen before, so the loop ends when a
		// round adds nothing. E.g. group 30 with parent 20 whose parent is 0: round one adds 20,
		// round two adds nothing.
		while (!pending.isEmpty()) {
			Set<Long> parents = new HashSet<>();
			for (DynamicObject grp : QueryServiceHelper.query("ai_eventgroup", "parent.id",
					new QFilter("id", "in", pending).toArray())) {
				long parentId = grp.getLong("parent.id");
				if (parentId != 0L && groups.add(parentId)) {
					parents.add(parentId);
				}
			}
			pending = parents;
		}
		// Sorted by longnumber so a parent group, whose longnumber begins each descendant's, is
		// cached before its children look it up.
		DynamicObject[] eventGrps = BusinessDataServiceHelper.load("ai_eventgroup", "id,parent.id,name",
				new QFilter("id", "in", groups).toArray(), "longnumber asc");
		Map<String, TreeNode> nodeCache = new HashMap<>(8);
		for (DynamicObject eventGrp : eventGrps) {
			long parentId = eventGrp.getLong("parent.id");
			TreeNode node = new TreeNode();
			// Top-level groups hang directly under the external-data root.
			if (parentId == 0L) {
				aiEventRoot.addChild(node);
				node.setParentid(AI_EVENT_ROOT_ID);
			} else {
				String parentNodeId = FLAG_AI_EVENTGROUP + parentId;
				// A parent not yet cached leaves this node unattached, though it is still cached
				// for its own children.
				TreeNode parentNode = nodeCache.get(parentNodeId);
				if (null != parentNode) {
					parentNode.addChild(node);
					node.setParentid(parentNodeId);
				}
			}

			long id = eventGrp.getLong("id");
			String nodeId = FLAG_AI_EVENTGROUP + id;
			node.setId(nodeId);
			node.setText(eventGrp.getString("name"));
			node.setIsOpened(false);

			nodeCache.put(nodeId, node);
		}

		// Classes attach to their group node or, with group id 0, to the root; their node ids
		// carry the event-class prefix that loadTempInfo, initEntity and propertyChanged parse.
		for (DynamicObject eventClass : eventClasses) {
			long groupId = eventClass.getLong("group.id");
			TreeNode node = new TreeNode();
			if (groupId == 0L) {
				aiEventRoot.addChild(node);
				node.setParentid(AI_EVENT_ROOT_ID);
			} else {
				String parentNodeId = FLAG_AI_EVENTGROUP + groupId;
				nodeCache.get(parentNodeId).addChild(node);
				node.setParentid(parentNodeId);
			}
			node.setId(FLAG_AI_EVENTCLASS + eventClass.getLong("id"));
			node.setText(eventClass.getString("name"));
			node.setIsOpened(false);
		}
		return aiEventRoot;
	}

	/**
	 * 初始化单据树，并收集各节点下的单据标识
	 *
	 * @param basedataInfo 缓存用
	 * @return
	 */
	private TreeNode initBillTree(Map<String, List<String>> basedataInfo) {
		TreeNode firstRoot = createTreeNode("", BILL_ROOT_ID,
                ResManager.loadKDString("单据列表", "VchTemplateConfigsListPlugin_16", "fi-ai-formplugin"),
				true);

		// Bill nodes are built first because createEventNodes inserts its node under the cloud
		// node that createBillNodes creates.
		createBillNodes(basedataInfo, firstRoot);
		createEventNodes(basedataInfo, firstRoot);
		return firstRoot;
	}

	/**
	 * 单据列表下业务域事件
	 *
	 * @param baseDataInfo
	 * @param firstRoot
	 */
	private void createEventNodes(Map<String, List<String>> baseDataInfo, TreeNode firstRoot) {
		// Loads the latest version of each data model with status C and appversion "1", ordered by
		// group and name.
		QFilter qfilter = new QFilter("id", ">", 0L).and(new QFilter("latestversion", "=", "1"))
				.and(new QFilter("status", "=", "C")).and(new QFilter("appversion", "=", "1"));
		DynamicObject[] eventClasses = BusinessDataServiceHelper.load("fah_ext_datamodel",
				"number,name,group.id,group.name", qfilter.toArray(), "group,name");
		String cloudFIId = FormBuilderConstant.CLOUD_FI_ID;
		String eventAppId = FormBuilderConstant.BIZ_APP_ID;
		Map<String, TreeNode> eventGroupMap = new LinkedHashMap<>();
		for (DynamicObject eventClass : eventClasses) {
			String groupId = eventClass.getString("group.id");
			if (null != groupId) {
				String groupName = eventClass.getString("group.name");
				// One group node per group id, in first-seen order, all placed under a single
				// event library node.
				TreeNode groupNode = eventGroupMap.computeIfAbsent(groupId,
						v -> createTreeNode(eventAppId, groupId, groupName, false));

				String eventId = DataModelDaoImpl.getTableName(eventClass.getString("number"));
				String eventName = eventClass.getString("name");
				TreeNode eventNode = createTreeNode(groupId, eventId, eventName, false);
				groupNode.addChild(eventNode);

				// Each event id is registered under its group, the event library node and the
				// cloud FI node, so loading any of those lists its templates.
				baseDataInfo.computeIfAbsent(groupId, v -> new ArrayList<>()).add(eventId);
				baseDataInfo.computeIfAbsent(eventAppId, v -> new ArrayList<>()).add(eventId);
				baseDataInfo.computeIfAbsent(cloudFIId, v -> new ArrayList<>()).add(eventId);
			}
		}
		if (!eventGroupMap.isEmpty()) {
			TreeNode eventAppNode = createTreeNode(BILL_ROOT_ID, eventAppId,
                    ResManager.loadKDString("会计事件库", "VchTemplateConfigsListPlugin_48", "fi-ai-formplugin"),
					false);
			eventAppNode.addChildren(new ArrayList<>(eventGroupMap.values()));
			// The library node is inserted as first child of the cloud FI node only when that
			// cloud is in the bill tree; otherwise it is dropped, while its base info entries
			// remain.
			TreeNode fiNode = firstRoot.getTreeNode(cloudFIId);
			if (null != fiNode) {
				fiNode.addChild(0, eventAppNode);
			}
		}
	}

	/**
	 * 基础单据树（云 - 应用 - 单据）
	 *
	 * @param baseDataInfo
	 * @param firstRoot
	 */
	private void createBillNodes(Map<String, List<String>> baseDataInfo, TreeNode firstRoot) {
		// Builds cloud, app and bill nodes from entity objects flagged for vouchers, limited to
		// bill form models from apps with deploy status "2" other than edah.
		Map<String, Map<String, String>> cloudAndAppMap = new HashMap<>();
		Map<String, Map<String, String>> bizAppAndEntityMap = new HashMap<>();
		QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
		QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
		QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2").and(new QFilter("bizappid.number", "<>", "edah"));
		DynamicObject[] objects = BusinessDataServiceHelper.load("bos_entityobject",
				"id,name,bizappid.id,bizappid.name,bizappid.bizcloud.id",
				new QFilter[] { voucherQfilter, modeltypeQfilter ,appFilter}, "bizappid.bizcloud.name,bizappid.name,name");
		// Linked maps keep the query's sort (cloud name, app name, bill name) for apps and bills;
		// each bill id is also registered under its cloud and app for aggregate loading.
		for (DynamicObject row : objects) {
			String cloudId = row.getString("bizappid.bizcloud.id");
			String appId = row.getString("bizappid.id");
			if (null != cloudId && null != appId) {
				cloudAndAppMap.computeIfAbsent(cloudId, v -> new LinkedHashMap<>()).putIfAbsent(appId,
						row.getString("bizappid.name"));
				bizAppAndEntityMap.computeIfAbsent(appId, v -> new LinkedHashMap<>()).put(row.getString("id"),
						row.getString("name"));

				baseDataInfo.computeIfAbsent(cloudId, v -> new ArrayList<>()).add(row.getString("id"));
				baseDataInfo.computeIfAbsent(appId, v -> new ArrayList<>()).add(row.getString("id"));
			}
		}
		// Cloud nodes follow the order of the platform's cloud list, and clouds without voucher
		// bills get no node.
		DynamicObjectCollection clouds = BizCloudServiceHelp.getAllBizClouds();
		for (DynamicObject cloud : clouds) {
			String cloudId = cloud.getString("id");
			Map<String, String> appMap = cloudAndAppMap.get(cloudId);
			if (null != appMap) {
				String cloudName = cloud.getString("name");
				TreeNode cloudNode = createTreeNode(BILL_ROOT_ID, cloudId, cloudName, false);
				firstRoot.addChild(cloudNode);
				for (Map.Entry<String, String> appEntry : appMap.entrySet()) {
					String appId = appEntry.getKey();
					String appName = appEntry.getValue();
					TreeNode appNode = createTreeNode(cloudId, appId, appName, false);

					Map<String, String> entityMap = bizAppAndEntityMap.get(appId);
					if (null != entityMap) {
						cloudNode.addChild(appNode);
						for (Map.Entry<String, String> entry : entityMap.entrySet()) {
							TreeNode childNode = createTreeNode(appId, entry.getKey(), entry.getValue(), false);
							appNode.addChild(childNode);
						}
					}
				}
			}
		}
	}

	private static TreeNode createTreeNode(String parentId, String id, String name, boolean isOpened) {
		TreeNode node = new TreeNode();
		node.setParentid(parentId);
		node.setId(id);
		node.setText(name);
		node.setIsOpened(isOpened);
		return node;
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent event) {
	}

	/**
	 * 树节点点击，加载该节点下的模板信息
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		TreeNodeClickListener.super.treeNodeClick(evt);
		String nodeId = (String) evt.getNodeId();
		loadTempInfo(nodeId);
	}

	/**
	 * 加载子节点模板信息
	 * 
	 * @param nodeId
	 */
	private void loadTempInfo(String nodeId) {

		// Stores the node id as the current node and fills the grid: aggregate nodes list every
		// template under them and hide the settings panel, leaf nodes list their own templates and
		// show the panel with their checkboxes.
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		String baseInfo = getPageCache().get("baseInfo");

		pageCache.put(KEY_BILLNO, nodeId);

		if (baseInfo != null) {
			Map<String, List<String>> basedataInfo = SerializationUtils.fromJsonString(baseInfo, Map.class);
			// 父节点 根业务域 单据
			if (BILL_ROOT_ID.equals(nodeId) || basedataInfo.containsKey(nodeId) || AI_EVENT_ROOT_ID.equals(nodeId)
					|| nodeId.indexOf(FLAG_AI_EVENTGROUP) == 0) {
				initAllEntity(basedataInfo);
				this.getView().setVisible(false, "fieldsetpanelap");
				this.getView().updateView(KEY_ENTRYENTITY);
				return;
			}
		}
		// 子节点
		initEntity(nodeId);
		this.getView().updateView(KEY_ENTRYENTITY);
		this.getView().setVisible(true, "fieldsetpanelap");
	}

	/**
	 * Returns the audit operation of an entity found in bos_entityobject, or null otherwise; the
	 * result is stored as oper on new ai_dapconfig records.
	 */
	private String getEntityIepOprt(String number) {
		if (QueryServiceHelper.exists("bos_entityobject", number)) {
			Operations ops = EntityMetadataCache.getDataEntityOperations(number);
			return ops.getAudit();
        }
		return null;
	}

	/**
	 * Clears every row of the entry grid so the caller can refill it.
	 */
	private void setDefaultValue(String nodeId) {
		IDataModel model = getModel();
		model.deleteEntryData(KEY_ENTRYENTITY);
	}

	/**
	 * Hyperlink clicks on the grid and item clicks on the toolbar are registered here.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		EntryGrid entryGrid = this.getView().getControl(KEY_ENTRYENTITY);
		entryGrid.addHyperClickListener(this);

		Toolbar toolbarap = this.getView().getControl(TOOLBARAP);
		toolbarap.addItemClickListener(this);
	}

	/**
	 * 超链接点击事件监听器，适用于超链接
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// Only the template number column opens a template, read-only in VIEW mode, using the
		// row's fbillid.
		if (StringUtils.equals(KEY_FBILLNO, evt.getFieldName())) {
			int rowIndex = evt.getRowIndex();
			String fbillid = (String) this.getModel().getValue("fbillid", rowIndex);
			if (StringUtils.isBlank(fbillid)) {
				this.getView().showErrorNotification(ResManager.loadKDString("凭证模板ID有误，无法打开凭证模板。",
                        "VchTemplateConfigsListPlugin_19", "fi-ai-formplugin"));
				return;
			}
			Long vchTempId = Long.parseLong(fbillid);
			showTemplateEditForm(vchTempId, null, "VIEW");
		}
	}

	/**
	 * 工具栏按钮点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Routes toolbar items by key, ignoring case; export, import, disable and enable are
		// preceded by the org prompt, while assign and assign_search check the org themselves.
		if ("export".equalsIgnoreCase(evt.getItemKey())) {
			checkOrgIsSelect();
			doExport();
		} else if ("import".equalsIgnoreCase(evt.getItemKey())) {
			checkOrgIsSelect();
			uploadFileAndImport();
		} else if ("assign".equalsIgnoreCase(evt.getItemKey())) {
			assign();
		} else if ("assign_search".equalsIgnoreCase(evt.getItemKey())) {
			assign_search();
		} else if ("disable".equalsIgnoreCase(evt.getItemKey())) {
			checkOrgIsSelect();
			disable();
		} else if ("enable".equalsIgnoreCase(evt.getItemKey())) {
			checkOrgIsSelect();
			enable();
		}
	}

	/**
	 * 禁用凭证模板
	 */
	private void disable() {
		// Disables the selected templates after functional, data-rule and creating-org checks,
		// then reloads the grid and clears voucher config caches.
		boolean permission = checkPermission("47160c2b000000ac");
		if (!permission) {
			this.getView()
					.showMessage(ResManager.loadKDString("该用户没有禁用权限。", "VchTemplateConfigsListPlugin_20", "fi-ai-formplugin"));
			return;
		}
		// 校验数据规则
		permission = VchTempDataRulePermUtil.checkOptDataRule("47160c2b000000ac",
				new QFilter[] { new QFilter("id", "in", getSelectedIds()) });
		if (!permission) {
			this.getView().showMessage(ResManager.loadKDString("您没有当前选中[凭证模板]的[禁用]操作的数据规则权限，请联系管理员。",
                    "VchTemplateConfigsListPlugin_51", "fi-ai-formplugin"));
			return;
		}
		// 不能禁用非本组织创建的数据
		int[] selectRows = ((EntryGrid) this.getControl(KEY_ENTRYENTITY)).getSelectRows();
		Set<Long> createOrg = new HashSet<>(2);
		for (int i : selectRows) {
			DynamicObject rowEntity = this.getModel().getEntryRowEntity(KEY_ENTRYENTITY, i);
			createOrg.add(rowEntity.getLong("orgapply.id"));
		}
		String org_filter = getPageCache().get(KEY_ORG_FILTER);
		long selectOrg = org_filter != null ? Long.parseLong(org_filter) : 0;
		if (createOrg.stream().anyMatch(orgId -> !orgId.equals(selectOrg))) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("不能禁用非本组织创建的数据。", "VchTemplateConfigsListPlugin_59", "fi-ai-formplugin"));
			return;
		}
		EntryGrid grid = (EntryGrid) this.getView().getControl(KEY_ENTRYENTITY);
		int[] rows = grid.getSelectRows();
		if (rows == null || rows.length == 0) {
			this.getView().showMessage(ResManager.loadKDString("请选择数据。", "VchTemplateConfigsListPlugin_21", "fi-ai-formplugin"));
		} else {
			List<Long> pkList = new ArrayList<>(rows.length);
			for (int index : rows) {
				String billid = (String) this.getModel().getValue("fbillid", index);
				pkList.add(Long.parseLong(billid));
			}

			// The result is shown only after the grid reload and cache clearing, which run whether
			// or not the operation succeeded.
			OperationResult result = OperationServiceHelper.executeOperate("disable", "ai_vchtemplate",
					pkList.toArray(), OperateOption.create());

			// 刷新
			String nodeId = getPageCache().get(KEY_BILLNO);
			loadTempInfo(nodeId);

			// 清除对应单据/事件的配置缓存
			DynamicObjectCollection tps = QueryServiceHelper.query("ai_vchtemplate", "fsourcebill.id,eventclass.id",
					new QFilter[] { new QFilter("id", "in", pkList) });
			for (DynamicObject tp : tps) {
				String entity = tp.getString("fsourcebill.id");
				long eventclass = tp.getLong("eventclass.id");
				DapCache.clearDapConfigCacheByEntity(entity, eventclass);
			}
			clearDapConfigCache();

			if (result.isSuccess()) {
				this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。","VchTemplateConfigsListPlugin_22","fi-ai-formplugin"));
			} else {

				// 输出错误消息
				result.getAllErrorOrValidateInfo();
				// Failure messages are concatenated without a separator into one tip.
				StringBuilder strb = new StringBuilder();
				for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
					strb.append(info.getMessage());
				}

				this.getView().showTipNotification(strb.toString());
			}
		}
	}

	/**
	 * 启用凭证模板
	 */
	private void enable() {
		// Same flow as disable, without the creating-org check.
		boolean permission = checkPermission("4730fc5d000000ac");
		if (!permission) {
			this.getView()
					.showMessage(ResManager.loadKDString("该用户没有启用权限。", "VchTemplateConfigsListPlugin_23", "fi-ai-formplugin"));
			return;
		}
		// 校验数据规则
		permission = VchTempDataRulePermUtil.checkOptDataRule("4730fc5d000000ac",
				new QFilter[] { new QFilter("id", "in", getSelectedIds()) });
		if (!permission) {
			this.getView().showMessage(ResManager.loadKDString("您没有当前选中[凭证模板]的[启用]操作的数据规则权限，请联系管理员。",
                    "VchTemplateConfigsListPlugin_52", "fi-ai-formplugin"));
			return;
		}
		EntryGrid grid = (EntryGrid) this.getView().getControl(KEY_ENTRYENTITY);
		int[] rows = grid.getSelectRows();
		if (rows == null || rows.length == 0) {
			this.getView().showMessage(ResManager.loadKDString("请选择数据。", "VchTemplateConfigsListPlugin_21", "fi-ai-formplugin"));
		} else {
			List<Long> pkList = new ArrayList<>(rows.length);
			for (int index : rows) {
				String billid = (String) this.getModel().getValue("fbillid", index);
				pkList.add(Long.parseLong(billid));
			}

			OperationResult result = OperationServiceHelper.executeOperate("enable", "ai_vchtemplate",
					pkList.toArray(), OperateOption.create());

			// 刷新
			String nodeId = getPageCache().get(KEY_BILLNO);
			loadTempInfo(nodeId);

			// 清除对应单据/事件的配置缓存
			DynamicObjectCollection tps = QueryServiceHelper.query("ai_vchtemplate", "fsourcebill.id,eventclass.id",
					new QFilter[] { new QFilter("id", "in", pkList) });
			for (DynamicObject tp : tps) {
				String entity = tp.getString("fsourcebill.id");
				long eventclass = tp.getLong("eventclass.id");
				DapCache.clearDapConfigCacheByEntity(entity, eventclass);
			}
			clearDapConfigCache();

			if (result.isSuccess()) {
				this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "VchTemplateConfigsListPlugin_24", "fi-ai-formplugin"));
			} else {
				// 输出错误消息
				result.getAllErrorOrValidateInfo();
				StringBuilder strb = new StringBuilder();
				for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
					strb.append(info.getMessage());
				}
				this.getView().showTipNotification(strb.toString());
			}
		}
	}

	/**
	 * 分配凭证模板
	 */
	private void assign() {
		// Opens the assignment dialog for the selected templates; checks run in order: functional
		// permission, data rule, selection, disabled rows, control strategy, selected org,
		// creating org.
		if (!checkFunctionPerm(assignPermItemID)) {
			this.getView()
					.showTipNotification(
                            ResManager.loadKDString("该用户没有分配权限。", "VchTemplateConfigsListPlugin_25",
                                    "fi-ai-formplugin"));
			return;
		}
		// 校验数据规则
		boolean permission = VchTempDataRulePermUtil.checkOptDataRule("80513208000000ac",
				new QFilter[] { new QFilter("id", "in", getSelectedIds()) });
		if (!permission) {
			this.getView().showMessage(
                    ResManager.loadKDString("您没有当前选中[凭证模板]的[分配]操作的数据规则权限，请联系管理员。",
                            "VchTemplateConfigsListPlugin_50", "fi-ai-formplugin"));
			return;
		}
		EntryGrid grid = (EntryGrid) this.getView().getControl(KEY_ENTRYENTITY);
		int[] rows = grid.getSelectRows();
		if (rows == null || rows.length == 0) {
			this.getView().showMessage(ResManager.loadKDString("请选择数据。", "VchTemplateConfigsListPlugin_21", "fi-ai-formplugin"));
		} else {
			List<Long> pkList = new ArrayList<>(rows.length);
			List<String> numbers = new ArrayList<>(rows.length);
			// Rows with an empty id or number are skipped, so the ids and numbers lists can differ
			// in length.
			for (int index : rows) {
				String billid = (String) this.getModel().getValue("fbillid", index);
				if (StringUtils.isNotEmpty(billid)) {
					pkList.add(Long.parseLong(billid));
				}
				String number = (String) this.getModel().getValue(KEY_FBILLNO, index);
				if (StringUtils.isNotEmpty(number)) {
					numbers.add(number);
				}
			}

			if (isEnable(pkList)) {
				this.getView().showTipNotification(
                        ResManager.loadKDString("选择数据中有被禁用数据，不能分配。",
                                "VchTemplateConfigsListPlugin_26", "fi-ai-formplugin"));
				return;
			}
			// isHasAssign is true when any selected template has a control strategy other than "1"
			// or "2".
			if (isHasAssign(pkList)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("选择数据中存在不是分配策略的，不能执行分配。",
                                        "VchTemplateConfigsListPlugin_37", "fi-ai-formplugin"));
				return;
			}

			String useOrgIDStr = getPageCache().get(KEY_ORG_FILTER);
			if (StringUtils.isEmpty(useOrgIDStr)) {
				this.getView().showMessage(ResManager.loadKDString("请选择组织。",
                        "VchTemplateConfigsListPlugin_27", "fi-ai-formplugin"));
				return;
			}

			// isCreateAssign is true when any selected template with control strategy "2" was
			// created by an org other than the selected one.
			if (isCreateAssign(pkList, useOrgIDStr)) {
				this.getView().showTipNotification(ResManager.loadKDString("选择数据中存在当前组织不是数据的创建组织，不能分配。",
                        "VchTemplateConfigsListPlugin_56", "fi-ai-formplugin"));
				return;
			}
			FormShowParameter param = new FormShowParameter();
			Map<String, Object> params = new HashMap<>();
			params.put("ids", pkList);
			params.put("numbers", numbers);
			params.put("query", false);
			params.put("entityNumber", "ai_vchtemplate");
			params.put("useOrgId", Long.valueOf(useOrgIDStr));
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setFormId("bd_assign");
			param.setCustomParams(params);
			this.getView().showForm(param);
		}
	}

	/**
	 * 所选分配策略的数据中是否存在非当前组织创建的
	 * @param pkList 凭证模板列表
	 * @param useOrgIDStr 当前组织
	 * @return boolean
	 */
	private boolean isCreateAssign(List<Long> pkList, String useOrgIDStr) {
		QFilter qf = new QFilter("createorg", "!=", Long.parseLong(useOrgIDStr));
		QFilter qf0 = new QFilter("id", "in", pkList);
		QFilter qf1 = new QFilter("ctrlstrategy", "=", "2");
		return QueryServiceHelper.exists("ai_vchtemplate", new QFilter[] { qf, qf0, qf1 });
	}

	private boolean isCreateDelete(List<Long> pkList, String useOrgIDStr) {
		QFilter qf = new QFilter("createorg", "!=", Long.parseLong(useOrgIDStr));
		QFilter qf0 = new QFilter("id", "in", pkList);
		return QueryServiceHelper.exists("ai_vchtemplate", new QFilter[] { qf, qf0 });
	}

	private boolean isHasAssign(List<Long> pkList) {
		List<String> isAssign = new ArrayList<>();
		isAssign.add("1");
		isAssign.add("2");
		QFilter qf = new QFilter("ctrlstrategy", "not in", isAssign);
		QFilter qf0 = new QFilter("id", "in", pkList);
		return QueryServiceHelper.exists("ai_vchtemplate", new QFilter[] { qf, qf0 });
	}

	/**
	 * 查询分配
	 */
	private void assign_search() {
		// Opens bd_assign_query modally for the selected ids and the selected org; an empty org
		// stops it with a prompt.
		EntryGrid grid = (EntryGrid) this.getView().getControl(KEY_ENTRYENTITY);
		int[] rows = grid.getSelectRows();
		if (rows == null || rows.length == 0) {
			this.getView().showMessage(ResManager.loadKDString("请选择数据。", "VchTemplateConfigsListPlugin_21", "fi-ai-formplugin"));
		} else {
			List<Long> pkList = new ArrayList<>(rows.length);
			for (int index : rows) {
				String billid = (String) this.getModel().getValue("fbillid", index);
				pkList.add(Long.parseLong(billid));
			}
			FormShowParameter param = new FormShowParameter();
			Map<String, Object> params = new HashMap<>(6);
			params.put("ids", pkList);
			params.put("entityNumber", "ai_vchtemplate");
			String useOrgIDStr = getPageCache().get(KEY_ORG_FILTER);

			if (StringUtils.isEmpty(useOrgIDStr)) {
				this.getView().showMessage(ResManager.loadKDString("请选择组织。",
                        "VchTemplateConfigsListPlugin_27", "fi-ai-formplugin"));
				return;
			}
			params.put("useOrgId", Long.valueOf(useOrgIDStr));
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setFormId("bd_assign_query");
			param.setCustomParams(params);
			this.getView().showForm(param);
		}
	}

	/**
	 * Checks one permission item for the current user in the iep app on the DIM_ORG dimension of
	 * the selected org. A blank item or blank org returns true without calling the permission
	 * service; only a result of 1 counts as granted.
	 */
	protected boolean checkFunctionPerm(String permItemID) {
		String org = getPageCache().get("orgfilter");
		if (StringUtils.isBlank(permItemID) || StringUtils.isBlank(org)) {
			return true;
		}
		// 当前用户
		long userId = ContextUtil.getUserId();
		PermissionService permissionService = (PermissionService) ServiceFactory.getService(PermissionService.class);
		AppInfo appInfo = AppMetadataCache.getAppInfo("iep");
		String bizAppId = appInfo.getId();
		int ret = permissionService.checkPermission(userId, "DIM_ORG", Long.parseLong(org), bizAppId, "ai_vchtemplate",
				permItemID);
		return ret == 1;
	}
	
	/**
	 * 上传模板文件并导入
	 */
	private void uploadFileAndImport() {
		// Opens the import dialog with the selected org; its close callback id import hands the
		// returned data to doImport.
		boolean permission = checkPermission("4730fc9f000003ae");
		if (!permission) {
			this.getView().showMessage(
                    ResManager.loadKDString("该用户没有导入权限。", "VchTemplateConfigsListPlugin_28",
                            "fi-ai-formplugin"));
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_importtemplate");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getCustomParams().put("org", getPageCache().get(KEY_ORG_FILTER));

		CloseCallBack closeCallBack = new CloseCallBack(this, "import");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * 导出模板
	 */
	private void doExport() {
		// Exports the selected templates to a zip through DapFileUtil, publishes it as a temporary
		// URL and opens it, then deletes the local file, shows success and logs the exported
		// numbers.
		boolean permission = checkPermission("4730fc9f000004ae");
		if (!permission) {
			this.getView().showMessage(
					ResManager.loadKDString("该用户没有导出权限。", "VchTemplateConfigsListPlugin_29", "fi-ai-formplugin"));
			return;
		}
		// 校验数据规则
		permission = VchTempDataRulePermUtil.checkOptDataRule("4730fc9f000004ae",
				new QFilter[] { new QFilter("id", "in", getSelectedIds()) });
		if (!permission) {
			this.getView().showMessage(ResManager.loadKDString("您没有当前选中[凭证模板]的[导出]操作的数据规则权限，请联系管理员。",
                    "VchTemplateConfigsListPlugin_49", "fi-ai-formplugin"));
			return;
		}
		long[] ids = getSelectedIds();
		if (ids == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择需要导出的模板。", "VchTemplateConfigsListPlugin_30", "fi-ai-formplugin"));
			return;
		}
		String localPath = DapFileUtil.genLocalPath();
		File file = DapFileUtil.genFileByLocalPath();
		Map<String, String> result = DapFileUtil.exportTemplate(localPath, ids);
		// An error or a warning from the export stops the action with its text shown.
		Object errMessage = result.get("error");
		if (StringUtils.isNotBlank(errMessage)) {
			this.getView().showTipNotification((String) errMessage);
			return;
		}

		// 例外情况提示信息
		Object warnMessage = result.get("warning");
		if (StringUtils.isNotBlank(warnMessage)) {
			this.getView().showMessage((String) warnMessage);
			return;
		}
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(
					FilenameUtils.getFullPath(result.get("fileName")) + FilenameUtils.getName(result.get("fileName"))));
			// The zip is stored in the temporary file cache under the first selected id's name.
			String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(ids[0] + ".zip", in, 5000);
			// 将文件信息的利用id存入缓存中，用于功能跳转时文件的校验
			String tempFileId = UrlUtil.getParam(urls, "id");
			Map<String, Object> refEntityMap = new HashMap<>(3);
			refEntityMap.put("entityNum", "ai_vchtemplate");
			refEntityMap.put("appId", EntityMetadataCache.getDataEntityType("ai_vchtemplate").getAppId());
			refEntityMap.put("billPkId", ids[0]);
			// Stores the entity, its app and the first id under TempFileCheckId plus the temp
			// file's id in the distributed cache.
			CacheFactory.getCommonCacheFactory()
					.getDistributeSessionlessCache("",
							new DistributeCacheHAPolicy(true, true))
					.put("TempFileCheckId:" + tempFileId,
							SerializationUtils.toJsonString(refEntityMap), 7200);
			this.getView().openUrl(urls);
		} catch (FileNotFoundException e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		// 删除导出的临时文件
		DapFileUtil.deleteFile(file);
		this.getView().showSuccessNotification(
                ResManager.loadKDString("导出成功。", "VchTemplateConfigsListPlugin_31", "fi-ai-formplugin"),
                5000);
		//记录操作日志
		OperationLogUtils.addLog("ai_vchtemplateedit", 
				ResManager.loadKDString("导出凭证模板", "VchTemplateConfigsListPlugin_60", "fi-ai-formplugin"),
						String.format(ResManager.loadKDString("导出编码为“%1$s”的凭证模板", "VchTemplateConfigsListPlugin_61", "fi-ai-formplugin"),
								StringUtils.join(getSelectedBillNos(), ",")));
	}
	
	/**
	 * Returns the fbillid of each selected row parsed to long, in selection order, or null when
	 * nothing is selected.
	 */
	private long[] getSelectedIds() {
		EntryGrid entry = (EntryGrid) this.getControl(KEY_ENTRYENTITY);
		int[] rows = entry.getSelectRows();
		if (rows == null || rows.length == 0) {
			return null;
		}
		long[] ids = new long[rows.length];
		int i = 0;
		for (int index : rows) {
			String billid = (String) this.getModel().getValue("fbillid", index);
			ids[i++] = Long.parseLong(billid);
		}
		return ids;
	}
	
	/**
	 * Template numbers of the selected rows in selection order, or null when none are selected.
	 */
	private String[] getSelectedBillNos() {
		EntryGrid entry = (EntryGrid) this.getControl(KEY_ENTRYENTITY);
		int[] rows = entry.getSelectRows();
		if (rows == null || rows.length == 0) {
			return null;
		}
		String[] billNos = new String[rows.length];
		int i = 0;
		for (int index : rows) {
			billNos[i++] = (String) this.getModel().getValue(KEY_FBILLNO, index);
		}
		return billNos;
	}
	
	/**
	 * 导入模板
	 *
	 * @param importData
	 */
	private void doImport(Map<String, Object> importData) {
		// Uploads each file in the returned file string, split on semicolons, for the returned
		// org; each file reports its own error or success, and the grid reloads after every file
		// without an error. E.g. "a.zip;b.zip" runs two uploads.
		if (importData == null) {
			return;
		}
		String importFile = (String) importData.get("file");
		if (StringUtils.isBlank(importFile)) {
			return;
		}
		String[] fieldUrls = StringUtils.split(importFile, ";");
		Long orgid = (Long) importData.get("org");
		for (String fileUrl : fieldUrls) {
			Map<String, String> result = DapFileUtil.uploadRule(fileUrl, orgid);
			String errMessage = result.get("ERROR");
			if (StringUtils.isNotBlank(errMessage)) {
				this.getView().showMessage(
                        ResManager.loadKDString("上传失败", "VchTemplateConfigsListPlugin_57", "fi-ai-formplugin"),
                        errMessage, null);
			} else {
				Object success = result.get("SUCCESS");
				if (StringUtils.isNotBlank(success)) {
					this.getView().showSuccessNotification(
                            ResManager.loadKDString("上传成功。", "VchTemplateConfigsListPlugin_34",
                                    "fi-ai-formplugin"));
				}

				// 刷新
				loadTempInfo(getPageCache().get(KEY_BILLNO));
			}
		}
	}

	/**
	 * Saves the three node-level checkboxes isdap, isselecttemp and onlygetdata into the
	 * ai_dapconfig record of the selected tree node, creating the record when none matches; only
	 * the first entry of the change set is read.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		ChangeData[] changes = e.getChangeSet();
		Object newValue = changes[0].getNewValue();
		// 参与生成凭证复选框
		if (e.getProperty().getName().equalsIgnoreCase("isdap")) {
			TreeView fieldTree = this.getView().getControl("billtree");
			TreeView.TreeState state = fieldTree.getTreeState();
			List<String> nodes = state.getSelectedNodeId();
			if (nodes != null && nodes.size() > 0) {
				String billEntity = nodes.get(0);
				// Event-class nodes match configs by event class id; all other nodes must be
				// entities registered in bos_entityobject.
				boolean isEvent = billEntity.indexOf(FLAG_AI_EVENTCLASS) == 0;
				// 只有叶子节点即单据
				if (!QueryServiceHelper.exists("bos_entityobject", billEntity) && !isEvent) {
					if (newValue.equals(true)) {
						this.getView().showTipNotification(ResManager.loadKDString("非叶子节点不能更改此属性。",
								"VchTemplateConfigsListPlugin_33", "fi-ai-formplugin"));
					}
					this.getModel().beginInit();
					this.getModel().setValue("isdap", "false");
					this.getModel().endInit();
					return;
				}
				QFilter qFilter = null;
				long eventClassId = 0L;
				if (isEvent) {
					// The event class id is the node id after the prefix, e.g. "@ai_eventclass42"
					// gives 42.
					eventClassId = Long.parseLong(billEntity.substring(FLAG_AI_EVENTCLASS.length()));
					qFilter = new QFilter("eventclass", "=", eventClassId);
				} else {
					qFilter = new QFilter("billentity", "=", billEntity);

				}
				DynamicObject config = BusinessDataServiceHelper.loadSingle("ai_dapconfig",
						"id,isdap,billentity", new QFilter[] { qFilter });
				if (config != null) {
					config.set("isdap", newValue);
                } else {
					// A new config for an event class stores the class id with billentity
					// ai_eventclass; for a bill it stores the entity number, and either way the
					// entity's audit operation goes into oper.
					config = ORM.create().newDynamicObject("ai_dapconfig");
					if (isEvent) {
						eventClassId = Long.parseLong(billEntity.substring(FLAG_AI_EVENTCLASS.length()));
						config.set("eventclass", eventClassId);
						config.set("billentity", "ai_eventclass");
					} else {
						config.set("billentity", billEntity);

					}
					config.set("isdap", newValue);
					config.set("oper", getEntityIepOprt(billEntity));
				}
				boolean isDap = (boolean) newValue;
				SaveServiceHelper.save(config.getDataEntityType(), new Object[]{config});
				// 单据是否启用生成凭证控制和黑名单操作业务服务
				DapWriteAndBlackOpSetUtil.registerDapWriteAndBlackOpService(isDap, billEntity);
				clearDapConfigCache();
				DapCache.clearDapConfigCacheByEntity(billEntity, eventClassId);
			}
			// 被选中标签复选框
		} else if (e.getProperty().getName().equalsIgnoreCase("isselecttemp")) {
			TreeView fieldTree = this.getView().getControl("billtree");
			TreeView.TreeState state = fieldTree.getTreeState();
			List<String> nodes = state.getSelectedNodeId();
			if (nodes != null && nodes.size() > 0) {
				String billEntity = nodes.get(0);
				boolean isEvent = billEntity.indexOf(FLAG_AI_EVENTCLASS) == 0;
				// 只有叶子节点即单据
				if (!QueryServiceHelper.exists("bos_entityobject", billEntity) && !isEvent) {
					if (newValue.equals(true)) {
						this.getView().showTipNotification(ResManager.loadKDString("非叶子节点不能更改此属性。",
								"VchTemplateConfigsListPlugin_33", "fi-ai-formplugin"));
					}
					this.getModel().beginInit();
					this.getModel().setValue("isselecttemp", "false");
					this.getModel().endInit();
					return;
				}
				QFilter qFilter = null;
				long eventClassId = 0L;
				if (isEvent) {
					eventClassId = Long.parseLong(billEntity.substring(FLAG_AI_EVENTCLASS.length()));
					qFilter = new QFilter("eventclass", "=", eventClassId);
				} else {
					qFilter = new QFilter("billentity", "=", billEntity);
				}
				DynamicObject config = BusinessDataServiceHelper.loadSingle("ai_dapconfig",
						"id,isselecttemp,billentity", new QFilter[] { qFilter });
				if (config != null) {
					config.set("isselecttemp", newValue);
                } else {
					config = ORM.create().newDynamicObject("ai_dapconfig");
					if (isEvent) {
						config.set("eventclass", eventClassId);
						config.set("billentity", "ai_eventclass");
					} else {
						config.set("billentity", billEntity);
					}
					config.set("isselecttemp", newValue);
					config.set("oper", getEntityIepOprt(billEntity));
				}
				boolean isSltemp = (boolean) newValue;// 标签是否参与生成凭证控制
				SaveServiceHelper.save(config.getDataEntityType(), new Object[]{config});
				clearDapConfigCache();
				DapCache.clearDapConfigCacheByEntity(billEntity, eventClassId);
			}
			// 仅获取源单复选框
		} else if (e.getProperty().getName().equalsIgnoreCase("onlygetdata")) {
			TreeView fieldTree = this.getView().getControl("billtree");
			TreeView.TreeState state = fieldTree.getTreeState();
			List<String> nodes = state.getSelectedNodeId();
			if (nodes != null && nodes.size() > 0) {
				String billEntity = nodes.get(0);
				boolean isEvent = billEntity.indexOf(FLAG_AI_EVENTCLASS) == 0;
				// 只有叶子节点即单据
				if (!QueryServiceHelper.exists("bos_entityobject", billEntity) && !isEvent) {
					if (newValue.equals(true)) {
						this.getView().showTipNotification(ResManager.loadKDString("非叶子节点不能更改此属性。",
								"VchTemplateConfigsListPlugin_33", "fi-ai-formplugin"));
					}
					this.getModel().beginInit();
					this.getModel().setValue("onlygetdata", "false");
					this.getModel().endInit();
					return;
				}
                QFilter qFilter = null;
                long eventClassId = 0L;
                if (isEvent) {
                    eventClassId = Long.parseLong(billEntity.substring(FLAG_AI_EVENTCLASS.length()));
                    qFilter = new QFilter("eventclass", "=", eventClassId);
                } else {
                    qFilter = new QFilter("billentity", "=", billEntity);

                }
				DynamicObject config = BusinessDataServiceHelper.loadSingle("ai_dapconfig",
						"id,onlygetdata,billentity", new QFilter[] { qFilter });
				if (config != null) {
					config.set("onlygetdata", newValue);
                } else {
					config = ORM.create().newDynamicObject("ai_dapconfig");
					if (isEvent) {
						config.set("eventclass", eventClassId);
						config.set("billentity", "ai_eventclass");
					} else {
						config.set("billentity", billEntity);
					}
					config.set("onlygetdata", newValue);
					config.set("oper", getEntityIepOprt(billEntity));
				}
				SaveServiceHelper.save(config.getDataEntityType(), new Object[]{config});
				clearDapConfigCache();
				DapCache.clearDapConfigCacheByEntity(billEntity, eventClassId);
			}
		}
	}
	
	private void clearDapConfigCache() {
		DapCache.clearDapConfigCache();
	}

	// 是否是禁用的，如果结果返回true，那么就是不允许删除的
	private boolean isEnable(List<? extends Object> list) {
		QFilter ids = new QFilter("id", "in", list);
		QFilter enable = new QFilter("enable", "=", "0");
		return QueryServiceHelper.exists("ai_vchtemplate", new QFilter[] { ids, enable });
	}

	/**
	 * 初始化非叶子节点下的全部模板信息
	 * 
	 * @param basedataInfo
	 */
	private void initAllEntity(Map<String, List<String>> basedataInfo) {
		// Fills the grid with every template under an aggregate node: event roots and groups
		// filter by event class ids, bill nodes by source bill ids from the base info map. The
		// bill root gathers every list, repeating ids registered under both cloud and app; the IN
		// filter is unaffected.
		String billno = getPageCache().get(KEY_BILLNO);

		setDefaultValue(billno);

		List<String> entity = new ArrayList<>();
		Set<Long> eventIds = new HashSet<>();
		Boolean isEvent = Boolean.FALSE;
		// 外部数据 查询所有事件
		if (AI_EVENT_ROOT_ID.equals(billno)) {
			DynamicObjectCollection eventClasses = QueryServiceHelper.query("ai_eventclass", "id",
					new QFilter("id", ">", 0L).toArray());
			eventIds = eventClasses.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
			isEvent = Boolean.TRUE;
		} else if (billno.indexOf(FLAG_AI_EVENTGROUP) == 0) {
			// 事件分组，获取该分组及下级叶子分组的所有事件id
			isEvent = Boolean.TRUE;
			// The group's longnumber serves as a prefix to find every leaf group at or below it,
			// and the classes of those leaf groups are listed. E.g. longnumber L matches each leaf
			// group whose longnumber starts with L.
			long eventGroupId = Long.parseLong(billno.substring(FLAG_AI_EVENTGROUP.length()));
			DynamicObject grp = QueryServiceHelper.queryOne("ai_eventgroup", "longnumber",
					new QFilter("id", "=", eventGroupId).toArray());
			// 叶子节点组合数据包括下级
			DynamicObjectCollection leafEventGroups = QueryServiceHelper.query("ai_eventgroup", "id",
					new QFilter[] { new QFilter("longnumber", "like", grp.getString("longnumber") + '%'),
							new QFilter("isleaf", "=", true), });
			// 下级分组的所有事件
			Set<Object> s = leafEventGroups.stream().map(v -> v.get("id")).collect(Collectors.toSet());
			DynamicObjectCollection eventClasses = QueryServiceHelper.query("ai_eventclass", "id",
					new QFilter("group", "in", s).toArray());
			eventIds = eventClasses.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
		} else if (BILL_ROOT_ID.equals(billno)) {
			basedataInfo.forEach((k, v) -> entity.addAll(v));
		} else {
			// Any other aggregate node lists the bill ids registered under its own key.
			entity.addAll(basedataInfo.get(billno));
		}

		List<QFilter> vchTemplateFilters = new ArrayList<>();
		if (isEvent) {
			vchTemplateFilters.add(new QFilter("eventclass", "in", eventIds));
		} else {
			vchTemplateFilters.add(new QFilter("fsourcebill", "in", entity));
		}
		buildEntryData(vchTemplateFilters, isEvent);

	}

	/**
	 * 初始化子节点
	 * 
	 * @param nodeId
	 */
	private void initEntity(String nodeId) {
		// Loads one leaf node: reads its ai_dapconfig flags into the three checkboxes, false when
		// no config exists, then lists templates of that bill or event class.
		setDefaultValue(nodeId);
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		boolean isEvent = nodeId.indexOf(FLAG_AI_EVENTCLASS) == 0;

		QFilter qFilter = null;
		if (isEvent) {
			qFilter = new QFilter("eventclass", "=", Long.valueOf(nodeId.substring(FLAG_AI_EVENTCLASS.length())));
		} else {
			qFilter = new QFilter("billentity", "=", nodeId);
		}

		DynamicObject config = QueryServiceHelper.queryOne("ai_dapconfig", "isdap,isselecttemp,onlygetdata",
				new QFilter[] { qFilter });
		
		// 单据是否启用生成凭证控制和黑名单操作业务服务
		if (!isEvent) {
			boolean isDap = config != null ? config.getBoolean("isdap") : false;
			DapWriteAndBlackOpSetUtil.registerDapWriteAndBlackOpService(isDap, nodeId);
		}
		model.setValue("isdap", config != null ? config.getBoolean("isdap") : false);
		model.setValue("isselecttemp", config != null ? config.getBoolean("isselecttemp") : false);
		model.setValue("onlygetdata", config != null ? config.getBoolean("onlygetdata") : false);

		List<QFilter> vchTemplateFilters = new LinkedList<>();
		if (isEvent) {
			long eventClassId = Long.parseLong(nodeId.substring(FLAG_AI_EVENTCLASS.length()));
			vchTemplateFilters.add(new QFilter("eventclass", "=", eventClassId));
		} else {
			vchTemplateFilters.add(new QFilter("fsourcebill", "=", nodeId));
		}
		buildEntryData(vchTemplateFilters, isEvent);
	}
	
	/**
	 * Adds org, enable and data-permission filters to the caller's filters, loads matching
	 * templates, writes one grid row per template, then colours the enable cells.
	 */
	private void buildEntryData(List<QFilter> vchTemplateFilters,boolean isEvent) {
		String orgfilter = getPageCache().get(KEY_ORG_FILTER);

		addVchtemplateFilter(getPerOrgList(orgfilter), vchTemplateFilters);
		DynamicObject[] collection = getVchTplDyo(vchTemplateFilters, orgfilter);

		if (collection.length == 0) {
			return;
		}
		
		// Rows are created in one batch, so each template's array position is its row index.
		getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, collection.length);
		int rowIndex = 0;
		StringBuilder sb = new StringBuilder();
		List<CellStyle> enableCellStyles = new ArrayList<>(collection.length);
		// 挂起模型事件，避免逐行赋值时多次触发
		getModel().beginInit();
		for (DynamicObject vchTemplateObj : collection) {
			
			// Per-row failures are appended to sb rather than stopping the loop, and the tip shows
			// the accumulated text.
			genVchTemplateInfo(vchTemplateObj, isEvent, sb, rowIndex);
			// 启用状态设置颜色
			CellStyle cellStyle = buildEnableCellStyle(rowIndex, vchTemplateObj.getString("enable"));
			if (cellStyle != null) {
				enableCellStyles.add(cellStyle);
			}
			
			if (StringUtils.isNotBlank(sb)) {
				this.getView().showTipNotification(sb.toString());
			}
			
			rowIndex++;
		}
		getModel().endInit();
		
		// 绑定启用状态颜色
		setEntryGridCellStyle(enableCellStyles);

	}

	/**
	 * Limits org pickers in the filter to accounting orgs the user may view for ai_vchtemplate.
	 */
	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent event) {
		String field = event.getFieldName();
		if (field.startsWith("org.")) {
			List<Long> pkSet = AccSysUtil.getAcctOrgPkList("ai_vchtemplate",true, PermissonType.VIEW);
			event.getQfilters().add(new QFilter("id", "in", pkSet));
		}
	}
	
	/**
	 * Returns the accounting org items for ai_vchtemplate with view permission from AccSysUtil;
	 * their values are the org ids cached as permOrgs.
	 */
	private List<ComboItem> getAcctOrgComboItem(String entityId, PermissonType permType) {
		List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem("ai_vchtemplate",
				true,PermissonType.VIEW);
		return comboItems;
	}
	
	/**
	 * Builds the org filter on template ids. One org uses the platform's base data filter
	 * directly; several orgs union the id sets of each org's IN filter into one id IN filter. E.g.
	 * ids {10,11} and {11,12} give id in {10,11,12}. An empty list makes get(0) throw.
	 */
	private QFilter getBaseDateFilter(String entityID, List<? extends Object> orgids) {
		QFilter baseDataIdsFilter = null;
		Object object = orgids.get(0);
		if (orgids.size() > 1) {
			Set<Long> ids = new HashSet<>(orgids.size());
			QFilter filter = null;
			for (Object orgid : orgids) {
				filter = BaseDataServiceHelper.getBaseDataIdInFilter(entityID, Long.parseLong(orgid + ""));
				ids.addAll((Collection<Long>) filter.getValue());
			}
			return new QFilter("id", "in", ids);
		}
		baseDataIdsFilter = BaseDataServiceHelper.getBaseDataFilter(entityID, Long.parseLong(object + ""));
		return baseDataIdsFilter;
	}
	
	/**
	 * Writes one template into a grid row. Event templates take the app name from the event
	 * class's group and metadata from AiEventMetaUtil; bill templates from the source bill's app
	 * and entity metadata. Any exception appends the source to sb and leaves the row partly
	 * filled; rowIndex is returned unchanged.
	 */
	private int genVchTemplateInfo(DynamicObject vchTemplateObj, boolean isEvent, StringBuilder sb, int rowIndex) {
		try {
			String bizappname;
			MainEntityType vchTemplateType;
			String srcEntityNumber;
			if (isEvent) {
				bizappname = ((DynamicObject) vchTemplateObj.get("eventclass")).getString("group.name");
				vchTemplateType = AiEventMetaUtil
						.getEntityType(((DynamicObject) vchTemplateObj.get("eventclass")).get("id"));
				srcEntityNumber = String.valueOf(((DynamicObject) vchTemplateObj.get("eventclass")).get("id"));
			} else {
				bizappname = vchTemplateObj.getDynamicObject("fsourcebill").getString("bizappid.name");
				srcEntityNumber = vchTemplateObj.getDynamicObject("fsourcebill").getString("id");
				vchTemplateType = EntityMetadataCache.getDataEntityType(srcEntityNumber);
			}
			IDataModel model = getModel();
			Object acctTableId = 0L;
			DynamicObject acctTableObj = ((DynamicObject) vchTemplateObj.get("faccttableid"));
			if (acctTableObj != null) {
				acctTableId = acctTableObj.getPkValue();
			}

			model.setValue(KEY_FBILLNO, vchTemplateObj.get("number"), rowIndex);
			model.setValue("fbillid", vchTemplateObj.get("id"), rowIndex);
			model.setValue("fdescription", vchTemplateObj.get("name"), rowIndex);
			// The applying org is the creating org, or the org when createorg_id is 0.
			model.setValue("orgapply",
					vchTemplateObj.getLong("createorg_id") == 0L ? vchTemplateObj.getLong("org_id")
							: vchTemplateObj.getLong("createorg_id"),
					rowIndex);
			
			// 记账类型字段存在性不向前兼容，因此加上异常捕获
            try {
	            DynamicObjectCollection dynamicObjectCollection = vchTemplateObj.getDynamicObjectCollection("booktype");
                DynamicObject dynamicObject = dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()?dynamicObjectCollection.get(0).getDynamicObject("fbasedataid"):null;
                // booktype is written only when its first entry has a base data object; otherwise
                // the cell is cleared.
                if (dynamicObject != null) {
                    model.setValue("booktype", vchTemplateObj.getDynamicObjectCollection("booktype"), rowIndex);
                } else {
                    model.setValue("booktype", null, rowIndex);
                }
            } catch (ORMDesignException e){
                appendError(isEvent, vchTemplateObj, sb);
            }
			
			model.setValue("appname", bizappname, rowIndex);
			model.setValue("billtype", vchTemplateObj.getDynamicObject("fsourcebill").getString("name"), rowIndex);
			model.setValue("vchcreator", vchTemplateObj.getLong("creator_id"), rowIndex);
			model.setValue("vchmodifier", vchTemplateObj.getLong("modifier_id"), rowIndex);
			model.setValue(Key_accounttable, acctTableId, rowIndex);

			// Only the last dot-separated segment of the org expression is translated, e.g.
			// "a.b.c" becomes "c" before BuildTree.tranExpression.
			String facctorgid = vchTemplateObj.getString("facctorgid");
			if (StringUtils.isNotEmpty(facctorgid)) {
				String[] acctorgIds = facctorgid.split("\\.");
				facctorgid = acctorgIds[acctorgIds.length - 1];
			}
			model.setValue("bizorg", BuildTree.tranExpression(facctorgid,vchTemplateType), rowIndex);
			model.setValue("vchdate",getDateDesc(vchTemplateObj.getString("fvoucherdatedesc"),srcEntityNumber,isEvent), rowIndex);
			model.setValue("vouchertype",getVoucherTypeName(vchTemplateObj.getString("fvchtypedesc")), rowIndex);
			model.setValue("bizdate",getDateDesc(vchTemplateObj.getString("fbizdatedesc"),srcEntityNumber,isEvent), rowIndex);
			model.setValue("enable", vchTemplateObj.getString("enable"), rowIndex);
			model.setValue("ctrlstrategy", vchTemplateObj.getString("ctrlstrategy"), rowIndex);
		} catch (Exception exc) {
			appendError(isEvent, vchTemplateObj, sb);
		}
		return rowIndex;

	}

	/**
	 * Turns a stored date formula into display text when it contains both "[" and "{", reading it
	 * as a JSON list whose elements' Expression, Description and ExprTran each form one formula
	 * row. Any other text, including an empty one, is returned as it is.
	 */
	private String getDateDesc(String dateDesc,String srcEntityNumber,boolean isEvent) {
		if(StringUtils.isNotEmpty(dateDesc) && dateDesc.contains("[") && dateDesc.contains("{")) {
			List<Map<String, String>> listMap = SerializationUtils.fromJsonString(dateDesc,List.class);
			List<VchFormulaFilterSetRow> setRows = new LinkedList<VchFormulaFilterSetRow>();
			VchFormulaFilterSetRow setRow = null;
			VchTplExpression fieldExp = null;
			
			for (Map<String, String> map : listMap) {
				 setRow = new VchFormulaFilterSetRow();
				 fieldExp = new VchTplExpression();
				 fieldExp.setExpression(map.get("Expression"));
				 fieldExp.setDescription(new LocaleString(map.get("Description")));
				 fieldExp.setExprTran(map.get("ExprTran"));
				setRow.setFieldExp(fieldExp);
				setRows.add(setRow);
			}
			
			if(!setRows.isEmpty()) {
				VchFormulaFilterset vchFormula = new VchFormulaFilterset();
				vchFormula.setItems(setRows);
				dateDesc = vchFormula.getDescriptionString(srcEntityNumber,isEvent);
			}
		}
		
		return dateDesc;
	}
	
	/**
	 * Replaces each voucher type id in a slash-separated list with its name, keeping unknown ids.
	 * The map loads every gl_vouchertype name once per instance. E.g. "11/22" with only 11 known
	 * as X gives "X/22", the loop's trailing slash being removed.
	 */
	private String getVoucherTypeName(String fvchtypedesc) {
		if(voucherTypeMap.isEmpty()) {
			Map<Object, DynamicObject> vchTypes =BusinessDataServiceHelper.loadFromCache("gl_vouchertype", "name", null );
			for(Map.Entry<Object, DynamicObject> entry : vchTypes.entrySet()) {
				voucherTypeMap.put(String.valueOf(entry.getKey()), entry.getValue().getString("name"));
			}
		}
		
		if(StringUtils.isNotEmpty(fvchtypedesc)) {
			String[] split = fvchtypedesc.split("/");
			StringBuilder sb = new StringBuilder();
			for(String vchTypeId : split) {
				if(null != voucherTypeMap.get(vchTypeId)) {
					sb.append(voucherTypeMap.get(vchTypeId)).append("/");
				} else {
					sb.append(vchTypeId).append("/");
				}
			}
			
			if (sb.length() > 0) {
				fvchtypedesc = sb.delete(sb.length() - 1, sb.length()).toString();
			}
		}
	    return fvchtypedesc;
	}

	/**
	 * Appends the event class id or source bill id, then the parse-failure text and a newline-tab,
	 * so several failures stack in one tip.
	 */
	private void appendError(boolean isEvent, DynamicObject vchTemplateObj, StringBuilder sb) {
		if (isEvent) {
			sb.append(vchTemplateObj.getLong("eventclass_id"));
		} else {
			String nodeId = vchTemplateObj.getDynamicObject("fsourcebill").getString("id");
			sb.append(nodeId);
		}
		sb.append(ResManager.loadKDString("单据解析失败。", "VchTemplateConfigsListPlugin_35", "fi-ai-formplugin"));
		sb.append("\n\t");
	}

	/**
	 * 数据规则过滤 权限过滤 启用筛选过滤
	 * 
	 * @param orgList
	 * @param vchTemplateFilters
	 */
	private void addVchtemplateFilter(List<Long> orgList, List<QFilter> vchTemplateFilters) {
		// 组织数不超过100时才按组织过滤
		try {
			// Any exception while building the org filter, such as from an empty org list, is
			// absorbed and no org condition is added.
			if (orgList.size() <= 100) {
				vchTemplateFilters.add(getBaseDateFilter("ai_vchtemplate", orgList));
			}
		} catch (Exception e) {}

		// An empty enableFilter adds no condition; otherwise the stored value, "0" or "1", is
		// matched directly.
		String eanbleFilter = getPageCache().get("enableFilter");
		if (!kd.fi.v2.fah.utils.StringUtils.isEmpty(eanbleFilter)) {
			if (eanbleFilter.equals("0")) {
				vchTemplateFilters.add(new QFilter("enable", "=", "0"));
			} else {
				vchTemplateFilters.add(new QFilter("enable", "=", eanbleFilter));
			}
		}
		String appId = AppMetadataCache.getAppInfo("iep").getId();
		// The user's data permission filter for ai_vchtemplate in the iep app is appended in every
		// case.
		QFilter dataRuleFilter = PermissionServiceHelper.getDataPermission(ContextUtil.getUserId(),appId,"ai_vchtemplate");
		vchTemplateFilters.add(dataRuleFilter);
	}

	/**
	 * Loads templates with the combined filters; returns an empty array when none match or when
	 * isHashPer finds no selected org and no permitted org.
	 */
	private DynamicObject[] getVchTplDyo(List<QFilter> vchTemplateFilters, String orgfilter) {
		// 根据QFilter查询
		String selectFields = "id,number,name,faccttableid,creator,createorg,booktype,org,enable,fsourcebill,eventclass,modifier,facctorgid,fvoucherdatedesc,fvchtypedesc,fbizdatedesc,ctrlstrategy";
		DynamicObject[] collection = BusinessDataServiceHelper.load("ai_vchtemplate", selectFields,
				vchTemplateFilters.toArray(new QFilter[0]), null);

		if (null == collection || collection.length == 0 || isHashPer(orgfilter)) {
			return new DynamicObject[0];
		} else {
			return collection;
		}
	}

	/**
	 * Returns the selected org alone, otherwise every permitted org from the permOrgs cache,
	 * otherwise an empty list. E.g. orgfilter "" with permOrgs ["7","9"] gives [7, 9].
	 */
	private List<Long> getPerOrgList(String orgfilter) {
		List<Long> orgList = new ArrayList<>(4);

		if (!kd.fi.v2.fah.utils.StringUtils.isEmpty(orgfilter)) {
			if (orgfilter != null && !orgfilter.isEmpty()) {
				orgList = Collections.singletonList(Long.valueOf(orgfilter));
			}
		} else {
			String permOrgStr = getPageCache().get(PERM_ORGS);
			@SuppressWarnings("unchecked")
			List<?> permOrgList = (List<?>) SerializationUtils.fromJsonStringToList(permOrgStr, String.class);
			if (null != permOrgList && !permOrgList.isEmpty()) {
				orgList = permOrgList.stream()
						.mapToLong(
								(Object s) -> Long.parseLong(s + ""))
						.boxed().collect(Collectors.toList());
			}
		}
		return orgList;
	}

	// 是否是没有权限
	private boolean isHashPer(String orgfilter) {
		String permOrgStr = getPageCache().get(PERM_ORGS);
		@SuppressWarnings("unchecked")
		List<String> permOrgList = (List<String>) SerializationUtils.fromJsonStringToList(permOrgStr, String.class);
		return kd.fi.v2.fah.utils.StringUtils.isEmpty(orgfilter) && permOrgList.isEmpty();
	}

	private void setEntryGridCellStyle(List<CellStyle> cellStyles) {
		EntryGrid entryGrid = (EntryGrid) this.getControl(KEY_ENTRYENTITY);
		entryGrid.setCellStyle(cellStyles);
	}

	/**
	 * Styles a row's enable cell with one fore colour for disabled templates ("0") and another for
	 * any other value; row index -1 yields no style.
	 */
	private CellStyle buildEnableCellStyle(int rowIndex, String enable) {
		if (rowIndex == -1) {
			return null;
		}

		String foreColor = "#26B175";
		if ("0".equals(enable)) {
			foreColor = "#FD6C6A";
		}

		CellStyle cellstyle = new CellStyle();
		cellstyle.setRow(rowIndex);
		cellstyle.setFieldKey("enable");
		cellstyle.setForeColor(foreColor);
		return cellstyle;
	}

	/**
	 * Shows a prompt when no org is cached; it returns nothing.
	 */
	private void checkOrgIsSelect() {
		String org_filter = getPageCache().get(KEY_ORG_FILTER);
		if (StringUtils.isEmpty(org_filter)) {
			this.getView().showMessage(ResManager.loadKDString("请选择核算组织。",
                    "VchTemplateConfigsListPlugin_36", "fi-ai-formplugin"));
		}
	}

	/**
	 * Steps through matches for the search text on each Enter. Remaining matches are cached under
	 * the plugin name plus the text; each Enter focuses and loads the first cached match and
	 * stores the rest. With the cache empty or missing, getList searches again. E.g. matches A, B,
	 * C: Enters show A, B, C, then A again.
	 */
	@Override
	public void search(SearchEnterEvent event) {
		Search search = (Search) event.getSource();
		String firstRootStr = getPageCache().get("firstRoot");
		String secondRootStr = getPageCache().get("secondRoot");
		if (StringUtils.equals("searchfield", search.getKey())) {
			TreeView tree = this.getView().getControl("billtree");
			String searchText = event.getText();
			String pageCahe = getPageCache().get("fi.ai.VchTemplateConfigsListPlugin" + searchText);
			if (StringUtils.isNotBlank(pageCahe)) {
				List<TreeNode> list = SerializationUtils.fromJsonStringToList(pageCahe, TreeNode.class);
				if (!list.isEmpty()) {
					tree.focusNode(list.get(0));
					loadTempInfo(list.get(0).getId());
					list.remove(0);
					getPageCache().put("fi.ai.VchTemplateConfigsListPlugin" + searchText,
							SerializationUtils.toJsonString(list));
				} else {
					getList(firstRootStr, secondRootStr, searchText, tree);
				}
			} else {
				getList(firstRootStr, secondRootStr, searchText, tree);
			}
		}
	}

	/**
	 * Searches the bill tree and, when allowed and cached, the external-data tree for leaf
	 * matches. Bill-tree matches come first: the first is focused and loaded, the rest plus
	 * external-data matches are cached; with none, the first external-data match is used. With
	 * nothing left to cache, the cache entry stays unchanged.
	 */
	private void getList(String firstRootStr, String secondRootStr, String searchText, TreeView tree) {
		TreeNode firstRoot = (TreeNode) SerializationUtils.fromJsonString(firstRootStr, TreeNode.class);
		List<TreeNode> list2 = new ArrayList<>(8);
		if (!ProductSettingServiceHelper.hasBlackFeature("iep", "fi_ai") && StringUtils.isNotBlank(secondRootStr)) {
			TreeNode secondRoot = (TreeNode) SerializationUtils.fromJsonString(secondRootStr, TreeNode.class);
			TreeNode searchTreesecondRoot = BuildTree.searchTree(searchText, secondRoot);
			list2 = getTreeNodes(searchTreesecondRoot, new ArrayList<>());
		}
		TreeNode searchTreefirstRoot = BuildTree.searchTree(searchText, firstRoot);
		List<TreeNode> listAll = new ArrayList<>();
		List<TreeNode> list1 = getTreeNodes(searchTreefirstRoot, new ArrayList<>());
		if (!list1.isEmpty()) {
			tree.focusNode(list1.get(0));
			loadTempInfo(list1.get(0).getId());
			list1.remove(0);
			listAll.addAll(list1);
			if (!list2.isEmpty()) {
				listAll.addAll(list2);
			}
		} else {
			if (list1.isEmpty() && !list2.isEmpty()) {
				tree.focusNode(list2.get(0));
				loadTempInfo(list2.get(0).getId());
				list2.remove(0);
				listAll.addAll(list2);
			}
		}
		if (!listAll.isEmpty()) {
			getPageCache().put("fi.ai.VchTemplateConfigsListPlugin" + searchText,
					SerializationUtils.toJsonString(listAll));
		}
	}

	/**
	 * Collects, depth first, nodes whose child list is null; a node with an empty child list is
	 * descended into and contributes nothing.
	 */
	private List<TreeNode> getTreeNodes(TreeNode searchTreeRoot, List<TreeNode> list) {
		if (!searchTreeRoot.getChildren().isEmpty()) {
			Iterator<TreeNode> iterator = searchTreeRoot.getChildren().iterator();
			while (iterator.hasNext()) {
				TreeNode node = iterator.next();
				if (node.getChildren() == null) {
					list.add(node);
				} else {
					getTreeNodes(node, list);
				}
			}
		}
		return list;
	}
}
