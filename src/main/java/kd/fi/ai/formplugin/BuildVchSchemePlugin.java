/*
 * Lets the current user keep saved voucher-generation schemes (entity ai_vchbuildscheme) and shows
 * them as a tree: a root node, a fixed default node, then one node per scheme the user created.
 * fillSchemeList reloads the schemes, rebuilds the tree and refills buildVchSchemeCache, which
 * maps id strings to scheme objects. A node click loads the cached scheme into the form through
 * setTemplateObj and its row helpers; getTemplateObj does the reverse before a save. After a
 * successful form operation, afterDoOperation copies, deletes or asks to confirm a save; the save
 * itself runs in confirmCallBack. The page cache entry currschemeid carries the selected node id
 * between these events.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.ContextUtil;

/**
 * @Description 凭证生成方案功能
 */
public class BuildVchSchemePlugin extends AbstractFormPlugin implements TreeNodeClickListener {
	/**
	 * Entity number used for every load, save, delete and metadata lookup in this plugin.
	 */
	private static String Key_EntityNumber = "ai_vchbuildscheme";
	private static String Key_TVScheme = "tv_scheme";
	/**
	 * Id of the default tree node. Parsed as a long it gives -1, so every pkValue > 0 check treats
	 * it as having no stored scheme.
	 */
	private static String SchemeId_Default = "-1";
	/**
	 * Page cache key holding the id of the selected tree node, which survives between requests.
	 */
	private static String CacheKey_CurrSchemeId = "currschemeid";
	// 缓存已获取到的方案
	private Map<String, DynamicObject> buildVchSchemeCache = new HashMap<>(20);

