/*
 * Runs a dialog for editing an expression over the fields of an entity. Operator buttons, function
 * settings and tree-node clicks append text or braced field keys to fexpression. Each change of
 * fexpression is translated into ftranexpr. OK validates the result and returns it to the opener
 * as JSON. The field tree comes from opener-supplied JSON or is built from the entity named by the
 * "build" and "event" parameters. In the default branch a simple tree is shown at once while a
 * full tree is built on a pool thread into the page cache under "treenodes". Search filters that
 * cached tree, and propertyChanged builds and caches it itself when it is still missing.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.func.FuncSettingHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.excel.FormulaException;
import kd.bos.lang.Lang;
import kd.bos.threads.ThreadPools;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * 凭证生成条件
 */
public class ExpressionEdit extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, SearchEnterListener {


	/**
	 * 表单标识
	 */
	public static final String FormId_Expression = "ai_expression";

	/**
	 * 参数标识
	 */
	public static final String CustParamKey_ExpressionJson = "expression";

	/**
	 * Key of the opener's serialized tree and also the page-cache key holding the full tree JSON;
	 * propertyChanged and search use the literal "treenodes", so the two must stay equal.
	 */
	public static final String CustParamKey_TreeNodes = "treenodes";

	private static final String Key_FDescription = "fdescription";
	private static final String Key_FExpression = "fexpression";

	/**
	 * Field holding the readable translation of fexpression; on OK it also becomes the returned
	 * description.
	 */
	private static final String Key_FTranExpr = "ftranexpr";

	/**
	 * Keeps the opener's original expression JSON, so getExprObj starts from it and carries over
	 * every property this dialog does not edit.
	 */
	private static final String Key_FJson = "fjson";
	private static final String Key_btnOK = "btnok";
	private static final String Key_btnCancel = "btncancel";
	private static final String Key_TreeView = "tv_fields";

	/**
	 * Parameter with the source entity id; when it is blank afterBindData shows no tree at all.
	 */
	public static final String BUILD = "build";

	public static final String IS_HIDE_OPERATION = "isHideOperation";
	/**
	 * An absent parameter counts as true; only an explicit Boolean.FALSE leaves the special nodes
	 * out.
	 */
	public static final String ADD_SPECIAL_NODES = "addSpecialNodes";

	/**
	 * Value is a Base64-serialized set of entry keys, read by getEntryFilterSet.
	 */
	public static final String ENTRY_FILTER_SET = "entryFilterSet";

	public static final String Key_btnFunction = "btnfunction";
	//实体标识
	public static final String CustParamKey_EntityNumber = "entitynumber";
	/**
	 * 函数
	 */
	public static final String CustParamKey_FunctionTypes = "functiontypes";


