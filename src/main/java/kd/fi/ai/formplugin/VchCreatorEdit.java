/*
 * Drives a dialog that sets the voucher creator: a source type, a constant creator from base data
 * and an optional field expression. On creation it resolves the source entity type from
 * "billEntityNumber", builds a header or entry field tree into the page cache and loads any
 * VchTplCreator JSON passed under "vchcreatorset". Clicking the expression description opens the
 * "ai_formula" modal with that tree, and its result returns through closedCallBack to fill the
 * expression fields. OK returns a VchTplCreator built from the model to the parent without further
 * checks.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;

/**
 * 凭证制单人设置
 * */
public class VchCreatorEdit extends AbstractFormPlugin
{
	public static final String FORMID = "ai_vchcreatorset";
	/**
	 * Prefix combined with a cache key to store the non-field list beside the field tree.
	 */
	private static final String NON_FIELDS = "nonFields";
	/**
	 * Custom parameter key carrying the incoming creator JSON.
	 */
	public final static String CacheKey_VchCreatorJson = "vchcreatorset";
	
	// 制单人来源
	private static final String FIELD_SOURCETYPE = "sourcetype";

	// 表达式设置
	private static final String KEY_FIELDEXP = "fieldexp";
	/**
	 * Also used as the page cache key of the field tree and as the close callback action id.
	 */
	private static final String KEY_FIELDEXPDESC = "fieldexpdesc";

	// 常量
	private static final String FIELD_CONST = "creatorconst";