	@Override
	public void initialize() {
		super.initialize();
		TreeView fieldTree = this.getControl(Key_TVScheme);
		fieldTree.addTreeNodeClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The tree is built only while the cache is empty. When the user has no schemes,
		// fillSchemeList leaves the map empty, so each later bind rebuilds the tree.
		if (buildVchSchemeCache.size() == 0) {
			this.fillSchemeList(false);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView tView = this.getControl(Key_TVScheme);
		tView.addTreeNodeClickListener(this);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent event) {
		String nodeId = (String) event.getNodeId();
		// An empty id or "0" (the root "all schemes" node) selects nothing and leaves the form and
		// cache unchanged.
		if (nodeId.isEmpty() || "0".equals(nodeId)) {
			return;
		} else {
			// Stored before branching so later operations act on the clicked node, including the
			// default "-1".
			this.getPageCache().put(CacheKey_CurrSchemeId, nodeId);
			if (SchemeId_Default.equalsIgnoreCase(nodeId)) { // 点击缺省方案，清空方案信息
				this.getModel().setValue("schemename", null);
				this.getModel().deleteEntryData("acctbookentity");
				this.getView().updateView("srcbillsubentity");
			} else {
				// Reloads the user's schemes, filtered by creatorid, when the map is empty. Keys
				// are stored as strings to match tree node ids.
				if (buildVchSchemeCache.size() == 0) {
					QFilter createFilter = new QFilter("creatorid", "=", ContextUtil.getUserId());
					Map<Object, DynamicObject> schemes = BusinessDataReader.loadFromCache(Key_EntityNumber,
							new QFilter[] { createFilter });
					for (Map.Entry<Object, DynamicObject> scheme : schemes.entrySet()) {
						this.buildVchSchemeCache.put(scheme.getKey().toString(), scheme.getValue());
					}
				}
				// An id missing from the map gives null, and setTemplateObj then returns without
				// touching the form.
				this.setTemplateObj(this.buildVchSchemeCache.get(nodeId));
			}
		}
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent event) {
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		// Failed operations and a missing result are ignored entirely.
		if (event.getOperationResult() != null && event.getOperationResult().isSuccess()) {
			// 获取当前选中方案ID
			long pkValue = 0;
			// A blank cache entry leaves pkValue at 0. The default node gives -1. Both mean "no
			// stored scheme" below.
			String currSchemeId = this.getPageCache().get(CacheKey_CurrSchemeId);
			if (!StringUtils.isBlank(currSchemeId)) {
				pkValue = Long.parseLong(currSchemeId);
			}

			boolean refresh = false;
			String opKey = event.getOperateKey();
			if ("copyscheme".equals(opKey)) {// 复制方案
				// Copy always passes 0, so a new scheme is created from the form even when an
				// existing scheme is selected. The tree is rebuilt only if that save succeeded.
				refresh = this.SaveAsScheme(0L);
			} else if ("deletescheme".equals(opKey)) {// 删除方案
				// Only a stored scheme can be deleted. The tree is rebuilt in both branches.
				if (pkValue > 0) {
					this.DeleteScheme(pkValue);
				} else {
					this.getView().showTipNotification(
							ResManager.loadKDString("缺省方案不能删除。", "BuildVchSchemePlugin_01", "fi-ai-formplugin"));
				}
				refresh = true;
			} else if ("savescheme".equals(opKey)) {
				// The id is stashed because the confirm dialog answers in a later request.
				// confirmCallBack reads it back, and 0 or -1 there creates a new scheme.
				this.getPageCache().put("savescheme", pkValue + "");
				Map<Integer, String> btnNameMaps = new HashMap<>(2);
				btnNameMaps.put(MessageBoxResult.No.getValue(),
						ResManager.loadKDString("取消", "BuildVchSchemePlugin_02", "fi-ai-formplugin"));
				btnNameMaps.put(MessageBoxResult.Yes.getValue(),
						ResManager.loadKDString("确定", "BuildVchSchemePlugin_03", "fi-ai-formplugin"));
				// The callback id "savescheme" routes the answer to confirmCallBack. refresh stays
				// false here, so the tree is rebuilt only after the confirmed save.
				this.getView().showConfirm(
						ResManager.loadKDString("保存后将清空单据范围，请确认所选单据已生成凭证。", "BuildVchSchemePlugin_04",
								"fi-ai-formplugin"),
						null, MessageBoxOptions.YesNo, null, new ConfirmCallBackListener("savescheme"),
						btnNameMaps, SerializationUtils.toJsonString(new HashMap<>()));
			} else if ("newscheme".equals(opKey)){
				refresh = true;
			}

			if (refresh) {
				// A new scheme moves focus to the default node. Every other refresh tries to keep
				// focus on the current scheme.
				if ("newscheme".equals(opKey)) {
					this.fillSchemeList(true);
				} else {
					this.fillSchemeList(false);
				}
			}
		}
	}

	private void fillSchemeList(boolean isNewscheme) {
		// 初始化根目录
		TreeNode root = new TreeNode("", "0",
				ResManager.loadKDString("全部方案", "BuildVchSchemePlugin_05", "fi-ai-formplugin"));
		root.setChildren(new ArrayList<>());
		// 初始化缺省目录
		TreeNode defScheme = new TreeNode("0", SchemeId_Default,
				ResManager.loadKDString("缺省方案", "BuildVchSchemePlugin_06", "fi-ai-formplugin"));
		// The default node is always the root's first child, ahead of any stored scheme.
		root.addChild(defScheme);

		QFilter createFilter = new QFilter("creatorid", "=", ContextUtil.getUserId());
		Map<Object, DynamicObject> schemes = BusinessDataReader.loadFromCache(Key_EntityNumber,
				new QFilter[] { createFilter });
		// The cache is replaced only when the query returns rows. When the user has no schemes,
		// the existing map is kept as it was.
		if (!schemes.isEmpty()) {
			buildVchSchemeCache = new HashMap<>(schemes.size()); // 清空缓存

			Object[] schemeIds = schemes.keySet().toArray();
			// Ids are sorted so nodes appear in ascending id order. Arrays.sort needs the keys to
			// be mutually comparable.
			Arrays.sort(schemeIds);
			for (Object schemeId : schemeIds) {
				DynamicObject dy = schemes.get(schemeId);
				// A null scheme object gets an empty label but still gets a node and a cache
				// entry.
				TreeNode childNode = new TreeNode("0", schemeId.toString(),
						dy != null ? dy.getString("schemename") : "");
				root.addChild(childNode);
				buildVchSchemeCache.put(schemeId.toString(), dy);
			}
		}
		root.setIsOpened(true);

		TreeView tree = (TreeView) this.getView().getControl(Key_TVScheme);
		// The whole tree is replaced rather than merged, so removed schemes disappear from it.
		tree.deleteAllNodes();// 先清空原有树，再添加
		tree.addNode(root);

		if (isNewscheme) {// 新增方案时焦点到第一个子节点（缺省方案）
			TreeNode focusNode;
			List<TreeNode> children = root.getChildren();
			if (null != children && !children.isEmpty()) {
				// children.get(0) is the default node, so a new scheme starts from an empty form.
				focusNode = children.get(0);
			} else {
				focusNode = root;
			}
			tree.focusNode(focusNode);
			// Requests a click on the focused node with its parent id and id.
			tree.treeNodeClick(focusNode.getParentid(), focusNode.getId());
		} else {// 默认焦点都到当前激活方案
			String currId = this.getPageCache().get(CacheKey_CurrSchemeId);
			if (StringUtils.isNotBlank(currId)) {
				// If the stored id is no longer in the tree, nothing is focused and the form keeps
				// its current content.
				TreeNode focusNode = root.getTreeNode(currId, 2);
				if (focusNode != null) {
					tree.focusNode(focusNode);
					this.setTemplateObj(this.buildVchSchemeCache.get(currId));
				}
			}
		}
	}

	/**
	 * Returns false without saving when validation fails. With pkValue > 0 the stored scheme is
	 * loaded and overwritten; with 0 or -1 a new one is built. Example: a save confirmed while
	 * scheme 1001 is selected overwrites 1001.
	 */
	private boolean SaveAsScheme(Long pkValue) {
		// 非空校验
		if (!this.checkSaveValidate()) {
			return false;
		}

		MainEntityType vchTemplateType = EntityMetadataCache.getDataEntityType(Key_EntityNumber);
		DynamicObject vchTempObj;
		// 如果是缺省方案，才新增。否则取选中方案id
		if (pkValue > 0) {
			vchTempObj = BusinessDataReader.loadSingle(pkValue, vchTemplateType);
		} else {
			vchTempObj = this.createTmplateObj(vchTemplateType);
		}
		// Despite its name, getTemplateObj copies the form into vchTempObj.
		this.getTemplateObj(vchTempObj);

		OperationResult operationResult = this.invokeOperationService(Key_EntityNumber, "save",
				new DynamicObject[] { vchTempObj });
		if (!operationResult.isSuccess()) {
			this.getView().showOperationResult(operationResult);
		} else {
			if (operationResult.getSuccessPkIds().size() > 0) {
				// The first saved id becomes the current id, so the tree rebuilt afterwards
				// focuses the saved scheme.
				pkValue = (Long) operationResult.getSuccessPkIds().get(0); // 保存后的方案id
				// 缓存最新ID
				this.getPageCache().put(CacheKey_CurrSchemeId, pkValue.toString());
				this.getView().showSuccessNotification(
						ResManager.loadKDString("保存成功。", "BuildVchSchemePlugin_07", "fi-ai-formplugin"));
			}
		}
		return operationResult.isSuccess();
	}

	private DynamicObject createTmplateObj(MainEntityType voucherBuildSchemeType) {
		DynamicObject vchTempObj = new DynamicObject(voucherBuildSchemeType);
		BasedataProp creatorProp = (BasedataProp) voucherBuildSchemeType.getProperty("creatorid");
		// The creator is set through the reference id property, so the creatorid filter used when
		// loading schemes finds this new scheme.
		creatorProp.getRefIdProp().setValue(vchTempObj, ContextUtil.getUserId());
		vchTempObj.set("createtime", new Date());
		return vchTempObj;
	}

	/**
	 * 
	 * @param voucherBuildSchemeObj 结构为voucherBuildSchemeType
	 */
	private void getTemplateObj(DynamicObject voucherBuildSchemeObj) {
		voucherBuildSchemeObj.set("schemename", this.getModel().getValue("schemename"));

		DynamicObjectCollection voucherBuildSchEntryObjects = voucherBuildSchemeObj
				.getDynamicObjectCollection("acctbookentity");
		// Existing rows are cleared so an overwrite replaces the stored books instead of appending
		// to them.
		voucherBuildSchEntryObjects.clear();
		DynamicObjectCollection entryObjects = this.getModel().getEntryEntity("acctbookentity");
		int entryrow = 0;
		// Create-voucher permission is checked in app "ai" for this form's entity, giving either
		// all orgs or a list of org ids.
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "ai",
				this.getView().getEntityId(), PermissonType.CREATEVOUCHER.getPermId());
		boolean hasAllOrgPerm = result.hasAllOrgPerm();
		List<Long> hasPermOrgs = result.getHasPermOrgs();
		for (DynamicObject entryObject : entryObjects) {
			if (!entryObject.getBoolean("fselectedbook"))
				continue;
			Long orgId = entryObject.getLong("bizorg_id");
			// Selected book rows whose business org the user may not create vouchers for are
			// dropped silently. A null org list with no all-org permission drops every row.
			if (!hasAllOrgPerm && (hasPermOrgs == null || !hasPermOrgs.contains(orgId))) {
				continue;
			}
			DynamicObject voucherBuildSchEntryObject = voucherBuildSchEntryObjects.addNew();
			voucherBuildSchEntryObject.set("facctbook", entryObject.get("facctbook"));
			voucherBuildSchEntryObject.set("fperiod", entryObject.get("fperiod"));
			voucherBuildSchEntryObject.set("isrefresh", entryObject.get("isrefresh"));
			voucherBuildSchEntryObject.set("bizorg", entryObject.get("bizorg"));
			// seq is renumbered over the kept rows only. Example: rows 0, 1 and 2 with row 1
			// unselected are saved as seq 0 and 1. setTemplateObj later uses these seq values as
			// row indexes.
			voucherBuildSchEntryObject.set("seq", entryrow);
			entryrow++;
			DynamicObjectCollection voucherBuildSchSubObjects = voucherBuildSchEntryObject
					.getDynamicObjectCollection("srcbillsubentity");
			DynamicObjectCollection subEntryObjects = entryObject.getDynamicObjectCollection("srcbillsubentity");
			int subEntryRow = 0;
			for (DynamicObject subEntryObject : subEntryObjects) {
				if (!subEntryObject.getBoolean("fselectedbill"))
					continue;
				DynamicObject voucherBuildSchSubObject = voucherBuildSchSubObjects.addNew();
				voucherBuildSchSubObject.set("fsourcebill", subEntryObject.get("fsourcebill"));
				voucherBuildSchSubObject.set("funiontype", subEntryObject.get("funiontype"));
				voucherBuildSchSubObject.set("fmatchfieldname", subEntryObject.get("fmatchfieldname"));
				voucherBuildSchSubObject.set("fmatchfieldkey", subEntryObject.get("fmatchfieldkey"));
				// Sub-rows are numbered the same way, counting selected bills only.
				voucherBuildSchSubObject.set("seq", subEntryRow);
				subEntryRow++;
			}
		}
	}

