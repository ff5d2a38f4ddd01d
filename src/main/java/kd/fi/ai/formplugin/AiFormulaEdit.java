/*
 * Drives a formula editor dialog, filling its field tree, expression, translation and description
 * from custom parameters passed by the opening form. afterBindData picks the tree options from the
 * srcMainEntityType parameter and shows a tree. It also stores the JSON of a full tree under the
 * page-cache key treenodes, either at once or from a background task. Search and expression
 * translation read that cached JSON, and expanding a node builds its children on demand. The
 * readChild and inCludeId page-cache flags are written before a tree is built, and later rebuilds
 * read them back so every event uses the same options.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.lang.Lang;
import kd.bos.threads.ThreadPools;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.EntityFieldUtil;

public class AiFormulaEdit extends FormulaEdit implements TreeNodeQueryListener, SearchEnterListener {

	/**
	 * Key of the custom parameter whose value both enables tree building and is passed as the id
	 * to BuildTree.getMainType.
	 */
	private static final String BUILD = "build";
	/**
	 * Page-cache flag keys: a stored "false" turns the option off, and any other or missing value
	 * leaves it on (see getBuildTreeParam).
	 */
	private static final String READ_CHILD = "readChild";
	private static final String INCLUDE_ID = "inCludeId";
	private static final String FALSE = "false";
	private static final String EXPRESSION = "expression";
  
    @Override
    public void initialize() {
        super.initialize();
        // 添加查询事件监听
        TreeView tv = (TreeView) getView().getControl("tv_fields");
        // Lets queryTreeNodeChildren supply the children when a node of tv_fields is expanded.
        tv.addTreeNodeQueryListener(this);
        Search search = (Search) this.getView().getControl("searchfield");
        // The search box may be absent from the layout, so the listener is attached only when the
        // control exists.
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The formula arrives as the JSON of a CRFormula, and a blank value leaves the new form
        // empty.
        String formulaJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
        if (StringUtils.isNotBlank(formulaJson)) {
            CRFormula formula = (CRFormula) SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
            String expression = formula.getExpression();
            this.getModel().setValue("fexpression", expression);
            // Translation needs the entity resolved from the build and event parameters, while
            // fexpression keeps the untranslated text.
            String exprTran = BuildTree.tranExpression(expression, getEntityType());
            this.getModel().setValue("fdescription", formula.getDescription());
            this.getModel().setValue("ftranexpr", exprTran);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
    	String id = (String) this.getView().getFormShowParameter().getCustomParam(BUILD);
    	// Without a build parameter no entity can be resolved, so the tree stays empty.
    	if (StringUtils.isBlank(id)) {
    		return;
    	}
        MainEntityType srcMainET = getEntityType();
        String srcMainEntityType = (String) this.getView().getFormShowParameter().getCustomParam("srcMainEntityType");
        TreeNode rootNode = new TreeNode();
        // Each source form chooses its own arguments: whether entry (body) fields are read, which
        // property class filters the fields, and the remaining flags. The first branches build and
        // cache the full tree synchronously.
        if ("dateHead".equals(srcMainEntityType)) {
            // 只构建日期字段（日期，日期时间）,不构建表体
            rootNode = BuildTree.buildTree(srcMainET, "expression", ExpressionType.Formula, false, DateTimeProp.class, true);
            this.getPageCache().put("treenodes", SerializationUtils.toJsonString(rootNode));
        } else if ("dateBody".equals(srcMainEntityType)) {
            // 只构建日期字段（日期，日期时间）,构建表体
            rootNode = BuildTree.buildTree(srcMainET, "expression", ExpressionType.Formula, true, DateTimeProp.class, true);
            this.getPageCache().put("treenodes", SerializationUtils.toJsonString(rootNode));
        } else if ("VchTemplateRateEdit".equals(srcMainEntityType)) {
            rootNode = BuildTree.buildTree(srcMainET, "expression", ExpressionType.Formula, true, DecimalProp.class, false);
            this.getPageCache().put("treenodes", SerializationUtils.toJsonString(rootNode));
        } else if("VchCreatorEdit".equals(srcMainEntityType)){
            // Only readChild is switched off here. getTreeNode reads the flags back from the page
            // cache, so they must be stored before the call.
            this.getPageCache().put(READ_CHILD, FALSE);
            rootNode = getTreeNode(srcMainET);
        } else if("VchReCommonFieldPlugin".equals(srcMainEntityType)){
			// Both flags are off, so neither entry children nor ids are requested.
			this.getPageCache().put(READ_CHILD, FALSE);
			this.getPageCache().put(INCLUDE_ID, FALSE);
        	rootNode = getTreeNode(srcMainET);
        } else if ("formulaForm".equals(srcMainEntityType)) {
            // Same options as the rate editor, but flocalamount is passed as the second argument
            // in place of expression.
            rootNode = BuildTree.buildTree(srcMainET, "flocalamount", ExpressionType.Formula,true,  DecimalProp.class, false);
            this.getPageCache().put("treenodes", SerializationUtils.toJsonString(rootNode));
        } else if ("AiStandardeventEdit".equals(srcMainEntityType)) {
            rootNode = BuildTree.buildTree(srcMainET, "expression", ExpressionType.Formula, true, null, true,false);
            this.getPageCache().put("treenodes", SerializationUtils.toJsonString(rootNode));
        }else if ("FahReferenceFieldEdit".equals(srcMainEntityType)) {
            // The entry filter arrives as a Base64-serialized set. When it is absent, null goes to
            // both builders.
            String entrySetStr = (String) this.getView().getFormShowParameter().getCustomParam("entryFilterSet");
            Set<String> entrySet = null;
            if (StringUtils.isNotEmpty(entrySetStr)){
                entrySet = (Set<String>) SerializationUtils.deSerializeFromBase64(entrySetStr);
            }
            // The cached full tree is built with the same entrySet as the displayed tree, so search
            // shows only the entries the tree shows.
            Set<String> finalEntrySet = entrySet;
            // The full tree lands in the page cache only when this task finishes, and until then
            // search finds no JSON and does nothing. The quick simple tree is shown meanwhile.
            ThreadPools.executeOnce("expressionEditGetTree",()->{
                TreeNode buildTree = BuildTree.buildTree(srcMainET, EXPRESSION, ExpressionType.Formula, true,
                    null,false,finalEntrySet);
                this.getPageCache().put("treenodes", SerializationUtils.toJsonString(buildTree));
            });
            rootNode = BuildTree.buildSimpleTree(srcMainET, "expression", ExpressionType.Formula, true, null,false,entrySet,false);
        }else {
			// Any other or missing source uses the flags as they stand, and both are true unless
			// set earlier in the page cache.
			rootNode = getTreeNode(srcMainET);
		}
        TreeView tree = (TreeView) this.getView().getControl("tv_fields");
        tree.addNode(rootNode);
    }

	/**
	 * 获取 entityTypeMeta
	 */
	private MainEntityType getEntityType() {
		// Nothing is stored, so every call resolves the entity again from the form parameters.
		String id = (String) this.getView().getFormShowParameter().getCustomParam(BUILD);
		String isEvent = (String) this.getView().getFormShowParameter().getCustomParam("event");
		MainEntityType srcMainET = BuildTree.getMainType(isEvent, id);
		return srcMainET;
	}

	private TreeNode getTreeNode(MainEntityType srcMainET) {
		// Both flags are read before scheduling, so the background task and the simple tree use
		// the same values.
		boolean inCludeId = getBuildTreeParam(INCLUDE_ID);
		boolean readChild = getBuildTreeParam(READ_CHILD);
		// 增加缓存全字典树
		ThreadPools.executeOnce("aiFormulaEditGetTree",()->{
			// The task resolves the entity again instead of using srcMainET, and its result
			// replaces any cached tree JSON.
			TreeNode buildTree = BuildTree.buildTree(getEntityType(), EXPRESSION, ExpressionType.Formula,
				readChild,
				null, inCludeId);
			this.getPageCache().put("treenodes", SerializationUtils.toJsonString(buildTree));
		});
		TreeNode rootNode = BuildTree.buildSimpleTree(srcMainET, "expression", ExpressionType.Formula, readChild,
				null, inCludeId);
		return rootNode;
	}

	/**
	 * 获取是否需要参数
	 */
	private boolean  getBuildTreeParam(String param){
		// Missing or empty values default to true. Only the exact string "false" yields false, so
		// "FALSE" still means true.
		String value = this.getPageCache().get(param);
		if (StringUtils.isEmpty(value)){
			return true;
		}
		boolean readChild = !FALSE.equals(value);
		return readChild;
	}

    @Override
    public void click(EventObject evt) {
    	try {
			Control ctlSource = (Control) evt.getSource();
			// Only the OK button is handled here. Every other button first passes the cached full
			// tree to the base class through the treenodes custom parameter.
			if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
				/**
				 * 获取赋值
				 */
				String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
				// The formula object is rebuilt from the original parameter and then updated by
				// the inherited getFormulaObj before the description is set.
				CRFormula formulaObj = deserialize(conditonJson);
				getFormulaObj(formulaObj);
				String desc = (String) this.getModel().getValue("fdescription");
				// The description is stored only for the current language, keyed by
				// Lang.get().toString().
				formulaObj.getDescription().setItem(Lang.get().toString(), desc);
				try {
					// Blank expressions and the @autoCal marker, compared ignoring case, skip the
					// syntax check. For others, extractVariables throws on a malformed expression,
					// and the catches below show an error and return without closing.
					if (StringUtils.isNotBlank(formulaObj.getExpression()) && !"@autoCal".equalsIgnoreCase(formulaObj.getExpression())) {
						// 校验表达式合法性
						FormulaEngine.extractVariables(formulaObj.getExpression());
					}
					// A translation already in ftranexpr, such as the one set by propertyChanged,
					// is reused, and only a blank field triggers a fresh translation.
					if (StringUtils.isBlank((Object) this.getModel().getValue("ftranexpr"))) {
						String tranExpr = BuildTree.tranExpression(formulaObj.getExpression(), getEntityType());
						formulaObj.setExprTran(tranExpr);
					} else {
						formulaObj.setExprTran((String) this.getModel().getValue("ftranexpr"));
					}
				} catch (FormulaException exp) {

					this.getView()
							.showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：“%s”。", "AiFormulaEdit_0", "fi-ai-formplugin", new Object[0]), exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
					return;
				} catch (Throwable exp) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：“%s”。", "AiFormulaEdit_0", "fi-ai-formplugin", new Object[0]), exp.getMessage()));
					return;
				}
				String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
				String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
				String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(getView());
				// validateDiffEntry decides whether the formula may be returned. On success the
				// result goes to the parent as JSON, the cached tree is removed and the dialog
				// closes; on failure only a non-empty message is shown.
				VchReturnData returnData = EntityFieldUtil.validateDiffEntry(formulaObj, currentFormId, entitynumber, cacheValue);
				if (returnData.isStatus()) {
					this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
					this.getPageCache().remove("treenodes");
					this.getView().close();
				} else if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
					this.getView().showTipNotification((String) returnData.getMessage());
				}
			} else {
				this.getView().getFormShowParameter().setCustomParam("treenodes", this.getPageCache().get("treenodes"));
				super.click(evt);
			}
		} catch (Throwable e) {
    		// Any other failure, including one inside the base click handling, becomes an error
    		// notice instead of propagating.
    		this.getView().showErrorNotification(e.getMessage());
		}
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts only to edits of the expression field, and clearing it also clears the
        // translation and description.
        if (e.getProperty().getName().equalsIgnoreCase("fexpression")) {
            String expression = (String) this.getModel().getValue("fexpression");
            if (StringUtils.isBlank(expression)) {
                this.getModel().setValue("ftranexpr", "");
                this.getModel().setValue("fdescription", "");
                return;
            }
            String tranExpr = "";
            try {
                String json = (String) this.getPageCache().get("treenodes");
                MainEntityType etp = getEntityType();
                // When no full tree is cached yet, for example because the background build has
                // not finished, it is built here with the cached flags and stored so later
                // searches find it.
                if (null == json) {
                    TreeNode buildTree = BuildTree.buildTree(etp, "expression", ExpressionType.Formula, getBuildTreeParam(READ_CHILD), null, getBuildTreeParam(INCLUDE_ID));
                    json = SerializationUtils.toJsonString(buildTree);
                    this.getPageCache().put("treenodes", json);
                }
                tranExpr = BuildTree.tranExpression(expression, etp);
            } catch (FormulaException exp) {
                // A syntax error shows the parser message in place of the translation, and any
                // other failure shows a generic notice.
                tranExpr = exp.getMessage();
            } catch (Throwable exp) {
                tranExpr = ResManager.loadKDString("表达式语法解析出错，自动翻译失败。", "AiFormulaEdit_2", "fi-ai-formplugin", new Object[0]);
            }
            this.getModel().setValue("ftranexpr", tranExpr);
        }
    }
    
    /**
     * 节点点击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeID = e.getNodeId().toString();
        // 剔除字段节点数据
        String[] split = nodeID.replace("{", "").replace("}", "").split("#");
        String expression = split[split.length - 1];
        FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", expression);
    }

    // 自定义搜索
    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        // Search filters only the cached full tree. With no cached JSON, or an event from another
        // search box, the shown tree is left unchanged.
        String json = (String) this.getPageCache().get("treenodes");
        if (StringUtils.equals("searchfield", search.getKey()) && StringUtils.isNotBlank(json)) {
            String searchText = evt.getText();
            TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(json, TreeNode.class);
            TreeView tree = (TreeView) this.getView().getControl("tv_fields");
            // The filtered copy returned by searchTree replaces the shown tree, and the search
            // text is passed as typed.
            tree.updateNode(BuildTree.searchTree(searchText, rootNode));
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        TreeView treeView = (TreeView) event.getSource();
        String nodeId = (String)event.getNodeId();
        // Children are built one level at a time for the expanded node id, using the same cached
        // flags as the initial tree so the expanded levels match it.
        List<TreeNode> treeNodes = BuildTree.buildSimpleLevelTree(getEntityType(), EXPRESSION, ExpressionType.Formula,
				getBuildTreeParam(READ_CHILD), null, getBuildTreeParam(INCLUDE_ID),nodeId);
        treeView.addNodes(treeNodes);
    }
}