	private static final String KEY_BTNOK = "btnok";
	private static final String KEY_BTNCANCEL = "btncancel";
	 /**
	  * 是否单据头
	  */
	 public static final String ISHEAD ="isHead";
	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);
		this.addClickListeners(new String[] { KEY_BTNOK, KEY_BTNCANCEL, KEY_FIELDEXPDESC });
	}

	@Override
	public void afterCreateNewData(EventObject e)
	{
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
		// "isevent" is unboxed, so the opener must supply it.
		boolean isevent= (Boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
		MainEntityType srcMainEntityType = null;
		if (StringUtils.isNotBlank(sourceBill))
		{
			if(isevent){
				// In event mode billEntityNumber must be numeric, or Long.valueOf throws
				// NumberFormatException; otherwise it is looked up in the entity metadata cache.
				srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
			}else{
				srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
			}
			// "isHead" is required as well; true builds the tree without entry entity fields.
			boolean isHead = (Boolean) this.getView().getFormShowParameter().getCustomParam(VchCreatorEdit.ISHEAD);
			this.fillExprFields(srcMainEntityType, KEY_FIELDEXPDESC, isHead,null);
		}
		String creatorJson = (String) customParams.get(CacheKey_VchCreatorJson);
		// Without incoming JSON the source type defaults to "fix". Without a source bill no tree
		// is cached and the entity type stays null, which leaves a loaded expression without a
		// description.
		if (StringUtils.isNotBlank(creatorJson))
		{
			VchTplCreator vchTplCreator = (VchTplCreator) SerializationUtils.fromJsonString(creatorJson,
					VchTplCreator.class);
			setVchTplCreator(vchTplCreator, srcMainEntityType);
		}
		else
		{
			//新增时默认为固定人员
			this.getModel().setValue(FIELD_SOURCETYPE, "fix");
		}
		CacheBuildTree.setPageCache( this.getView().getFormShowParameter(), this.getPageCache());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		super.propertyChanged(e);
		ChangeData data = e.getChangeSet()[0];
		String propName = e.getProperty().getName();

		// 清空条件，也需要把条件的内容清空一下
		if (KEY_FIELDEXPDESC.equals(propName) && StringUtils.isBlank(data.getNewValue()))
		{
			// Clearing the description also clears the stored expression JSON.
			getModel().setValue(KEY_FIELDEXP, "");
			getModel().setValue(KEY_FIELDEXPDESC, "");
		}
	}

	/**
	 * A null entity type stores an empty tree and no non-field entry. Otherwise it reads entries
	 * only when not head, uses formula expressions, filters by fieldType (null from the only
	 * caller) and includes IDs. The non-field list goes under NON_FIELDS+cacheKey and the bill
	 * tree JSON under cacheKey, both read by showFormulaForm.
	 */
	private void fillExprFields(MainEntityType srcMainET, String cacheKey, boolean isHead,Class<?> fieldType)
	{
		if (srcMainET == null)
		{
			this.getPageCache().put(cacheKey, "");
		}
		else
		{   EntityFieldTreeOption option = EntityFieldTreeOption.create();
		option.setEntityType( srcMainET);
		option.setReadEntryEntity(!isHead);
		option.setExprType(ExpressionType.Formula);
		option.setFieldType(fieldType);
		option.setIncludeID(true);
			EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
			
			this.getPageCache().put(NON_FIELDS+ cacheKey, SerializationUtils.toJsonString(result.getNonFields()));			
			TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
			String toJson = SerializationUtils.toJsonString(tree);
			this.getPageCache().put(cacheKey, toJson);
		}
	}

	private void setVchTplCreator(VchTplCreator vchTplCreator, MainEntityType mainEntityType)
	{
		IDataModel model = this.getModel();
		// A stored null source type falls back to "fix".
		model.setValue(FIELD_SOURCETYPE, vchTplCreator.getSourcetype() == null ? "fix" : vchTplCreator.getSourcetype());
		model.setValue(FIELD_CONST, vchTplCreator.getConstid());
		VchTplExpression expression = vchTplCreator.getFieldExp();
		if (expression != null)
		{
			String desp = expression.getExpression();
			// The description is built only when the entity type is known; otherwise it is blank
			// while the expression JSON is still stored.
			if (mainEntityType != null){
				desp=BuildTree.multiLangDesc(expression.getDescription().toString(),expression.getExprTran(),
						()-> BuildTree.tranVchTplFormula(expression, mainEntityType));
			}else {
				desp="";
			}

			String json = SerializationUtils.toJsonString(expression);
			model.setValue(KEY_FIELDEXP, json);
			model.setValue(KEY_FIELDEXPDESC, desp);
		}
	}

	@Override
	public void click(EventObject evt)
	{
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		switch (ctlSource.getKey())
		{
		case KEY_FIELDEXPDESC:
			this.showFormulaForm();
			break;
		case KEY_BTNCANCEL:
			this.getView().close();
			break;
		case KEY_BTNOK:
			returnData();
			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
	{
		super.closedCallBack(closedCallBackEvent);
		// 本方法集中处理所有回调
		String actionId = closedCallBackEvent.getActionId();
		if (KEY_FIELDEXPDESC.equalsIgnoreCase(actionId))
		{
			receiveExpressionSet(closedCallBackEvent);
		}
	}

	private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent)
	{
		// A null return leaves both fields. A blank string clears both. Otherwise the data string
		// of the VchReturnData wrapper is stored as the expression JSON.
		if (closedCallBackEvent.getReturnData() != null)
		{
			String returnStr = (String) closedCallBackEvent.getReturnData();
			if (StringUtils.isBlank(returnStr))
			{
				getModel().setValue(KEY_FIELDEXP, "");
				getModel().setValue(KEY_FIELDEXPDESC, "");
			}
			else
			{
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr,
						VchReturnData.class);
				VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(retData.getDataStr(),
						VchTplExpression.class);
				getModel().setValue(KEY_FIELDEXP, retData.getDataStr());
				String desp = filterObj.getDescription().toString();
				// An empty description falls back to the translated expression text.
				if (StringUtils.isEmpty(desp)){
					desp = filterObj.getExprTran();
				}
				getModel().setValue(KEY_FIELDEXPDESC, desp);
			}
		}
	}

	private void showFormulaForm()
	{
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_formula");
		// Sends the current expression JSON, plus the tree and non-field list cached by
		// fillExprFields under KEY_FIELDEXPDESC.
		String expression = (String) this.getModel().getValue(KEY_FIELDEXP);
		showParameter.getCustomParams().put("formula", expression);
		showParameter.getCustomParams().put("treenodes", this.getPageCache().get(KEY_FIELDEXPDESC));
		showParameter.setCustomParam(NON_FIELDS, this.getPageCache().get(NON_FIELDS+KEY_FIELDEXPDESC));
		boolean isEvent = (Boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
		showParameter.getCustomParams().put("isevent", isEvent);
		String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
		showParameter.getCustomParams().put("entitynumber", sourceBill);
		// 缓存函数类型
		String	funcsXML = this.getPageCache().get("functiontypes");
		if(StringUtils.isBlank(funcsXML)) {
			FunctionTypes functionTypes = DapFunctionTypes.get(isEvent ? "event" : "type");
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			
			this.getPageCache().put("functiontypes", funcsXML);
		}
		
		showParameter.getCustomParams().put("functiontypes", funcsXML);

		showParameter.setCustomParam("ai_vchtemplatecachekey",EntityFieldUtil.getCacheValueFromFormParameter(this.getView()));
		// A fixed button key is sent, not the one this form was opened with.
		showParameter.setCustomParam("ai_button_key", "ai_expression-fieldexpdesc");

		// Written before CacheBuildTree.setBuild receives the page cache.
		this.getPageCache().put("srcMainEntityType", VchCreatorEdit.class.getSimpleName());
		CacheBuildTree.setBuild( showParameter,this.getPageCache());
		showParameter.setCloseCallBack(new CloseCallBack(this, KEY_FIELDEXPDESC));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * 返回制单人
	 */
	private void returnData()
	{
		// The creator goes to the parent as plain serialized JSON, not wrapped in VchReturnData,
		// and the form closes.
		VchTplCreator vchTplCreator = getVchTplCreator();
		this.getView().returnDataToParent(SerializationUtils.toJsonString(vchTplCreator));
		this.getView().close();
	}

	/**
	 * 获取制单人
	 */
	private VchTplCreator getVchTplCreator()
	{
		VchTplCreator vchTplCreator = new VchTplCreator();
		IDataModel model = getModel();
		// toString requires a source type value, which afterCreateNewData always sets.
		String sourceType = model.getValue(FIELD_SOURCETYPE).toString();
		vchTplCreator.setSourcetype(sourceType);
		DynamicObject constcf = (DynamicObject) model.getValue(FIELD_CONST);
		// The constant is kept only for source type "fix", in any case, with a chosen record. A
		// number "01" and name "Clerk" give the description "01 Clerk".
		if ("fix".equalsIgnoreCase(sourceType) && constcf != null)
		{
			vchTplCreator.setConstid(constcf.getLong("id"));
			vchTplCreator.setDescription(constcf.getString("number") + " " + constcf.getString("name"));
		}
		
		String fieldExp = (String) model.getValue(KEY_FIELDEXP);
		// The expression is included whenever stored, whatever the source type.
		if (StringUtils.isNotEmpty(fieldExp))
		{
			VchTplExpression fieldExpObj = (VchTplExpression) SerializationUtils.fromJsonString(fieldExp,
					VchTplExpression.class);
			vchTplCreator.setFieldExp(fieldExpObj);
		}
		return vchTplCreator;
	}
}