	/**
	 * 
	 * @param voucherBuildSchemeObj 结构为voucherBuildSchemeType
	 */
	private void setTemplateObj(DynamicObject voucherBuildSchemeObj) {
		// Called with null for ids that are not in the cache.
		if (voucherBuildSchemeObj == null)
			return;

		DynamicObjectCollection voucherBuildSchEntryObjects = voucherBuildSchemeObj
				.getDynamicObjectCollection("acctbookentity");
		// Every model change up to endInit is made between beginInit and endInit.
		this.getModel().beginInit();
		// 获取多语言对象
		OrmLocaleValue schemeName = (OrmLocaleValue) voucherBuildSchemeObj.get("schemename");
		// When the name has no value for the current locale, its default item is copied in so the
		// field does not show blank.
		if (null != schemeName && null == schemeName.getLocaleValue()) {
			schemeName.setLocaleValue(schemeName.getDefaultItem());
		}
		this.getModel().setValue("schemename", schemeName);
		this.getModel().deleteEntryData("acctbookentity");
		if (voucherBuildSchEntryObjects != null && voucherBuildSchEntryObjects.size() > 0) {
			// n rows are created first, then each is filled at its seq. This relies on seq running
			// from 0 to n-1, as getTemplateObj writes it.
			this.getModel().batchCreateNewEntryRow("acctbookentity", voucherBuildSchEntryObjects.size());
			for (DynamicObject voucherBuildSchEntryObject : voucherBuildSchEntryObjects) {
				this.Setacctbookentity(voucherBuildSchEntryObject, voucherBuildSchEntryObject.getInt("seq"));
			}
		}
		this.getModel().endInit();
		// Row 0 is made current so the bill grid shows the first book's source bills.
		this.getModel().setEntryCurrentRowIndex("acctbookentity", 0);
		this.getView().updateView();
	}

