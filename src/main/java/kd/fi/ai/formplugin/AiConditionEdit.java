/*
 * Edits a condition made of a filter-grid range plus a formula expression over an entity's fields.
 * The filter grid is set up when data is created and bound. The expression tab is set up the first
 * time it is selected: it loads the saved expression, shows a lazily expanded field tree and
 * starts a background build of the full tree. That full tree is cached under "treenodes" and is
 * read by search and the function dialog. The readChild and inCludeId page-cache flags keep the
 * lazy tree and the full tree the same shape. OK checks and translates the formula, validates it
 * against the entries and returns JSON to the parent.
 */
package kd.fi.ai.formplugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.func.FuncSettingHelper;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.threads.ThreadPools;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.formplugin.botp.ConditionEdit;
import kd.fi.ai.formplugin.botp.FormulaEditHelper;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.DapEntityTypeUtil;
import kd.fi.ai.util.EntityFieldUtil;

public class AiConditionEdit extends ConditionEdit implements TreeNodeQueryListener,SearchEnterListener,TabSelectListener {
	public static final String TREE_VIEW_ROOT_VISIBLE = "treeViewRootVisible"; // 树形控件根节点是否显示
	private static final String BUILD = "build";						// 构建参数
	/**
	 * Page-cache keys read by getBuildTreeParam. Only putBuildTreeParams writes them, and it only
	 * ever writes "false".
	 */
	private static final String READ_CHILD    = "readChild";			// 是否建立下级分录类数据	
	private static final String INCLUDE_ID    = "inCludeId";			// 是否包含ID字段
	private static final String FALSE = "false";
	private static final String FDATASCOPEDESC = "fdatascopedesc";
	private static final String SEARCHFIELD = "searchfield";			// 搜索框标识 
	