	@Override
	public void initialize() {
		super.initialize();

		this.addClickListeners(new String[]{Key_btnOK, Key_btnCancel});

		// Every key here other than btnfunction falls through click to clickCompareButton, which
		// maps it to an operator token.
		this.addClickListeners(new String[]{
				"btnadd",
				"btnsubtraction",
				"btnmultiplication",
				"btndivison",
				"btnequal",
				"btnnotequal",
				"btnlessthen",
				"btnmorethen",
				"btnlessequal",
				"btnmoreequal",
				"btnand",
				"btnor",
				"btnleft",
				"btnright",
				"btnfunction"
		});

		TreeView tv = (TreeView)getView().getControl(Key_TreeView);
		tv.addTreeNodeQueryListener(this);
		tv.addTreeNodeClickListener(this);

		// The search box is optional on the form, so the listener is only added when the control
		// exists.
		Search search = (Search) this.getView().getControl("searchfield");
		if (search != null) {
			search.addEnterListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		String str = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_ExpressionJson);

		if (StringUtils.isNotBlank(str)) {
			VchTplExpression exprObj = SerializationUtils.fromJsonString(str, VchTplExpression.class);
			String description = exprObj.getDescription().getLocaleValue();
			String expression = exprObj.getExpression();
			// A blank stored description is rebuilt by translating the expression, and the same
			// text fills both fdescription and ftranexpr.
			if(StringUtils.isBlank(description)){
				description = BuildTree.tranExpression(expression, this.getEntityType());
			}
			this.getModel().setValue(Key_FDescription, description);
			this.getModel().setValue(Key_FTranExpr, description);

			this.getModel().setValue(Key_FExpression,expression);
			this.getModel().setValue(Key_FJson,str);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		Boolean isHideOperation = (Boolean)this.getView().getFormShowParameter().getCustomParam(IS_HIDE_OPERATION);
		if (Boolean.TRUE.equals(isHideOperation)) {
			this.getView().setVisible(false, new String[]{"fs_operation"});
		}

		// 获取树，增加展开编辑
		String id = (String)this.getView().getFormShowParameter().getCustomParam(BUILD);
		if (StringUtils.isBlank(id)) {
			return;
		}
		TreeNode rootNode = null;
		// 优先使用传入的树节点
		String json = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
		// A tree passed by the opener is used as is and also cached, so search works at once
		// without a background build.
		if (StringUtils.isNotBlank(json)) {
			rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
			getPageCache().put(CustParamKey_TreeNodes, SerializationUtils.toJsonString(rootNode));
		} else {
			//动态文本模板
			String srcMainEntityType= (String) this.getView().getFormShowParameter().getCustomParam("srcMainEntityType");
			MainEntityType srcMainET = this.getEntityType();
			// For "expressionForMatch" the full tree is built synchronously and cached, so no
			// background build is started.
			if ("expressionForMatch".equals(srcMainEntityType)){
				rootNode = BuildTree.buildTree(srcMainET, "fexplanation", ExpressionType.DynamicText, false, null, false);
				getPageCache().put(CustParamKey_TreeNodes, SerializationUtils.toJsonString(rootNode));
			}else {

				// 封装参数，供多线程使用
				Set<String> entrySet = getEntryFilterSet();
				boolean addSpecialNodes = !Boolean.FALSE.equals(this.getView().getFormShowParameter().getCustomParam(ADD_SPECIAL_NODES));

				Set<String> finalEntrySet = entrySet;
				// Until this pool task finishes the cache has no "treenodes" entry: search does
				// nothing and propertyChanged builds the tree on the request thread instead.
				ThreadPools.executeOnce("expressionEditGetTree", () -> {
					TreeNode buildTree = BuildTree.buildTree(this.getEntityType(), "fexplanation", ExpressionType.DynamicText, true, null, false, finalEntrySet);
					this.getPageCache().put(CustParamKey_TreeNodes, SerializationUtils.toJsonString(buildTree));
				});

				// The lightweight tree is what the user sees first; deeper levels arrive through
				// queryTreeNodeChildren as nodes are expanded.
				rootNode = BuildTree.buildSimpleTree(srcMainET, "fexplanation", ExpressionType.DynamicText, true, null, false, entrySet, addSpecialNodes);
			}
		}
		TreeView tree = (TreeView)getView().getControl(Key_TreeView);
		tree.addNode(rootNode);
		tree.expand(rootNode.getId());
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control)evt.getSource();

		// OK validates the edited object against the button key, entity number and the cached
		// value from the form parameters. On success it returns the serialized VchReturnData,
		// drops the cached tree and closes. On failure it only shows a tip when a message exists,
		// otherwise the dialog just stays open.
		if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
			VchTplExpression exprObj = this.getExprObj();
			String currentFormId = (String)this.getView().getFormShowParameter().getCustomParam("ai_button_key");
			String entitynumber=(String)this.getView().getFormShowParameter().getCustomParam("entitynumber");
			String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(getView());
			VchReturnData returnData = EntityFieldUtil.validateDiffEntry(exprObj,currentFormId,entitynumber,cacheValue);
			if (returnData.isStatus()) {
				this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
				getPageCache().remove(CustParamKey_TreeNodes);
				this.getView().close();
			}else if(!returnData.isStatus()&& StringUtils.isNotEmpty(returnData.getMessage())){
				this.getView().showTipNotification(returnData.getMessage());
			}
		} else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
			getPageCache().remove(CustParamKey_TreeNodes);
			this.getView().close();
		} else if (StringUtils.equalsIgnoreCase(ctlSource.getKey(), Key_btnFunction)) {
			showFuncSetting();
		} else {
			// Any other registered key is treated as an operator button; unknown keys append
			// nothing.
			this.clickCompareButton(ctlSource.getKey());
		}
	}



	@Override
	public void treeNodeClick(TreeNodeEvent arg0) {
		String expression = (String)this.getModel().getValue(Key_FExpression);
		// Braces are stripped and the id split on '#', and only the last segment is appended in
		// braces, e.g. node id "{entry}#{amount}" gives split ["entry","amount"] and appends
		// "{amount}".
		String[] split = arg0.getNodeId().toString().replace("{","").replace("}","").split("#");
		expression = expression + "{"+split[split.length-1]+"}";
		this.getModel().setValue(Key_FExpression,expression);
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent e) {

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Only the function-setting dialog's callback is handled, and an empty return leaves the
		// expression unchanged.
		if (StringUtils.equals(closedCallBackEvent.getActionId(), Key_btnFunction)){
			if(StringUtils.isBlank(closedCallBackEvent.getReturnData())) {
				return;
			}
			receiveFuncSetting((String) closedCallBackEvent.getReturnData());
		}
	}

	/**
	 * Starts from the stored JSON, or from a new Condition-type object when there is none. It then
	 * overwrites expression, translation and description with the current field values.
	 */
	private VchTplExpression getExprObj() {
		String oldJson = (String)this.getModel().getValue(Key_FJson);
		VchTplExpression exprObj;
		if (StringUtils.isBlank(oldJson)) {
			exprObj = new VchTplExpression();
			exprObj.setExprType(ExpressionType.Condition);
		} else {
			exprObj = SerializationUtils.fromJsonString(oldJson, VchTplExpression.class);
		}

		String expression = (String)this.getModel().getValue("fexpression");
		exprObj.setExpression(expression);

		String tranExpr = (String)this.getModel().getValue(Key_FTranExpr);
		exprObj.setExprTran(tranExpr);
		// The description is replaced by the translated text under the current language, so a
		// description passed in by the opener is not kept.
		exprObj.setDescription(new LocaleString(Lang.get().toString(), tranExpr));

		return exprObj;
	}

	/**
	 * Tokens are appended with no spacing, e.g. "{amount}" followed by btnmoreequal gives
	 * "{amount}>="; note btnnotequal yields "<>" while btnequal yields "==".
	 */
	private void clickCompareButton(String compareKey){
		String compareValue = "";
		switch (compareKey){
			case "btnadd":compareValue="+";break;
			case "btnsubtraction":compareValue="-";break;
			case "btnmultiplication":compareValue="*";break;
			case "btndivison":compareValue="/";break;
			case "btnequal":compareValue="==";break;
			case "btnnotequal":compareValue="<>";break;
			case "btnlessthen":compareValue="<";break;
			case "btnmorethen":compareValue=">";break;
			case "btnlessequal":compareValue="<=";break;
			case "btnmoreequal":compareValue=">=";break;
			case "btnand":compareValue="and";break;
			case "btnor":compareValue="or";break;
			case "btnleft":compareValue="(";break;
			case "btnright":compareValue=")";break;
			default:
				break;
		}

		if(!StringUtils.isBlank(compareValue)){
			String expression = (String)this.getModel().getValue("fexpression");
			expression = expression + compareValue;
			this.getModel().setValue("fexpression", expression);
		}

	}

	/** The entries the opener lets the tree show (custom parameter ENTRY_FILTER_SET); null for all. */
	private Set<String> getEntryFilterSet() {
		String entrySetStr = (String) this.getView().getFormShowParameter().getCustomParam(ENTRY_FILTER_SET);
		// An empty parameter yields null, which BuildTree receives as the entry filter.
		return StringUtils.isNotEmpty(entrySetStr) ? (Set<String>) SerializationUtils.deSerializeFromBase64(entrySetStr) : null;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		if (e.getProperty().getName().equalsIgnoreCase("fexpression")) {
			String expression = (String)this.getModel().getValue("fexpression");
			String tranExpr = "";
			try {
				String json = this.getPageCache().get("treenodes");
				MainEntityType etp = this.getEntityType();
				// Also fills the cache when the background build has not finished, so later
				// searches have a tree; the translation itself uses only the expression and entity
				// type.
				if (null == json) {
					TreeNode buildTree = BuildTree.buildTree(etp, "fexplanation", ExpressionType.DynamicText, true, null, false, getEntryFilterSet());
					json = SerializationUtils.toJsonString(buildTree);
					this.getPageCache().put("treenodes", json);
				}

				tranExpr = BuildTree.tranExpression(expression, etp);
			} catch (FormulaException exp) {
				tranExpr = exp.getMessage();
			} catch (Throwable exp) {
				tranExpr = ResManager.loadKDString("表达式语法解析出错，自动翻译失败。","ExpressionEdit_0", "fi-ai-formplugin",new Object[0]);
			}

			this.getModel().setValue(Key_FTranExpr, tranExpr);
		}
	}

	/**
	 * 打开设置界面
	 */
	private void showFuncSetting() {
		// Function list XML comes from the opener, else from the page cache, else from
		// FunctionTypes.get(), which is serialized and cached so later opens skip that step.
		String funcsXML = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_FunctionTypes);
		if (StringUtils.isBlank(funcsXML)) {
			funcsXML = this.getPageCache().get(CustParamKey_FunctionTypes);
			if (StringUtils.isBlank(funcsXML)) {
				FunctionTypes functionTypes = FunctionTypes.get();
				funcsXML = FunctionTypes.serializeToXML(functionTypes);
				this.getPageCache().put(CustParamKey_FunctionTypes, funcsXML);
			}
		}

		String jsonNode = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
		// Without an opener-supplied tree a Formula-type tree is built each time, because this one
		// is not cached.
		if (StringUtils.isBlank(jsonNode)) {
			TreeNode rootNode = BuildTree.buildTree(this.getEntityType(), "fexplanation", ExpressionType.Formula, true, null, false);
			jsonNode = SerializationUtils.toJsonString(rootNode);
		}

		String entityNumber =(String)this.getView().getFormShowParameter().getCustomParam(ExpressionEdit.CustParamKey_EntityNumber);
		// The action id Key_btnFunction is what closedCallBack matches to route the chosen
		// function back here.
		CloseCallBack closeCallBack = new CloseCallBack(this, Key_btnFunction);
		FuncSettingHelper.show(funcsXML, entityNumber, jsonNode, null, this.getView(), closeCallBack);
	}

	/**
	 * 接收函数设置界面
	 * @param funcSetting 函数
	 */
	private void receiveFuncSetting(String funcSetting) {
		// The returned function text is wrapped in braces like a field key before being passed to
		// insertExpression for fexpression.
		FormulaEditHelper.insertExpression(this.getView(), Key_btnFunction, Key_FExpression, "{" + funcSetting + "}");
	}

	@Override
	public void search(SearchEnterEvent evt) {
		Search search = (Search) evt.getSource();
		String json = getPageCache().get("treenodes");
		// Only searchfield with a cached tree is handled; the tree is rebuilt from JSON on each
		// search, so filtering never changes the cached copy.
		if (StringUtils.equals("searchfield", search.getKey()) && StringUtils.isNotBlank(json)) {
			String searchText = evt.getText();
			TreeNode rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
			TreeView tree = (TreeView)getView().getControl(Key_TreeView);
			tree.updateNode(BuildTree.searchTree(searchText, rootNode));
		}
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent arg0) {
		TreeView treeView = (TreeView)arg0.getSource();
		String nodeId = (String)arg0.getNodeId();

		// Lazy loading: children of the expanded node id are built on demand and added under it.
		List<TreeNode> treeNodes = BuildTree.buildSimpleLevelTree(getEntityType(), "fexplanation", ExpressionType.DynamicText, true, null, false, nodeId);
		treeView.addNodes(treeNodes);
	}

	/**
	 * Resolved from the "event" and "build" parameters on every call, including from the
	 * background tree task, rather than being stored.
	 */
	private MainEntityType getEntityType() {
		String id = (String)this.getView().getFormShowParameter().getCustomParam(BUILD);
		String isEvent = (String)this.getView().getFormShowParameter().getCustomParam("event");
		 MainEntityType srcMainET = BuildTree.getMainType(isEvent, id);
		 return srcMainET;
	}

}