	private void Setacctbookentity(DynamicObject voucherBuildSchEntryObject, int row) {
		this.getModel().setValue("facctbook", voucherBuildSchEntryObject.get("facctbook"), row);
		// The book is read back from the model as an object so its org and book type can fill
		// acctorg and booktype. A book that reads back as null fails here.
		DynamicObject acctbookObject = (DynamicObject) this.getModel().getValue("facctbook", row);
		this.getModel().setValue("acctorg", acctbookObject.getLong("org.id"), row);
		this.getModel().setValue("booktype", acctbookObject.getLong("bookstype.id"), row);
		this.getModel().setValue("bizorg", voucherBuildSchEntryObject.get("bizorg"), row);
		this.getModel().setValue("isrefresh", voucherBuildSchEntryObject.get("isrefresh"), row);
		// The stored flag decides the period: when false the saved period is restored; when true
		// the current period of the first gl_accountbook found for the book's org with accounttype
		// "1" is used instead, or the saved period when no such book is found.
		boolean isRefresh = (Boolean) voucherBuildSchEntryObject.get("isrefresh");
		if(!isRefresh)
			this.getModel().setValue("fperiod", voucherBuildSchEntryObject.get("fperiod"), row);
		else {
			QFilter orgFilter = new QFilter("org", "=", acctbookObject.getLong("org.id"));
			QFilter accountTypeFilter = new QFilter("bookstype.accounttype", "=", "1");
			DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,bookstype.id,curperiod.id", new QFilter[] { orgFilter, accountTypeFilter });
			if (books.isEmpty())
				this.getModel().setValue("fperiod", voucherBuildSchEntryObject.get("fperiod"), row);
			else
				this.getModel().setValue("fperiod", ((DynamicObject) books.get(0)).getLong("curperiod.id"), row);
		}
		// The bill sub-entry follows the current book row. The row is made current before its
		// bills are deleted and recreated, so they attach to this book.
		this.getModel().setEntryCurrentRowIndex("acctbookentity", voucherBuildSchEntryObject.getInt("seq"));
		DynamicObjectCollection voucherBuildSchSubObjects = voucherBuildSchEntryObject
				.getDynamicObjectCollection("srcbillsubentity");
		this.getModel().deleteEntryData("srcbillsubentity");
		if (voucherBuildSchSubObjects != null && voucherBuildSchSubObjects.size() > 0) {
			this.getModel().batchCreateNewEntryRow("srcbillsubentity", voucherBuildSchSubObjects.size());
			for (DynamicObject voucherBuildSchSubObject : voucherBuildSchSubObjects) {
				this.Setsrcbillsubentity(voucherBuildSchSubObject, voucherBuildSchSubObject.getInt("seq"));
			}
		}
	}