	@Override  
	public void initialize() {
		super.initialize();
		TreeView tv = this.getView().getControl("tv_fields");
		// Lets queryTreeNodeChildren load child nodes when a field-tree node is expanded.
		tv.addTreeNodeQueryListener(this); // 增加字段树节点展开监听
		Search search =this.getView().getControl(SEARCHFIELD);//查询树字段
		// The search box may be absent from the form, so its listener is added only when the
		// control exists.
		if(search!=null) search.addEnterListener(this);// 添加搜索监听
		Tab tabCondition = this.getView().getControl("tabap_condition"); //选项卡标签
		// Tab selection drives the one-time setup of the expression tab in tabSelected.
		tabCondition.addTabSelectListener(this); // 绑定标签监听
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {	
		String id = (String) this.getView().getFormShowParameter().getCustomParam(BUILD);
		// Without the "build" parameter the form is left unconfigured; afterBindData uses the same
		// guard.
		if (StringUtils.isBlank(id))return;
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Only a Boolean true under "hideExpression" removes the expression tab page.
		if(customParams.containsKey("hideExpression") && (Boolean)customParams.get("hideExpression") == true) {
			Tab tab = this.getControl("tabap_condition");
			tab.deleteControls(new String[] {"tabpageap_expression"});//删除表达式选项卡
		}
		
		String entityNumber= (String)customParams.get("entitynumber");
		boolean isevent = customParams.containsKey("isevent") ? (Boolean)customParams.get("isevent") : false;
		List<Map<String, Object>> filterColumns = (List<Map<String, Object>>) customParams.get("filterColumns");
		// Columns passed in by the caller are used as they are. Otherwise they come from the
		// entity: for events, entitynumber holds a numeric id parsed with Long.valueOf; otherwise
		// it is looked up as an entity number in the metadata cache.
		if(filterColumns == null && StringUtils.isNotBlank(entityNumber)) {
			MainEntityType entityType = null;
			if(isevent) {
				entityType = AiEventMetaUtil.getEntityType(Long.valueOf(entityNumber));
			}else {
				entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			}
			filterColumns = DapEntityTypeUtil.getFilterColumnsAll(entityType);
		}
		if(filterColumns!=null) {
			FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
			filterGrid.setFilterColumns(filterColumns);;
			// Event grids get no entity number here; they receive their type through the
			// getEntityType event handler below.
			if(!isevent)filterGrid.setEntityNumber(entityNumber);
		}
	}
	
	private MainEntityType getEntityType() {
		// Resolved again on every call from the "build" and "event" parameters through
		// BuildTree.getMainType, so tree expansion and expression translation share the same
		// source type.
		String id = (String) this.getView().getFormShowParameter().getCustomParam(BUILD);
		String isEvent = (String)this.getView().getFormShowParameter().getCustomParam("event"); 
		MainEntityType srcMainET = BuildTree.getMainType(isEvent, id);
		return srcMainET;
	}
		
	/**
	 * 读取构建树参数，未设置时默认为true
	 */
	private boolean getBuildTreeParam(String param) {    	
		// An unset value gives true, the text "false" gives false, and any other text, such as
		// "true", also gives true.
		String value = this.getPageCache().get(param);
		if(StringUtils.isEmpty(value)) return true;
		if(FALSE.equals(value)) return false;		
		return true;
	}
	
	private TreeNode getTreeNode() {
		// Uses the same arguments as queryTreeNodeChildren, so the root and the nodes expanded
		// later follow the same cached flags.
		TreeNode rootNode = BuildTree.buildSimpleTree(
				this.getEntityType(),
				FDATASCOPEDESC,
				ExpressionType.Condition,
				this.getBuildTreeParam(READ_CHILD),
				null,
				this.getBuildTreeParam(INCLUDE_ID)
				);
		return rootNode;
	}	
	
	@Override
	public void click(EventObject evt) {
		try {
	    	IDataModel model = this.getModel();
	    	MainEntityType type = this.getModel().getDataEntityType();
	    	// For a model bound to any entity other than ai_condition, the mainEntityType field
	    	// declared in the model's superclass is set to null by reflection. If that field does
	    	// not exist, the exception is caught below and shown as an error.
	    	if(!(type.getName().equals("ai_condition"))) {
	    		// 非ai_condition实体时清空模型中的mainEntityType
				Field field=model.getClass().getSuperclass().getDeclaredField("mainEntityType");
				ReflectionUtils.makeAccessible(field);
				field.set(model, null);    	 
	    	}
	    	
			Control ctlSource = (Control)evt.getSource();
			// 以下为确定按钮处理
			if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
				// The OK button is handled entirely by checkOutEntry and never reaches
				// super.click.
				checkOutEntry();			
			}			
			else{
				// 用于传递公式函数树
				this.getView().getFormShowParameter().setCustomParam("treenodes", this.getPageCache().get ("treenodes"));
				// 其余按钮交由父类处理
				super.click(evt);
			}
		} catch (Throwable e) { // 出错时显示错误信息
			// Any failure, including the reflection step above, is shown as a notification instead
			// of being thrown.
			this.getView().showErrorNotification(e.getMessage());
		}
	} 	
	@Override
	public void afterBindData(EventObject e) {
		String id = (String) this.getView().getFormShowParameter().getCustomParam(BUILD);
		if (StringUtils.isBlank(id))return;
		String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
		if(StringUtils.isNotBlank(conditonJson)) {
			// The "formula" parameter holds a serialized CRCondition. Only its filter part is
			// restored here; the expression is loaded when the expression tab is first selected.
			CRCondition conditionObj = (CRCondition)SerializationUtils.fromJsonString(conditonJson, CRCondition.class);
			FilterCondition filterCondition =conditionObj.getFilterCondition();
			if(filterCondition!=null) {
				FilterGrid filterGrid = (FilterGrid) this.getView().getControl("ffiltergrid");
				filterGrid.SetValue(filterCondition);
			}
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (e.getProperty().getName() .equalsIgnoreCase("fexpression")) {
			String expression =(String) this.getModel().getValue("fexpression");
			// A cleared expression also clears the translation and the description, and skips
			// translation.
			if (StringUtils.isBlank(expression)) {
				this.getModel().setValue("ftranexpr", "");
				this.getModel().setValue("fdescription", "");
				return;
			}
			String tranExpr;
			try {
				tranExpr = BuildTree.tranExpression(expression, getEntityType()); 
			} catch (FormulaException exp) {
				// A syntax error puts the engine's message in the translation field. Any other
				// failure puts a generic localized message there, so editing the expression never
				// throws.
				tranExpr = exp.getMessage();
			} catch (Throwable exp) {
				tranExpr =ResManager.loadKDString("表达式语法解析出错，自动翻译失败。", "AiConditionEdit_2", "fi-ai-formplugin",new Object[0]);
			}
			this.getModel().setValue("ftranexpr", tranExpr);
		}
	}
	
	@Override
	public void treeNodeClick(final TreeNodeEvent e) {
		// [分录实体标识#分录标识#字段标识#...#字段名称标识]
		String nodeID = e.getNodeId().toString();  
		// Braces are stripped and the last '#' segment is inserted. For example,
		// "{entryentity#material#number}" splits into three parts and "number" is inserted.
		String[] split = nodeID.replace("{", "").replace("}", "").split("#");
		String expression = split[split.length-1];
		FormulaEditHelper.insertExpression(this.getView(),"tv_fields","fexpression" , expression);
	}
	
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {//为过滤器提供新的实体类型
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String entityNumber= (String)customParams.get("entitynumber");
		// A missing "isevent" key counts as false here.
		boolean isevent = customParams.containsKey("isevent") && (Boolean) customParams.get("isevent");
		if(isevent) {
			// Only a request from FilterGrid.getMainEntityType gets the event entity type. Stack
			// frames 1 to 9 are scanned for a frame whose text starts with that method name; all
			// other callers keep the default type.
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			for(int i = 1; i < 10; i++) {
				if(stackTrace[i].toString().indexOf("kd.bos.form.control.FilterGrid.getMainEntityType") == 0) {
					MainEntityType newEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(entityNumber));
					e.setNewEntityType(newEntityType);
					return;
				}
			}
		}
	}
	