	private void Setsrcbillsubentity(DynamicObject voucherBuildSchSubObject, int row) {
		this.getModel().setValue("fsourcebill", voucherBuildSchSubObject.get("fsourcebill"), row);
		this.getModel().setValue("funiontype", voucherBuildSchSubObject.get("funiontype"), row);
		this.getModel().setValue("fmatchfieldname", voucherBuildSchSubObject.get("fmatchfieldname"), row);
		this.getModel().setValue("fmatchfieldkey", voucherBuildSchSubObject.get("fmatchfieldkey"), row);
	}

	/**
	 * Deletes by id, makes the default node current, removes the tree node and clears the book
	 * rows. afterDoOperation then rebuilds the tree anyway.
	 */
	private void DeleteScheme(Long schemeId) {
		DeleteServiceHelper.delete(Key_EntityNumber, new QFilter[] { new QFilter("id", "=", schemeId) });
		this.getPageCache().put(CacheKey_CurrSchemeId, SchemeId_Default);

		TreeView tree = (TreeView) this.getView().getControl(Key_TVScheme);
		tree.deleteNode(schemeId.toString());
		// A new node with the default id is built only to tell the tree which node to focus.
		TreeNode defScheme = new TreeNode("0", SchemeId_Default,
				ResManager.loadKDString("缺省方案", "BuildVchSchemePlugin_06", "fi-ai-formplugin"));// 定位到缺省方案
		tree.focusNode(defScheme);

		// 清空方案信息
		this.getModel().deleteEntryData("acctbookentity");
		this.getView().updateView("srcbillsubentity");

		this.getView().showSuccessNotification(
				ResManager.loadKDString("删除成功。", "BuildVchSchemePlugin_08", "fi-ai-formplugin"));
	}