	private void checkOutEntry() {
		String conditonJson = "";
		
		CRFormula formulaObj = deserialize(conditonJson);
		getFormulaObj(formulaObj)	;
		
		try {
			if (StringUtils.isNotBlank(formulaObj.getExpression())) {
				// extractVariables is used as a syntax check: a malformed expression throws and is
				// caught below. A blank expression skips the check.
				FormulaEngine.extractVariables(formulaObj.getExpression());		
			} 
			String tranExpr = tranFormula(formulaObj);
			formulaObj.setExprTran(tranExpr);
		} catch (FormulaException exp) {
			// The cause's message is shown when there is one, otherwise the exception's own
			// message. Returning here keeps the dialog open.
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式语法错误：“%s”。", "AiConditionEdit_0","fi-ai-formplugin", new Object[0]),
					exp.getCause() != null ?exp.getCause().getMessage():exp.getMessage()));
			return;
		} catch (Throwable exp) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式语法错误：“%s”。", "AiConditionEdit_0","fi-ai-formplugin", new Object[0]),
					exp.getMessage()));
			return;
		}
		// 校验分录设置
		String currentFormId = (String)this.getView().getFormShowParameter().getCustomParam("ai_button_key");
		String entitynumber = (String)this.getView().getFormShowParameter().getCustomParam("entitynumber");
		
		java.lang.String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
		// If the status is true, the serialized VchReturnData goes to the parent, the cached tree
		// is removed and the form closes. If the status is false, the message is shown as a tip
		// when present; with no message nothing happens and the dialog stays open.
		VchReturnData returnData = EntityFieldUtil.validateDiffEntry(formulaObj, currentFormId, entitynumber, cacheValue);
		if (returnData.isStatus()) {
			this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
			this.getPageCache().remove("treenodes");
			this.getView().close();
		} else if(!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())){
			getView().showTipNotification(returnData.getMessage());
		}		
	}
	
	@Override
	protected String tranFormula(CRFormula formulaObj) {
		String entityNumber= (String)this.getView().getFormShowParameter().getCustomParam("entitynumber");
		MainEntityType mainType = null;
		// Without entitynumber the expression is translated with a null type, and the filter range
		// is left out of the text.
		if (StringUtils.isBlank(entityNumber))return BuildTree.tranExpression(formulaObj.getExpression(), mainType);; 
		
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		boolean isevent = customParams.containsKey("isevent") ? (Boolean)customParams.get("isevent") : false;
		if(isevent) {
			mainType = AiEventMetaUtil.getEntityType(Long.valueOf(entityNumber));
		}else {
			mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		}
		
		String tranExpr = BuildTree.tranExpression(formulaObj.getExpression(), mainType);
		// The cast requires formulaObj to be a CRCondition.
		FilterCondition filterCondition = ((CRCondition)formulaObj).getFilterCondition();
		if(filterCondition!=null&&filterCondition.getFilterRow().size()>0) {//生成过滤范围
			FilterBuilder filterBuilder = new  FilterBuilder(mainType, filterCondition);
			String[] scripts = filterBuilder.buildFilterScript();
			List<String> descs =new ArrayList<String>();
			// Element 1 of buildFilterScript is used as the readable filter text. With filter text
			// A and translation B, the result is A, then the localized conjunction, then B; a
			// blank part is dropped, so only the other remains.
			if (StringUtils.isNotBlank(scripts[1])) descs.add(scripts[1]);
			if (StringUtils.isNotBlank(tranExpr)) descs.add(tranExpr);
			tranExpr=StringUtils.join(descs.toArray(), ResManager.loadKDString("且", "AiConditionEdit_3", "fi-ai-formplugin",new Object[0]));
		} 
		return tranExpr;
	}
	
	public void search(SearchEnterEvent evt) {
		Search search = (Search) evt.getSource();
		// The full tree exists only after buildTreeNodes has stored it. Before that, or after OK
		// has removed it, the search does nothing.
		String json = this.getPageCache().get("treenodes");
		// 搜索字段树
		if (StringUtils.equals(SEARCHFIELD, search.getKey()) && StringUtils.isNotBlank(json)) {
			String searchText = evt.getText();
			TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(json, TreeNode.class);
			TreeView tree = this.getView().getControl("tv_fields");
			tree.updateNode(BuildTree.searchTree(searchText, rootNode));
		}
	}
	
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		TreeView treeView = (TreeView)e.getSource();
		String nodeId = (String)e.getNodeId();
		// Builds only the children of the expanded node, using the same flags as getTreeNode, and
		// appends them.
		List<TreeNode> treeNodes =BuildTree.buildSimpleLevelTree(
				this.getEntityType(),
				FDATASCOPEDESC,
				ExpressionType.Condition,
				this.getBuildTreeParam(AiConditionEdit.READ_CHILD),
				null,
				this.getBuildTreeParam(AiConditionEdit.INCLUDE_ID),
				nodeId
				);
		treeView.addNodes(treeNodes);

	}
	
	// 选项卡栏切换时触发
	public void tabSelected(TabSelectEvent e) {
		String key = e.getTabKey();
		// 如果是表达式选项卡，则进行初始化
		if ("tabpageap_expression".equalsIgnoreCase(key)) {
			// This flag makes the setup run once per page; later switches to the tab return here.
			if (this.getPageCache().get("tabpageap_expression_inited") != null)return;
			MainEntityType srcMainET = this.getEntityType();
			// The flags must be in the cache before getTreeNode reads them below.
			putBuildTreeParams();
			if(this.getPageCache().get("treenodes") == null) {
				// The full tree is built off the request thread only when it is not yet cached.
				// The request context is carried over so the result can reach the page cache and
				// the form parameters.
				ThreadPools.executeOnceIncludeRequestContext("AiConditionEdit.buildTree", () -> buildTreeNodes(srcMainET));
			}
			
			String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
			CRFormula formulaObj = deserialize(conditonJson);			
			this.getModel().setValue("fexpression", formulaObj.getExpression());
			// The translation uses the type from the build parameters, whereas tranFormula
			// resolves it from entitynumber.
			String tranExpr = BuildTree.tranExpression(formulaObj.getExpression(),srcMainET);
			this.getModel().setValue("ftranexpr", tranExpr);
			this.getModel().setValue("fdescription", formulaObj.getDescription());		

			TreeNode treeNode = getTreeNode();
			TreeView treeView = (TreeView)this.getControl("tv_fields");
			treeView.addNode(treeNode);
			Boolean rootVisible = (Boolean)this.getView().getFormShowParameter().getCustomParam(AiConditionEdit.TREE_VIEW_ROOT_VISIBLE);
			// Root visibility is changed only when the caller passed a value for it.
			if (rootVisible!=null) treeView.setRootVisible(rootVisible);
			this.getPageCache().put("tabpageap_expression_inited", "true");
		}
	}

	
	/**
	 * 按 srcMainEntityType 写入构建树参数（buildTreeNodes 按同一参数选择树的形状）
	 */
	private void putBuildTreeParams() {
		String srcMainEntityType = (String)this.getView().getFormShowParameter().getCustomParam("srcMainEntityType");
		// For example, "dateHead" sets only readChild to false, so inCludeId still reads true.
		// "dateBody" writes nothing, so both flags read true. Any other value, including a missing
		// one, sets only inCludeId to false.
		if("expireDateSetHead".equals(srcMainEntityType)) {
			this.getPageCache().put(AiConditionEdit.READ_CHILD, FALSE);
			this.getPageCache().put(AiConditionEdit.INCLUDE_ID, FALSE);
		}else if("dateHead".equals(srcMainEntityType)) {
			this.getPageCache().put(AiConditionEdit.READ_CHILD, FALSE);
		}else if(!"dateBody".equals(srcMainEntityType)) {
			this.getPageCache().put(AiConditionEdit.INCLUDE_ID, FALSE);
		}
	}

	/**
	 * Chooses the tree shape from "srcMainEntityType". expireDateSetHead has no child entries and
	 * no id, dateHead has ids but no child entries, dateBody has both, and anything else has child
	 * entries but no id. putBuildTreeParams writes the flags that make the lazy tree match.
	 */
	private void buildTreeNodes(MainEntityType srcMainET) {
		String srcMainEntityType = (String)this.getView().getFormShowParameter().getCustomParam("srcMainEntityType");
		TreeNode rootNode =new TreeNode();
		// Writes the flags again, so the lazy tree matches even when called from showFuncSetting
		// before the tab was ever selected.
		putBuildTreeParams();
		if("expireDateSetHead".equals(srcMainEntityType)) { // 超期设置
			rootNode = BuildTree.buildTree(srcMainET, FDATASCOPEDESC, ExpressionType.Condition, false,null,false);
		}else if("dateHead".equals(srcMainEntityType)) { // 日期设置
			rootNode = BuildTree.buildTree(srcMainET, FDATASCOPEDESC, ExpressionType.Condition, false,null,true);
		}else if("dateBody".equals(srcMainEntityType)) { // 日期设置
			rootNode = BuildTree.buildTree(srcMainET, FDATASCOPEDESC, ExpressionType.Condition, true,null,true);
		}else {
			rootNode = BuildTree.buildTree(srcMainET, FDATASCOPEDESC, ExpressionType.Condition, true,null,false);
		}
		String jsonNode = SerializationUtils.toJsonString(rootNode);
		// Stored in two places: the form parameter, which showFuncSetting reads, and the page
		// cache, which search, tabSelected and click read.
		this.getView().getFormShowParameter().setCustomParam("treenodes", jsonNode);
		this.getPageCache().put("treenodes", jsonNode);
	}
	
	@Override
	//显示函数设置
	protected void showFuncSetting() {
		// The function XML comes from the caller's parameter first, then the page cache. Otherwise
		// it is serialized from FunctionTypes.get() and cached for later opens.
		String funcsXML = (String)this.getView().getFormShowParameter().getCustomParam("functiontypes");
		if (StringUtils.isBlank(funcsXML)) {
			funcsXML = this.getPageCache().get("functiontypes");
			if (StringUtils.isBlank(funcsXML)) {
				FunctionTypes functionTypes = FunctionTypes.get();
				funcsXML = FunctionTypes.serializeToXML(functionTypes);
				this.getPageCache().put("functiontypes", funcsXML);
			}
		}
		
		String jsonNode = (String)this.getView().getFormShowParameter().getCustomParam("treenodes");
		// If the background build has not yet stored the tree, it is built on this thread so the
		// function dialog always receives it.
		if(jsonNode==null) {
			buildTreeNodes(this.getEntityType());
			jsonNode = (String)this.getView().getFormShowParameter().getCustomParam("treenodes");
		}
		
		String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entitynumber");		
		// The function dialog's close result comes back under the key "btnfunction".
		CloseCallBack closeCallBack = new CloseCallBack(this, "btnfunction");
		FuncSettingHelper.show(funcsXML, entityNumber, jsonNode, null, this.getView(), closeCallBack);
	}
	
}