	private boolean checkSaveValidate() {
		// A blank scheme name blocks the save before any entry is checked.
		if (StringUtils.isBlank(this.getModel().getValue("schemename"))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("方案信息中方案名称必录。", "BuildVchSchemePlugin_09", "fi-ai-formplugin"));
			return false;
		}

		DynamicObjectCollection entryObjects = this.getModel().getEntryEntity("acctbookentity");
		// At least one book row must be selected.
		long entrySize = entryObjects.stream().filter(p -> p.getBoolean("fselectedbook")).count();
		if (entrySize == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("选择账簿和来源单据后才可保存方案。",
					"BuildVchSchemePlugin_10", "fi-ai-formplugin"));
			return false;
		} else {
			// Every selected book row must have at least one selected source bill.
			for (DynamicObject entryObject : entryObjects) {
				if (!entryObject.getBoolean("fselectedbook"))
					continue;
				DynamicObjectCollection subEntryObjects = entryObject.getDynamicObjectCollection("srcbillsubentity");
				long subEntrySize = subEntryObjects.stream().filter(p -> p.getBoolean("fselectedbill")).count();
				if (subEntrySize == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("选择账簿和来源单据后才可保存方案。",
							"BuildVchSchemePlugin_10", "fi-ai-formplugin"));
					return false;
				}
			}
		}
		return true;
	}

	private OperationResult invokeOperationService(String entityNumber, String operKey, DynamicObject[] args) {
		// Reads this operation's metadata for the entity and runs it with the operation type
		// stored under "type".
		Map<String, Object> op = EntityMetadataCache.getProvider().getDataEntityOperate(entityNumber, operKey);
		String type = (String) op.get("type");
		return OperationServiceHelper.executeOperate(type, entityNumber, args, OperateOption.create());
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		MessageBoxResult result = event.getResult();
		boolean refresh = false;
		// The id stashed by afterDoOperation. A Yes with a blank entry saves nothing.
		String pageCache = this.getPageCache().get("savescheme");
		if (MessageBoxResult.Yes.equals(result) && StringUtils.isNotBlank(pageCache)) {
			// 0 or -1 creates a new scheme. A positive id overwrites that scheme.
			refresh = this.SaveAsScheme(Long.parseLong(pageCache));
		}
		if (refresh) {
			// Rebuilds the tree so a new or renamed scheme appears, with focus on the id
			// SaveAsScheme cached.
			this.fillSchemeList(false);
		}
	}
}
