package kd.fi.ai.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.ValDependFieldType;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort;
import kd.bos.ext.fi.entity.property.BookdateProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryFieldContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryViewType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplCashflowConst;
import kd.fi.ai.VchTplComAssist;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplDcs;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.VchTplMainItemMap;
import kd.fi.ai.VchTplMeasureUnit;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.VchTplSuppcfitem;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.accsys.AccountBookInfo;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.VCHEntryOrder;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.LocalCacheHelper;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;
import kd.fi.ai.dap.MutexVchTempleteUtil;
import kd.fi.ai.enums.BuildVchGenType;
import kd.fi.ai.enums.DebitCreditEnum;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.formplugin.dao.FormDesignDao;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.ai.util.VchTempDataRulePermUtil;
import kd.fi.ai.util.VchtemplateGetDataUtil;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;

/**
 * Edit form for a voucher template. It listens for clicks on the description fields and toolbar
 * items, for F7 selection on the entry type and related bills, and for confirmation callbacks.
 */
public class VchTemplateEdit extends AbstractFormPlugin
        implements BeforeF7SelectListener, IConfirmCallBack
{
	static final String AI_VCHTEMPLATE = "ai_vchtemplate";
	private static final String FS_BASEINFO = "fs_baseinfo";
	private static final String Key_EntryMergeOptionDesc = "entrymergeoptiondesc";
	private static final String Key_EntryMergeOption = "entrymergeoption";
	private static final String AUDIT = "audit";
	private static final String BUILD = "build";
	private static final String MAINTYPE = "srcMainEntityType";
	private Log logger = LogFactory.getLog(VchTemplateEdit.class);
	private static final String SAVE_CHECK = "saveCheck";
	
	/**
	 * Form ID
	 */
	public static final String FormId_VchTemplateEdit = "ai_vchtemplateedit";
	private static final String RATE_FORM = "ai_vchtemplate_rate";
	public static final String CustParamKey_PKValue = "pkvalue";
		
	private final static String KEY_ORG_FILTER = "orgfilter";
	public static final String TEMPLETEID = "templeteId";
	public static final String New_Date = "newdate";
	public static final String Last_Date = "lastdate";
	
	/**
	 * Key
	 */
	public static final String Key_FBillNo = "number";
	public static final String Key_Org = "createorg";
	public static final String Key_BookType = "booktype";
	static final String CacheKey_PKValue = "cache_pkvalue";
	private static final String isSwitchOrg = "isSwitchingOrg";
	
	private static final String Key_BizEntry = "bizgroupentry";
	private static final String Key_VchEntry = "vchentry";
	private static final String Key_FDescription = "fdescription";
	private static final String Key_FSourceBill = "fsourcebill";
	private static final String Key_FAcctTableId = "faccttableid";
	private static final String Key_FIsSysPreset = "fissyspreset";
	
	private static final String Key_FVchGrpDesc = "fvchtypedesc";
	private static final String Key_FVchGrp = "fvchtype";

	private static final String Key_FAcctOrgId = "facctorgid";
	private static final String Key_FVchDate = "fvoucherdate";
	private static final String Key_FBizDate = "fbizDate";
	private static final String Key_FVchDate2 = "fvoucherdate2";
	private static final String Key_FVchDateDesc = "fvoucherdatedesc";
	private static final String Key_FBizDate2 = "fbizDate2";
	private static final String Key_FBizDateDesc = "fbizDatedesc";
	
	private static final String Key_FBizGroupId = "fbizgroupid";
	private static final String Key_FBillFilterDesc = "fbillfilterdesc";
	private static final String Key_FBillFilterContext = "fbillfiltercontext";
	private static final String Key_FEntryId = "fentryid";
	
	private static final String Key_FVchEntryTypeId = "fvchentrytypeid";

	private static final String Key_FAccountDesc = "faccountdesc";
	private static final String Key_FAccounts = "faccounts";

	private static final String Key_FAsstDesc = "fasstdesc";
	private static final String Key_FAssts = "fassts";

	private static final String Key_FDCValue = "fdcvalue";
	private static final String Key_FDCDesc = "fdcdesc";

	private static final String Key_FOriCurrency = "foricurrency";
	
	private static final String Key_FRate = "frate";
	private static final String Key_FRateDesc = "fratedesc";
	private static final String Key_FRateNew = "fratenew";
	
	private static final String Key_FOriAmountDesc = "foriamountdesc";
	private static final String Key_FOriAmount = "foriamount";

	private static final String Key_FLocalAmountDesc = "flocalamountdesc";
	private static final String Key_FLocalAmount = "flocalamount";
		
	private static final String Key_FExplanationDesc = "fexplanationdesc";
	private static final String Key_FExplanation = "fexplanation";
		
	private static final String Key_FFreference = "freference";
	private static final String Key_FFreferencedesc = "freferencedesc";
	
	private static final String Key_FCreator = "fcreator";
	private static final String Key_FCreatordesc = "fcreatordesc";
		
	private static final String Key_FBusinessNumDesc  = "fbusinessnumdesc";
	private static final String Key_FBusinessNum  = "fbusinessnum";
	
	private static final String Key_QuantityDesc = "quantitydesc";
	private static final String Key_Quantity = "quantity";
	
	private static final String Key_PriceDesc = "pricedesc";
	private static final String Key_Price = "price";
	
	private static final String Key_Funiontype = "funiontype";
	private static final String Key_Fmatchfieldname = "fmatchfieldname";
	private static final String Key_Fmatchfieldkey = "fmatchfieldkey";
	private static final String Key_Fentryorder = "fentryorder";
	
	private static final String Key_NewSortorder = "newsortorder";
	private static final String Key_NewSortorderDesc = "newsortorderdesc";
	
	private static final String Key_FDataScopeDesc = "fdatascopedesc";
	private static final String Key_FDataScope     = "fdatascope";
	private static final String Key_FNeedMerge     = "fneedmerge";
	private static final String Key_FAutoBal       = "fautobal";
	private static final String Key_FCanChargeAgainst       = "fcanchargeagainst";
	private static final String Key_FAttachment       = "attachment";

	private static final String Key_CashflowDesc       = "cashflowdesc";
	private static final String Key_CashflowValue = "cashflowvalue";
	private static final String Key_MeasureUnitDesc       = "measureunitdesc";
	private static final String Key_MeasureUnitValue = "measureunitvalue";
	private static final String KEY_BUILDVCHGEN    = "buildvchgen";
		
	private static final String KEY_OPER           = "oper";
	private static final String KEY_UNOPER         = "unoper";
	
	private static final String Btn_Save     = "btnsave";
	private static final String Btn_Modify   = "btnmodify";
	private static final String BTN_PREVIEWVOUCHER = "previewvoucher";
	private static final String SELECT_PREVIEWBILL = "select_previewbill";
	private static final String BATCH_FILLENTRY = "batchfillentry";
	private static final String DELROW_VCHENTRY = "delrow_vchentry";
	static final String Key_FXml = "fxml";
	private static final String Key_FXmlLang = "fxmllang";
	
	
	private static final String Key_ConditionDesc       = "conditiondesc";
	private static final String Key_Condition       = "condition";

	/**
	 * Lowered only while rateChangeEvent clears the three rate fields and raised right after, so
	 * those writes are marked as set by the system, not typed by the user.
	 */
	private Boolean IsPropertyChanged = Boolean.TRUE;//判断是否为用户手动修改单元格
	
	private static final String Key_ExpireDateDesc       = "expiredatedesc";
	private static final String Key_ExpireDate       = "expiredate";
	
	private static final String Key_FMainAsstDesc       = "mainfasstdesc";
	private static final String Key_FMainAssts       = "mainfassts";
	
	/**
	 * 凭证扩展字段的信息
	 */
	private Map<String, List<VchTplField>> extFieldMap;

    // 扩展凭证头字段key、扩展单据体字段key
    private Set<String> extTplHeadFieldKey;
    /**
     * Both key sets may stay null. The description clearing in propertyChanged checks for null
     * before using them.
     */
    private Set<String> extTplEntryFieldKey;
	private static final String IS_VCH_ENTRY = "isvoucherentry";
	
	private static final String Key_CommonField = "commonfield";
	private static final String Key_CommonField_Desc = "commonfielddesc";
	
	private static final String RELATIONBILLS = "relationbills";
	private static final String RELATIONFIELDS = "recommonfield";
	private static final String RELATIONINFO = "recommoninfo";
	private static final String BELONGSOURCEBILLS = "belongsources";
	
	private static final String TYPE = "ai_vchtemplete";
	private static final String BUILDBIZVOUCHER = "buildbizvoucher";
	
	private static final String EXT_FIELD_DESC_KEY_SUFFIX = "desc";

    private static final String Key_eventclass = "eventclass";
    private static final String DESC_SUFFIX = "desc";

	@Override
	public void initialize() {
		super.initialize();
		
		// Each description key here is clickable. entryDescriptionMapper and
		// baseInfoDescriptionMapper pair such a key with the key that holds its value.
		this.addClickListeners(Key_FVchGrpDesc, Key_FBillFilterDesc,
				Key_FAccountDesc, Key_FAsstDesc,Key_FDCDesc,
				Key_FOriAmountDesc,Key_FLocalAmountDesc,Key_FExplanationDesc,Key_FFreferencedesc,
				Key_FDataScopeDesc,Key_CashflowDesc,Key_MeasureUnitDesc,Key_ConditionDesc,
				Key_QuantityDesc, Key_PriceDesc, Key_Fmatchfieldname,Key_EntryMergeOptionDesc
				,Key_ExpireDateDesc,Key_FBusinessNumDesc,
				Key_FVchDateDesc,Key_FBizDateDesc,Key_FMainAsstDesc,Key_FRateDesc,Key_CommonField,Key_FCreatordesc,RELATIONFIELDS,Key_NewSortorderDesc,"fcomassistdesc");
		addItemClickListeners("toolbarap");
		
		//basedataF7字段的before事件
		BasedataEdit vchEnryType = (BasedataEdit)this.getControl(Key_FVchEntryTypeId);
		vchEnryType.addBeforeF7SelectListener(this);
		
		MulBasedataEdit relats=(MulBasedataEdit)this.getControl(RELATIONBILLS);
		relats.addBeforeF7SelectListener(this);
		
		// 页面初始化，获取凭证模板id放缓存「cache_pkvalue」和「templeteId」；
		Long pkValue = 0L;
		if (this.getPageCache().get(CacheKey_PKValue) != null)
		{
			pkValue = Long.parseLong(this.getPageCache().get(CacheKey_PKValue));
			this.getPageCache().put(TEMPLETEID, pkValue.toString());
		}
		// Runs when nothing is cached or the cached id is 0. The "pkvalue" custom parameter, or
		// "0" when it is absent, is then stored under both cache keys, so both always hold a value
		// after this method.
		if (pkValue == 0L)
		{
			String curPKStr = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_PKValue);
			// 未传入id时默认为0
			if (curPKStr == null)
				curPKStr = "0";
			this.getPageCache().put(CacheKey_PKValue, curPKStr);
			this.getPageCache().put(TEMPLETEID, curPKStr);
		}
	}

    /**
     * Maps the key of an entry's description field to the key of the editable field it stands for.
     * It is static, so all form instances share it. A focused field with no entry here makes batch
     * fill do nothing.
     */
    private static final Map<String, String> entryDescriptionMapper = Collections.synchronizedMap(new HashMap<>());
	static {
		entryDescriptionMapper.put(Key_FAccountDesc, Key_FAccounts);
		entryDescriptionMapper.put(Key_FAsstDesc, Key_FAssts);
		entryDescriptionMapper.put(Key_ExpireDateDesc, Key_ExpireDate);
		entryDescriptionMapper.put(Key_FMainAsstDesc, Key_FMainAssts);
		entryDescriptionMapper.put(Key_CashflowDesc, Key_CashflowValue);
		entryDescriptionMapper.put(Key_FOriAmountDesc, Key_FOriAmount);
		entryDescriptionMapper.put(Key_FLocalAmountDesc, Key_FLocalAmount);
		entryDescriptionMapper.put(Key_FRateDesc, Key_FRateNew);
		entryDescriptionMapper.put(Key_MeasureUnitDesc, Key_MeasureUnitValue);
		entryDescriptionMapper.put(Key_FExplanationDesc, Key_FExplanation);
		entryDescriptionMapper.put(Key_FDataScopeDesc, Key_FDataScope);
		entryDescriptionMapper.put(Key_PriceDesc, Key_Price);
		entryDescriptionMapper.put(Key_QuantityDesc, Key_Quantity);	
		entryDescriptionMapper.put(Key_FDCDesc, Key_FDCValue);
		entryDescriptionMapper.put(Key_FBusinessNumDesc, Key_FBusinessNum);
		entryDescriptionMapper.put("fcomassistdesc", "fcomassist");
	}
	
	/**
	 * The same pairing for header fields. fcomassistdesc is present in both maps.
	 */
	private static final Map<String, String> baseInfoDescriptionMapper = new HashMap<>();
	static {
		baseInfoDescriptionMapper.put(Key_Fmatchfieldname, Key_Fmatchfieldkey);	
		baseInfoDescriptionMapper.put("fbizdatedesc", Key_FBizDate2);	
		baseInfoDescriptionMapper.put(Key_FVchDateDesc, Key_FVchDate2);	
		baseInfoDescriptionMapper.put(Key_FVchGrpDesc, Key_FVchGrp);	
		baseInfoDescriptionMapper.put(Key_EntryMergeOptionDesc, Key_EntryMergeOption);
		
		baseInfoDescriptionMapper.put(Key_ConditionDesc, Key_Condition);	
		baseInfoDescriptionMapper.put(Key_FCreatordesc, Key_FCreator);	
		baseInfoDescriptionMapper.put("fcomassistdesc", "fcomassist");
	}
	
	/**
	 * Returns the extension fields split under "head" and "entry". The map is loaded only once per
	 * plugin instance, but both key sets are rebuilt on every call. Entry pairs are put again each
	 * time, and putting an identical pair leaves the map unchanged.
	 */
	private  Map<String, List<VchTplField>> loadExtFieldInfo() {
		if(extFieldMap == null) {
			extFieldMap = new HashMap<>();
			// An empty result still yields two empty lists, so the later get("head") and
			// get("entry") are never null.
			Map<Object, DynamicObject> extFields = BusinessDataServiceHelper.loadFromCache("ai_vchtpl_extfield", null);
			List<VchTplField> headList = new ArrayList<>();
			List<VchTplField> entryList = new ArrayList<>();
			for (Map.Entry<Object, DynamicObject> entry : extFields.entrySet()) {
				DynamicObject field = entry.getValue();
				VchTplField tplField = new VchTplField();
				// Extension fields always take their value from a formula.
				tplField.setValDependFieldType(ValDependFieldType.Formula);
				tplField.setFieldName(field.getString("vchfieldname"));
				String tplFieldKey = field.getString("tplfieldkey");
				tplField.setTplFieldKey(tplFieldKey);
				tplField.setTplFieldName(field.getString("tplfieldname"));
				// tplfieldsort must be the exact name of a VchTplFieldSort constant. Any other
				// text throws IllegalArgumentException, and a null throws NullPointerException.
				VchTplFieldSort sort = VchTplFieldSort.valueOf(field.getString("tplfieldsort"));
				tplField.setVchTplFieldSort(sort);
				// Every sort other than Head goes to the entry list.
				if(VchTplFieldSort.Head.equals(sort)) {
					headList.add(tplField);
				}else {
					entryList.add(tplField);
				}
			}
			extFieldMap.put("head", headList);
			extFieldMap.put("entry", entryList);
		}
		List<VchTplField> headField = extFieldMap.get("head");
		// Sized to the list so the set is filled without resizing.
		extTplHeadFieldKey = new HashSet<>(headField.size());
		for (VchTplField vchTplField : headField) {
			extTplHeadFieldKey.add(vchTplField.getTplFieldKey());
		}
		List<VchTplField> entryField = extFieldMap.get("entry");
		extTplEntryFieldKey = new HashSet<>(entryField.size());
		for (VchTplField vchTplField : entryField) {
			// The description key is the field key plus "desc", e.g. field key amt gives amtdesc
			// mapped to amt. The map is static, so the pair is seen by every instance of this
			// form.
			entryDescriptionMapper.put(vchTplField.getTplFieldKey() + EXT_FIELD_DESC_KEY_SUFFIX, vchTplField.getTplFieldKey());	
			extTplEntryFieldKey.add(vchTplField.getTplFieldKey());
		}
		return extFieldMap;
	}

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
        	Date openDate = new Date();
        	// The open time is stored as JSON in the page cache under "openDate".
        	getPageCache().put("openDate", SerializationUtils.toJsonString(openDate));
            IDataModel model = this.getModel();
            this.getView().setVisible(Boolean.FALSE, "oper");

            String template_id = (String) getPageCache().get("cache_pkvalue");
            // Zero means a new template. A missing or non-numeric "cache_pkvalue" throws here, so
            // the catch below shows the message and offers to close the page.
            Long uid = Long.parseLong(template_id);
            //获取组织参数
            String pkListValue = (String) this.getView().getFormShowParameter().getCustomParam("orgfilter");
			this.getPageCache().put("orgfilter", pkListValue);
            //用户权限内的组织
            Long currentSignOrgId = 0L;
            if (uid == 0) {
                //指定单据类型时，需要判断传参是否为空，空则取用户权限内的组织，不空则指定
                String orgFilterObjId = (String) getView().getFormShowParameter().getCustomParam("createorg");
                if (orgFilterObjId != null && orgFilterObjId.trim().length() != 0) {
                    currentSignOrgId = Long.parseLong(orgFilterObjId);
                }
                else {
                    RequestContext requestContext = RequestContext.get();
                    currentSignOrgId = requestContext.getOrgId();

                    List<String> orgIds = getAccountingPerminssionOrg();
                    // No permitted org aborts opening. The catch below turns this into a confirm
                    // prompt tied to "closeCurrentPage".
                    if (orgIds == null || orgIds.isEmpty()) {
                        throw new KDBizException(ResManager
                                .loadKDString("当前用户没有取得有权限的组织。", "VchTemplateEdit_0",
                                		"fi-ai-formplugin", new Object[0]));
                    }

                    Set<String> orgIdSet = new HashSet<>(orgIds);
                    // Ids are compared as decimal strings. If the user's current org is not among
                    // the permitted ones, the first permitted org is used instead.
                    if (!orgIdSet.contains(Long.toString(currentSignOrgId))) {
                        currentSignOrgId = Long.parseLong(orgIds.get(0));
                    }
                }

                //指定了组织后再加载账簿类型
                if (currentSignOrgId != 0) {
                    // The "caching" key is in the page cache only while the next setValue runs, so
                    // anything reading the cache while that org change is handled finds it; it is
                    // removed straight after.
                    getPageCache().put("caching", "caching");
                    getModel().setValue("createorg", currentSignOrgId);
                    getPageCache().remove("caching");

                    loadBookType();
                }

                this.getView().setVisible(Boolean.FALSE, "previewvoucher");
                this.getView().setVisible(Boolean.TRUE, "btnsave");
                this.getView().setVisible(Boolean.FALSE, "btnmodify");
            }
            setBuildVchGenCombo();
            String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
			String copyid = (String) this.getView().getFormShowParameter().getCustomParam("copyid");// 复制模板
			MainEntityType vchTemplateType = EntityMetadataCache.getDataEntityType("ai_vchtemplate");
			if ("COPY".equals(status) && StringUtils.isNotBlank(copyid)) {// 复制按钮点击的时候，打开新的凭证模板界面
				DynamicObject vchTempObj = BusinessDataReader.loadSingle(copyid, vchTemplateType);// 读取被复制的凭证模板列表所在行的以ID值为条件的dataEntity
				setTemplateObj(vchTempObj);
				// Copies get "#" appended so the number differs from the source, e.g. "T001"
				// becomes "T001#".
				getModel().setValue("number", vchTempObj.getString("number") + "#");// 编码带上"#"
				getModel().setValue("fdescription", vchTempObj.getString("name"));// 名称
				// The control strategy is cleared on copy rather than carried over from the source
				// template.
				getModel().setValue("ctrlstrategy", null);// 清空 "控制策略"
				// 排序方式设值
				String optionStr = (String) vchTempObj.get("newsortorder");
				if (StringUtils.isNotBlank(optionStr)) {
					getModel().setValue("newsortorder", optionStr);
					VchTplEntryNewSortOption op = SerializationUtils.fromJsonString(optionStr,
							VchTplEntryNewSortOption.class);
					if (op != null) {
						getModel().setValue("newsortorderdesc", op.toString());
					}
				}
				this.getView().setVisible(Boolean.TRUE, "btnsave");// 显示按钮"保存"
				this.getView().setVisible(Boolean.FALSE, "btnmodify");// 隐藏按钮“编辑”
			}
            else {
				// Opening an existing template: "VIEW" with "isReport" hides both buttons, plain
				// "VIEW" offers modify, and "EDIT" offers save.
				if (uid != 0) {//打开模板编辑状态
					if ("VIEW".equals(status)) {
						String isReport = (String) this.getView().getFormShowParameter().getCustomParam("isReport");
						if (StringUtils.isNotBlank(isReport)) {// 查看
							this.getView().setVisible(Boolean.FALSE, "btnsave");
							this.getView().setVisible(Boolean.FALSE, "btnmodify");
						} else {
							this.getView().setVisible(Boolean.FALSE, "btnsave");
							this.getView().setVisible(Boolean.TRUE, "btnmodify");
						}
					}
					if ("EDIT".equals(status)) {// 编辑
						this.getView().setVisible(Boolean.TRUE, "btnsave");
						this.getView().setVisible(Boolean.FALSE, "btnmodify");
					}
					DynamicObject vchTempObj = BusinessDataReader.loadSingle(uid, vchTemplateType);//读取表单数据
					setTemplateObj(vchTempObj);

					// 排序规则设值
					String optionStr = (String) vchTempObj.get("newsortorder");
					if (StringUtils.isNotBlank(optionStr)) {
						getModel().setValue("newsortorder", optionStr);
						VchTplEntryNewSortOption op = SerializationUtils.fromJsonString(optionStr,
								VchTplEntryNewSortOption.class);
						if (op != null) {
							getModel().setValue("newsortorderdesc", op.toString());
						}
					} else{
						//没有存储过则按旧的分录排序字段换算
						VchTplEntryNewSortOption op = new VchTplEntryNewSortOption();
						getModel().setValue("newsortorder", SerializationUtils.toJsonString(op));
						getModel().setValue("newsortorderdesc", op.toString());
						String sortType = (String)getModel().getValue("fentryorder");
						// A stored template without "newsortorder" gets its order from the legacy
						// "fentryorder": "1" gives first 4 and second 2, "2" gives first 1 and
						// second 3, "3" gives first 1 and second 2. Any other value keeps the
						// default option, and the write below replaces the one above.
						if("1".equals(sortType)){
							op.setFirstOrder4(true);
							op.setSecondOrder2(true);
						}else if("2".equals(sortType)){
							op.setFirstOrder1(true);
							op.setSecondOrder3(true);
						}else if("3".equals(sortType)){
							op.setFirstOrder1(true);
							op.setSecondOrder2(true);
						}
						getModel().setValue("newsortorder", SerializationUtils.toJsonString(op));
						getModel().setValue("newsortorderdesc", op.toString());
					}
				} else {//打开新建凭证模板界面

					String billNo = (String) ((String) this.getView().getFormShowParameter().getCustomParam("number"));// 单据标识
					// A number starting with "@ai_eventclass" marks an event template. The rest
					// must be a long id, e.g. "@ai_eventclass123" gives event class 123. A missing
					// "number" parameter throws and lands in the catch below.
					boolean isEvent = billNo.indexOf("@ai_eventclass") == 0;//判断是否是事件分类表单标识
					//给事件赋值
					model.setValue("isevent", isEvent);
					// Event templates get "ai_eventclass" as the source bill and hide the
					// related-bill controls.
					if (isEvent) {// 事件不需要设置“关联单据”
						//事件模板无法进行关联单据操作
						model.setValue("eventclass", Long.valueOf(billNo.substring("@ai_eventclass".length())));
						model.setValue("fsourcebill", "ai_eventclass");
						getView().setVisible(Boolean.FALSE, new String[] { "relationbills" });
						getView().setVisible(Boolean.FALSE, new String[] { "recommonfield" });
					} else {//设置关联单据
						model.setValue("fsourcebill", billNo);
					}
					defaultValueSetting(model);//默认值设置
					this.getView().setVisible(Boolean.FALSE, new String[] { "belongsource" });//设置模板所属单据为不可见
					this.getView().setVisible(Boolean.FALSE, new String[] { "belongsources" });//设置模板所属事件为不可见
					// New templates default to first order 1 and second order 2.
					VchTplEntryNewSortOption op = new VchTplEntryNewSortOption();
					op.setFirstOrder1(true);//默认排序
					op.setSecondOrder2(true);
					getModel().setValue("newsortorder", SerializationUtils.toJsonString(op));
					getModel().setValue("newsortorderdesc", op.toString());
				}
            }
            DynamicObjectCollection obc = model.getEntryEntity("vchentry");//获取凭证模板分录
            if (obc != null && obc.size() > 0) {
                for (int i = 0; i < obc.size(); i++) {//遍历凭证模板分录
                    String fassts = ((DynamicObject) obc.get(i)).getString("fassts");//辅助核算信息
                    if (StringUtils.isNotBlank(fassts)) {
                        VchTplAsst vchTplAsst = (VchTplAsst) SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
                        if (vchTplAsst != null && vchTplAsst.getItemClassMaps() != null) {//非空校验
							List<AbstractVchTplItemMap> itemClassMaps = vchTplAsst.getItemClassMaps();//辅助核算项目映射
                            if (itemClassMaps != null && itemClassMaps.size() > 0) {//非空校验
								Set<String> set = new HashSet<String>(16);
								//将该分录的辅助核算项目类别放进pagecache
								for (AbstractVchTplItemMap map : itemClassMaps) {
									set.add(map.getItemClass());
								}
								// The key is the row index, e.g. row 2 is stored under "vch2".
								// Rows with no assist-item maps get no key. The set drops
								// duplicate item classes.
								getPageCache().put("vch" + i, SerializationUtils.toJsonString(set));
                            }
                        }
                    }
                }
            }

            fillComboBox();

            // 预填凭证日期（新建，并且有"预填凭证日期"的取值表达式）
			if ("NEW".equals(status)) {
				String exp = getPageCache().get("bookdate");
				if (StringUtils.isNotBlank(exp)) {
					List<VchFormulaFilterSetRow> list = new ArrayList<>(1);
					VchExpireDate box = convertToNewDateBox(exp);
					VchFormulaFilterSetRow row = new VchFormulaFilterSetRow();
					VchTplExpression vchTplExpression = new VchTplExpression();
					vchTplExpression.setFilterCondition(null);
					vchTplExpression.setExpression(box.getExp());
					vchTplExpression.setExprTran(box.getDateName());
					vchTplExpression.setExprType(ExpressionType.Formula);
					// This is an empty filter with no rows, so the date expression applies without
					// conditions.
					vchTplExpression.setFilterString("{\"filterRow\":[],\"forList\":false}");
					row.setFieldExp(vchTplExpression);
					row.setPkValue(0L);
					list.add(row);
					box.setItems(list);
					getModel().setValue("fvoucherdate2", SerializationUtils.toJsonString(box));
					getModel().setValue("fvoucherdatedesc", box.getDateName());
				}
			}
            setReOperCombo();//设置重新生成凭证的操作下拉

        }
        catch (Exception exception) {
            logger.error("######## 业务单据生成凭证控制," + exception.getMessage(), exception);
            // Every failure above ends here. The message is shown with an OK box whose callback id
            // is "closeCurrentPage", and initAutoBalControl still runs afterwards.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("closeCurrentPage", this);
            getView().showConfirm(exception.getMessage(), MessageBoxOptions.OK,
                                                      confirmCallBacks);
        }

        initAutoBalControl();
    }

    private void setReOperCombo() {
        DynamicObject sourcebill = (DynamicObject) getModel().getValue("fsourcebill");
        if (sourcebill == null) {
            return;
        }
        String billtype = (String) sourcebill.getPkValue();

        // 找到该关联单据产生的操作项
        Map<String, String> buildVoucherOptFromBill = DapWriteAndBlackOpSetUtil.getBuildVoucherOptFromBill(billtype);
        // A bill with no configured build-voucher operation hides the regenerate-operation combo.
        if (buildVoucherOptFromBill.isEmpty()) {
            // 该关联单据没有配置产生操作
            getView().setVisible(false, "reoper");
            return;
        }

        // 所有操作项
        List<ComboItem> allOperationFromBill = DapBuildVoucherCommonUtil.getAllOperationFromBill(billtype, true);

        // 筛选出配置了生成凭证的操作
        Set<String> keySet = buildVoucherOptFromBill.keySet();
        // Only operations that are both listed for the bill and configured to build vouchers stay
        // in the list.
        List<ComboItem> newOperationFromBill = allOperationFromBill.stream().filter(v -> {
            return keySet.contains(v.getValue());
        }).collect(Collectors.toList());

        if (!newOperationFromBill.isEmpty()) {
            ComboEdit combo = ((ComboEdit) this.getControl("reoper"));
            combo.setComboItems(newOperationFromBill);
            combo.selectedStore(newOperationFromBill.get(0));
            // 安全保留原来的值
            Object value = getModel().getValue("reoper");
            // A non-empty value already in the model is kept even though the combo shows the first
            // item.
            if (value == null || value.equals("")) {
                getModel().setValue("reoper", newOperationFromBill.get(0).getValue());
            }
        }

    }

    public void defaultValueSetting(IDataModel model) {
        int defIndex = 0;
        // 获取默认的说明值，是当前关联业务单据的单据说明、摘要字段
        Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
        DynamicObject sourceBill = sourceTuple.item2;
        if (sourceBill != null) {
            // 说明默认为单据名称，过长时截断
            String name = sourceBill.get("name").toString();
            // The description keeps at most 49 characters, e.g. a 60-character name keeps its
            // first 49.
            this.getModel().setValue("fdescription", name.length() > 49 ? name.substring(0, 49) : name);
        }
        // 给分录第一行的摘要等字段赋默认值
        defaultRowValueSetting(defIndex, readSrcMainET());
    }

    /**
     * 给分录某一行默认赋值
     * 
     * @param defIndex 默认值给那行赋值（从０开始）
     * @param vchTemplateType 关联单据的实体类型
     */
    public void defaultRowValueSetting(int defIndex, MainEntityType vchTemplateType) {
        DynamicProperty descProp = vchTemplateType.getProperty("description");
        DynamicProperty remarkProp = vchTemplateType.getProperty("remark");
        if (descProp != null) {
            // 说明默认摘要
            this.getModel().setValue("fexplanationdesc", descProp.getDisplayName(), defIndex);
            this.getModel().setValue("fexplanation", "{description}", defIndex);
        }
        // Remark is written after description, so it wins when the entity has both.
        if (remarkProp != null) {
            this.getModel().setValue("fexplanationdesc", remarkProp.getDisplayName(), defIndex);
            this.getModel().setValue("fexplanation", "{remark}", defIndex);
        }

        // 有上一行时沿用上一行的摘要
        Object explanationDesc = defIndex > 0 ? getModel().getValue("fexplanationdesc", defIndex - 1) : null;
        Object explanation = defIndex > 0 ? getModel().getValue("fexplanation", defIndex - 1) : null;
        // A previous row's explanation overrides the entity defaults, but only when both its
        // description and expression are set.
        if (explanationDesc != null && explanation != null) {
            this.getModel().setValue("fexplanationdesc", explanationDesc, defIndex);
            this.getModel().setValue("fexplanation", explanation, defIndex);
        }

        // 借贷方向
        String loadKDString = ResManager.loadKDString("借", "VchTemplateEdit_1", "fi-ai-formplugin", new Object[0]);
        // The default direction is the single item with dc "1". Its caption is the localized "借"
        // string, also shown in "fdcdesc".
        String defDcValue = "{\"items\":[{\"filterSet\":{\"exprTran\":\"\",\"description\":{\"zh_CN\":\"\"},\"exprType\":\"Formula\",\"blank\":true,\"localeExprTran\":{\"zh_CN\":\"\"}},\"dc\":\"1\",\"dcName\":\""+loadKDString+"\"}]}";
        this.getModel().setValue("fdcvalue", defDcValue, defIndex);
        this.getModel().setValue("fdcdesc", loadKDString, defIndex);

        // 外 币
        this.getModel().setValue("foricurrency", "@bookCurrencyID", defIndex);
        this.getModel().setValue("frate", 1, defIndex);
        this.getModel().setValue("fratedesc", 1, defIndex);
        // The default rate is the fixed value 1, matching "frate" and "fratedesc" above.
        VchTplRate rate = new VchTplRate();
        rate.setSourcetype("fix");
        rate.setFix("1");
        rate.setName("1");
        this.getModel().setValue("fratenew", SerializationUtils.toJsonString(rate), defIndex);
    }

    private void initAutoBalControl() {

        final IDataModel model = this.getModel();
        int count = model.getEntryRowCount("vchentry");

        // 根据自动平衡给外币和本位币字段加入锁定
        for (int rowindex = 0; rowindex < count; rowindex++) {
            // Auto-balanced rows lock both amount description fields. The boolean cast needs a
            // non-null value in "fautobal".
            boolean isAutoBal = (boolean) model.getValue("fautobal", rowindex);
            // 如果为自动平衡则避免后续改变该行的值
            this.getView().setEnable(!isAutoBal, rowindex, "foriamountdesc", "flocalamountdesc");
        }

    }

    //设置账簿类型默认值
    private void loadBookType() {
        Long orgId = (Long) getModel().getValue("createorg_id");
        List<Long> bookTypeIds = AccSysUtil.getBookTypeDataPermission(Collections.singletonList(orgId));
        // A null result falls back to the first book type with account type 1. An empty non-null
        // list leaves the book type unset.
        if (bookTypeIds != null) {
            if (bookTypeIds.size() > 0) {
                Long bookTypeID = bookTypeIds.get(0);
                getModel().setValue("booktype", new Long[] { bookTypeID });
                List<Long> bookTypes = new ArrayList<>(1);
                bookTypes.add(bookTypeID);
                bookTypeChange(bookTypes);
            }
        } else {
            DynamicObjectCollection booktypes = QueryServiceHelper.query("bd_accountbookstype",
                                                                         "id",
                                                                         new QFilter[] { new QFilter("accounttype", "=", "1") });
            Long bookTypeID = ((DynamicObject) booktypes.get(0)).getLong("id");
            getModel().setValue("booktype", new Long[] { bookTypeID });
            List<Long> bookTypes = new ArrayList<>(1);
            bookTypes.add(bookTypeID);
            bookTypeChange(bookTypes);
        }
    }

    private void setBuildVchGenCombo() {
        // "事后" (BuildVchGenType.AFTER) is the only option, and afterBindData disables the combo.
        List<ComboItem> list = new ArrayList<>();
        ComboItem citem2 = new ComboItem();
        citem2.setCaption(new LocaleString(ResManager
                .loadKDString("事后", "VchTemplateEdit_3", "fi-ai-formplugin", new Object[0])));
        citem2.setValue(BuildVchGenType.AFTER.getValue());
        list.add(citem2);

        ComboEdit combo = ((ComboEdit) this.getControl("buildvchgen"));
        combo.setComboItems(list);
        combo.selectedStore(list.get(0));
        this.getView().getModel().setValue("buildvchgen", list.get(0).getValue());
    }

    private List<String> getAccountingPerminssionOrg() {
        String permOrgs = (String) getView().getFormShowParameter().getCustomParam("permOrgs");
        // A non-empty, non-"[]" "permOrgs" parameter is used as the JSON list of org ids.
        // Otherwise the list comes from the accounting orgs the user may create templates in.
        if (StringUtils.isNotEmpty(permOrgs) && !permOrgs.equals("[]")) {
            return (List<String>) SerializationUtils.fromJsonString(permOrgs, List.class);
        }
        List<ComboItem> comboItems = AccSysUtil
                .getAcctOrgComboItem("ai_vchtemplate", false, PermissonType.NEW);
        List<String> accOrgIdList = new ArrayList<>(comboItems.size());
        for (ComboItem cb : comboItems) {
            accOrgIdList.add(cb.getValue());
        }
        return accOrgIdList;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<String> accountingPerminssionOrg = getAccountingPerminssionOrg();

        changeOrgFilterTypeFiler(accountingPerminssionOrg);

        IDataModel model = getModel();
        int entryRowCount = model.getEntryRowCount("vchentry");
        for (int row = 0; row < entryRowCount; row++) {
            String acctName = (String) model.getValue("faccountdesc", row);
            DynamicObject bill = (DynamicObject) this.getModel().getValue("fsourcebill");
            String entityNumber = bill == null ? null : bill.getString("number");
            // Rows with no account description, and every row of a "fr_manualtallybill" source,
            // keep their assist fields as they are.
            if (StringUtils.isEmpty(acctName) || "fr_manualtallybill".equalsIgnoreCase(entityNumber)) {
                continue;
            }
            acctName = acctName.trim();
            // The text is trimmed first, so leading spaces do not hide a
            // GetSourceBillVCPropertyValue( or GetSourceBillPropertyValue( account expression.
            // Such accounts lock the assist fields.
            boolean asstDescDisabled = acctName.indexOf("GetSourceBillVCPropertyValue(") == 0
                                       || acctName.indexOf("GetSourceBillPropertyValue(") == 0;
            getView().setEnable(!asstDescDisabled, row, "fasstdesc", "fassts");

        }
        // 是否事件模板
        boolean isEvent = (boolean) model.getValue("isevent");
        // 事件类别显示，关联表单不显示
        if (isEvent) {
            getView().setVisible(Boolean.FALSE, "fsourcebill");
            getView().setEnable(Boolean.FALSE, new String[] { "eventclass" });
        } else {
            getView().setVisible(Boolean.FALSE, "eventclass");
        }
        getView().setEnable(Boolean.FALSE, "buildvchgen");
    }

    private void changeOrgFilterTypeFiler(List<String> ids) {
        // Null ids become 0, and the set removes duplicate ids.
        Set<Long> root_ids = ids.stream().map((id) -> Long.valueOf(id == null ? "0" : id)).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", root_ids);
        BasedataEdit acctorg = (BasedataEdit) getControl("createorg");
        List<QFilter> oldFilters = acctorg.getQFilters();
        // The existing filter list is emptied and refilled, so the org-id filter is the only one
        // and repeated calls do not stack filters.
        if (oldFilters != null) {
            oldFilters.clear();
            oldFilters.add(qFilter);
            acctorg.setQFilters(oldFilters);
        } else {
            acctorg.setQFilter(qFilter);
        }
    }

    /**
     * Opens the settings popup that matches the clicked control; each popup's close key is handled
     * in closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control) evt.getSource();

        // 加载扩展模板的字段信息
        loadExtFieldInfo();

        //判断是否表体字段
        String key = ctlSource.getKey();
        DynamicProperty property = this.getModel().getDataEntityType().getProperty(key);
        // A key that is not a head property is treated as a voucher entry field, so the flag is
        // "true" for entry controls and "" for head controls.
        this.getPageCache().put("isvoucherentry", property != null ? "" : "true");

        // The two extension key sets are filled by loadExtFieldInfo above, so that call must stay
        // first; the fixed keys are tested before them and win on a clash.
        String nodescKey = trimKey(key);
        if (ctlSource.getKey().equalsIgnoreCase("foriamountdesc")) {
            showFormulaForm("vchentry", "foriamount", "foriamountdesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("flocalamountdesc")) {
            showFormulaForm("vchentry", "flocalamount", "flocalamountdesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("quantitydesc")) {
            showFormulaForm("vchentry", "quantity", "quantitydesc", "isAmount");
        } else if (ctlSource.getKey().equalsIgnoreCase("pricedesc")) {
            showFormulaForm("vchentry", "price", "pricedesc", "isAmount");
        } else if (extTplHeadFieldKey.contains(nodescKey)) {
            showFormulaForm(null, nodescKey, key, getPageCache().get("fdcvalue"));
        } else if (extTplEntryFieldKey.contains(nodescKey)) {
            showFormulaForm("vchentry", nodescKey, key, getFieldBySrcType("fdcvalue"));
        } else if (ctlSource.getKey().equalsIgnoreCase("fbillfilterdesc")) {
            showConditionForm("bizgroupentry", "fbillfiltercontext", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fdatascopedesc")) {
            showConditionForm("vchentry", "fdatascope", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("conditiondesc")) {
            showConditionForm(null, "condition", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fexplanationdesc")) {
            showExpressionSetForm("vchentry", "fexplanation", "fexplanationdesc", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fbusinessnumdesc")) {
            showExpressionSetForm("vchentry", "fbusinessnum", "fbusinessnumdesc", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("freferencedesc")) {
            showExpressionSetForm("freference", "freferencedesc", null);
        } else if (ctlSource.getKey().equalsIgnoreCase("fmatchfieldname")) {
            showExpressionForMatch("fmatchfieldkey", getPageCache().get("flocalamount"), "fmatchfieldname");
        } else if (ctlSource.getKey().equalsIgnoreCase("expiredatedesc")) {
            showExpireDateSet("expiredate", "expiredatedesc", true);
        } else if (ctlSource.getKey().equalsIgnoreCase("fvoucherdatedesc")) {
            showExpireDateSet("fvoucherdate2", "fvoucherdatedesc", false);
        } else if (ctlSource.getKey().equalsIgnoreCase("fbizDatedesc")) {
            showExpireDateSet("fbizDate2", "fbizDatedesc", false);
        } else if (ctlSource.getKey().equalsIgnoreCase("fratedesc")) {
            showForm("ai_vchtemplate_rate", "fratenew", "fratedesc");
        } else if (ctlSource.getKey().equalsIgnoreCase("fdcdesc")) {
            showVchDc();
        } else if (ctlSource.getKey().equalsIgnoreCase("faccountdesc")) {
            showAcctsSetForm();
        } else if ("recommonfield".contains(nodescKey)) {
            showReCommonField();
        } else if (key.equalsIgnoreCase("fvchtypedesc")) {
            showVchGroupSet();
        } else if (ctlSource.getKey().equalsIgnoreCase("cashflowdesc")) {
            showCashflowForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("fasstdesc")) {
            showAsstsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("fcreatordesc")) {
            showCreatorForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("mainfasstdesc")) {
            showMainAsstsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("measureunitdesc")) {
            showMeasureUnitForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("entrymergeoptiondesc")) {
            showEnryMergeOption();
        } else if ("commonfield".contains(nodescKey)) {
            showCommonField();
        } else if (ctlSource.getKey().equalsIgnoreCase("newsortorderdesc")) {
            showNewSortOption();
        } else if (ctlSource.getKey().equalsIgnoreCase("fcomassistdesc")) {
            showComAssistForm();
        }
    }

    /**
     * 显示 凭证辅助项
     */
    private void showComAssistForm() {

        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_comassist");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");

        // Both values come from the current "vchentry" row, while the account table and
        // organisation are head values.
        Object comassist = this.getModel().getValue("fcomassist", rowIndex);
        Object comassistdesc = this.getModel().getValue("fcomassistdesc", rowIndex);
        showParameter.setCustomParam("fcomassist", comassist);
        showParameter.setCustomParam("fcomassistdesc", comassistdesc);
        showParameter.setCustomParam("accounttableid", this.getModel().getValue("faccttableid_id"));
        showParameter.setCustomParam("orgId", this.getModel().getValue("createorg_id"));

        String id = this.readSourceBill();
        String stringId = this.getCurrentryRowEntityName(rowIndex);

        // The event flag is removed after being passed on, so it reaches only this popup; the
        // other popups read it without removing it.
        String event = this.getPageCache().get("event");
        if (StringUtils.isNotBlank(event)) {
            showParameter.setCustomParam("event", event);
            this.getPageCache().remove("event");
        }
        // The current row's entity name is passed as the build source when it is set and differs
        // from the source bill; otherwise the source bill id is used. The other row-based popups
        // follow the same rule.
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            showParameter.setCustomParam("build", stringId);
        } else {
            showParameter.setCustomParam("build", id);
        }

        // This action id is matched with equals in closedCallBack, so it must keep this exact
        // case.
        CloseCallBack closeCallBack = new CloseCallBack(this, "ai_comassist");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    private void showForm(String formId, String field, String callbackKey) {
        DynamicObject sourcebill = (DynamicObject) this.getModel().getValue("fsourcebill");
        // Without a source bill the popup is not opened and only a message is shown.
        if (sourcebill == null) {
            this.getView().showMessage(ResManager.loadKDString("请先选择来源单据。", "VchTemplateEdit_4", "fi-ai-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("data", this.getModel().getValue(field));
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String currency = (String) this.getModel().getValue("foricurrency", rowIndex);
        // True only when the row's original currency holds the "@bookCurrencyID" placeholder,
        // compared ignoring case.
        boolean isBookCurrency = "@bookCurrencyID".equalsIgnoreCase(currency);
        showParameter.setCustomParam("isBookCurrency", isBookCurrency);
        // The template cache entry is kept per entry row, so the row index picks which cached
        // value the popup receives.
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        // Tells the popup which button opened it, as formId and callback key joined by "-", for
        // example "ai_vchtemplate_rate-fratedesc".
        showParameter.setCustomParam("ai_button_key", formId + "-" + callbackKey);

        String stringId = this.getCurrentryRowEntityName(rowIndex);
        String id = this.readSourceBill();
        String isEvent = getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            this.setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            this.setShowParameter(showParameter, isEvent, id, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, callbackKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void showEnryMergeOption() {
        // Built fresh rather than from getFormShowParameter, and given only the stored option
        // JSON, with no source bill or row context.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_entrymergeoption");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchDcJson = (String) this.getModel().getValue("entrymergeoption");
        showParameter.setCustomParam("entrymergeoption", vchDcJson);

        CloseCallBack closeCallBack = new CloseCallBack(this, "entrymergeoptiondesc");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    private void showNewSortOption() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_newsortorder");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchDcJson = (String) this.getModel().getValue("newsortorder");
        showParameter.setCustomParam("entrynewsortorderoption", vchDcJson);

        CloseCallBack closeCallBack = new CloseCallBack(this, "newsortorderdesc");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    /**
     * 凭证分录中设置现金流量项目
     */
    private void showCashflowForm() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_cashflowitem");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String vchCashflowJson = (String) this.getModel().getValue("cashflowvalue", rowIndex);
        showParameter.setCustomParam("vchcashflowset", vchCashflowJson);
        showParameter.setCustomParam("orgid", this.getModel().getValue("createorg_id"));
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_cashflowitem-cashflowdesc");
        String stringId = this.getCurrentryRowEntityName(rowIndex);
        String id = this.readSourceBill();
        String isEvent = getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            this.setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            this.setShowParameter(showParameter, isEvent, id, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "cashflowdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void showCreatorForm() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_vchcreatorset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String vchMeasureUnitJson = (String) this.getModel().getValue("fcreator");
        showParameter.setCustomParam("vchcreatorset", vchMeasureUnitJson);
        showParameter.setCustomParam("orgid", this.getModel().getValue("createorg_id"));
        // The creator is a head-level setting: it is read without a row index and always built
        // from the source bill id, never from a row entity.
        showParameter.setCustomParam("isHead", true);
        String id = this.readSourceBill();
        String isEvent = getPageCache().get("event");
        this.setShowParameter(showParameter, isEvent, id, null);
        CloseCallBack closeCallBack = new CloseCallBack(this, "fcreatordesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 凭证分录中计量单位设置，类似现金流设置。
     */
    private void showMeasureUnitForm() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_vchmeasureunit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String vchMeasureUnitJson = (String) this.getModel().getValue("measureunitvalue", rowIndex);
        showParameter.setCustomParam("vchmeasureunitset", vchMeasureUnitJson);
        showParameter.setCustomParam("orgid", this.getModel().getValue("createorg_id"));
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_vchmeasureunit-measureunitdesc");
        String stringId = this.getCurrentryRowEntityName(rowIndex);
        String id = this.readSourceBill();
        String isEvent = getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            this.setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            this.setShowParameter(showParameter, isEvent, id, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "measureunitdesc");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);

    }

    /**
     * 弹出借贷方设置的界面
     */
    private void showVchDc() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_dcset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        // The debit and credit setting is held per entry row, so it is read at the current row of
        // "vchentry".
        String vchDcJson = (String) this.getModel().getValue("fdcvalue", rowIndex);
        showParameter.setCustomParam("vchdcset", vchDcJson);
        String stringId = this.getCurrentryRowEntityName(rowIndex);
        String id = this.readSourceBill();
        String isEvent = getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            this.setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            this.setShowParameter(showParameter, isEvent, id, null);
        }

        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_dcset-fdcdesc");
        CloseCallBack closeCallBack = new CloseCallBack(this, "fdcdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The base handler runs first, before the template's own dispatch.
        super.closedCallBack(closedCallBackEvent);

        // 加载扩展模板的字段信息
        loadExtFieldInfo();

        // The action id is the key given to CloseCallBack when the popup was opened. Most ids are
        // matched ignoring case, but "entrymergeoptiondesc", "fratedesc", "newsortorderdesc",
        // "ai_comassist" and "select_previewbill" must match exactly.
        String actionId = closedCallBackEvent.getActionId();

        String nodescActionId = trimKey(actionId);
        if ("fvchtypedesc".equalsIgnoreCase(actionId)) {
            receiveVchGroupSet(closedCallBackEvent);
        } else if ("fbillfiltercontext".equalsIgnoreCase(actionId)) {
            receiveDataScopeSet(closedCallBackEvent, "bizgroupentry", "fbillfiltercontext", "fbillfilterdesc");
        } else if ("faccountdesc".equalsIgnoreCase(actionId)) {
            receiveAcctsSet(closedCallBackEvent);
        } else if ("fasstdesc".equalsIgnoreCase(actionId)) {
            receiveAsstsSet(closedCallBackEvent);
        } else if ("foriamountdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "foriamount", "foriamountdesc");
        } else if ("quantitydesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "quantity", "quantitydesc");
        } else if ("pricedesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "price", "pricedesc");
        } else if ("flocalamountdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "flocalamount", "flocalamountdesc");
        } else if ("fexplanationdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "fexplanation", "fexplanationdesc");
        } else if ("fbusinessnumdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "fbusinessnum", "fbusinessnumdesc");
        } else if ("freferencedesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "freference", "freferencedesc");
        } else if ("fdatascope".equalsIgnoreCase(actionId)) {
            receiveDataScopeSet(closedCallBackEvent, "vchentry", "fdatascope", "fdatascopedesc");
        } else if ("fdcdesc".equalsIgnoreCase(actionId)) {
            receiveDcSet(closedCallBackEvent);
        } else if ("cashflowdesc".equalsIgnoreCase(actionId)) {
            receiveCashflow(closedCallBackEvent);
        } else if ("measureunitdesc".equalsIgnoreCase(actionId)) {
            receiveMeasureUnit(closedCallBackEvent);
        } else if ("fcreatordesc".equalsIgnoreCase(actionId)) {
            receiveCreator(closedCallBackEvent);
        } else if ("condition".equalsIgnoreCase(actionId)) {
            // Null return data means the popup closed without a result, so the condition is left
            // as it was; a blank string clears both fields.
            if (closedCallBackEvent.getReturnData() != null) {
                String returnStr = (String) closedCallBackEvent.getReturnData();
                if (StringUtils.isBlank(returnStr)) {
                    this.getModel().setValue("condition", "");
                    this.getModel().setValue("conditiondesc", "");
                } else {
                    // The return data is JSON twice over: the outer VchReturnData carries dataStr,
                    // which is itself the JSON of a VchTplExpression, and dataStr is stored as it
                    // is.
                    VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                    VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                    this.getModel().setValue("condition", retData.getDataStr());
                    String dsp = filterObj.getDescription().toString();
                    // An expression without a description falls back to its translated expression
                    // text for display.
                    if (StringUtils.isBlank(dsp)) {
                        dsp = filterObj.getExprTran();
                    }
                    this.getModel().setValue("conditiondesc", dsp);
                }
            }
        } else if ("fmatchfieldname".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "fmatchfieldkey", "fmatchfieldname");
        } else if ("entrymergeoptiondesc".equals(actionId)) {//选项按钮
            receiveEntryMergeOption(closedCallBackEvent);
        } else if ("expiredatedesc".equalsIgnoreCase(actionId)) { // 期间规则
            receiveExpireDate(closedCallBackEvent, "expiredate", "expiredatedesc", true);
        } else if ("fvoucherdatedesc".equalsIgnoreCase(actionId)) {//凭证日期规则
            receiveExpireDate(closedCallBackEvent, "fvoucherdate2", "fvoucherdatedesc", false);
        } else if ("fbizDatedesc".equalsIgnoreCase(actionId)) {//业务日期规则
            receiveExpireDate(closedCallBackEvent, "fbizDate2", "fbizDatedesc", false);
        } else if ("mainfasstdesc".equalsIgnoreCase(actionId)) {
            // 主辅核主对象设置
            receiveMainAsstsSet(closedCallBackEvent);
        } else if ("fratedesc".equals(actionId)) {
            this.rateChangeEvent(closedCallBackEvent);
        } else if (extTplHeadFieldKey.contains(nodescActionId)) { // 扩展模板头公式字段
            receiveExpressionSet(closedCallBackEvent, nodescActionId, actionId);
        } else if (extTplEntryFieldKey.contains(nodescActionId)) { // 扩展模板分录公式字段
            receiveExpressionSet(closedCallBackEvent, "vchentry", nodescActionId, actionId);
        } else if ("commonfield".contains(nodescActionId)) {
            receiveCommonSet(closedCallBackEvent);
        } else if ("recommonfield".contains(nodescActionId)) {
            receiveCommonSetcol(closedCallBackEvent);
        } else if ("newsortorderdesc".equals(actionId)) {
            receiveNewSortOption(closedCallBackEvent);
        } else if ("ai_comassist".equals(actionId)) {
            this.receiveComAssits(closedCallBackEvent);
        } else if ("select_previewbill".equals(actionId)) {
            // Null when the list closed without a selection; only the first selected primary key
            // is previewed.
            ListSelectedRowCollection data = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (data != null){
                VchTempletePreVoucher.preViewVoucherUseSelect(this.getView(), getPageCache().get("cache_pkvalue"), data
                        .getPrimaryKeyValues()[0]);
            }
        }
    }

    /**
     * 值处理  辅助属性 数据
     */
    private void receiveComAssits(ClosedCallBackEvent closedCallBackEvent) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        // Null or empty return data leaves both fields unchanged, so the blank branch inside
        // clears them only for a whitespace-only string.
        if (StringUtils.isNotEmpty(returnStr)) {
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue("fcomassistdesc", "");
                this.getModel().setValue("fcomassist", "");
            } else {
                // The description shown comes from the parsed object, while the raw JSON is what
                // gets stored in fcomassist.
                VchTplComAssist vchTplComAssist = SerializationUtils.fromJsonString(returnStr, VchTplComAssist.class);
                String desc = vchTplComAssist.getDesc();
                this.getModel().setValue("fcomassistdesc", desc);
                this.getModel().setValue("fcomassist", returnStr);
            }
        }
    }

    private void receiveCreator(ClosedCallBackEvent closedCallBackEvent) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        // Same rule as receiveComAssits: null or empty keeps the current creator, and only a
        // whitespace-only string clears it.
        if (StringUtils.isNotEmpty(returnStr)) {
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue("fcreator", "");
                this.getModel().setValue("fcreatordesc", "");
            } else {
                VchTplCreator vchTplCreator = SerializationUtils.fromJsonString(returnStr, VchTplCreator.class);
                String desp = vchTplCreator.getDescription();
                this.getModel().setValue("fcreator", returnStr);
                this.getModel().setValue("fcreatordesc", desp);
            }
        }
    }
	
	/**
	 * 汇率
	 */
	private void rateChangeEvent(ClosedCallBackEvent objEvent) {
		if (objEvent.getReturnData() != null) {
			String returnStr = (String) objEvent.getReturnData();
			VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
			VchTplRate vchTplRate = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplRate.class);
			getModel().setValue("fratedesc", vchTplRate.getName());
			getModel().setValue("fratenew", retData.getDataStr());
			int rowindex = getModel().getEntryCurrentRowIndex("vchentry");
			String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowindex);
			int count=getModel().getEntryRowCount("vchentry");
			// The two header writes above run even with no current row; only the row-specific
			// steps below are skipped when the index is -1 or past the last row.
			if(rowindex<0 || rowindex>=count) return;
			if(StringUtils.isNotEmpty(vchTplRate.getFix())) {
				String currency=(String)getModel().getValue("foricurrency", rowindex);
				if(!"@bookCurrencyID".equals(currency)) {//分录币种不是本位币
					// A fixed rate of "1" is what checkEntryData writes for book-currency rows; on
					// a row in another currency it is refused and the row's rate fields are
					// cleared.
					if("1".equals(vchTplRate.getFix())) {//固定选项是1的时候
						IsPropertyChanged=Boolean.FALSE;//以下为系统设置值，不视为用户修改
						getView().showTipNotification(ResManager.loadKDString("凭证模板设置币种为单据币种时，汇率类型仅支持选择“单据汇率”或“账簿默认汇率”。", "VchTemplateEdit_5", "fi-ai-formplugin", new Object[0]));
						getModel().setValue("frate", null, rowindex);
						getModel().setValue("fratenew", null, rowindex);
						getModel().setValue("fratedesc", null, rowindex);
						IsPropertyChanged=Boolean.TRUE;
					}
				}
			}
			// The row's cache entry is kept only when the rate comes from an expression, because
			// checkEntryData passes that entry to the cross-row check.
			if(StringUtils.isNotEmpty(vchTplRate.getExp())) {
				EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
			}else {
				EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
			}
		}
	}

	private void receiveEntryMergeOption(ClosedCallBackEvent objEvent){
		String str= (String) objEvent.getReturnData();
		if (str!=null){
			// Null leaves both fields as they are; a blank string clears the option and its
			// description together.
			if(StringUtils.isBlank(str)){
				getModel().setValue("entrymergeoption", "");
				getModel().setValue("entrymergeoptiondesc", "");
			}else{
				VchTplEntryMergeOption op= SerializationUtils.fromJsonString(str, VchTplEntryMergeOption.class);
				getModel().setValue("entrymergeoption", str);
				getModel().setValue("entrymergeoptiondesc", op.toString());
			}
		}
	}
	
	private void receiveNewSortOption(ClosedCallBackEvent objEvent){
		String str= (String) objEvent.getReturnData();
		if (str!=null){
			if(StringUtils.isBlank(str)){
				getModel().setValue("newsortorder", "");
				getModel().setValue("newsortorderdesc", "");
			}else{
				VchTplEntryNewSortOption op= SerializationUtils.fromJsonString(str, VchTplEntryNewSortOption.class);
				getModel().setValue("newsortorder", str);
				getModel().setValue("newsortorderdesc", op.toString());
			}
		}
	}
	
	/**
	 * 现金流量
	 */
	private void receiveCashflow(ClosedCallBackEvent objEvent) {
		String returnStr = (String) objEvent.getReturnData();
		if (returnStr != null) {
			int row=getModel().getEntryCurrentRowIndex("vchentry");
			if(StringUtils.isBlank(returnStr)){
				getModel().setValue("cashflowvalue", "", row);
				getModel().setValue("cashflowdesc", "", row);
			}else {
				VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
				VchTplCashflow cashflow=SerializationUtils.fromJsonString(retData.getDataStr(), VchTplCashflow.class);
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);


				getModel().setValue("cashflowvalue", retData.getDataStr(),row);
				// The two new descriptions are joined with a comma, e.g. "A" and "B" give "A,B",
				// and "" and "B" give "B"; if both are empty, the older pair is joined the same
				// way.
				String str=StringUtils.isEmpty(cashflow.getNewconstdesc())?cashflow.getNewsuppcfitemdesc():
					(StringUtils.isEmpty(cashflow.getNewsuppcfitemdesc())?cashflow.getNewconstdesc():cashflow.getNewconstdesc()+","+cashflow.getNewsuppcfitemdesc());
				if (StringUtils.isEmpty(str))
				str=StringUtils.isEmpty(cashflow.getDescription())?cashflow.getSupdescription():
					(StringUtils.isEmpty(cashflow.getSupdescription())?cashflow.getDescription():cashflow.getDescription()+","+cashflow.getSupdescription());
				getModel().setValue("cashflowdesc", str,row);
				DynamicObject bill = (DynamicObject)getModel().getValue("fsourcebill");
				String entityNumber = bill == null ? null : bill.getString("number");
				// For the manual tally bill with expression "maincfitem" or "maincfitem.id"
				// (trimmed, any case), the main dimension text is filled in and locked; every
				// other case unlocks it.
				if("fr_manualtallybill".equalsIgnoreCase(entityNumber) && StringUtils.isNotEmpty(cashflow.getExp()) &&
						("maincfitem.id".equalsIgnoreCase(cashflow.getExp().trim()) || "maincfitem".equalsIgnoreCase(cashflow.getExp().trim()))) {
					getModel().setValue("mainfasstdesc", ResManager.loadKDString("自动获取主表核算维度", "VchTemplateEdit_100", "fi-ai-formplugin", new Object[0]),row);
					getView().setEnable(Boolean.valueOf(false), row, new String[] { "mainfasstdesc" });
				} else {
					getView().setEnable(Boolean.valueOf(true), row, new String[] { "mainfasstdesc" });
				}
				// The cache entry follows the shown description, so an empty description removes
				// the row's entry.
				if (StringUtils.isEmpty(str)) {
					EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
				} else {
					EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
				}
			}
		}
	}
	
	/**
	 * 计量单位
	 */
	private void receiveMeasureUnit(ClosedCallBackEvent objEvent) {
		String returnStr = (String) objEvent.getReturnData();
		// Null and "" are already excluded here, so the blank branch below runs only for
		// whitespace-only returns.
		if (StringUtils.isNotEmpty(returnStr)) {
			int row=getModel().getEntryCurrentRowIndex("vchentry");
			if(StringUtils.isBlank(returnStr)){
				getModel().setValue("measureunitvalue", "", row);
				getModel().setValue("measureunitdesc", "", row);
			}else{
				VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
				VchTplMeasureUnit vchMeasure = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplMeasureUnit.class);
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
				if(StringUtils.isNotEmpty(vchMeasure.getSourcefield())) {
					EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
				}else {
					EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
				}
				getModel().setValue("measureunitvalue", retData.getDataStr(),row);
				getModel().setValue("measureunitdesc", vchMeasure.getDescription(),row);
				
			}
		}
	}

	/**
	 * 辅助核算维度
	 */
	private void receiveDcSet(ClosedCallBackEvent objEvent) {
		if (objEvent.getReturnData() != null) {
			String returnStr = (String) objEvent.getReturnData();
			int row = getModel().getEntryCurrentRowIndex("vchentry");
			if (StringUtils.isBlank(returnStr)) {
				getModel().setValue("fdcvalue", "", row);
				getModel().setValue("fdcdesc", "", row);
			} else {
				VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
				

				VchTplDcs vchTempDcs = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplDcs.class);
				// No items clears both fields and removes the row's cache entry.
				if (vchTempDcs.getItems().size() == 0) {
					getModel().setValue("fdcvalue", "", row);
					getModel().setValue("fdcdesc", "", row);
					EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
				} else {
					StringBuilder sBuilder = new StringBuilder();

					// i counts only named items, so "/" falls between names and never before the
					// first; names "A", "", "B" give "A/B".
					int i = 0;
					for (VchTplDc vchTempDc : vchTempDcs.getItems()) {
						// 跳过没有维度名称的项
						if (StringUtils.isEmpty(vchTempDc.getDcName())) {
							continue;
						}
						if (i > 0) {
							sBuilder.append('/');
						}
						sBuilder.append(vchTempDc.getDcName());
						i++;
					}
					
					EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);

					getModel().setValue("fdcvalue", retData.getDataStr(), row);
					getModel().setValue("fdcdesc", sBuilder.toString(), row);
				}
			}
		}
	}
	
	
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		if("btnmodify".equals(key)) {
			// Expects "cache_pkvalue" and "openDate" in the page cache; Long.parseLong throws on a
			// missing value.
			Long pkValue = Long.parseLong((String) getPageCache().get("cache_pkvalue"));
			DynamicObject vchtem = QueryServiceHelper.queryOne("ai_vchtemplate", "modifytime,modifier.name modifier", new QFilter[]{new QFilter("id","=",pkValue)});
			Date lastModifyTime = vchtem.getDate("modifytime");
			Date openDate = SerializationUtils.fromJsonString(((String) getPageCache().get("openDate")), Date.class);
			String isOk = getPageCache().get("isOk");
			// The warning appears only when the template was saved after this page was opened and
			// "isOk" is still empty; cancelling the click keeps the btnmodify branch of itemClick
			// from running until the user answers the confirm handled under "EditIsOk".
			if(openDate.before(lastModifyTime) && StringUtils.isEmpty(isOk)) {
				String message = String.format(ResManager.loadKDString("用户“%1$s”已在“%2$s”时间修改了当前模板，请确认是否覆盖更新？",
						"VchTemplateEdit_110", "fi-ai-formplugin", new Object[0]),vchtem.getString("modifier"),lastModifyTime);
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("EditIsOk",this);
				getView().showConfirm(message,MessageBoxOptions.OKCancel,ConfirmTypes.Default,confirmCallBacks);
				evt.setCancel(true);
			}
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key=evt.getItemKey();
		if("btnnew".equalsIgnoreCase(key)) {
			newTemplate();
		}else if ("btnsave".equalsIgnoreCase(key)) {
			// Saving is blocked when relation bills exist and any entry row has a blank
			// belongsources.
			boolean checkMultiRelationBillBelongsources = checkMultiRelationBillBelongsources();
			//为false时说明有必填但没有填入所属分录的数据
			if(checkMultiRelationBillBelongsources == false) {
				checkErrorVchtemplateToSave(ResManager.loadKDString("分录行的分录所属不可为空。", "VchTemplateEdit_40", "fi-ai-formplugin", new Object[0]));
				return;
			}
			save();
			getView().returnDataToParent("123");
		}else if("previewvoucher".equals(key)) {
			VchTempletePreVoucher.selectForPreVoucher(this,"select_previewbill");
		}else if("btnclose".equals(key)) {
			// Removes the per-row keys "vch0" through "vch" plus the last row index, for the
			// current row count.
			int rowCount=getModel().getEntryRowCount("vchentry");
			while(rowCount>0) {
				getPageCache().remove("vch"+(rowCount-1));
				rowCount--;
			}
			String templeteId = getPageCache().get("templeteId");
			if(StringUtils.isNotBlank(templeteId)) {
				Long pkValue = Long.parseLong(templeteId);
				HashMap<String, String> map = MutexVchTempleteUtil.getPseron("ai_vchtemplete", pkValue);
				if(!map.isEmpty() && StringUtils.isNotBlank(map.get("id"))) {
					long modify_user = Long.parseLong(map.get("id"));
					long current_user = ContextUtil.getUserId();
					// Only the user who holds the lock releases it, so closing the page never
					// drops another user's lock.
					if(modify_user==current_user) {
						releaseLock(templeteId);
					}
				}
			}
		}else if("btnmodify".equals(key)) {
			boolean permission = checkPermission("4715a0df000000ac");
			if(!permission) {
				getView().showMessage(ResManager.loadKDString("当前用户没有修改权限。","VchTemplateEdit_86", "fi-ai-formplugin", new Object[0]));
				return;
			}
			//校验当前模板“修改”操作的数据规则权限
			permission = VchTempDataRulePermUtil.checkOptDataRule("4715a0df000000ac",new QFilter[] {
				    new QFilter("id","=",Long.parseLong(getPageCache().get("templeteId")))});
			if(!permission) {
				getView().showErrorNotification(ResManager.loadKDString("您没有当前[凭证模板]的[修改]操作的数据规则权限，请联系管理员。", "VchTemplateEdit_43", "fi-ai-formplugin", new Object[0]));
				return ;
			}
			String useOrgIDStr = getPageCache().get("orgfilter");
			if(!StringUtils.isNotBlank(useOrgIDStr)) {
				getView().showTipNotification(String.format(ResManager.loadKDString("请在凭证模板列表页面选择核算组织。","VchTemplateEdit_88", "fi-ai-formplugin", new Object[0])));
				return;
			}
			Long useOrgID = Long.parseLong(useOrgIDStr);
			DynamicObject orgObject = (DynamicObject) this.getModel().getValue("createorg");
			if(orgObject!=null) {
				Long createOrg = orgObject.getLong("id");
				// The two org ids are compared in full.
				if(!useOrgID.equals(createOrg)) {
					getView().showTipNotification(String.format(
							ResManager.loadKDString("不能修改非本组织创建的数据。","VchTemplateEdit_87", "fi-ai-formplugin", new Object[0])
						));
					return;
				}	
			}
			String templeteId = getPageCache().get("templeteId");
			if(StringUtils.isNotBlank(templeteId)) {
				Long pkValue = Long.parseLong(templeteId);
				Set<Long> lockIDs = new HashSet<>();
				try{
					Set<Long> set = new HashSet<>(1);
					set.add(pkValue);
					// A non-empty result means the lock was taken, and only then does the page
					// switch from modify to save.
					lockIDs = MutexVchTempleteUtil.requireMutex("ai_vchtemplete", set, 60);
					//lock操作
					if(!lockIDs.isEmpty()){
						//隐藏修改按钮
						getView().setVisible(Boolean.FALSE, new String[] { "btnmodify" });
						//显示保存按钮
						getView().setVisible(Boolean.TRUE, new String[] {"btnsave" });
					}else {
						HashMap<String, String> map = MutexVchTempleteUtil.getPseron("ai_vchtemplete", pkValue);
						// The holder's name is shown as empty when no lock holder is recorded.
						String name = map.isEmpty()?"":map.get("name");
						getView().showConfirm(String.format(ResManager.loadKDString("“%s”正在编辑，请稍后重试或联系系统管理员。","VchTemplateEdit_89", "fi-ai-formplugin", new Object[0]), name),MessageBoxOptions.OK);
					}
				}catch (Exception e) {
					try(TXHandle x=TX.requiresNew()){
						try {
							MutexVchTempleteUtil.batchRelease("ai_vchtemplete", lockIDs);
						} catch (Throwable t) {
							x.markRollback();
						}
					}
				}
			}
		}
	}
	
	
	
	/**
	 * 关联凭证单据时，判断关联单据所属分录是否有值
	 * true -> 没有关联凭证单据 或 所有关联凭证单据的所属分录有值
	 * 
	 * false -> 至少有一个关联凭证单据的所属分录无值
	 * 
	 */
	private boolean checkMultiRelationBillBelongsources() {
		Object relationbills = this.getModel().getValue("relationbills");
		// The result stays true when there are no relation bills; one blank row makes it false.
		Boolean check = true;
		if(relationbills !=null)
		{
			DynamicObjectCollection rb = (DynamicObjectCollection)relationbills;
			if(!rb.isEmpty())
			{
				DynamicObjectCollection colls = this.getModel().getEntryEntity("vchentry");
				for(DynamicObject col:colls)
				{
					if(StringUtils.isBlank((Object)col.get("belongsources")))
					{
						//执行保存时，如果至少有一个关联凭证单据没有指定所属分录，则提示错误
						check=false;
					}
				}
			}
		}
		return check;
	}
	
	/**
	 * 校验分录币种并设置对应的汇率
	 * @param data
	 */
	private void checkEntryData(ChangeData data)//校验分录数据是否正确
	{
		DynamicObject bill = (DynamicObject)this.getModel().getValue("fsourcebill");
		String entitynumber=bill==null?null:bill.getString("number");
		int rowIndex=getModel().getEntryCurrentRowIndex("vchentry");
		// For row 2 this gives "vchentry-foricurrency2".
		String currentFormId = "vchentry-" + "foricurrency" + rowIndex;
		String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
		String cacheValue = getPageCache().get(cacheKey);
		//1、校验填写的数据是否正确，例如填写的是付款单，但是实际引用的数据源是收款单
		//2、校验此行填写的数据是否和其他行的引用重复，有的数据源如过账日期只能引用一次，如果第一行的过账日期引用了核算期末，第二行的就只允许引用其他
		Object input = getModel().getValue("foricurrency");
		VchReturnData returnData=EntityFieldUtil.validateDiffEntry(input, currentFormId, entitynumber,cacheValue);
		if(!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage()))
		{
			// The old value is restored inside beginInit/endInit so the restore is written as
			// initialization rather than as a new user change.
			this.getModel().beginInit();
			this.getModel().setValue("foricurrency",data.getOldValue());	
			this.getModel().endInit();
			this.getView().showTipNotification(returnData.getMessage());
		}
		// Book currency gets a fixed rate "1" whose description is the integer 1; any other
		// currency gets "@autoCal" labelled as the book default rate.
		if("@bookCurrencyID".equals(data.getNewValue())) {
			VchTplRate rate = new VchTplRate();
			rate.setSourcetype("fix");
			rate.setFix("1");
			rate.setName("1");
			getModel().setValue("fratedesc",(Object)Integer.valueOf(1),data.getRowIndex());
			getModel().setValue("fratenew", SerializationUtils.toJsonString(rate),data.getRowIndex());
		}else {
			String desc = ResManager.loadKDString("账簿默认汇率", "VchTemplateEdit_8", "fi-ai-formplugin", new Object[0]);
			VchTplRate rate = new VchTplRate();
			rate.setSourcetype("fix");
			rate.setFix("@autoCal");
			rate.setName(desc);
			getModel().setValue("fratedesc",desc,data.getRowIndex());
			getModel().setValue("fratenew", SerializationUtils.toJsonString(rate),data.getRowIndex());
		}
	}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first change of the set is handled, and currentRow comes from it.
        ChangeData data = e.getChangeSet()[0];
        String propName = e.getProperty().getName();
        int currentRow = data.getRowIndex();
        switch (propName) {
            case "fsourcebill":
                fillComboBox();
                break;
            case "booktype": {
                // Handling is skipped while the page cache holds "true" under bookTypeCaching.
                // This lets booktype be set without the switch prompt.
                String evtType = (String) getPageCache().get("bookTypeCaching");
                if ("true".equals(evtType)) {
                    return;
                }
                DynamicObjectCollection oldTypes = (DynamicObjectCollection) data.getOldValue();
                DynamicObjectCollection bookTypes = (DynamicObjectCollection) data.getNewValue();
                DynamicObject dynamic = (DynamicObject) this.getModel().getValue("faccttableid");
                // Nothing is checked when either selection is null or the template has no account
                // table (pk 0).
                if (oldTypes == null || bookTypes == null || dynamic == null
                    || (Long) dynamic.getPkValue() == 0) {
                    return;
                }
                List<Long> bookTypeIds = new ArrayList<>(bookTypes.size());
                for (DynamicObject bookType : bookTypes) {
                    bookTypeIds.add(bookType.getLong("fbasedataid_id"));
                }
                // 记录当前值，待切换失败的时候处理
                List<Long> oldTypeIds = new ArrayList<>(oldTypes.size());
                for (DynamicObject bookType : oldTypes) {
                    oldTypeIds.add(bookType.getLong("fbasedataid_id"));
                }
                // Saved as JSON so the previous selection can be read back after the confirm
                // dialog returns.
                getPageCache().put("pagebooktype", SerializationUtils.toJsonString(oldTypeIds));
                DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
                boolean flag = hasSameBook((Long) org.getPkValue(), dynamic, bookTypeIds);
                // The dialog appears only when no book of the organisation with the new types uses
                // the current account table.
                if (!flag) {
                    getView().showConfirm(ResManager.loadKDString("账簿类型切换将改变科目表，是否只清除分录中与科目表相关字段信息？",
                            "VchTemplateEdit_90", "fi-ai-formplugin"), "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("switchbooktype", this), getParamMap());
                }
            }
                break;
            case "buildvchgen":
                // 构造时机, 选择领域后时隐藏操作
                if (BuildVchGenType.AFTER.getValue().equals(data.getNewValue())) {
                    getView().setVisible(Boolean.FALSE, "oper");
                } else {
                    getView().setVisible(Boolean.TRUE, "oper");
                }
                break;
            case "createorg": {
                //更新核算组织清空分录
                String evtType = (String) getPageCache().get("caching");
                // Returns while resetOrg is writing the previous organisation back, so a restore
                // neither prompts nor overwrites the cached old and new organisation ids.
                if ("caching".equals(evtType)) {
                    return;
                }
                // Set before the same-organisation check, so reselecting the current organisation
                // still leaves this flag at "true".
                getPageCache().put("isSwitchingOrg", "true");
                DynamicObject oldOrg = (DynamicObject) data.getOldValue();
                DynamicObject newOrg = (DynamicObject) data.getNewValue();
                if (newOrg == null) {
                    resetOrg(oldOrg);
                    return;
                }
                if (oldOrg != null && newOrg.getPkValue().equals(oldOrg.getPkValue())) {
                    return;
                } else {
                    // "0" records that there was no previous organisation.
                    getPageCache().put("oldOrg", oldOrg == null? "0" : oldOrg.getPkValue().toString());
                    getPageCache().put("newOrg", newOrg.getPkValue().toString());
                }
                // Without add permission the old organisation is restored. If there was none, the
                // field is cleared.
                if (!checkAddPermission((Long) newOrg.getPkValue())) {
                    resetOrg(oldOrg);
                    getView().showMessage(ResManager.loadKDString("当前用户没有新增权限。", "VchTemplateEdit_91", "fi-ai-formplugin"));
                    return;
                }
                // 判断新组织下是否有同一科目表的账簿，没有则提示，有则清空编号和描述
                boolean hasAccount = hasAccountBook((Long) newOrg.getPkValue());
                if (!hasAccount) {
                    getView().showConfirm(ResManager.loadKDString("核算组织切换，是否只清除分录中与科目表相关字段信息？",
                            "VchTemplateEdit_92", "fi-ai-formplugin"), "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("switchmainorg", this), getParamMap());
                } else {
                    // A matching book keeps the entries, but number and description must be
                    // entered again for the new organisation.
                    getModel().setValue("number", null);
                    getModel().setValue("fdescription", null);
                }
            }
                break;
            case "conditiondesc":
                if (data.getNewValue() == null || "".equals(data.getNewValue())) {
                    getModel().setValue("condition", "");
                    getModel().setValue("conditiondesc", "");
                }
                break;
            case "freferencedesc":
                if (data.getNewValue() == null || "".equals(data.getNewValue())) {
                    getModel().setValue("freference", "");
                    getModel().setValue("freferencedesc", "");
                }
                break;
            case "faccttableid": {
                //更新科目表清空分录
                DynamicObject oldValue = (DynamicObject) data.getOldValue();
                String oldTable = getPageCache().get("oldacctable");
                DynamicObject newValue = (DynamicObject) data.getNewValue();
                // Compares against the table id cached at the last prompt, not against oldValue.
                // Setting the table back to that cached id does not open the dialog again, while
                // any other change between two tables does.
                if (oldValue != null && newValue != null && !Objects.equals(oldTable, newValue.getPkValue() + "")) {
                    getPageCache().put("oldacctable", oldValue.getPkValue() + "");
                    getPageCache().put("newacctableId", newValue.getPkValue().toString());
                    getView().showConfirm(ResManager.loadKDString("科目表切换，是否只清除分录中与科目表相关字段信息？",
                            "VchTemplateEdit_93", "fi-ai-formplugin"), "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("acctable", this), getParamMap());
                } else if ((oldValue != null && newValue == null) || (oldValue == null && newValue != null)) {
                    // 科目表由有值变为无值或由无值变为有值时，清空分录中的核算维度
                    IDataModel model = this.getModel();
                    int count = this.getModel().getEntryRowCount("vchentry");
                    for (int i = count - 1; i >= 0; i--) {
                        model.setValue("fcomassist", "", i);
                        model.setValue("fcomassistdesc", "", i);
                    }
                    Long acctId = 0L;
                    if (newValue != null) {
                        acctId = Long.parseLong(newValue.getPkValue().toString());
                    }
                    visableComassistField(acctId);
                }
            }
                break;
            case "frate":
                // While IsPropertyChanged is false, rate edits skip rateChangeEvent.
                if (IsPropertyChanged) {
                    rateChangeEvent(data);
                }
                break;
            case "fautobal":
                autoBalChangeEvent(data);
                break;
            case "cashflowvalue":
                /**
                 * 当现金流量主项发生变化时，清空现金流量附加项
                 */
                if (hasChangeMainCfItem(data)) {
                    this.getModel().setValue("mainfasstdesc", "", currentRow);
                    this.getModel().setValue("mainfassts", "", currentRow);
                }
                break;
            case "faccounts":
                /**
                 * 当明细科目主项发生变化时，清空明细科目附加项
                 */
                if (isNotSame(data)) {
                    // A first fill is marked "isAdd". Otherwise the current fassts value is cached
                    // before the row's supplementary items are cleared below.
                    if (data.getOldValue() == null) {
                        getPageCache().put("isAdd", "true");
                    } else {
                        getPageCache().put("fassts", (String) this.getModel().getValue("fassts"));
                    }
                    this.getModel().setValue("fasstdesc", "", currentRow);
                    this.getModel().setValue("fassts", "", currentRow);
                }
                break;
            case "foricurrency":
                checkEntryData(data);
                break;
            // 凭证要素添加单据字段，交互使用
            case "relationsource":
                Object relation = data.getNewValue();
                if (relation != null) {
                    setRelationVoucher(((DynamicObject) relation).getString("id"));
                } else {
                    // The predicate matches rows whose belongsource is not the current source
                    // bill.
                    removeRelationEntry(false, k -> !getModel().getValue("fsourcebill_id").equals(k.getString("belongsource")));
                    this.getModel().setValue("commonfield","");
                    this.getModel().setValue("commonfielddesc","");
                }
                break;
            case "relationbills":
                Object relations = data.getNewValue();
                if (relations != null && !((DynamicObjectCollection)relations).isEmpty()) {
                    setRelationVouchers((DynamicObjectCollection) relations, true);
                }else {
                    // Rows with blank belongsources never match, so only rows tied to another bill
                    // are matched.
                    removeRelationsEntry(false, k -> StringUtils.isNotBlank(k.getString("belongsources")) && !getModel().getValue("fsourcebill_id").equals(k.getString("belongsources")));
                    this.getModel().setValue("recommonfield","");
                    this.getModel().setValue("recommoninfo","");
                }
                break;
            case "recommonfield":
                Object recommonfield = data.getNewValue();
                if (StringUtils.isBlank(recommonfield)){
                    this.getModel().setValue("recommonfield","");
                    this.getModel().setValue("recommoninfo","");
                }
                break;
            case "belongsources":
                DynamicObject bill = (DynamicObject)getModel().getValue("fsourcebill");
                String billid = bill.getString("id");
                Object newValueStr = data.getNewValue();
                Object oldValueStr = data.getOldValue();
                // 单据多选时的清理逻辑
                if (StringUtils.isBlank(oldValueStr)) {
                    // 老值为空的情况下，新值和交互单据不一样时才需要进行清理
                    if (!newValueStr.equals(billid)) {
                        clearData(data.getRowIndex());
                    }
                } else {
                    // 老值不等于新值，需要进行清理，因为一个字段无法切换引用2个单据字段。
                    if (!newValueStr.equals(oldValueStr)) {
                        clearData(data.getRowIndex());
                    }
                }
                // Runs whether or not the row was cleared.
                preSetVoucherInfo(data);
                break;
            case "foriamount":
                changeAutoBal(data);
                break;
            case "flocalamount":
                changeAutoBal(data);
                break;
            default: {
                break;
            }
        }
        // 描述字段被清空时，同步清空对应的值字段
        if (propName.endsWith("desc")) {
            String description = (String) data.getNewValue();
            if (StringUtils.isEmpty(description)) {
                if (entryDescriptionMapper.containsKey(propName)) {
                    getModel().setValue(entryDescriptionMapper.get(propName), "", data.getRowIndex());
                }
            }
            if (StringUtils.isEmpty(description)) {
                // 基础信息的业务描述
                if (baseInfoDescriptionMapper.containsKey(propName)) {
                    getModel().setValue(baseInfoDescriptionMapper.get(propName), "");
                }
            }
            // The value field key is derived from the description key by trimKey.
            String prop = trimKey(propName);
            if (StringUtils.isEmpty(description) && extTplHeadFieldKey != null) {
                if (extTplHeadFieldKey.contains(prop)) {
                    getModel().setValue(prop, "");
                }
            }
            if (StringUtils.isEmpty(description) && extTplEntryFieldKey != null) {
                if (extTplEntryFieldKey.contains(prop)) {
                    getModel().setValue(prop, "", data.getRowIndex());
                }
            }
        }

    }

    /**
     * 修改金额时判断是否自动生成对应的自动平衡值
     *
     * @param data 单元格变更信息
     */
    private void changeAutoBal(ChangeData data) {
        Object newValue = data.getNewValue();
        Object oldValue = data.getOldValue();
        int row = data.getRowIndex();
        // Only a formula entered into a blank or "@autoCal" amount turns auto-balance off.
        // Replacing one formula with another leaves the flag unchanged.
        if ((StringUtils.isBlank(oldValue) || "@autoCal".equals(oldValue)) && StringUtils.isNotBlank(newValue)) {
            //""或"@autoCal" 说明没有填写过公式,改成公式后取消自动平衡
            this.getModel().setValue("fautobal", false, row);
        }
    }

    /**
     * 核算组织是否已有科目表
     *
     * @param newOrg 新核算组织pk
     * @return false- 没有科目表
     */
    private boolean hasAccountBook(Long newOrg) {

        DynamicObject dynamic = (DynamicObject) this.getModel().getValue("faccttableid");
        // 没有科目表
        if (dynamic == null || (Long) dynamic.getPkValue() == 0) {
            return false;
        }
        // 数据权限的账簿类型
        List<Long> bookTypeIds = AccSysUtil.getBookTypeDataPermission(Collections.singletonList(newOrg));
        // Book types are chosen in this order: those the user may see in the new organisation,
        // then those on the template, then the first book type whose accounttype is "1".
        if (bookTypeIds == null || bookTypeIds.isEmpty()) {
            // 模板上的账簿类型
            DynamicObjectCollection bookTypes = (DynamicObjectCollection) this.getModel().getValue("booktype");
            bookTypeIds = new ArrayList<>(5);
            if (bookTypes == null || bookTypes.isEmpty()) {
                DynamicObjectCollection bookstypes = QueryServiceHelper.query("bd_accountbookstype", "id",
                        new QFilter[]{new QFilter("accounttype", "=", "1")});
                Long bookTypeId = bookstypes.get(0).getLong("id");
                bookTypeIds.add(bookTypeId);
            } else {
                for (DynamicObject bookType : bookTypes) {
                    bookTypeIds.add(bookType.getLong("fbasedataid_id"));
                }
            }
        }
        // True only if some book of the new organisation with one of these types uses the
        // template's account table.
        return hasSameBook(newOrg, dynamic, bookTypeIds);
    }

    /**
     * 判断是否有相同账簿
     *
     * @param newOrg        核算组织
     * @param dynamicObject 科目表
     * @param bookTypeIds   账簿类型
     * @return true- 有
     */
    private boolean hasSameBook(Long newOrg, DynamicObject dynamicObject, List<Long> bookTypeIds) {
        DynamicObjectCollection book = loadBook(bookTypeIds, newOrg);
        if (book != null && !book.isEmpty()) {
            for (DynamicObject dynamic : book) {
                if (null != dynamic.get("accounttable.id") && dynamic.get("accounttable.id").equals(dynamicObject.getPkValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 构造切换核算组织提示框参数
     */
    private Map<Integer, String> getParamMap() {
        // Captions for the three buttons of the YesNoCancel dialogs. The button relabelled "clear
        // all information" asks for a full clear, while "yes" clears only the entry fields tied to
        // the account table.
        Map<Integer, String> hashMap = new HashMap<>(3);
        hashMap.put(2, ResManager.loadKDString("取消", "VchTemplateEdit_39", "fi-ai-formplugin"));
        hashMap.put(6, ResManager.loadKDString("是", "VchTemplateEdit_42", "fi-ai-formplugin"));
        hashMap.put(7, ResManager.loadKDString("清空所有信息", "VchTemplateEdit_41", "fi-ai-formplugin"));
        return hashMap;
    }

    /**
     * True means the main cash-flow item changed and the row's supplementary items must be
     * cleared. A null or empty value on either side counts as changed, and so does a different
     * source type. For "fix", equal non-blank constant descriptions count as unchanged even if
     * constid differs, otherwise constid decides. Any other source type leaves both sides null and
     * so always reports a change.
     */
    private boolean hasChangeMainCfItem(ChangeData data) {
        Object newValue = data.getNewValue();
        Object oldValue = data.getOldValue();
        if (newValue == null || oldValue == null || "".equals(oldValue) || "".equals(newValue)) {
            return true;
        }
        //当现金流量类别发生变化时返回true
        VchTplCashflow newCashFlow = SerializationUtils.fromJsonString(newValue.toString(), VchTplCashflow.class);
        VchTplCashflow oldCashFlow = SerializationUtils.fromJsonString(oldValue.toString(), VchTplCashflow.class);
        if (newCashFlow.getSourcetype().equals(oldCashFlow.getSourcetype())) {
            Object old = null, news = null;
            switch (newCashFlow.getSourcetype()) {
                case "fix":
                    if (StringUtils.isNotBlank(oldCashFlow.getNewconstdesc()) && StringUtils.isNotBlank(newCashFlow.getNewconstdesc()) && oldCashFlow.getNewconstdesc().equals(newCashFlow.getNewconstdesc())) {
                        old = oldCashFlow.getNewconstdesc();
                        news = newCashFlow.getNewconstdesc();
                    } else {
                        old = oldCashFlow.getConstid();
                        news = newCashFlow.getConstid();
                    }
                    break;
                case "mapping":
                    old = oldCashFlow.getFieldmappingid();
                    news = newCashFlow.getFieldmappingid();
                    break;
                case "exp":
                    old = oldCashFlow.getExp();
                    news = newCashFlow.getExp();
                    break;
                default:
                    break;
            }
            if (old == null || news == null || !old.equals(news)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * 明细科目主项是否发生变化
     *
     * @param data 单元格变更信息
     * @return 如果明细科目主项发生变化返回 true，否则返回 false。
     */
    private boolean isNotSame(ChangeData data) {
        // Anything other than condition expression or mapping-to-mapping reports a change. This
        // includes fix-to-fix with the same constid.
        if (StringUtils.isBlank(data.getNewValue()) || data.getOldValue() == null || StringUtils.isEmpty(data.getNewValue().toString()) || StringUtils.isEmpty(data.getOldValue().toString())) {
            return true;
        }
        VchTplAccts newVchTempAccts = SerializationUtils.fromJsonString(data.getNewValue().toString(), VchTplAccts.class);
        VchTplAccts oldVchTempAccts = SerializationUtils.fromJsonString(data.getOldValue().toString(), VchTplAccts.class);
        List<VchTplAccount> newItems;
        /**
         * 如果是条件表达式，比较新旧取值的科目集合
         */
        if ("conditionexp".equals(newVchTempAccts.getSourcetype())) {
            newItems = newVchTempAccts.getVchTplAcccounts().getItems();
            Set<Long> newIds = new HashSet<>(newItems.size()), oldIds = new HashSet<>(newItems.size());
            for (VchTplAccount item : newItems) {
                newIds.add(item.getAccountid());
            }
            if (("conditionexp".equals(oldVchTempAccts.getSourcetype()))) {
                List<VchTplAccount> oldItems = oldVchTempAccts.getVchTplAcccounts().getItems();
                for (VchTplAccount item : oldItems) {
                    oldIds.add(item.getAccountid());
                }
            } else if ("fix".equals(oldVchTempAccts.getSourcetype())) {
                oldIds.add(oldVchTempAccts.getConstid());
            }
            // 长度不一致
            if (newIds.size() != oldIds.size()) {
                return Boolean.TRUE;
            }
            for (Long id : oldIds) {
                newIds.remove(id);
            }
            // 如果剩余则不相同,否则相同
            return !newIds.isEmpty();
        }
        // 假如是映射相同
        if ("mapping".equals(newVchTempAccts.getSourcetype()) && "mapping".equals(oldVchTempAccts.getSourcetype()) && newVchTempAccts.getMappingid() == oldVchTempAccts.getMappingid()) {
            return false;
        }
        return Boolean.TRUE;
    }

    /**
     * Keeps at most one row with auto-balance turned on. Turning it on elsewhere sets the other
     * rows to false, which re-enters this method for those rows and only re-enables their amount
     * fields.
     */
    private void autoBalChangeEvent(ChangeData data) {
        Boolean isAutoBal = (Boolean) data.getNewValue();
        IFormView view = this.getView();
        int index = data.getRowIndex();
        if (isAutoBal) {
            IDataModel model = this.getModel();
            // 如果有存在已选中自动平衡的行，清除对应行的自动平衡
            int rowCount = model.getEntryRowCount("vchentry");
            for (int i = 0; i < rowCount; i++) {
                Boolean autoBal = (Boolean) model.getValue("fautobal", i);
                if (i != index && autoBal) {
                    model.setValue("fautobal", false, i);
                }
            }
            // Clearing the amounts fires changeAutoBal with a blank new value, which does not turn
            // auto-balance back off for this row.
            model.setValue("foriamount", null, index);
            model.setValue("foriamountdesc", null, index);
            model.setValue("flocalamount", null, index);
            model.setValue("flocalamountdesc", null, index);
        }
        // 当进行自动平衡时，金额内容框置灰。
        view.setEnable(!isAutoBal, index, "foriamountdesc", "flocalamountdesc");
    }

    /**
     * Only the first book found is used. An id of 0 means that book has no account table or no
     * default voucher type, and the field is left as it is.
     */
    private void bookTypeChange(List<Long> bookTypeIds) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
        DynamicObjectCollection book = loadBook(bookTypeIds, org.getPkValue());
        if (book != null && book.size() > 0) {
            long accountTableid = book.get(0).getLong("accounttable.id");
            // 有科目表
            if (accountTableid != 0) {
                this.getModel().setValue("faccttableid", accountTableid);
                visableComassistField(accountTableid);
            }
            long defaultvouchertypeid = book.get(0).getLong("defaultvouchertype.id");
            if (defaultvouchertypeid != 0) {
                // 设置默认凭证字
                VchTplVoucherType vtp = new VchTplVoucherType();
                vtp.setVchGrpId(defaultvouchertypeid);
                vtp.setVchGrpName(new LocaleString(book.get(0).getString("defaultvouchertype.name")));
                VchTplVoucherTypes vchTempGrps = new VchTplVoucherTypes();
                vchTempGrps.getItems().add(vtp);
                // Stored as a single-item voucher type list in JSON, with the name copied into the
                // description field.
                this.getModel().setValue("fvchtype", SerializationUtils.toJsonString(vchTempGrps));
                this.getModel().setValue("fvchtypedesc", book.get(0).getString("defaultvouchertype.name"));
            }
        }
    }

    /**
     * 加载 账簿
     *
     * @param bookTypeIds 账簿类型
     * @param orgID       账簿组织
     * @return 账簿
     */
    private DynamicObjectCollection loadBook(List<Long> bookTypeIds, Object orgID) {
        // Books of the given organisation whose book type is in the list.
        QFilter filter1 = new QFilter("bookstype.id", "in", bookTypeIds);
        QFilter filter2 = new QFilter("org.id", "=", orgID);
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook",
                "id,accounttable.id,defaultvouchertype.id,defaultvouchertype.name", new QFilter[]{filter1, filter2});
        return books;
    }

    /**
     * Wraps the restore in the "caching" page-cache flag, because setting createorg fires
     * propertyChanged again and the createorg branch returns at once while the flag is present.
     * The flag is removed afterwards so the next user change is handled normally.
     */
    private void resetOrg(Object  oldOrg) {
        getPageCache().put("caching", "caching");
        getModel().setValue("createorg", oldOrg);
        getModel().updateCache();
        getPageCache().remove("caching");
    }

    /**
     * Resets the cached pk to "0" and rebuilds the model inside beginInit/endInit, so loading the
     * new data counts as initialisation. updateView then refreshes the form.
     */
    private void newTemplate() {
        getPageCache().put("cache_pkvalue", "0");
        getModel().beginInit();
        getModel().createNewData();
        getModel().endInit();
        this.getView().updateView();
    }

    private void save() {
        if(!checkTplValidate()) {
            return;
        }

        Long pkValue = 0L;
        String pkStr = getPageCache().get("cache_pkvalue");
        String isSwitchingOrg = getPageCache().get("isSwitchingOrg");
        getPageCache().remove("isSwitchingOrg");
        // The switching-org flag is read once and cleared. While it is set, a cached key is
        // ignored and pkValue stays 0, so a new template object is built instead of loading the
        // cached one.
        if (!StringUtils.isBlank(pkStr) && StringUtils.isBlank(isSwitchingOrg))
            pkValue = Long.parseLong(getPageCache().get("cache_pkvalue"));

        // 权限控制
        if(pkValue != 0 && !checkModifyPermission((Long)getModel().getValue("createorg_id"))) {
            // Only an existing template (pkValue not 0) needs the modify right on its creating
            // org. A new template skips this check.
            getView().showMessage(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u6ca1\u6709\u4fee\u6539\u6743\u9650\u3002", "VchTemplateEdit_86", "fi-ai-formplugin", new Object[0]));
            return;
        }

        MainEntityType vchTemplateType = EntityMetadataCache.getDataEntityType("ai_vchtemplate");

        DynamicObject vchTempObj = null;
        if(pkValue == 0L) {
            // 创建凭证模板
            vchTempObj = createTmplateObj(vchTemplateType);
        } else {
            vchTempObj = BusinessDataReader.loadSingle(pkValue, vchTemplateType);
        }
        // 构建凭证模板
        getTemplateObj(vchTemplateType, vchTempObj);

        // A "saveCheck" value of "false" stops the save after the object is built and before the
        // save operation runs. The flag is removed so it affects only this one attempt.
        if ("false".equals(getPageCache().get("saveCheck"))) {
            getPageCache().remove("saveCheck");
            return;
        }
        OperationResult operationResult = invokeOperationService("ai_vchtemplate", "save", new DynamicObject[] { vchTempObj });
        if (!operationResult.isSuccess()) {
            getView().showOperationResult(operationResult);
        }else{
            // This runs before pkValue is replaced with the saved id, so it gets the key from
            // before the save, which is 0 for a new template.
            updatevchTempObjU(pkValue, getPageCache().get("oldOrg"), (Long)getModel().getValue("createorg_id"));
            getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "VchTemplateEdit_9", "fi-ai-formplugin", new Object[0]));
            getView().setReturnData("saveSuccess");
            getView().setVisible(true, new String[]{"previewvoucher"});
            if(operationResult.getSuccessPkIds().size() > 0) {
                pkValue = (Long)operationResult.getSuccessPkIds().get(0);
                getPageCache().put("cache_pkvalue", pkValue.toString());
            }
        }
        // Runs for an existing template, or for a new one once a saved id came back. The cached
        // template is cleared first so getTemplate rebuilds it from the fxml just written.
        if (pkValue != 0) {
            DapCache.clearTemplateCache(pkValue);

            VCHTemplate template = DapCache.getTemplate(vchTempObj.getLong("id"), vchTempObj.getString("fxml"));
            String entityKey = vchTempObj.getString("fsourcebill_id");
            DapConfig cfg = DapCache.getDapConfigCache(entityKey, template.getEventClassId());
            DapCache.loadingBizField(template, cfg);
            DapCache.updateDapConfigCache(entityKey, template.getEventClassId(), cfg);

            // Drops the cached template list for this source entity so the next read reflects the
            // save.
            CacheKey key = CacheKey.getCacheKey(CacheModule.aiBuildVchWizard, new Object[] { "VchTemplateListCache", entityKey });
            LocalCacheHelper.remove(key);
        }
    }

    /**
     * True only when the permission service returns exactly 1. Every other return code counts as
     * denied.
     */
    private boolean checkModifyPermission(Long orgId) {
        String appId = AppMetadataCache.getAppInfo("iep").getId();
        Long userId = Long.valueOf(ContextUtil.getUserId());
        String permItem = "4715a0df000000ac";
        int rtn = PermissionServiceHelper.checkPermission(userId, orgId, appId, "ai_vchtemplate", permItem);
        if (rtn == 1)
            return true;
        return false;
    }

    private boolean checkAddPermission(Long orgId) {
        String appId = AppMetadataCache.getAppInfo("iep").getId();
        Long userId = Long.valueOf(ContextUtil.getUserId());
        String permItem = "47156aff000000ac";
        int rtn = PermissionServiceHelper.checkPermission(userId, orgId, appId, "ai_vchtemplate", permItem);
        if (rtn == 1)
            return true;
        return false;
    }

    /**
     * Looks up the operation type registered for this entity and operation key, then runs it with
     * default options.
     */
    private OperationResult invokeOperationService(String entityNumber, String operKey, DynamicObject[] args) {
        Map<String, Object> op = EntityMetadataCache.getProvider().getDataEntityOperate(entityNumber, operKey);
        String type = (String)op.get("type");
        OperationResult rtn = OperationServiceHelper.executeOperate(type, entityNumber, args, OperateOption.create());
        return rtn;
    }

    /** 
     * 构建凭证模板实体
     */
    private void getTemplateObj(MainEntityType vchTemplateType, DynamicObject vchTemplateObj) {
        IDataModel model = getModel();
        vchTemplateObj.set("number", model.getValue("number"));
        DynamicObject createorg = (DynamicObject)model.getValue("createorg");
        if(createorg != null) {
            vchTemplateObj.set("createorg", createorg); //创建组织
        }
        // Main and use org are set from createorg even when it is null, while createorg itself is
        // only set when present.
        vchTemplateObj.set("org", model.getValue("createorg")); // 主组织
        vchTemplateObj.set("useorg", model.getValue("createorg")); // 使用组织
        vchTemplateObj.set("faccttableid", model.getValue("faccttableid")); // 凭证表
        vchTemplateObj.set("booktype", model.getValue("booktype")); // 核算账簿
        vchTemplateObj.set("reoper", model.getValue("reoper")); // 红字凭证
        vchTemplateObj.set("buildbizvoucher", (Boolean)model.getValue("buildbizvoucher")); // 生成业务凭证
        // 控制策略
        String ctg = (String)model.getValue("ctrlstrategy");
        // If the form has no control strategy, the base data strategy for the creating org is used
        // (empty org id when none is chosen). If that is empty too, "7" is used.
        if(StringUtils.isEmpty(ctg)){
            String orgId = "";
            if (createorg != null) {
                orgId = String.valueOf(createorg.getPkValue());
            }
            ctg = BaseDataServiceHelper.getBdCtrlStrgy("ai_vchtemplate", orgId);
            if(StringUtils.isEmpty(ctg)){ ctg="7";} //默认控制策略
        }
        vchTemplateObj.set("ctrlstrategy", ctg);
        vchTemplateObj.set("oper", model.getValue("oper")); // 生成凭证时立即审核
        vchTemplateObj.set("unoper", model.getValue("unoper")); // 凭证自动反审核
        vchTemplateObj.set("buildvchgen", model.getValue("buildvchgen")); // 由单据展现的凭证
        ((Boolean)model.getValue("isevent")).booleanValue();
        
        // 组织、行政组织、成本中心类型的属性
        Set<String> entityIds = new HashSet<String>(3);
        entityIds.add("bos_org");
        entityIds.add("bos_adminorg");
        entityIds.add("bos_costcenter");
        MainEntityType mainET = readSrcMainET();
        List<ComboItem> items = DapUtil.buildPropComboItems(entityIds, mainET, false, true, false);
        DapUtil.removeItemClassPropComboItem(items, vchTemplateType);
        
        String bizOrgField = (String)model.getValue("facctorgid");
        vchTemplateObj.set("facctorgid", bizOrgField);	 
        vchTemplateObj.set("name", getModel().getValue("fdescription")); // 摘要说明
		Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
		DynamicObject sourceBillObj = sourceTuple.item2;
		
		BasedataProp sourceBillProp = null;
		// For an event class source, eventclass holds the selected pk and fsourcebill holds the
		// fixed "ai_eventclass". Otherwise fsourcebill holds the selected bill's pk.
		if (sourceTuple.item1) {
			sourceBillProp = (BasedataProp) vchTemplateType.getProperty("eventclass");
			sourceBillProp.getRefIdProp().setValue(vchTemplateObj, sourceBillObj.getPkValue());
			
			sourceBillProp = (BasedataProp) vchTemplateType.getProperty("fsourcebill");
			sourceBillProp.getRefIdProp().setValue(vchTemplateObj, "ai_eventclass");
		} else {
			sourceBillProp = (BasedataProp) vchTemplateType.getProperty("fsourcebill");
			sourceBillProp.getRefIdProp().setValue(vchTemplateObj, sourceBillObj.getPkValue());
		}
        // 凭证表
		BasedataProp acctTableProp = (BasedataProp) vchTemplateType.getProperty("faccttableid");
        DynamicObject acctTableObj = (DynamicObject)getModel().getValue("faccttableid");
        if(acctTableObj != null) {
        	acctTableProp.getRefIdProp().setValue(vchTemplateObj, acctTableObj.getPkValue());
        }

        // 分录排序依据
        String newSortOrder = (String) getModel().getValue("newsortorder");
        vchTemplateObj.set("newsortorder", newSortOrder);

        VCHTemplate vchTemplate = getVchTemplate();
        /*凭证日期条件	fvoucherdate2->fvoucherdatedesc*/
        vchTemplateObj.set("fvoucherdatedesc",getDateNumber(vchTemplate.getVchDateSet2(),model.getValue("fvoucherdatedesc")));
        /*凭证字	fvchtype->fvchtypedesc*/
        vchTemplateObj.set("fvchtypedesc",getVchTypeIds(vchTemplate.getVchTypesSet(),model.getValue("fvchtypedesc")));
        /*业务日期条件	fbizDate2->fbizDatedesc*/
        vchTemplateObj.set("fbizDatedesc",getDateNumber(vchTemplate.getBizDateSet2(),model.getValue("fbizDatedesc")));
    	Map<String, String> jsonDatas = vchTemplate.serializeToString();
        vchTemplateObj.set("fxml", jsonDatas.get("json")); // 保存对象
    
	}

    /**
     * 处理表达式
     * @param vchDateSet2
     * @param value
     * @return
     */
    private Object getDateNumber(VchExpireDate vchDateSet2,Object value) {
        if(null!=vchDateSet2) {
            List<VchFormulaFilterSetRow> itemList = vchDateSet2.getItems();
            List list=new LinkedList<>();
            for(VchFormulaFilterSetRow item : itemList){
                Map<String, String> map =new LinkedHashMap<>();
                VchTplExpression fieldExp = item.getFieldExp();
                map.put("ExprTran", fieldExp.getExprTran());
                map.put("Expression", fieldExp.getExpression());
                map.put("Description", fieldExp.getDescription().toString());
                list.add(map);
            }
            if(!list.isEmpty()){
                String jsonStr = SerializationUtils.toJsonString(list);
                // The limit counts the whole JSON text, so a long list makes the column keep its
                // previous value.
                if(jsonStr.length() < 500){//长度小于500
                    return jsonStr;
                }
            }
        }
        return value;
    }

    /**
     * Joins the voucher group ids with "/". Ids 11 and 12 give "11/12/", length 6, trimmed to
     * "11/12". No items, or 500 or more characters with the trailing separator, returns the given
     * value instead.
     */
    private Object getVchTypeIds(VchTplVoucherTypes vchTypesSet, Object value) {
        if(null!=vchTypesSet) {
            StringBuilder sb =new StringBuilder();
            List<VchTplVoucherType> itemList = vchTypesSet.getItems();
            for(VchTplVoucherType item : itemList){
                sb.append(item.getVchGrpId()).append("/");
            }
            int length = sb.length();
            if(length > 0 && length < 500){//长度小于500 去掉末尾的分隔符
                sb.delete(length-1,length);
                return sb.toString();
            }
        }
        return value;
    }

    /**
     * 创建凭证模板
     */
    private DynamicObject createTmplateObj(MainEntityType vchTemplateType) {
        // New templates start in data status "C", enabled "1" and not system preset.
        DynamicObject vchTempObj = new DynamicObject(vchTemplateType);
        vchTempObj.set("status", "C"); // 数据状态
        String currUserId = RequestContext.get().getUserId();
        BasedataProp creatorProp = (BasedataProp) vchTemplateType.getProperty("creator");
        // The creator reference is a new object with only its id set to the current user.
        DynamicObject creatorDo = ORM.create().newDynamicObject(creatorProp.getBaseEntityId());
        creatorDo.set("id", currUserId);
        vchTempObj.set("creator", creatorDo); // 创建属性
        vchTempObj.set("createtime", new Date()); // 创建时间
        vchTempObj.set("enable", "1"); // 使用状态
        vchTempObj.set("fissyspreset", Boolean.valueOf(false)); // 系统预置
        return vchTempObj;
    }

    /**
     * 构建VCHTemplate
     * 
     * @return
     */
    private VCHTemplate getVchTemplate() {
        // Builds the VCHTemplate that is serialized into fxml, from the current form values and
        // every business group row.
        VCHTemplate vchTemplate = new VCHTemplate();
        vchTemplate.setBillNo((String)getModel().getValue("number")); // 编号
        MainEntityType mainEntityType = readSrcMainET();

        ILocaleValue<String> description = (ILocaleValue<String>)getModel().getValue("fdescription");
        copyLocaleValue(description, vchTemplate.getDescription());

        Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
        DynamicObject srcBill = sourceTuple.item2;
        // The event id and entity name come from the selected event class object itself. A plain
        // bill's pk is used as the source bill key, and a missing source leaves it unset.
        if(sourceTuple.item1) {
            vchTemplate.setEvent(true);
            vchTemplate.setEventClassId(srcBill.getLong("id"));
            vchTemplate.setSourceBill(srcBill.getDataEntityType().getName());
        }else if(srcBill != null){
        	vchTemplate.setSourceBill((String) srcBill.getPkValue()); // 单据元数据
        }

        // 凭证表
        DynamicObject acctTable = (DynamicObject)getModel().getValue("faccttableid");
        if(acctTable != null) {
            vchTemplate.setAcctTableId((Long) acctTable.getPkValue()); // 凭证表
        }

        // 账簿
        DynamicObjectCollection bookTypes = (DynamicObjectCollection)getModel().getValue("booktype");
        if(bookTypes != null) {
            List<Long> bookTypeIds = new ArrayList<Long>(bookTypes.size());
            for(DynamicObject bookType : bookTypes) {
                bookTypeIds.add(bookType.getLong("fbasedataid_id"));
            }
            vchTemplate.setBookTypeIds(bookTypeIds);
        }
        vchTemplate.setBuildbizvoucher((Boolean)getModel().getValue("buildbizvoucher")); // 生成业务凭证

        // 凭证字
        String vchGroup = (String)getModel().getValue("fvchtype");
        if(!StringUtils.isBlank(vchGroup)) {
            VchTplVoucherTypes vchGroupSet = (VchTplVoucherTypes)SerializationUtils.fromJsonString(vchGroup, VchTplVoucherTypes.class);
            vchTemplate.setVchTypesSet(vchGroupSet);
        }
        // 核算主体
        String acctOrg = (String)getModel().getValue("facctorgid");
        vchTemplate.setAcctOrgSet(acctOrg);
        // 凭证日期条件条件
        String vchDate2 = (String)getModel().getValue("fvoucherdate2");
        if(StringUtils.isNotBlank(vchDate2)) {
            VchExpireDate ed = (VchExpireDate)SerializationUtils.fromJsonString(vchDate2, VchExpireDate.class);
            vchTemplate.setVchDateSet2(ed);
        }
        // 创建者
        String creator = (String)getModel().getValue("fcreator");
        if(StringUtils.isNotBlank(creator)) {
            VchTplCreator vchTplCreator = (VchTplCreator)SerializationUtils.fromJsonString(creator, VchTplCreator.class);
            vchTemplate.setCreatorSet(vchTplCreator);
        }
        // 业务日期条件
        String bizDate2 = (String)getModel().getValue("fbizDate2");
        if(StringUtils.isNotBlank(bizDate2)) {
            VchExpireDate ed = (VchExpireDate)SerializationUtils.fromJsonString(bizDate2, VchExpireDate.class);
            vchTemplate.setBizDateSet2(ed);
        }
        
        // 凭证日期
        String vchDate = (String)getModel().getValue("fvoucherdate");
        vchTemplate.setVchDateSet(vchDate);
        // 业务日期
        String bizDate = (String)getModel().getValue("fbizDate");
        vchTemplate.setBizDateSet(bizDate);
        // 参照说明
        String reference = (String)getModel().getValue("freference");
        vchTemplate.setReferenceSet(reference);
        String referenceDesc = (String)getModel().getValue("freferencedesc");
        vchTemplate.setReferencedescSet(referenceDesc);

        String paymentstatus = (String)getModel().getValue("paymentstatus");
        vchTemplate.setPaymentstatus(paymentstatus);
        String payer = (String)getModel().getValue("payer");
        vchTemplate.setPayer(payer);
        vchTemplate.setAttachment((String)getModel().getValue("attachment"));

        // 过滤条件
        String conditionStr = (String)getModel().getValue("condition");
        if(StringUtils.isNotBlank(conditionStr)) {
            VchTplExpression filterSet = (VchTplExpression)SerializationUtils.fromJsonString(conditionStr, VchTplExpression.class);
            vchTemplate.setFilterSet(filterSet);
        }
        // A null value becomes the text "null" here and falls through to Single, like any value
        // other than "1" or "2".
        String type = getModel().getValue("funiontype") + "";
        if("1".equals(type)) {
            vchTemplate.setUnionType(GLVoucherUnionType.UnionAll);
        } else if("2".equals(type)) {
            vchTemplate.setUnionType(GLVoucherUnionType.UnionByFields);
        } else {
            vchTemplate.setUnionType(GLVoucherUnionType.Single);
        }
        String field = getModel().getValue("fmatchfieldkey") + "";
        vchTemplate.setUnionFieldKeys(field);
        String fieldValu = BuildTree.multiLangDesc(getModel().getValue("fmatchfieldname") + "", field, mainEntityType);
        vchTemplate.setUnionFieldValue(fieldValu);
        String entryOrder = getModel().getValue("fentryorder") + "";
        // Compared as text against each enum value, ignoring case. Anything unmatched, including
        // an empty field, becomes OriginalOrder.
        if(entryOrder.equalsIgnoreCase(VCHEntryOrder.FirstDebit.getValue() + "")) {
            vchTemplate.setEntryOrder(VCHEntryOrder.FirstDebit);
        } else if(entryOrder.equalsIgnoreCase(VCHEntryOrder.TemplateOrder.getValue() + "")) {
            vchTemplate.setEntryOrder(VCHEntryOrder.TemplateOrder);
        } else {
            vchTemplate.setEntryOrder(VCHEntryOrder.OriginalOrder);
        }
        
        String entryMerge = (String)getModel().getValue("entrymergeoption");
        if(StringUtils.isNotBlank(entryMerge)) {
        	VchTplEntryMergeOption entryMergeOption = (VchTplEntryMergeOption)SerializationUtils.fromJsonString(entryMerge, VchTplEntryMergeOption.class);
            vchTemplate.setEntryMergeOption(entryMergeOption);
        }
        
        loadExtFieldInfo();
        // A model property is kept when its name or its trimKey form is in the extension header
        // key set. Null values are stored as the text "null".
        Set<String> fieldSet = extTplHeadFieldKey;
        MainEntityType entityType = (MainEntityType)getModel().getDataEntity().getDataEntityType();
        JSONObject extObj = new JSONObject();
        DataEntityPropertyCollection propColl = entityType.getProperties();
        for(IDataEntityProperty prop : propColl) {
            String propName = prop.getName();
            String nodescPropName = trimKey(propName);
            // 根据扩展表头配置决定是否保存该字段
            if(fieldSet.contains(propName) || fieldSet.contains(nodescPropName)) {
                String extValue = String.valueOf(getModel().getValue(propName));
                // For a "desc" field whose base key (name without "desc", e.g. "abcdesc" gives
                // "abc") is configured, the stored text is rebuilt by multiLangDesc from the
                // expression read under the trimKey name.
                if(propName.endsWith("desc")) {
                    int descIdx = propName.length() - "desc".length();
                    String valueKey = propName.substring(0, descIdx);
                    if(fieldSet.contains(valueKey)) {
                        String propExpression = String.valueOf(getModel().getValue(nodescPropName));
                        extValue = BuildTree.multiLangDesc(extValue, propExpression, mainEntityType);
                    }
                }
                extObj.put(propName, extValue);
            }
        }
        vchTemplate.setExtVchTplFieldJson(extObj.toJSONString()); // 扩展表头字段

        // 分录
        int rowCount = getModel().getEntryRowCount("bizgroupentry");
        // The current rows of both entries are restored after the loop, so reading every row
        // leaves the user's selection as it was.
        int currBizEntryRowIndex = getModel().getEntryCurrentRowIndex("bizgroupentry");
        int currVchEntryRowIndex = getModel().getEntryCurrentRowIndex("vchentry");
        for(int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            VchTplBizGroup bizGroup = getVchTempBizGroup(rowIndex);
            if(bizGroup != null) {
                // Numbers come from the groups kept so far, so rows returning null leave no gaps.
                // With three rows and the middle one null, the kept groups get 1 and 2.
                bizGroup.setSeq(vchTemplate.getBizGroups().size() + 1); // 设置行号
                vchTemplate.getBizGroups().add(bizGroup);
            }
        }
        getModel().setEntryCurrentRowIndex("bizgroupentry", currBizEntryRowIndex);
        getModel().setEntryCurrentRowIndex("vchentry", currVchEntryRowIndex);

        // 是否提交
        boolean siSub = "2".equals(getModel().getValue("voucherstatus"));   //通过界面选择判断是否提交
        // Only voucher status "2" marks generated vouchers for submission.
        vchTemplate.setSubmit(siSub);
        vchTemplate.setRelationshipSourcebill(getModel().getValue("relationsource_id")+"");  //关联凭证源单
        Object commonInfo = getModel().getValue("commonfielddesc");  //公共信息字段
        if(StringUtils.isNotBlank(commonInfo)){
            Map<String, String> map = (Map<String, String>)SerializationUtils.fromJsonString(commonInfo.toString(), Map.class);
            // The common info field is a JSON map, and only its targetfield and sourcefield
            // entries are used.
            vchTemplate.setTargetField(map.get("targetfield"));
            vchTemplate.setSourceField(map.get("sourcefield"));
        }
        Object relationbills = getModel().getValue("relationbills");   //关联凭证目标单据
        if(relationbills!=null){  //关联单据
            DynamicObjectCollection relationbillscol = (DynamicObjectCollection)relationbills;
            vchTemplate.setRelationshipSourcebillcol(
                    relationbillscol.stream().map(v-> v.get("fbasedataid_id").toString()).collect(Collectors.toList()));
            // The field mapping for related bills is read only when the related bill collection is
            // present.
            Object info = getModel().getValue("recommoninfo");  //关联单据选择公共信息字段
            if(info != null && info != ""){
                Map<String, String> infoMap = (Map<String, String>)SerializationUtils.fromJsonString(info.toString(), Map.class);
                vchTemplate.setSourceAndTargetFieldcol(infoMap);
            }
        }
        return vchTemplate;
    }

    /**
     * Builds an expiry-date setting from a field key. The keys "newdate" and "lastdate" are
     * matched case-insensitively and map to fixed aliases. Any other key is looked up on the
     * source main entity type, and its display name is taken in the current locale. If there is no
     * main entity type, the name is null. The key itself is always kept as the expression, with
     * source type "exp".
     */
    private VchExpireDate convertToNewDateBox(String fieldkey) {
        String dateName;

        if (fieldkey.equalsIgnoreCase("newdate"))
            dateName = VchExpireDate.newDateAlias();
        else if (fieldkey.equalsIgnoreCase("lastdate"))
            dateName = VchExpireDate.lastDateAlias();
        else {
            MainEntityType mainEntityType = readSrcMainET();

            if (mainEntityType != null) {
                dateName = mainEntityType.getProperty(fieldkey).getDisplayName().getLocaleValue();
            } else {
                dateName = null;
            }
        }

        VchExpireDate vchExpireDate = new VchExpireDate();
        vchExpireDate.setSourcetype("exp");
        vchExpireDate.setDateName(dateName);
        vchExpireDate.setExp(fieldkey);
        return vchExpireDate;
    }

    /**
     * Builds one business group from a business-group row. Returns null when the group has no
     * filter and no voucher entries.
     */
    private VchTplBizGroup getVchTempBizGroup(int groupRowID) {
        getModel().setEntryCurrentRowIndex("bizgroupentry", groupRowID);

        DynamicObject bizGroupObj = (DynamicObject) getModel().getEntryRowEntity("bizgroupentry", groupRowID);

        VchTplBizGroup bizGroup = new VchTplBizGroup();

        String id = bizGroupObj.getString("fbizgroupid");
        // A blank id gets a new random UUID, so every call on an unsaved row produces a different
        // id.
        if (StringUtils.isBlank(id)) {//新增的业务逻辑组id为空。
            id = UUID.randomUUID().toString();
        }

        bizGroup.setId(id);
        String filterStr = bizGroupObj.getString("fbillfiltercontext");
        if (!StringUtils.isBlank(filterStr)) {
            VchTplExpression filterSet = SerializationUtils.fromJsonString(filterStr, VchTplExpression.class);
            bizGroup.setFilterSet(filterSet);

        }

        // Entries are gathered from every voucher-entry row. Rows that yield null are skipped and
        // use up no sequence number. For example, if rows 0, 1 and 2 are read and row 1 returns
        // null, the sequence numbers are 1 and 2.
        int vchIndex = getModel().getEntryRowCount("vchentry");
        for (int vchRowInx = 0; vchRowInx < vchIndex; vchRowInx++) {
            VchTplEntry vchtempentry = getVchTempEntry(vchRowInx);
            if (vchtempentry != null) {
                vchtempentry.setSeq(bizGroup.getVchEntrys().size() + 1); // 行号序号从1开始
                bizGroup.getVchEntrys().add(vchtempentry);
            }
            groupRowID++;
        }

        if (bizGroup.getFilterSet().isBlank() && bizGroup.getVchEntrys().size() == 0) {
            return null;
        }

        return bizGroup;
    }

    /**
     * Builds one voucher entry from a voucher-entry row and reports each invalid setting through
     * checkErrorVchtemplateToSave. Returns null when the finished entry is blank.
     */
    private VchTplEntry getVchTempEntry(int vchEntryRowID) {
        VchTplEntry vchtempentry = new VchTplEntry();
        String defaultLang = Lang.defaultLang().toString();

        IDataModel model = this.getModel();
        // "isevent" selects whether the event class or the source bill supplies the key. The
        // chosen value is cast and dereferenced without a null check, so it must be set.
        boolean isevent = (Boolean) model.getValue("isevent");
        Object billNumber;
        if (isevent) {
            billNumber = ((DynamicObject) model.getValue("eventclass")).getPkValue();
        } else {
            billNumber = ((DynamicObject) model.getValue("fsourcebill")).getPkValue();
        }
        // String concatenation turns a missing value into the text "null", not an empty string.
        String belongSource = getModel().getValue("belongsource", vchEntryRowID) + "";
        String belongSources = getModel().getValue("belongsources", vchEntryRowID) + "";
        MainEntityType mainEntityType = VchtemplateGetDataUtil.readEntrySrcMainEntityType(billNumber, belongSource, belongSources, isevent);

        // This row becomes the current row. The extension-field step below reads an expression
        // with getValue without a row index, and that read depends on this.
        getModel().setEntryCurrentRowIndex("vchentry", vchEntryRowID);
        DynamicObject vchentryobj = (DynamicObject) getModel().getEntryRowEntity("vchentry", vchEntryRowID);

        String id = vchentryobj.getString("fentryid");
        if (StringUtils.isBlank(id)) {//新增的凭证条目分录id为空。
            id = UUID.randomUUID().toString();
        }

        vchtempentry.setId(id);
        DynamicObject vchentrytype = ((DynamicObject) vchentryobj.getDynamicObject("fvchentrytypeid"));
        if (vchentrytype != null) {
            long vchentrytypeid = (Long) vchentrytype.getPkValue();
            vchtempentry.setVchEntryTypeId(vchentrytypeid);
            ILocaleString vchentrytypename = vchentrytype.getLocaleString("name");

            // A new LocaleString is filled by copying, so the entry does not hold the entry type's
            // own locale object.
            vchtempentry.setVchEntryTypeName(new LocaleString());
            copyLocaleValue(vchentrytypename, vchtempentry.getVchEntryTypeName());

        }

        boolean isAutoBal = vchentryobj.getBoolean("fautobal");
        vchtempentry.setAutoBal(isAutoBal);

        String strAccts = vchentryobj.getString("faccounts");
        if (StringUtils.isNotBlank(strAccts)) {
            VchTplAccts acctset = SerializationUtils.fromJsonString(strAccts, VchTplAccts.class);

            // An auto-balancing row accepts only the account source types "conditionexp" and
            // "fix".
            if (isAutoBal) {
                String type = acctset.getSourcetype();
                if (!"conditionexp".equals(type) && !"fix".equals(type)) {
                    String ErrorMessage = ResManager.loadKDString("自动平衡行仅支持设置固定值类型的科目。", "VchTemplateEdit_10", "fi-ai-formplugin", new Object[0]);
                    checkErrorVchtemplateToSave(ErrorMessage);
                }
            }

            List<VchTplAcctFactorMap> factorMaps = acctset.getFactorMaps();
            // Only the first factor with both its source field key and its expression entity blank
            // after trimming is reported. The break limits this to one message per entry.
            for (VchTplAcctFactorMap map : factorMaps) {
                if (StringUtils.isEmpty(map.getSourceFieldKey().trim()) && StringUtils.isEmpty(map.getExpdescentity().trim())) {
                    String ErrorMessage = ResManager.loadKDString("科目影响因素来源字段未设置。", "VchTemplateEdit_11", "fi-ai-formplugin", new Object[0]);
                    checkErrorVchtemplateToSave(ErrorMessage);
                    break;
                }
            }
            vchtempentry.setAcctsSet(acctset);
        }

        String strAssts = vchentryobj.getString("fassts");
        if (StringUtils.isNotBlank(strAssts)) {
            VchTplAsst asst = SerializationUtils.fromJsonString(strAssts, VchTplAsst.class);
            List<VchTplAsstDimFactorSource> factorMaps = asst.getAsstFactors();
            // Each factor must have exactly one of source field key and entity expression. A
            // factor with both or with neither is reported, once per entry.
            for (VchTplAsstDimFactorSource map : factorMaps) {
                //核算维度映射来源与表达式只能选择一个
                int notNull = 0;
                if (!StringUtils.isEmpty(map.getSourceFieldKey().trim())) {
                    notNull++;
                }
                if (!StringUtils.isEmpty(map.getEntityExp().trim())) {
                    notNull++;
                }
                if (notNull != 1) {
                    String ErrorMessage = ResManager.loadKDString("核算维度映射来源字段或表达式应仅选择一项。", "VchTemplateEdit_12", "fi-ai-formplugin", new Object[0]);
                    checkErrorVchtemplateToSave(ErrorMessage);
                    break;
                }
            }
            vchtempentry.setAsst(asst);
        }

        String strmainassts = vchentryobj.getString("mainfassts");
        if (StringUtils.isNotBlank(strmainassts)) {
            VchTplMainAsst mainasst = SerializationUtils.fromJsonString(strmainassts, VchTplMainAsst.class);
            List<VchTplAsstDimFactorSource> factorMaps = mainasst.getAsstFactors();
            // Same one-of rule as the ordinary dimension factors, applied to the main dimension
            // factors.
            for (VchTplAsstDimFactorSource map : factorMaps) {
                int notNull = 0;
                if (!StringUtils.isEmpty(map.getSourceFieldKey().trim())) {
                    notNull++;
                }
                if (!StringUtils.isEmpty(map.getEntityExp().trim())) {
                    notNull++;
                }
                if (notNull != 1) {
                    String ErrorMessage = ResManager.loadKDString("核算维度映射来源字段或表达式应仅选择一项。", "VchTemplateEdit_12", "fi-ai-formplugin", new Object[0]);
                    checkErrorVchtemplateToSave(ErrorMessage);
                    break;
                }
            }
            vchtempentry.setMainAsst(mainasst);
        }

        String strDCs = vchentryobj.getString("fdcvalue");
        if (StringUtils.isNotBlank(strDCs)) {
            VchTplDcs dcs = (VchTplDcs) SerializationUtils.fromJsonString(strDCs, VchTplDcs.class);
            vchtempentry.setDcs(dcs);
        }

        String strcashflow = vchentryobj.getString("cashflowvalue");
        if (StringUtils.isNotBlank(strcashflow)) {
            VchTplCashflow cf = (VchTplCashflow) SerializationUtils.fromJsonString(strcashflow, VchTplCashflow.class);
            vchtempentry.setCashflow(cf);

            // 现金流量有可选值时（字段映射或固定值），收集对应科目的id。
            if (StringUtils.isNotBlank(strAccts) && cf.getSourcetype() != null && (cf.getSourcetype().equalsIgnoreCase("mapping") && cf.getFieldmappingid() != 0 || cf.getSourcetype().equalsIgnoreCase("fix") && cf.getConstid() != 0)) {
                VchTplAccts acctset = (VchTplAccts) SerializationUtils.fromJsonString(strAccts, VchTplAccts.class);
                List<Long> accids = new ArrayList<>();
                String t = acctset.getSourcetype();
                if ("fix".equals(t)) {
                    accids.add(acctset.getConstid());
                } else if ("mapping".equals(t)) {
                    DynamicObject accountmappingobj = BusinessDataServiceHelper.loadSingle(acctset.getMappingid(), "ai_accountmaptype", "id,entryentity,entryentity.accfield,entryentity.accfield.id");
                    DynamicObjectCollection entrys = accountmappingobj.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entrys) {
                        accids.add(entry.getLong("accfield.id"));
                    }
                }

            }
        }

        String strMesureunit = vchentryobj.getString("measureunitvalue");
        if (StringUtils.isNotBlank(strMesureunit)) {
            VchTplMeasureUnit cf = (VchTplMeasureUnit) SerializationUtils.fromJsonString(strMesureunit, VchTplMeasureUnit.class);
            vchtempentry.setMeasureunit(cf);
        }

        String oricurrency = vchentryobj.getString("foricurrency");
        // A blank original currency falls back to "@bookCurrencyID". Any other value goes through
        // deletionCurrencyValue.
        if (StringUtils.isBlank(oricurrency)) {
            vchtempentry.setOriCurrencySet("@bookCurrencyID");

        } else {
            vchtempentry.setOriCurrencySet(VchtemplateGetDataUtil.deletionCurrencyValue(oricurrency));
        }
        vchtempentry.setRateDesc(vchentryobj.getString("fratedesc"));
        vchtempentry.setRateNew(vchentryobj.getString("fratenew"));

        String oriamount = vchentryobj.getString("foriamount");
        String oriamountdesc = BuildTree.multiLangDesc(vchentryobj.getString("foriamountdesc"), oriamount, mainEntityType);
        // A blank amount becomes "@autoCal" with the built-in automatic-calculation text.
        // Descriptions are stored only under the default language.
        if (StringUtils.isBlank(oriamount)) {
            vchtempentry.setOriAmountSet("@autoCal");

            vchtempentry.getOriAmountDesc().setItem(defaultLang, ResManager.loadKDString("系统自动计算", "VchTemplateEdit_13", "fi-ai-formplugin", new Object[0]));
        } else {
            vchtempentry.setOriAmountSet(oriamount);
            vchtempentry.getOriAmountDesc().setItem(defaultLang, oriamountdesc);
        }

        String localamount = vchentryobj.getString("flocalamount");
        String localamountdesc = BuildTree.multiLangDesc(vchentryobj.getString("flocalamountdesc"), localamount, mainEntityType);
        if (StringUtils.isBlank(localamount)) {
            vchtempentry.setLocalAmountSet("@autoCal");
            vchtempentry.getLocalAmountDesc().setItem(defaultLang, ResManager.loadKDString("系统自动计算", "VchTemplateEdit_13", "fi-ai-formplugin", new Object[0]));
        } else {
            vchtempentry.setLocalAmountSet(localamount);
            vchtempentry.getLocalAmountDesc().setItem(defaultLang, localamountdesc);
        }


        // Only an auto-balancing row may leave both the original and the local amount as
        // "@autoCal".
        if (!isAutoBal && "@autoCal".equals(vchtempentry.getOriAmountSet())
                && "@autoCal".equals(vchtempentry.getLocalAmountSet())) {
            String ErrorMessage = ResManager.loadKDString("同一行分录不能原币金额和本位币金额均为自动计算。", "VchTemplateEdit_38", "fi-ai-formplugin", new Object[0]);
            checkErrorVchtemplateToSave(ErrorMessage);

        }

        String quantity = vchentryobj.getString("quantity");
        String quantitydesc = BuildTree.multiLangDesc(vchentryobj.getString("quantitydesc"), quantity, mainEntityType);
        vchtempentry.setQuantitySet(quantity);
        vchtempentry.getQuantityDesc().setItem(defaultLang, quantitydesc);

        String price = vchentryobj.getString("price");
        String pricedesc = BuildTree.multiLangDesc(vchentryobj.getString("pricedesc"), price, mainEntityType);
        vchtempentry.setPriceSet(price);
        vchtempentry.getPriceDesc().setItem(defaultLang, pricedesc);

        String explanation = vchentryobj.getString("fexplanation");
        if (!StringUtils.isBlank(explanation)) {
            vchtempentry.setExplanationSet(explanation);
        }
        String explanationDesc = vchentryobj.getString("fexplanationdesc");
        vchtempentry.getExplanationDesc().setItem(defaultLang, explanationDesc);

        String businessnum = vchentryobj.getString("fbusinessnum");
        if (!StringUtils.isBlank(businessnum)) {
            vchtempentry.setBusinessNumSet(businessnum);
        }
        String businessnumdesc = vchentryobj.getString("fbusinessnumdesc");
        vchtempentry.getBusinessNumDesc().setItem(defaultLang, businessnumdesc);

        String comassist = vchentryobj.getString("fcomassist");
        if (StringUtils.isNotBlank(comassist)) {
            VchTplComAssist comasst = (VchTplComAssist) SerializationUtils.fromJsonString(comassist, VchTplComAssist.class);
            vchtempentry.setComassist(comasst);
        }

        String datascope = vchentryobj.getString("fdatascope");
        if (!StringUtils.isBlank(datascope)) {
            VchTplExpression filter = SerializationUtils.fromJsonString(datascope, VchTplExpression.class);
            vchtempentry.setDataScope(filter);
        }

        String expiredate = vchentryobj.getString("expiredate");
        if (StringUtils.isNotBlank(expiredate)) {
            VchExpireDate ed = SerializationUtils.fromJsonString(expiredate, VchExpireDate.class);
            vchtempentry.setExpireDate(ed);
        }

        boolean needmerge = vchentryobj.getBoolean("fneedmerge");
        vchtempentry.setNeedMerge(needmerge);

        boolean canchargeagainst = vchentryobj.getBoolean("fcanchargeagainst");
        vchtempentry.setCanChargeAgainst(canchargeagainst);

        boolean isuse = vchentryobj.getBoolean("isuse");
        vchtempentry.setIsuse(isuse);

        // 凭证模板字段扩展。
        Set<String> fieldSet = this.extTplEntryFieldKey;

        // A property is treated as an extension field when its name, or its trimKey form, is in
        // extTplEntryFieldKey. That set is dereferenced without a check, so it must be filled
        // before this runs. String.valueOf stores a missing value as "null".
        IDataEntityType entityType = getModel().getEntryEntity("vchentry").getDynamicObjectType();
        JSONObject extObj = new JSONObject();

        DataEntityPropertyCollection propColl = entityType.getProperties();
        for (IDataEntityProperty prop : propColl) {
            String propName = prop.getName();
            String nodescPropName = trimKey(propName);
            if (fieldSet.contains(propName) || fieldSet.contains(nodescPropName)) {
                String extValue = String.valueOf(getModel().getValue(propName, vchEntryRowID));

                // For a "...desc" property whose stem is also an extension key, the stored text
                // becomes a multi-language description. Its expression is read from the trimKey
                // form of the name.
                if (propName.endsWith("desc")) {
                    // For example, "pricedesc" has length 9, so descIdx is 5 and valueKey is
                    // "price".
                    int descIdx = propName.length() - "desc".length();
                    String valueKey = propName.substring(0, descIdx);
                    if (fieldSet.contains(valueKey)) {
                        String propExpression = String.valueOf(getModel().getValue(nodescPropName));
                        extValue = BuildTree.multiLangDesc(extValue, propExpression, mainEntityType);
                    }
                }

                extObj.put(propName, extValue);
            }
        }

        vchtempentry.setExtVchTplEntryFieldJson(extObj.toJSONString());

        // The required settings are checked after the whole row has been read, so each missing one
        // is reported in turn.
        if (vchtempentry.getDcs().getItems().isEmpty()) {
            String ErrorMessage = ResManager.loadKDString("请设置借贷方向。", "VchTemplateEdit_14", "fi-ai-formplugin", new Object[0]);
            checkErrorVchtemplateToSave(ErrorMessage);
        }
        if (StringUtils.isBlank(vchtempentry.getOriCurrencySet())) {
            String ErrorMessage = ResManager.loadKDString("请设置原币。", "VchTemplateEdit_15", "fi-ai-formplugin", new Object[0]);
            checkErrorVchtemplateToSave(ErrorMessage);
        }
        if (StringUtils.isBlank(vchtempentry.getOriAmountSet())) {
            String ErrorMessage = ResManager.loadKDString("请设置原币金额。", "VchTemplateEdit_16", "fi-ai-formplugin", new Object[0]);
            checkErrorVchtemplateToSave(ErrorMessage);
        }
        if (StringUtils.isBlank(vchtempentry.getLocalAmountSet())) {
            String ErrorMessage = ResManager.loadKDString("请设置本位币金额。", "VchTemplateEdit_17", "fi-ai-formplugin", new Object[0]);
            checkErrorVchtemplateToSave(ErrorMessage);
        }
        vchtempentry.setBelongSource(belongSource);
        vchtempentry.setBelongSources(belongSources);
        // The belong-source values are set before the blank test, so they are part of it.
        if (vchtempentry.isBlank()) {
            return null;
        }


        return vchtempentry;
    }

    /**
     * Returns 0 when no creating organisation is set.
     */
    private long getCreateOrgId() {
        DynamicObject object = (DynamicObject) getModel().getValue("createorg");
        long createOrgId = 0;
        if (object != null) {
            createOrgId = (Long) object.getPkValue();
        }

        return createOrgId;
    }

    /**
     * Returns 0 when no account table is set.
     */
    private long getAcctTableId() {
        DynamicObject object = (DynamicObject) getModel().getValue("faccttableid");
        long accttableid = 0;
        if (object != null) {
            accttableid = (Long) object.getPkValue();
        }

        return accttableid;
    }

    /**
     * Copies every locale item into the target. Items with the same key are overwritten, and other
     * items already in the target are kept.
     */
    private void copyLocaleValue(ILocaleValue<String> srcValue, LocaleString tgtValue) {
        for (Map.Entry<String, String> entry : srcValue.entrySet()) {
            tgtValue.setItem(entry.getKey(), entry.getValue());
        }
    }

	
	/**
	 * 设置凭证模板信息到界面上
	 * @param vchTemplateObj	凭证模板的数据实体
	 */
	@SuppressWarnings("unused")
	private void setTemplateObj(DynamicObject vchTemplateObj) {
		getModel().setValue("buildbizvoucher", vchTemplateObj.get("buildbizvoucher"));
		getModel().setValue("fissyspreset", vchTemplateObj.get("fissyspreset"));
		getModel().setValue("number", vchTemplateObj.get("number"));
		getModel().setValue("fdescription", vchTemplateObj.get("name"));
		getModel().setValue("reoper", vchTemplateObj.get("reoper"));
		
		//判断是否事件模式  如果存在事件模型，则表示事件模型 则事件实体模型，否则为原单据实体模型
		String srcEntityNumber;
		boolean isEvent;
		DynamicObject sourceBill = (DynamicObject) vchTemplateObj.get("eventclass");
		if (sourceBill != null) {
			getModel().setValue("isevent", true);
			isEvent = true;
			// For the event mode the key is the event class primary key kept as text. It is parsed
			// back to a long when the entity type is loaded.
			srcEntityNumber = String.valueOf(((DynamicObject) sourceBill).getPkValue());
			getModel().setValue("eventclass", srcEntityNumber);
			getModel().setValue("fsourcebill", "ai_eventclass");
		} else {
			isEvent = false;
			sourceBill = (DynamicObject) vchTemplateObj.get("fsourcebill");
			if (sourceBill != null) {
				srcEntityNumber = (String) sourceBill.getPkValue();
				getModel().setValue("fsourcebill", srcEntityNumber);
			} else {
				srcEntityNumber = "";
			}
		}
		
		Object orgObj = null;
		// The creating org falls back to the template's own org when none was stored.
		if (vchTemplateObj.get("createorg") == null) {
			orgObj = vchTemplateObj.get("org");
		} else {
			orgObj = vchTemplateObj.get("createorg");
		}
		getModel().setValue("createorg", orgObj);
		// An org already on the form is kept; the template's org only fills an empty value.
		if (getModel().getValue("org") == null) {
			getModel().setValue("org", vchTemplateObj.get("org"));
		}
		//控制策略
		String cstg = vchTemplateObj.getString("ctrlstrategy");
		// A blank strategy is taken from the org's base data control strategy, with a fixed
		// default if that is blank too.
		if(cstg==null || cstg.trim().equals("")) {
			cstg = BaseDataServiceHelper.getBdCtrlStrgy("ai_vchtemplate", ((DynamicObject) orgObj).getPkValue().toString());
			if(cstg==null||cstg.trim().equals("")) cstg="7";
		}
		getModel().setValue("ctrlstrategy", cstg);
		
		Boolean flag = true;
		DynamicObjectCollection dynamicObjectCollection = vchTemplateObj.getDynamicObjectCollection("booktype");
		DynamicObject dynamicObject = null;
		// Only the first book type row is checked. Book types are copied only when that row has
		// base data; otherwise the field is cleared.
		if (dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()) {
			dynamicObject = dynamicObjectCollection.get(0).getDynamicObject("fbasedataid");
		}
		if (dynamicObject != null) {
			flag = false;
		}
		if (!flag) {
			getModel().setValue("booktype", vchTemplateObj.get("booktype"));
		} else {
			getModel().setValue("booktype", null);
		}
		// 核算表
		DynamicObject acctTableObj = (DynamicObject) vchTemplateObj.get("faccttableid");
		if (acctTableObj != null) {
			getModel().setValue("faccttableid", acctTableObj.getPkValue());
			visableComassistField(Long.parseLong(acctTableObj.getPkValue().toString()));
		}
		getModel().setValue("oper", vchTemplateObj.get("oper"));
		getModel().setValue("unoper", vchTemplateObj.get("unoper"));
	
		// Always set to the same value, whatever the stored template holds.
		getModel().setValue("buildvchgen", "2");

		String toJson = vchTemplateObj.getString("fxml");
		ILocaleValue<String> langJsons = (ILocaleValue)vchTemplateObj.get("fxmllang");
		// Everything below needs both the stored template text and a source entity. Otherwise only
		// the header fields above are set.
		if (!StringUtils.isBlank(toJson) && StringUtils.isNotEmpty(srcEntityNumber)) {
			VCHTemplate vchTemplate = null;
			MainEntityType mainType;
			try {
				if(isEvent) {
					mainType = AiEventMetaUtil.getEntityType(Long.valueOf(srcEntityNumber));
				}else {
					mainType = EntityMetadataCache.getDataEntityType(srcEntityNumber);
				}
				//序列化对象
				vchTemplate = VCHTemplate.deserializeFromString(toJson, langJsons);
			} catch(Exception e) {
				logger.error("######## 业务单据生成凭证控制, 凭证模板有误,不能读取,序列化出错， ", e);
				throw new KDBizException(ResManager.loadKDString("凭证模板有误，不能读取。", "VchTemplateEdit_18",
							"fi-ai-formplugin", new Object[0]));
			}
			if (vchTemplate.getUnionType() != null) {
				getModel().setValue("funiontype", Integer.valueOf(vchTemplate.getUnionType().getValue()));
			}
			final MainEntityType _t = mainType;
			final String _str = vchTemplate.getUnionFieldKeys();
			String _desc = BuildTree.multiLangDesc(vchTemplate.getUnionFieldValue(), ()->BuildTree.tranExpression(_str, _t));
			getModel().setValue("fmatchfieldname", _desc);
			getModel().setValue("fmatchfieldkey", vchTemplate.getUnionFieldKeys());
			if (vchTemplate.getEntryOrder() != null) {
				getModel().setValue("fentryorder", Integer.valueOf(vchTemplate.getEntryOrder().getValue()));
			}
			// A submitted template shows status 2, any other shows 1.
			getModel().setValue("voucherstatus", Integer.valueOf(vchTemplate.isSubmit() ? 2 : 1));
			
			//来源单据映射
			setRelationVoucher(vchTemplate.getRelationshipSourcebill());
			//凭证字
			List<Long> voucherTypeIds = new ArrayList<>(vchTemplate.getVchTypesSet().getItems().size());
			for(VchTplVoucherType vchTempGrp:vchTemplate.getVchTypesSet().getItems()) {
				voucherTypeIds.add( Long.valueOf(vchTempGrp.getVchGrpId()));
			}
			Map <Object, DynamicObject> vchTypes = BusinessDataServiceHelper.loadFromCache("gl_vouchertype", "name", new QFilter[] {new QFilter("id", "in", voucherTypeIds)});
			// Names are joined with "/". Ids repeated in the set appear once, and an empty set
			// gives an empty description.
			String grpDesc = vchTypes.values().stream().map(vt->vt.getString("name")).collect(Collectors.joining("/"));
			getModel().setValue("fvchtypedesc", grpDesc);
			
			String vchGrpToJson = SerializationUtils.toJsonString(vchTemplate.getVchTypesSet());
			getModel().setValue("fvchtype", vchGrpToJson);

			//适用组织
			getModel().setValue("facctorgid", vchTemplate.getAcctOrgSet());

			//日期,数据库中有记录使用，没有记录使用VchExpireDate替换
			VchExpireDate vchDate = vchTemplate.getVchDateSet2();
			if(vchDate!=null) {
				getModel().setValue("fvoucherdate2", SerializationUtils.toJsonString(vchDate));
				getModel().setValue("fvoucherdatedesc", vchDate.getDescriptionString(srcEntityNumber, isEvent));
			}else {
				//取得旧表达式
				String dateFieldName = vchTemplate.getVchDateSet();
				VchExpireDate box = convertToNewDateBox(dateFieldName);
				//保存到表达字段
				getModel().setValue("fvoucherdate2", SerializationUtils.toJsonString(box));
				//表达字段描述
				getModel().setValue("fvoucherdatedesc", box.getDateName());
			}
			
			VchExpireDate bizDate = vchTemplate.getBizDateSet2();
			if(bizDate!=null) {
				getModel().setValue("fbizDate2", SerializationUtils.toJsonString(bizDate));
				getModel().setValue("fbizDatedesc", bizDate.getDescriptionString(srcEntityNumber, isEvent));
			}else {
				//取得旧表达式
				String dateFieldName = vchTemplate.getBizDateSet();
				VchExpireDate box = convertToNewDateBox(dateFieldName);
				//保存到表达字段
				getModel().setValue("fbizDate2", SerializationUtils.toJsonString(box));
				//表达字段描述
				getModel().setValue("fbizDatedesc", box.getDateName());
			}
			
			//兼容性处理,保存原来的值
			getModel().setValue("fvoucherdate", vchTemplate.getVchDateSet());
			getModel().setValue("fbizDate", vchTemplate.getBizDateSet());
			
			//获取参照描述
			String referSet = BuildTree.tranExpression(vchTemplate.getReferenceSet(), mainType);
			getModel().setValue("freferencedesc", referSet);
			// The translated reference text is written back into the template object, so later
			// steps that read the template see it.
			vchTemplate.setReferencedescSet(referSet);
			getModel().setValue("freference", vchTemplate.getReferenceSet());
			getModel().setValue("attachment", vchTemplate.getAttachment());

			//分录合并规则
			if(vchTemplate.getEntryMergeOption()==null) {
				// Without a merge option both fields are set to empty strings, so no value from an
				// earlier load remains.
				getModel().setValue("entrymergeoption", "");
				getModel().setValue("entrymergeoptiondesc", "");
			}else {
				String entryMergeJson = SerializationUtils.toJsonString(vchTemplate.getEntryMergeOption());
				getModel().setValue("entrymergeoption", entryMergeJson);
				getModel().setValue("entrymergeoptiondesc", vchTemplate.getEntryMergeOption().toString());
			}
			VchTplCreator creator = vchTemplate.getCreatorSet();
			if(creator==null) {
				getModel().setValue("fcreator", "");
				getModel().setValue("fcreatordesc", "");
			}else {
				String creatorJson = SerializationUtils.toJsonString(creator);
				getModel().setValue("fcreator", creatorJson);
				String creatorDesc ;
				if("fix".equals(creator.getSourcetype())) {
					// A constant id of 0 means no user is chosen. A user missing from the cache
					// also yields an empty description.
					if(creator.getConstid()!=0) {
						// 选择人员基础资料 编辑判断原凭证模板数据
						DynamicObject creatorDO = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(creator.getConstid()), "bos_user", "number,name");
						creatorDesc = Optional.ofNullable(creatorDO).map(obj->obj.getString("number")+" "+obj.getString("name")).orElse("");
						
					}else {
						creatorDesc="";
					}
				}else {
					final VchTplExpression fieldExp = creator.getFieldExp();
					creatorDesc = BuildTree.multiLangDesc(fieldExp.getDescription().toString(),fieldExp.getExprTran(), (Supplier<String>) ()-> BuildTree.tranVchTplFormula(fieldExp, srcEntityNumber, isEvent));
				}
				// The computed description is stored on the creator object as well as on the form.
				creator.setDescription(creatorDesc);
				getModel().setValue("fcreatordesc", creatorDesc);
			}
			//过滤规则
			if (vchTemplate.getFilterSet() != null) {
				final VchTplExpression filterSet = vchTemplate.getFilterSet();
				String exprDesc = BuildTree.multiLangDesc(filterSet.getDescription().toString(),
										filterSet.getExprTran(), (Supplier<String>) ()-> BuildTree.tranVchTplFormula(filterSet, srcEntityNumber, isEvent));
				getModel().setValue("conditiondesc", exprDesc);
				String filterToJson = SerializationUtils.toJsonString(vchTemplate.getFilterSet());
				getModel().setValue("condition", filterToJson);
			}
			
			//扩展字段
			String extFieldJson = vchTemplate.getExtVchTplFieldJson();
			IDataEntityType type = this.getModel().getDataEntity().getDataEntityType(); 
			DataEntityPropertyCollection properties = type.getProperties();
			if(StringUtils.isNotEmpty(extFieldJson)) {
				@SuppressWarnings("unchecked")
				Map<String,String> extFieldMap = SerializationUtils.fromJsonString(extFieldJson, Map.class);
				for(Map.Entry<String,String> fieldValue:extFieldMap.entrySet()) {
					String key = fieldValue.getKey();
					// Extension keys the form has no property for are skipped without error.
					if(properties.containsKey(key)) {
						String extValue = fieldValue.getValue();
						//描述，需要转译
						if(key.endsWith("desc")) {
							// Strips the trailing "desc" to find the paired expression field, e.g.
							// "conditiondesc" (13 chars) gives index 9 and value key "condition".
							// The description is translated again from that field's expression,
							// and only if the form also has that field.
							int descIdx = key.length()-"desc".length();
							String valueKey = key.substring(0, descIdx);
							if(properties.containsKey(valueKey)) {
						        //多语
								extValue = BuildTree.multiLangDesc(extValue, ()-> BuildTree.tranExpression(extFieldMap.get(valueKey), mainType));
						    }
						}
						getModel().setValue(key, extValue);
					}
				}
			}

			//业务组
			if (vchTemplate.getBizGroups().size() > 0) {
				int rowCount = getModel().getEntryRowCount("bizgroupentry");
				// Rows are only ever added, never removed. With 1 existing row and 3 groups, 2
				// rows are created. Any surplus rows keep whatever they held.
				if (rowCount < vchTemplate.getBizGroups().size())
					getModel().batchCreateNewEntryRow("bizgroupentry", vchTemplate.getBizGroups().size() - rowCount);
				int row = 0;
				for (VchTplBizGroup bizGroup : vchTemplate.getBizGroups()) {
					setVchTempBizGroup(bizGroup, row);
					row++;
				}
			}
			getModel().setValue("relationsource", vchTemplate.getRelationshipSourcebill());
			getModel().setValue("relationbills", vchTemplate.getRelationshipSourcebillcol().toArray());
			
			afterCreateCommon(vchTemplate);
			afterCreateCommonCol(vchTemplate);
		}
	}

	/**
	 * 设置业务组信息到界面上
	 * @param bizGroup	业务组实体
	 * @param row 		分录行号
	 */
	private void setVchTempBizGroup(VchTplBizGroup bizGroup, int row) {
		//当前行
		getModel().setEntryCurrentRowIndex("bizgroupentry", row);
		
		getModel().setValue("fbizgroupid", bizGroup.getId(), row);
		getModel().setValue("fbillfilterdesc", bizGroup.getFilterSet().getExprDesc(), row);
		String filterToJson = SerializationUtils.toJsonString(bizGroup.getFilterSet());
		getModel().setValue("fbillfiltercontext", filterToJson, row);
		
		if (bizGroup.getVchEntrys().size() > 0) {
			int rowCount = getModel().getEntryRowCount("vchentry");
			// Same rule as the business group entry: only the shortfall is created, e.g. 2 rows
			// and 5 entries add 3.
			if (rowCount < bizGroup.getVchEntrys().size())
				getModel().batchCreateNewEntryRow("vchentry", bizGroup.getVchEntrys().size() - rowCount);
			int entryRowIndex = 0;
			//分录
			for (VchTplEntry vchTempEntry : bizGroup.getVchEntrys()) {
				setVchTempEntry(vchTempEntry, entryRowIndex);
				entryRowIndex++;
			}
		}
	}

	/**
	 * 设置分录字段
	 * 
	 * @param vchEntry 分录
	 * @param row      行索引
	 */
	private void setVchTempEntry(VchTplEntry vchEntry, int row) {
		IDataModel model = this.getModel();
		this.getModel().setEntryCurrentRowIndex("vchentry", row);
		String belongSource = vchEntry.getBelongSource();
		this.getModel().setValue("belongsource", belongSource, row);
		String belongSources = vchEntry.getBelongSources();
		this.getModel().setValue("belongsources", belongSources, row);
		boolean isEvent = (boolean) model.getValue("isevent");
		Object srcBillNumber;
		if (isEvent) {
			// eventclass, or fsourcebill when not an event, must already be set, otherwise
			// getPkValue fails on null. isevent must be non-null for the unboxing.
			srcBillNumber = ((DynamicObject) model.getValue("eventclass")).getPkValue();
		} else {
			srcBillNumber = ((DynamicObject) model.getValue("fsourcebill")).getPkValue();
		}

		MainEntityType srcMainET = VchtemplateGetDataUtil.readEntrySrcMainEntityType(srcBillNumber, belongSource,
				belongSources, isEvent);

		// 分录ID
		this.getModel().setValue("fentryid", vchEntry.getId(), row);
		// 摘要

		String explanationSet = vchEntry.getExplanationSet();
		this.getModel().setValue("fexplanationdesc", BuildTree.tranExpression(explanationSet, srcMainET),
				row);
		this.getModel().setValue("fexplanation", explanationSet, row);
		// 分录类型
		this.getModel().setValue("fvchentrytypeid", vchEntry.getVchEntryTypeId(), row);
		// 科目,处理科目
		String acctName = VchtemplateGetDataUtil.getAcctName(vchEntry.getAcctsSet(), srcMainET);
		this.getModel().setValue("faccountdesc", acctName, row);
		String acctsToJson = SerializationUtils.toJsonString(vchEntry.getAcctsSet());
		this.getModel().setValue("faccounts", acctsToJson, row);

		// 辅助核算
		DynamicObject bill = (DynamicObject) getModel().getValue("fsourcebill");
		// fsourcebill may be null here on the event path. entityNumber is then null, and both
		// manual tally branches are skipped.
		String entityNumber = bill == null ? null : bill.getString("number");

		VchTplComAssist comassist = vchEntry.getComassist();

		// On a manual tally bill whose account expression is exactly "account" or "account.id"
		// (trimmed, case-insensitive), the assist dimensions come from the account. The field is
		// then locked with a fixed text. The other branch re-enables it, so a row refilled for
		// another entry is not left locked. fassts is saved either way.
		if ("fr_manualtallybill".equalsIgnoreCase(entityNumber)
				&& StringUtils.isNotEmpty(vchEntry.getAcctsSet().getExp())
				&& ("account.id".equalsIgnoreCase(vchEntry.getAcctsSet().getExp().trim())
						|| "account".equalsIgnoreCase(vchEntry.getAcctsSet().getExp().trim()))) {
			String msg = ResManager.loadKDString("自动获取科目核算维度", "VchTemplateEdit_99",
					"fi-ai-formplugin", new Object[0]);
			getModel().setValue("fasstdesc", msg, row);
			this.getView().setEnable(false, row, new String[] { "fasstdesc" });
		} else {
			this.getView().setEnable(true, row, new String[] { "fasstdesc" });
			getModel().setValue("fasstdesc", vchEntry.getAsst().getDesc(), row);
		}
		String asstsToJson = SerializationUtils.toJsonString(vchEntry.getAsst());
		this.getModel().setValue("fassts", asstsToJson, row);

		// This is the same rule for the main-table dimensions when the cash-flow expression is
		// "maincfitem" or "maincfitem.id".
		if ("fr_manualtallybill".equalsIgnoreCase(entityNumber)
				&& StringUtils.isNotEmpty(vchEntry.getCashflow().getExp())
				&& ("maincfitem.id".equalsIgnoreCase(vchEntry.getCashflow().getExp().trim())
						|| "maincfitem".equalsIgnoreCase(vchEntry.getCashflow().getExp().trim()))) {
			getModel().setValue("mainfasstdesc",
					ResManager.loadKDString("自动获取主表核算维度", "VchTemplateEdit_100",
							"fi-ai-formplugin", new Object[0]),
					row);
			this.getView().setEnable(false, row, new String[] { "mainfasstdesc" });
		} else {
			this.getView().setEnable(true, row, new String[] { "mainfasstdesc" });
			getModel().setValue("mainfasstdesc", vchEntry.getMainAsst().getDesc(), row);
		}
		String asstMainToJson = SerializationUtils.toJsonString(vchEntry.getMainAsst());
		getModel().setValue("mainfassts", asstMainToJson, row);

		getModel().setValue("fcomassist", SerializationUtils.toJsonString(comassist), row);
		getModel().setValue("fcomassistdesc", comassist.getDesc(), row);

		// 业务单号
		String businessNumSet = vchEntry.getBusinessNumSet();
		this.getModel().setValue("fbusinessnumdesc", BuildTree.tranExpression(businessNumSet, srcMainET),
				row);
		this.getModel().setValue("fbusinessnum", businessNumSet, row);

		// 到期日新设置
		VchExpireDate expireDate = vchEntry.getExpireDate();
		if (expireDate != null) {
			getModel().setValue("expiredate", SerializationUtils.toJsonString(expireDate), row);
			getModel().setValue("expiredatedesc", expireDate.getDescriptionString(srcMainET), row);
		}

		// 借贷方向
		StringBuilder grpDesc = new StringBuilder();
		int i = 0;
		// Directions are joined with '/', for example two items give "Debit/Credit" style text.
		for (VchTplDc dc : vchEntry.getDcs().getItems()) {
			if (i > 0) {
				grpDesc.append('/');
			}
			grpDesc.append(DebitCreditEnum.parseByValue(dc.getDc()).getDescription());
			i++;
		}
		getModel().setValue("fdcdesc", grpDesc.toString(), row);

		String vchDcToJson = SerializationUtils.toJsonString(vchEntry.getDcs());
		getModel().setValue("fdcvalue", vchDcToJson, row);

		// 现金流量
		VchTplCashflow cashflow = vchEntry.getCashflow();
		// 回填界面值
		String description = "";
		boolean flag = false;
		if (StringUtils.isEmpty(cashflow.getNewconstdesc())) {
			description = cashflow.getNewsuppcfitemdesc();
		} else if (StringUtils.isEmpty(cashflow.getNewsuppcfitemdesc())) {
			description = cashflow.getNewconstdesc();
		} else {
			description = cashflow.getNewconstdesc() + "," + cashflow.getNewsuppcfitemdesc();
		}

		if (StringUtils.isEmpty(description)) {
			if (StringUtils.isEmpty(cashflow.getDescription())) {
				description = cashflow.getSupdescription();
			} else if (StringUtils.isEmpty(cashflow.getSupdescription())) {
				description = cashflow.getDescription();
			} else {
				description = cashflow.getDescription() + "," + cashflow.getSupdescription();
			}
			flag = true;
		}

		// Legacy cash-flow data is converted here: the old descriptions move into the new fields,
		// and the constant and supplementary item ids become one-element fixed-data lists. The ids
		// are zeroed even when the item query finds nothing. The converted object only persists
		// through the JSON written to cashflowvalue below.
		if (flag && StringUtils.isNotEmpty(description)) {
			cashflow.setNewconstdesc(cashflow.getDescription());
			cashflow.setNewsuppcfitemdesc(cashflow.getSupdescription());
			if (cashflow.getConstid() > 0) {
				DynamicObject account = QueryServiceHelper.queryOne("gl_cashflowitem", "id,number,name,masterid",
						new QFilter[] { new QFilter("id", "=", cashflow.getConstid()) });
				if (account != null) {
					List<VchTplCashflowConst> list = new ArrayList<>(1);
					VchTplCashflowConst item = new VchTplCashflowConst();
					item.setCashflowConstId(cashflow.getConstid());
					item.setCashflowConstName(account.getString("name"));
					item.setCashflowConstNumber(account.getString("number"));
					list.add(item);
					cashflow.setVchFixData(list);
				}

				cashflow.setConstid(0L);
			}

			if (cashflow.getSuppcfid() > 0) {
				DynamicObject suppcf = QueryServiceHelper.queryOne("gl_cashflowitem", "id,number,name,masterid",
						new QFilter[] { new QFilter("id", "=", cashflow.getSuppcfid()) });
				if (suppcf != null) {
					List<VchTplSuppcfitem> list = new ArrayList<>(1);
					VchTplSuppcfitem item = new VchTplSuppcfitem();
					item.setSuppcfitemId(cashflow.getSuppcfid());
					item.setSuppcfitemName(suppcf.getString("name"));
					item.setSuppcfitemNumber(suppcf.getString("number"));
					list.add(item);
					cashflow.setVchFixSuppcfData(list);
				}
				cashflow.setSuppcfid(0L);
			}

		}

		getModel().setValue("cashflowdesc", description, row);
		getModel().setValue("cashflowvalue", SerializationUtils.toJsonString(cashflow), row);

		// 数量
		String quantitySet = vchEntry.getQuantitySet();
		String quantityDesc = BuildTree.multiLangDesc(vchEntry.getQuantityDesc().toString(),
				() -> BuildTree.tranExpression(quantitySet, srcMainET));
		this.getModel().setValue("quantitydesc", quantityDesc, row);
		this.getModel().setValue("quantity", quantitySet, row);

		// 单价
		String priceSet = vchEntry.getPriceSet();
		String priceDesc = BuildTree.multiLangDesc(vchEntry.getPriceDesc().toString(),
				() -> BuildTree.tranExpression(priceSet, srcMainET));
		this.getModel().setValue("pricedesc", priceDesc, row);
		this.getModel().setValue("price", priceSet, row);

		// 单位
		VchTplMeasureUnit unit = vchEntry.getMeasureunit();
		String measureUnitDesc = unit.getDescription();
		// A fixed unit with id 0 shows an empty description. A unit id not found in the cache
		// keeps the stored description.
		if ("fix".equalsIgnoreCase(unit.getSourcetype())) {
			long constid = unit.getConstid();
			if (constid != 0) {
				DynamicObject unitConsData = BusinessDataServiceHelper.loadSingleFromCache((Long) constid,
						"bd_measureunits", "number,name");
				measureUnitDesc = Optional.ofNullable(unitConsData)
						.map(obj -> obj.getString("number") + " " + obj.getString("name")).orElse(measureUnitDesc);
			} else {
				measureUnitDesc = "";
			}
		} else if ("bill".equalsIgnoreCase(unit.getSourcetype())) {
			measureUnitDesc = BuildTree.tranExpression(unit.getSourcefield(), srcMainET);
		}
		this.getModel().setValue("measureunitdesc", measureUnitDesc, row);
		this.getModel().setValue("measureunitvalue", SerializationUtils.toJsonString(unit), row);

		// 原始币别
		String belongSources1 = belongSources;
		// With belongSources, the currency is resolved against its rebill voucher name. Otherwise
		// it uses the source bill's name, or the raw fsourcebill_id when the source metadata
		// cannot be read.
		if (StringUtils.isNotBlank(belongSources1)) {
			this.getModel().setValue("foricurrency",
					VchtemplateGetDataUtil.additionCurrencyValue(vchEntry.getOriCurrencySet(),
							AiCommonFieldUtils.getRebillVoucherName(belongSources1)),
					row);
		} else {
			String billType = readSrcMainET() != null ? readSrcMainET().getName()
					: (String) this.getModel().getValue("fsourcebill_id");
			this.getModel().setValue("foricurrency",
					VchtemplateGetDataUtil.additionCurrencyValue(vchEntry.getOriCurrencySet(), billType), row);
		}
		// 汇率
		final VchTplRate rate = new VchTplRate();
		// A stored rateSet is rebuilt into a VchTplRate. "@autoCal" means the book's default rate
		// and "1" is a fixed rate of one. Anything else is a field expression, named after the
		// matching rate combo caption, and the name stays unset when nothing matches. frate is
		// cleared so only fratenew carries the rate.
		if (StringUtils.isNotEmpty(vchEntry.getRateSet())) {
			if ("@autoCal".equals(vchEntry.getRateSet())) {
				rate.setSourcetype("fix");
				rate.setFix(vchEntry.getRateSet());
				rate.setName(ResManager.loadKDString("账簿默认汇率", "VchTemplateEdit_8", "fi-ai-formplugin",
						new Object[0]));
			} else if ("1".equals(vchEntry.getRateSet())) {
				rate.setSourcetype("fix");
				rate.setFix(vchEntry.getRateSet());
				rate.setName("1");
			} else {
				rate.setSourcetype("field");
				rate.setExp(vchEntry.getRateSet());
				List<ComboItem> rateItem = VchtemplateGetDataUtil.getRateItem(srcMainET);
				for (ComboItem item : rateItem) {
					if (vchEntry.getRateSet().equals(item.getValue())) {
						rate.setName(item.getCaption().getLocaleValue());
						break;
					}
				}
			}
			getModel().setValue("fratedesc", rate.getName(), row);
			getModel().setValue("fratenew", SerializationUtils.toJsonString(rate), row);
			getModel().setValue("frate", "", row);
		} else {
			// Without rateSet, the stored rateNew JSON is kept as is. A fix rate other than "1" is
			// shown as the book's default rate. A null or unknown source type keeps the stored
			// rateDesc. An empty rateNew is stored as an empty VchTplRate.
			String rateNew = vchEntry.getRateNew();
			String rateDesc = vchEntry.getRateDesc();
			if (StringUtils.isNotEmpty(rateNew)) {
				getModel().setValue("fratenew", rateNew, row);
				VchTplRate newRate = (VchTplRate) SerializationUtils.fromJsonString(rateNew, VchTplRate.class);
				String sourceType = newRate.getSourcetype();
				if (sourceType != null) {
					switch (sourceType) {
					case "fix":
						if ("1".equals(newRate.getFix())) {
							rateDesc = "1";
						} else {
							rateDesc = ResManager.loadKDString("账簿默认汇率", "VchTemplateEdit_8",
									"fi-ai-formplugin", new Object[0]);
						}
						break;
					case "field": {
						rateDesc = BuildTree.multiLangDesc(rateDesc, newRate.getName(),
								(Supplier<String>) () -> BuildTree.tranExpression(newRate.getExp(), srcMainET));
						break;
					}
					default:
						break;
					}
				}
			} else {
				getModel().setValue("fratenew", SerializationUtils.toJsonString(rate), row);
			}
			getModel().setValue("fratedesc", rateDesc, row);
		}
		// 原始币金额
		String oriAmountSet = vchEntry.getOriAmountSet();
		String oriAmountDesc = BuildTree.multiLangDesc(vchEntry.getOriAmountDesc().toString(),
				() -> BuildTree.tranExpression(oriAmountSet, srcMainET));
		this.getModel().setValue("foriamountdesc", oriAmountDesc, row);
		this.getModel().setValue("foriamount", oriAmountSet, row);

		// 本位币金额
		String localAmountSet = vchEntry.getLocalAmountSet();
		String localAmountDesc = BuildTree.multiLangDesc(vchEntry.getLocalAmountDesc().toString(),
				() -> BuildTree.tranExpression(localAmountSet, srcMainET));
		this.getModel().setValue("flocalamountdesc", localAmountDesc, row);
		this.getModel().setValue("flocalamount", localAmountSet, row);

		// 数据范围
		VchTplExpression dataScope = vchEntry.getDataScope();
		String dsp = BuildTree.multiLangDesc(dataScope.getDescription().toString(), dataScope.getExprTran(),
				(Supplier<String>) () -> BuildTree.tranVchTplFormula(dataScope, srcMainET));
		// A blank description falls back to the untranslated expression text.
		if (StringUtils.isBlank(dsp)) {
			dsp = dataScope.getExprTran();
		}
		this.getModel().setValue("fdatascopedesc", dsp, row);
		String dataScopeToJson = SerializationUtils.toJsonString(dataScope);
		this.getModel().setValue("fdatascope", dataScopeToJson, row);
		// 是否合并
		getModel().setValue("fneedmerge", vchEntry.isNeedMerge(), row);

		// 是否自动找平
		getModel().setValue("fautobal", vchEntry.isAutoBal(), row);
		// 是否允许核销
		getModel().setValue("fcanchargeagainst", vchEntry.isCanChargeAgainst(), row);
		// 是否启用
		getModel().setValue("isuse", vchEntry.getIsuse(), row);

		// 扩展字段设置
		DynamicObjectCollection vchEntryDyo = getModel().getEntryEntity("vchentry");
		IDataEntityType type = vchEntryDyo.getDynamicObjectType();
		DataEntityPropertyCollection properties = type.getProperties();
		String extFieldJson = vchEntry.getExtVchTplEntryFieldJson();
		if (StringUtils.isNotEmpty(extFieldJson)) {
			// Only keys that are properties of the vchentry row are written. For a key ending in
			// "desc" whose stem is also a property, for example "xdesc" and "x", the description
			// falls back to translating the stem's expression. The values are assumed to be
			// strings.
			Map<String, String> extFieldMap = (Map<String, String>) SerializationUtils.fromJsonString(extFieldJson,
					Map.class);
			for (Map.Entry<String, String> fieldValue : extFieldMap.entrySet()) {
				String key = fieldValue.getKey();
				if (properties.containsKey(key)) {
					String extValue = fieldValue.getValue();
					if (key.endsWith("desc")) {
						int descIdx = key.length() - "desc".length();
						String valueKey = key.substring(0, descIdx);
						if (properties.containsKey(valueKey)) {
							extValue = BuildTree.multiLangDesc(extValue,
									() -> BuildTree.tranExpression(extFieldMap.get(valueKey), srcMainET));
						}
					}
					getModel().setValue(key, extValue, row);
				}
			}
		}

		// These are set again last, so the row ends with the entry's own values after every other
		// field has been written.
		this.getModel().setValue("belongsource", belongSource, row);
		this.getModel().setValue("belongsources", belongSources, row);

	}

	/**
	 * 填充各种控件的下拉列表项
	 */
	private void fillComboBox() {
		// 读取源头字段归属的单据
		MainEntityType srcMainET = readSrcMainET();
		// Without source metadata no combo is filled at all.
		if (srcMainET == null) {
			logger.info("srcMainET can not be null");
			return;
		}

		fillAcctOrgItems(srcMainET);
		fillVchDateItems(srcMainET);
		fillAttachmentItems(srcMainET);

		fillFields(srcMainET, "fbillfiltercontext", ExpressionType.Condition, true, null);

		fillOperCombo();
		fillEntryComboBox(srcMainET);
	}

	private void fillEntryComboBox(MainEntityType srcMainET) {

		// 币别
		fillCurrencyItems(srcMainET);

		// 汇率字段
		fillCyRateItems(srcMainET);

		fillFields(srcMainET, "flocalamount", ExpressionType.Formula, true, DecimalProp.class);

		fillFields(srcMainET, "fexplanation", ExpressionType.DynamicText, true, null);

		fillFields(srcMainET, "fdcvalue", ExpressionType.Formula, true, null);

		fillFields(srcMainET, "fdatascope", ExpressionType.Condition, true, null);
	}

	/**
	 * 填充操作下拉列表
	 */
	private void fillOperCombo() {
		Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
		// When item1 is true, the only operation offered is save. Otherwise the source bill's
		// operations are offered, or both operation combos are cleared when there is no source
		// bill.
		if (!sourceTuple.item1) {
			DynamicObject sourceBill = (DynamicObject) getModel().getValue("fsourcebill");
			if (sourceBill != null) {
				// The source bill's primary key must be a String for this cast.
				setOperComboNew((String) sourceBill.getPkValue());
			} else {
				clearOperCombo();
			}
		} else {
			ComboItem citem = new ComboItem();
			LocaleString name = new LocaleString(
					ResManager.loadKDString("保存", "VchTemplateEdit_19", "fi-ai-formplugin", new Object[0]));
			citem.setCaption(name);
			citem.setValue("save");
			ComboEdit comboOper = this.getControl("oper");
			comboOper.setComboItems(Collections.singletonList(citem));
		}
	}

	private void clearOperCombo() {
		ComboEdit comboOper = this.getControl("oper");
		comboOper.setComboItems(new ArrayList<>());
		ComboEdit comboUnOper = this.getControl("unoper");
		comboUnOper.setComboItems(new ArrayList<>());
	}

	private void setOperComboNew(String number) {
		String oper = (String) this.getModel().getValue("oper");
		List<ComboItem> list = new ArrayList<>();
		Set<String> opers = new HashSet<>();
		// For a number not found in bos_entityobject, oper gets an empty list while unoper keeps
		// its items.
		if (QueryServiceHelper.exists("bos_entityobject", number)) {
			Set<String> filterOperMap = filterOperations();
			// 读取单据的操作
			Map<String, String> operMap = FormDesignDao.getFormOperMap(number);
			for (Map.Entry<String, String> entry : operMap.entrySet()) {
				// This is a substring match, so a filtered name also excludes every operation key
				// that contains it.
				if (match(filterOperMap, entry.getKey())) {
					continue;
				}
				ComboItem citem = new ComboItem();
				// The JSON round trip turns the stored caption value into a LocaleString.
				LocaleString name = (LocaleString) SerializationUtils
						.fromJsonString(SerializationUtils.toJsonString(entry.getValue()), LocaleString.class);
				citem.setCaption(name);
				citem.setValue(entry.getKey());
				list.add(citem);
				opers.add(citem.getValue());
			}
			// 查不到审核的情况，先补齐
			if (!opers.contains("audit")) {
				Map<String, Object> autditOp = null;
				try {
					autditOp = EntityMetadataCache.getDataEntityOperate(number, "audit");
				} catch (Exception e) {
					// 取不到审核操作时不补齐
					autditOp = null;
				}
				if (autditOp != null) {
					ComboItem citem = new ComboItem();
					citem.setCaption((LocaleString) SerializationUtils
							.fromJsonString(SerializationUtils.toJsonString(autditOp.get("name")), LocaleString.class));
					citem.setValue("audit");
					list.add(citem);
					opers.add("audit");
				}
			}
		}
		ComboEdit comboOper = this.getControl("oper");
		comboOper.setComboItems(list);

		// In NOW mode, audit is only a default for an empty selection. In other modes, oper is
		// forced to audit whenever audit is available. buildvchgen must be non-null.
		if (BuildVchGenType.NOW.getValue().equals(getModel().getValue("buildvchgen").toString())) {
			if (StringUtils.isBlank(oper)) {
				if (opers.contains("audit")) {
					this.getModel().setValue("oper", "audit");
				}
			}
		} else {
			if (opers.contains("audit")) {
				this.getModel().setValue("oper", "audit");
			}
		}
	}

	private boolean match(Set<String> set, String key) {
		for (String item : set) {
			// An empty filter set matches nothing.
			if (key.indexOf(item) >= 0) {
				return true;
			}
		}
		return false;
	}

	private Set<String> filterOperations() {
		// The 23 operation keys; adding more needs no capacity change, since the set simply grows.
		Set<String> filterMap = new HashSet<String>(23);
		filterMap.add("new");
		filterMap.add("modify");
		filterMap.add("delete");
		filterMap.add("save");
		filterMap.add("close");
		filterMap.add("option");
		filterMap.add("print");
		filterMap.add("submitandnew");
		filterMap.add("view");
		filterMap.add("printsetting");
		filterMap.add("refresh");
		filterMap.add("copy");
		filterMap.add("assign");
		filterMap.add("import");
		filterMap.add("export");
		filterMap.add("track");
		filterMap.add("voucher");
		filterMap.add("push");
		filterMap.add("unsubmit");
		filterMap.add("unaudit");
		filterMap.add("invalid");
		filterMap.add("unverify");
		filterMap.add("unsettle");
		return filterMap;
	}

	/**
	 * 凭证模板表头核算组织下拉列表赋值
	 * 
	 * @param srcMainET
	 */
	private void fillAcctOrgItems(MainEntityType srcMainET) {
		Set<String> entityIds = new HashSet<String>();
		entityIds.add("bos_org");
		entityIds.add("bos_adminorg");
		entityIds.add("bos_costcenter");
		List<ComboItem> items = null;

		IDataModel model = getModel();
		((Boolean) model.getValue("isevent")).booleanValue();
		items = DapUtil.buildPropComboItems(entityIds, srcMainET, false, true, false);
		DapUtil.removeItemClassPropComboItem(items, srcMainET);
		// With no main-org match the second item is the default; the loop has no break, so if
		// several items equal mainOrg the last one wins.
		int defComboIndex = 1;
		String mainOrg = srcMainET.getMainOrg();
		if (mainOrg != null) {
			for (int i = 0; i < items.size(); i++) {
				ComboItem item = items.get(i);
				if (mainOrg.equals(item.getValue())) {
					defComboIndex = i;
				}
			}
		}
		ComboEdit fieldEditor = (ComboEdit) getView().getControl("facctorgid");
		fieldEditor.setComboItems(items);
		// The default is applied only while the field is empty, so a saved choice is kept, and the
		// size check skips it when fewer items exist than the default index needs.
		if (getModel().getValue("facctorgid") == null && items.size() > defComboIndex) {
			fieldEditor.selectedStore(items.get(defComboIndex));
			getModel().setValue("facctorgid", items.get(defComboIndex).getValue());
		}
	}

	/**
	 * 凭证模板表头凭证日期下拉列表赋值
	 * 
	 * @param srcMainET
	 */
	private void fillVchDateItems(MainEntityType srcMainET) {
		List<ComboItem> items = new ArrayList<ComboItem>();
		String currLCId = Lang.get().toString();
		ComboItem blankItem = new ComboItem();
		// The blank first item with empty value lets either date field be left unset.
		blankItem.setValue("");
		blankItem.setCaption(new LocaleString());
		items.add(blankItem);
		if (srcMainET != null) {
			for (IDataEntityProperty prop : srcMainET.getProperties()) {
				if (prop instanceof BookdateProp) {
					BookdateProp bookdateProp = (BookdateProp) prop;
					// This is checked before the DateTimeProp filter, so the booking-date name is
					// cached even if that property is later skipped; with several such properties
					// the last one wins.
					getPageCache().put("bookdate", bookdateProp.getName());
				}
				if (!(prop instanceof DateTimeProp)) {
					continue;
				}
				if (StringUtils.isEmpty(prop.getAlias())) {
					continue;
				}
				DateTimeProp dateProp = (DateTimeProp) prop;
				// Properties whose time-zone conversion type is 2 are not offered as voucher or
				// business dates.
				if (dateProp.getTimeZoneTransType() == 2) {
					continue;
				}
				ComboItem item = new ComboItem();
				item.setValue(dateProp.getName());
				dateProp.getClientType();
				item.setCaption(new LocaleString(currLCId, VchtemplateGetDataUtil.buildPropCaption(dateProp)));
				items.add(item);
			}
			// 追加两个特殊日期选项
			ComboItem item = new ComboItem();
			item.setValue("newdate");
			item.setCaption(new LocaleString(currLCId, VchExpireDate.newDateAlias()));
			items.add(item);
			ComboItem item1 = new ComboItem();
			item1.setValue("lastdate");
			item1.setCaption(new LocaleString(currLCId, VchExpireDate.lastDateAlias()));
			items.add(item1);

		}
		ComboEdit fieldEditor = (ComboEdit) getView().getControl("fvoucherdate");
		fieldEditor.setComboItems(items);
		ComboEdit bizDateEditor = (ComboEdit) getView().getControl("fbizDate");
		// Both date controls get the same list instance, so they always offer identical choices.
		bizDateEditor.setComboItems(items);
	}

	/**
	 * 凭证模板表头附件数量下拉列表赋值
	 * 
	 * @param srcMainET
	 */
	private void fillAttachmentItems(MainEntityType srcMainET) {
		List<ComboItem> items = new ArrayList<ComboItem>();
		Lang.get().toString();
		ComboItem blankItem = new ComboItem();
		// Stored values are "bill", "auto", "billauto", the entity-specific items, then the
		// literal "1", in that order.
		blankItem.setValue("bill");
		blankItem.setCaption(
				new LocaleString(ResManager.loadKDString("单据数", "VchTemplateEdit_33", "fi-ai-formplugin", new Object[0])));
		items.add(blankItem);

		ComboItem blankItem1 = new ComboItem();
		blankItem1.setValue("auto");
		blankItem1.setCaption(
				new LocaleString(ResManager.loadKDString("单据附件数", "VchTemplateEdit_34", "fi-ai-formplugin", new Object[0])));
		items.add(blankItem1);

		ComboItem blankItem2 = new ComboItem();
		blankItem2.setValue("billauto");
		blankItem2.setCaption(new LocaleString(
				ResManager.loadKDString("单据数+单据附件数", "VchTemplateEdit_35", "fi-ai-formplugin", new Object[0])));
		items.add(blankItem2);

		// May be null; it is passed on unboxed to getAttachmentItem.
		Boolean value = (Boolean) getModel().getValue("isevent");

		items.addAll(VchtemplateGetDataUtil.getAttachmentItem(srcMainET, value));

		ComboItem blankItem3 = new ComboItem();
		blankItem3.setValue("1");
		blankItem3.setCaption(new LocaleString("1"));
		items.add(blankItem3);

		ComboEdit fieldEditor = (ComboEdit) getView().getControl("attachment");
		fieldEditor.setComboItems(items);

	}

	/**
	 * 凭证模板表头原币币别下拉列表赋值
	 * 
	 * @param srcMainET
	 */
	private void fillCurrencyItems(MainEntityType srcMainET) {
		List<ComboItem> items = new ArrayList<ComboItem>();
		ComboItem blankItem = new ComboItem();
		blankItem.setValue("");
		blankItem.setCaption(new LocaleString());
		items.add(blankItem);

		ComboItem acctBookItem = new ComboItem();
		// "@bookCurrencyID" is a marker value for the book currency, not a field name, so it must
		// not collide with any field key.
		acctBookItem.setValue("@bookCurrencyID");
		acctBookItem
				.setCaption(new LocaleString(Lang.get().toString(), ResManager.loadKDString("记账本位币", "VchTemplateEdit_21", "fi-ai-formplugin", new Object[0])));
		items.add(acctBookItem);

		String billtype = (String) getModel().getValue("fsourcebill_id");
		// 原始单据上存在的币别信息
		items.addAll(VchtemplateGetDataUtil.getCurrencyItem(MetadataServiceHelper.getDataEntityType(billtype)));
		Object value = getModel().getValue("relationsource_id");
		// 关联单据上存在的币别信息
		if (value != null && !"".equals(value)) {
			// No duplicate filtering is done, so an entity listed both here and in relationbills
			// contributes its items twice.
			items.addAll(VchtemplateGetDataUtil.getCurrencyItem(MetadataServiceHelper.getDataEntityType(value + "")));
		}
		// 关联单据集合上存在的币别信息
		DynamicObjectCollection relats = (DynamicObjectCollection) getModel().getValue("relationbills");
		// The gl_voucher currency fields are offered only when at least one related bill is
		// listed, and the collection is assumed non-null.
		if (!relats.isEmpty()) {
			for (DynamicObject rl : relats) {
				DynamicObject relbill = rl.getDynamicObject("fbasedataid");
				if (relbill != null) {
					items.addAll(VchtemplateGetDataUtil.getCurrencyItem(MetadataServiceHelper.getDataEntityType(relbill.getString("id"))));
				}
			}

			// 凭证单据上存在的币别信息
			items.addAll(VchtemplateGetDataUtil.getCurrencyItem(MetadataServiceHelper.getDataEntityType("gl_voucher")));
		}
		ComboEdit fieldEditor = (ComboEdit) getView().getControl("foricurrency");
		fieldEditor.setComboItems(items);
	}

	/**
	 * 凭证模板表头记账汇率下拉列表赋值
	 * 
	 * @param srcMainET
	 */
	private void fillCyRateItems(MainEntityType srcMainET) {
		List<ComboItem> items = new ArrayList<ComboItem>();
		ComboItem item1 = new ComboItem();
		item1.setValue("1");
		item1.setCaption(new LocaleString(Lang.get().toString(), "1"));
		items.add(item1);

		ComboItem autoCalItem = new ComboItem();
		// "@autoCal" is a marker value for the book's default rate; "1" above is a literal fixed
		// rate.
		autoCalItem.setValue("@autoCal");
		autoCalItem.setCaption(new LocaleString(Lang.get().toString(),
				ResManager.loadKDString("账簿默认汇率", "VchTemplateEdit_8", "fi-ai-formplugin", new Object[0])));
		items.add(autoCalItem);

		items.addAll(VchtemplateGetDataUtil.getRateItem(srcMainET));
		Object value = getModel().getValue("relationsource_id");
		if (value != null && !"".equals(value)) {
			items.addAll(VchtemplateGetDataUtil.getRateItem(MetadataServiceHelper.getDataEntityType(value + "")));
		}
		DynamicObjectCollection relats = (DynamicObjectCollection) getModel().getValue("relationbills");
		if (!relats.isEmpty()) {
			for (DynamicObject rl : relats) {
				DynamicObject relbill = rl.getDynamicObject("fbasedataid");
				if (relbill != null) {
					items.addAll(VchtemplateGetDataUtil.getRateItem(MetadataServiceHelper.getDataEntityType(relbill.getString("id"))));
				}
			}
		}
		ComboEdit fieldEditor = (ComboEdit) getView().getControl("frate");
		fieldEditor.setComboItems(items);
	}

	private TreeNode fillFields(MainEntityType srcMainET, String key, ExpressionType type, boolean readChildEntity,
			Class<?> cls) {
		// A null entity blanks the cache entry for this key and returns null; a non-null entity
		// returns the tree without writing the cache.
		if (srcMainET == null) {
			getPageCache().put(key, "");
			return null;
		}
		EntityFieldTreeOption option = EntityFieldTreeOption.create();
		option.setEntityType(srcMainET);
		option.setReadEntryEntity(readChildEntity);
		option.setExprType(type);
		option.setFieldType(cls);
		EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
		TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
		return tree;
	}

	/**
	 * @Description: 组效设置
	 * @return void
	 */
	private void showVchGroupSet() {
		FormShowParameter showParameter = getFormShowParameter();
		showParameter.setFormId("ai_vchgroupset");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 组效设置信息
		String vchGroupJson = (String) getModel().getValue("fvchtype");
		showParameter.setCustomParam("vchgroupset", vchGroupJson);
		showParameter.setCustomParam("treenodes", getPageCache().get("fbillfiltercontext"));

		String id = readSourceBill();
		String isEvent = getPageCache().get("event");
		setShowParameter(showParameter, isEvent, id, null);

		DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
		if (null != createorg) {
			showParameter.setCustomParam("orgid", createorg.getPkValue());
		}

		// Slot -2 holds the cached field data for the group settings header.
		String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -2);
		showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
		showParameter.setCustomParam("ai_button_key", "ai_expression-fvchtypedesc");
		// The callback id "fvchtypedesc" is what routes the close event back to
		// receiveVchGroupSet.
		CloseCallBack closeCallBack = new CloseCallBack(this, "fvchtypedesc");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	/**
	 * @Description: 组效设置数据返回
	 * @param closedCallBackEvent
	 * @return void
	 */
	private void receiveVchGroupSet(ClosedCallBackEvent closedCallBackEvent) {
		// Null return data leaves the fields untouched, while an empty or blank string clears
		// them.
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			if (StringUtils.isBlank(returnStr)) {
				getModel().setValue("fvchtype", "");
				getModel().setValue("fvchtypedesc", "");
			} else {
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr,
						VchReturnData.class);
				VchTplVoucherTypes vchTempGrps = (VchTplVoucherTypes) SerializationUtils
						.fromJsonString(retData.getDataStr(), VchTplVoucherTypes.class);
				// This key must equal the one built in showVchGroupSet (slot -2); header
				// conditions use -3 and entry rows use their row index, so the slots never
				// collide.
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -2);
				// An empty group list clears both fields and the cached field data for slot -2,
				// matching the blank-return case.
				if (vchTempGrps.getItems().size() == 0) {
					getModel().setValue("fvchtype", "");
					getModel().setValue("fvchtypedesc", "");
					EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
				} else {
					StringBuilder sBuilder = new StringBuilder();
					int i = 0;
					for (VchTplVoucherType vchTempGrp : vchTempGrps.getItems()) {
						// Groups without a name are skipped and '/' goes only between named ones,
						// e.g. names A, none, B give "A/B".
						if (null == vchTempGrp.getVchGrpName() || vchTempGrp.getVchGrpName().size() == 0) {
							continue;
						}

						if (i > 0) {
							sBuilder.append('/');
						}

						sBuilder.append(vchTempGrp.getVchGrpName().getLocaleValue());
						i++;
					}

					EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);

					getModel().setValue("fvchtype", retData.getDataStr());
					getModel().setValue("fvchtypedesc", sBuilder.toString());
				}

			}
		}
	}

	/**
	 * @Description: 打开公式条件配置设置
	 * @param entityKey 单据体的key
	 * @param sourceCtrlKey 控件key
	 * @param fieldNodes 字段
	 * @return void
	 */
	private void showConditionForm(String entityKey, String sourceCtrlKey, String fieldNodes) {
		FormShowParameter showParameter = getFormShowParameter();

		showParameter.setFormId("ai_condition");
		String conditionJson;
		String cacheKey;
		String isEvent = "";
		if (entityKey != null) {
			int rowIndex = getModel().getEntryCurrentRowIndex(entityKey);
			conditionJson = (String) getModel().getValue(sourceCtrlKey, rowIndex);
			cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
			String stringId = getCurrentryRowEntityName(rowIndex);
			String id = readSourceBill();
			isEvent = getPageCache().get("event");
			// A row bound to a different entity than the source bill opens the dialog against that
			// row's entity, otherwise against the source bill.
			if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
				setShowParameter(showParameter, isEvent, id, null);
			} else {
				setShowParameter(showParameter, isEvent, stringId, null);
			}
		} else {
			conditionJson = (String) getModel().getValue(sourceCtrlKey);
			// Header-level conditions share cache slot -3; entry-level conditions use their row
			// index.
			cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -3);
			String id = readSourceBill();
			isEvent = getPageCache().get("event");
			setShowParameter(showParameter, isEvent, id, null);
		}

		showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
		showParameter.setCustomParam("ai_button_key", "ai_condition-" + sourceCtrlKey);
		showParameter.getCustomParams().put("formula", conditionJson);
		// The dialog is customised for "event" only when the page cache holds a non-blank event
		// value, otherwise for "bill".
		customiseXML(getPageCache(), showParameter, StringUtils.isNotBlank(isEvent) ? "event" : "bill");
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * @Description: 条件取值设置数据返回
	 * @param closedCallBackEvent
	 * @param entityKey
	 * @param filterFldKey
	 * @param descFldKey
	 * @return void
	 */
	private void receiveDataScopeSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String filterFldKey,
			String descFldKey) {
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			// This writes to whichever entry row is current when the dialog closes, which must be
			// the row that opened it.
			int row = getModel().getEntryCurrentRowIndex(entityKey);
			if (StringUtils.isBlank(returnStr)) {
				getModel().setValue(filterFldKey, "", row);
				getModel().setValue(descFldKey, "", row);
			} else {
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr,
						VchReturnData.class);
				VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(retData.getDataStr(),
						VchTplExpression.class);
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
				getModel().setValue(filterFldKey, retData.getDataStr(), row);
				String dsp = filterObj.getDescription().toString();
				// A blank description falls back to the translated expression text, e.g. for a
				// condition with no caption.
				if (StringUtils.isBlank(dsp)) {
					dsp = filterObj.getExprTran();
				}
				List<SimpleFilterRow> rows = filterObj.getFilterCondition().getFilterRow();
				// The expression is still stored in the field when it has no filter rows; only the
				// cached field data is cleared.
				if (rows == null || rows.isEmpty()) {
					EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
				} else {
					EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
				}

				getModel().setValue(descFldKey, dsp, row);
			}
		}

	}

	/**
	 * @Description: 打开科目配置设置
	 * @return void
	 */
	private void showAcctsSetForm() {
		FormShowParameter showParameter = getFormShowParameter();

		showParameter.setFormId("ai_vchacct");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 当前分录行
		int rowIndex = getModel().getEntryCurrentRowIndex("vchentry");
		// 还原界面的值
		String acctsJson = (String) getModel().getValue("faccounts", rowIndex);
		acctsJson = (String) getModel().getValue("faccounts", rowIndex);
		showParameter.setCustomParam("vchaccounts", acctsJson);
		// 核算组织
		Long orgId = getCreateOrgId();
		// getCreateOrgId must return non-null, since toString is called on it before the dialog
		// opens.
		getPageCache().put("orgid", orgId.toString());
		showParameter.setCustomParam("orgid", orgId);
		// 账簿类型
		long bookTypeID = 0;
		showParameter.setCustomParam("booktypeid", bookTypeID);
		// 凭证单据或事件类型
		boolean isEvent = (boolean) getModel().getValue("isevent");
		if (isEvent) {
			// The event class or source bill must be chosen first; an empty value throws
			// NullPointerException here.
			showParameter.setCustomParam("obj", ((DynamicObject) getModel().getValue("eventclass")).getPkValue().toString());
		} else {
			showParameter.setCustomParam("obj", ((DynamicObject) getModel().getValue("fsourcebill")).getPkValue().toString());
		}
		showParameter.setCustomParam("isevent", isEvent);

		// The account table is looked up in order: the template's own, the accounting system's
		// book for the org, then every book of the org.
		long acctTabId = getAcctTableId();
		if (acctTabId == 0) {
			// 从核算体系取账簿的科目表
			AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeID);
			if (book != null) {
				acctTabId = book.getAccountTableId();
			}

			if (acctTabId == 0) {
				// 根据组织查询账簿的科目表，支持多个科目表
				DynamicObjectCollection dyns = QueryServiceHelper.query("gl_accountbook", "accounttable.id id",
						new QFilter("org", "=", orgId).toArray());
				List<Long> list = new ArrayList<>();
				for (DynamicObject dyn : dyns) {
					list.add(dyn.getLong("id"));
				}
				showParameter.setCustomParam("accttablelist", SerializationUtils.toJsonString(list));
			}
		}
		// Still 0 means no single table was found; a tip is shown and the dialog is not opened.
		if (acctTabId == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择科目表。", "VchTemplateEdit_27", "fi-ai-formplugin", new Object[0]));
			return;
		}
		showParameter.setCustomParam("accttableid", acctTabId);
		String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
		showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
		showParameter.setCustomParam("ai_button_key", "ai_vchacct-faccountdesc");
		showParameter.setCustomParam("ai_row_index", rowIndex);
		showParameter.setCustomParam("treenodes", getFieldBySrcType("fdcvalue"));
		String id = readSourceBill();
		String stringId = getCurrentryRowEntityName(rowIndex);
		String event = getPageCache().get("event");
		// Removing "event" from the page cache here means a later showVchGroupSet or
		// showConditionForm in the same page reads it as blank until something puts it back, so
		// those dialogs then get the non-event setup.
		if (StringUtils.isNotBlank(event)) {
			showParameter.setCustomParam("event", event);
			getPageCache().remove("event");
		}

		// The row's own entity is used only when it is set and differs from the source bill.
		if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
			showParameter.setCustomParam("build", id);
		} else {
			showParameter.setCustomParam("build", stringId);
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, "faccountdesc");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}
	private void showAsstsSetForm() {
		FormShowParameter fsp = getFormShowParameter();
		fsp.setFormId("ai_vchasst");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		int rowIndex = getModel().getEntryCurrentRowIndex("vchentry");
		String acctsJson = (String) getModel().getValue("faccounts", rowIndex);
		String acctsDescJson = (String) getModel().getValue("faccountdesc", rowIndex);
		// Without an account description the dialog is not opened, since assist types are derived
		// from the accounts.
		if (StringUtils.isBlank(acctsDescJson)) {
			getView().showMessage(ResManager.loadKDString("请设置科目。", "VchTemplateEdit_94",
					"fi-ai-formplugin", new Object[0]));
			return;
		}
		VchTplAccts vchTempAccts = (VchTplAccts) SerializationUtils.fromJsonString(acctsJson, VchTplAccts.class);
		String asstsJson = (String) getModel().getValue("fassts", rowIndex);
		VchTplAsst assts = null;
		// A blank fassts value starts from an empty assist set, which updateAsstFromAcct then
		// fills from the accounts.
		if (StringUtils.isBlank(asstsJson)) {
			assts = new VchTplAsst();
		} else {
			assts = (VchTplAsst) SerializationUtils.fromJsonString(asstsJson, VchTplAsst.class);
		}
		updateAsstFromAcct(vchTempAccts, assts);
		fsp.setCustomParam("sourcetype", vchTempAccts.getSourcetype());
		fsp.setCustomParam("vchassts", SerializationUtils.toJsonString(assts));

		fsp.setCustomParam("accttype", vchTempAccts.getSourcetype());
		// The origin parameter always uses the assist types of the accounts picked by id, because
		// handInput is passed as "0" here whatever the row's own hand-input setting is.
		fsp.setCustomParam("origin", SerializationUtils.toJsonString(updateAsstTypeId(vchTempAccts, "0")));

		String id = readSourceBill();
		String stringId = getCurrentryRowEntityName(rowIndex);
		// The event is passed once and then removed from the page cache, so the next opening of
		// the dialog does not repeat it.
		String event = (String) getPageCache().get("event");
		if (StringUtils.isNotBlank(event)) {
			fsp.setCustomParam("event", event);
			getPageCache().remove("event");
		}
		// The row's entity name overrides the source bill only when it is set and differs from it.
		if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
			fsp.setCustomParam("build", id);
		} else {
			fsp.setCustomParam("build", stringId);
		}

		DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
		if (createorg != null) {
			fsp.setCustomParam("orgid", createorg.getPkValue());
		}

		// The cache key is made per entry row, so each row's dialog reads its own cached template
		// data.
		String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
		fsp.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
		fsp.setCustomParam("ai_button_key", "ai_vchasst-fasstdesc");
		fsp.getCustomParams().put("treenodes", getFieldBySrcType("fdcvalue"));

		// The "fasstdesc" action key is what the close callback uses to route the dialog's return
		// value back to this row.
		CloseCallBack closeCallBack = new CloseCallBack(this, "fasstdesc");
		fsp.setCloseCallBack(closeCallBack);

		getView().showForm(fsp);
	}

	// 更新现有辅助项类型
	private void updateAsstFromAcct(VchTplAccts vchTempAccts, VchTplAsst assts) {
		// Collects the assist type ids of every account the row can resolve to, using the rule
		// that matches the row's source type.
		String sourceType = vchTempAccts.getSourcetype();
		Set<String> allAsstTypeID = new HashSet();
		String handInput = vchTempAccts.getHandinput();
		// 按值录入
		if ("fix".equalsIgnoreCase(sourceType)) {
			if (!"1".equals(handInput)) {
				Long acctID = vchTempAccts.getConstid();
				DynamicObject acct;
				try {
					acct = BusinessDataServiceHelper.loadSingle(acctID, "bd_accountview",
							"id,checkitementry.id,checkitementry.asstactitem");
				} catch (Exception e) {
					// A load failure is rethrown as a business exception that tells the user to
					// check the account setup.
					throw new KDBizException(
							ResManager.loadKDString("查询科目出错，请检查科目配置。", "VchTemplateEdit_26",
									"fi-ai-formplugin", new Object[0]));
				}
				DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
				for (DynamicObject assitem : checkitementry) {
					DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
					if (asstactitem != null) {
						allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
					}
				}
			} else {
				String accoutNumber = vchTempAccts.getAcctNumber();
				List<QFilter> filters = new ArrayList<>();
				filters.add(new QFilter("number", "=", accoutNumber));
				// Only leaf accounts count. Several accounts can share a number, and the assist
				// types of all of them are merged.
				filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
				DynamicObject accts[] = BusinessDataServiceHelper.load("bd_accountview",
						"id,checkitementry.id,checkitementry.asstactitem", filters.toArray(new QFilter[0]));
				for (DynamicObject acct : accts) {
					DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
					for (DynamicObject assitem : checkitementry) {
						DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
						if (asstactitem != null) {
							allAsstTypeID.add(asstactitem.getString("id"));
						}
					}
				}
			}
		} else if ("commonmapping".equalsIgnoreCase(sourceType)) {
			Long flexMappingId = vchTempAccts.getFlexMappingId();
			Set<String> kms = new HashSet(8);
			String querySql = "select fflexfieldnum from t_fah_flex_struc where fid in (select fstrucid from t_fah_valmap_type where fid = ?) and ffieldusagetype = '0'";
			try(DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.VchTemplateEdit", DBRoute.of("fi"), querySql, new Object[] { flexMappingId })) {
				Iterator<Row> iterator = queryDataSet.iterator();
				while (iterator.hasNext()) {
					String number = ((Row) iterator.next()).getString("fflexfieldnum");
					kms.add(number);
				}
			}
			Set<String> acctNums = new HashSet(8);
			// The selected columns are the flex field numbers of usage type '0'. Each such column
			// in every enabled row with status 'C' holds an account number.
			String join = StringUtils.join(kms.toArray(), ",");
			String sql = "select " + join + " from t_fah_flex_mapval where fmaptypeid = " + flexMappingId
					+ " and fmapvaluetype = '0' and fstatus = 'C' and fenable = '1'";
			try(DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.VchTemplateEdit", DBRoute.of("fi"), sql)) {
				Iterator<Row> iterator = queryDataSet.iterator();
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					// One row can add several account numbers, one per flex column.
					for (String s : kms) {
						String accountNum = row.getString(s);
						acctNums.add(accountNum);
					}
				}
			}
			DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
			QFilter filters = new QFilter("number", "in", acctNums);
			DynamicObject accts[] = SysBasePropDataDaoImpl.queryBaseDataObjects("bd_accountview",
					createorg.getLong("id"), "id,checkitementry.id,checkitementry.asstactitem",
					filters.toArray());
			if (accts != null && accts.length > 0) {
				for (DynamicObject acct : accts) {
					DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
					for (DynamicObject assitem : checkitementry) {
						DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
						if (asstactitem != null) {
							allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
						}
					}
				}
			}
		} else if ("mapping".equalsIgnoreCase(sourceType)) {
			Long mappingID = vchTempAccts.getMappingid();
			DynamicObject mapping = BusinessDataServiceHelper.loadSingle(mappingID, "ai_accountmaptype",
					"id,entryentity.id,entryentity.accfield");
			DynamicObjectCollection entryentity = mapping.getDynamicObjectCollection("entryentity");
			Set<Object> accIds = new HashSet<>();
			for (DynamicObject mapEntry : entryentity) {
				DynamicObject acct = mapEntry.getDynamicObject("accfield");
				if (acct == null) {
					continue;
				}
				// Accounts are collected by masterid, so the lookup below finds the account data
				// that applies to the creating org rather than the exact version stored in the
				// mapping.
				accIds.add(acct.get("masterid"));
			}
			QFilter qf = new QFilter("masterid", "in", accIds);
			DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
			DynamicObject accts[] = SysBasePropDataDaoImpl.queryBaseDataObjects("bd_accountview",
					createorg.getLong("id"), "id,checkitementry.id,checkitementry.asstactitem",
					qf.toArray());
			if (accts != null && accts.length > 0) {
				for (DynamicObject acct : accts) {
					DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
					for (DynamicObject assitem : checkitementry) {
						DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
						if (asstactitem != null) {
							allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
						}
					}
				}
			}
		} else if ("conditionexp".equalsIgnoreCase(sourceType)) {
			allAsstTypeID = updateAsstTypeId(vchTempAccts, handInput);
		}
		// The "exp" source type leaves assts unchanged. Any other unmatched source type falls
		// through with an empty set, so no item maps are added.
		if ("exp".equalsIgnoreCase(sourceType)) {
			return;
		}
		boolean itemMapDeleteFlag = false;
		List<AbstractVchTplItemMap> acctItemMap = assts.getItemClassMaps();
		Iterator<AbstractVchTplItemMap> acctItemMapIt = acctItemMap.iterator();
		while (acctItemMapIt.hasNext()) {
			AbstractVchTplItemMap x = (AbstractVchTplItemMap) acctItemMapIt.next();
			if (!allAsstTypeID.contains(x.getItemClass())) {
			}
		}

		Set<String> currentItemIDs = assts.getAllItemID();
		// Only item classes missing from assts are appended as new VchTplAcctItemMap entries.
		// Existing maps keep their settings, and since allAsstTypeID is a set, no class is added
		// twice.
		for (String acctItemID : allAsstTypeID) {
			if (!currentItemIDs.contains(acctItemID)) {
				VchTplAcctItemMap itemMap = new VchTplAcctItemMap();
				itemMap.setItemClass(acctItemID);
				assts.getItemClassMaps().add(itemMap);
			}
		}

		// When itemMapDeleteFlag is set, only factors whose key is an entity referenced by a
		// remaining dimension map are kept. All other factors are removed.
		if (itemMapDeleteFlag) {
			Set<String> allFactorEntitys = new HashSet<>();
			for (AbstractVchTplItemMap itemMap : acctItemMap) {
				// An id of 0 means no dimension map is assigned to this item map, so it
				// contributes no entities.
				if (itemMap.getAsstDimMapID() != 0L) {
					DynamicObject asstDimMap = BusinessDataServiceHelper.loadSingle(
							Long.valueOf(itemMap.getAsstDimMapID()), "ai_asstdimmaptype",
							"id,fieldmapentry.entityid");
					DynamicObjectCollection mapentry = asstDimMap.getDynamicObjectCollection("fieldmapentry");
					for (DynamicObject map : mapentry) {
						allFactorEntitys.add(map.getString("entityid"));
					}
				}
			}

			List<VchTplAsstDimFactorSource> asstFactors = assts.getAsstFactors();
			Iterator<VchTplAsstDimFactorSource> asstFactorsIt = asstFactors.iterator();
			while (asstFactorsIt.hasNext()) {
				VchTplAsstDimFactorSource x = (VchTplAsstDimFactorSource) asstFactorsIt.next();
				if (!allFactorEntitys.contains(x.getFactorKey())) {
					asstFactorsIt.remove();
				}
			}
		}
	}

	private Set<String> updateAsstTypeId(VchTplAccts vchTempAccts, String handInput) {
		Set<String> asstTypeIdsAll = new HashSet();
		Set<String> asstTypeIds = new HashSet();
		Set<String> accoutNumbers = new HashSet();
		List<QFilter> filters = new ArrayList<>();
		Set<Long> accountIds = new HashSet();
		List<VchTplAccount> vchTplAccounts = vchTempAccts.getVchTplAcccounts().getItems();
		// A handInput of "1" means accounts are matched by number. Otherwise they are matched by
		// id.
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
		filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
		DynamicObject accts[] = BusinessDataServiceHelper.load("bd_accountview",
				"id,checkitementry.id,checkitementry.asstactitem,masterid", filters.toArray(new QFilter[0]));

		String asst = (String) getModel().getValue("fassts");
		if (StringUtils.isNotBlank(asst)) {
			VchTplAsst vchTplAsst = (VchTplAsst) SerializationUtils.fromJsonString(asst, VchTplAsst.class);
			List<AbstractVchTplItemMap> list = vchTplAsst.getItemClassMaps();
			if (vchTplAsst != null && list.size() > 0) {
				for (int i = 0; i < list.size(); ++i){
					if (list.get(i).isNewAdd()) {
						asstTypeIdsAll.add(list.get(i).getItemClass());
					}

				}

			}
		}
		for (DynamicObject acct : accts) {
			DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
			for (DynamicObject assitem : checkitementry) {
				DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
				if (asstactitem != null) {
					asstTypeIds.add(Long.toString(asstactitem.getLong("id")));
				}
			}
		}
		Set<String> result = new HashSet<>();
		result.addAll(asstTypeIds);
		// The result is the account assist types minus the ones flagged isNewAdd in the saved
		// fassts value. For example, accounts giving {1, 2, 3} with {2} flagged new add return {1,
		// 3}.
		result.removeAll(asstTypeIdsAll);
		return result;
	}
	/**
	 * 科目设置返回值处理
	 */
	private void receiveAcctsSet(ClosedCallBackEvent closedCallBackEvent) {
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			IDataModel model = this.getModel();
			int row = model.getEntryCurrentRowIndex("vchentry");
			if (StringUtils.isBlank(returnStr)) {
				model.setValue("faccounts", "", row);
				model.setValue("faccountdesc", "", row);
			} else {
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr,
						VchReturnData.class);
				VchTplAccts vchTempAccts = (VchTplAccts) SerializationUtils.fromJsonString(retData.getDataStr(),
						VchTplAccts.class);
				// Cached return data is keyed per entry row. Header dialogs use negative
				// pseudo-rows (-1, -3, -4) so they never share a key with an entry row.
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
				// 获取分录所有多核算维度属性名称(全路径)值,用于核算维度反填
				HashMap<String, String> map = new HashMap<String, String>(2);
				Set<String> allAsstTypeID = new HashSet<String>();
				String sourceType = vchTempAccts.getSourcetype();
				// For condition-expression accounts, the dimension ids of this row are stored
				// under "vch" plus the row index. Rows added later read that key to find rows
				// above with matching dimensions.
				if ("conditionexp".equalsIgnoreCase(sourceType)) {
					allAsstTypeID = updateAsstTypeId(vchTempAccts, "0");
					this.getPageCache().put("vch" + row, SerializationUtils.toJsonString(allAsstTypeID));
				}

				// An empty account name clears both fields and drops the cached return data, even
				// though dataStr itself was parsed.
				if ("".equals(vchTempAccts.getAcctName())) {
					model.setValue("faccounts", "", row);
					model.setValue("faccountdesc", "", row);
					EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
				} else {
					model.setValue("faccounts", retData.getDataStr(), row);
					String acctName = vchTempAccts.getAcctName();
					model.setValue("faccountdesc", acctName, row);
					EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
					if (!StringUtils.isEmpty(acctName)) {
						acctName = acctName.trim();
						// indexOf(...) == 0 on the trimmed name means the name must start with one
						// of these calls; a call appearing later in the text does not count. When
						// it matches, both assist fields of this row are cleared and locked.
						boolean asstDescDisabled = acctName.indexOf("GetSourceBillVCPropertyValue(") == 0
								|| acctName.indexOf("GetSourceBillPropertyValue(") == 0;
						this.getView().setEnable(!asstDescDisabled, row, new String[] { "fasstdesc", "fassts" });
						if (asstDescDisabled) {
							model.setValue("fasstdesc", "", row);
							model.setValue("fassts", "", row);
						}
					}
					// 手工记账单公式模板,设置多核算项描述提示信息
					DynamicObject bill = (DynamicObject) getModel().getValue("fsourcebill");
					String entityNumber = (bill == null ? null : bill.getString("number"));
					// Only a manual tally bill whose expression is exactly account or account.id
					// (trimmed, any case) gets the localized hint and a locked description. This
					// runs after the lock above, so for fasstdesc its result is the one that
					// holds.
					if ("fr_manualtallybill".equalsIgnoreCase(entityNumber)
							&& StringUtils.isNotEmpty(vchTempAccts.getExp())
							&& ("account.id".equalsIgnoreCase(vchTempAccts.getExp().trim()) || "account"
									.equalsIgnoreCase(vchTempAccts.getExp().trim()))) {
						String msg = ResManager.loadKDString("自动获取科目核算维度", "VchTemplateEdit_99", "fi-ai-formplugin");
						model.setValue("fasstdesc", msg, row);
						this.getView().setEnable(false, row, new String[] { "fasstdesc" });
					} else{
						this.getView().setEnable(true, row, new String[] { "fasstdesc" });
					}

					// The flag is read and removed at once, so it affects only this one callback.
					String isAdd = this.getPageCache().get("isAdd");
					this.getPageCache().remove("isAdd");
					String newFasstdesc = "";
					String newFassts = "";
					VchTplAsst newVchTplAsst = new VchTplAsst();
					List<AbstractVchTplItemMap> newVchLists = new ArrayList<AbstractVchTplItemMap>(16);
					List<VchTplAsstDimFactorSource> newVchSourceLists = new ArrayList<VchTplAsstDimFactorSource>(16);

					// Editing an existing row with a condition expression: the previous assist
					// value comes from the page cache and is removed after reading. It is then
					// refilled against the current dimension set.
					if ("conditionexp".equalsIgnoreCase(sourceType) && !"true".equals(isAdd)) {
						String fassts = (String) this.getPageCache().get("fassts");
						this.getPageCache().remove("fassts");
						if (allAsstTypeID != null && allAsstTypeID.size() > 0 && StringUtils.isNotBlank(fassts)) {
							VchTplAsst vchTplAsst = (VchTplAsst) SerializationUtils.fromJsonString(fassts,
									VchTplAsst.class);
							map = fillFieldAsst(allAsstTypeID, vchTplAsst, newFasstdesc, newFassts, newVchLists,
									newVchSourceLists, newVchTplAsst);
						}
						// map starts empty, so the fields change only when fillFieldAsst ran and
						// returned entries. The description is cut at its last "/", for example
						// "Dept/Customer/" becomes "Dept/Customer".
						if (map.size() > 0) {
							newFasstdesc = map.get("fasstdesc");
							newFassts = map.get("fassts");
							this.getModel().setValue("fassts", newFassts, row);
							if (StringUtils.isNotBlank(newFasstdesc)) {
								this.getModel().setValue("fasstdesc",
										newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")), row);
							}
						}
					} else if (row > 0 && "conditionexp".equalsIgnoreCase(sourceType) && "true".equals(isAdd)) {
						// 新增行:从上方分录中取相同核算维度反填
						for (int i = row - 1; i >= 0 && allAsstTypeID.size() != 0; i--) {
							if (i == row) {
								this.getModel().setValue("fasstdesc", "", row);
							}
							String allAsstTypeIDCache = this.getPageCache().get("vch" + i);
							if (StringUtils.isNotBlank(allAsstTypeIDCache)) {
								Set<String> allAsstTypeIDSet = (Set<String>) SerializationUtils
										.fromJsonString(allAsstTypeIDCache, Set.class);
								if (allAsstTypeIDSet != null && allAsstTypeIDSet.size() > 0) {
									String fassts = (String) model.getValue("fassts", i);
									if (StringUtils.isNotBlank(fassts)) {
										VchTplAsst vchTplAsst = (VchTplAsst) SerializationUtils.fromJsonString(fassts,
												VchTplAsst.class);
										Set<String> result = new HashSet<String>();
										result.addAll(allAsstTypeID);
										result.retainAll(allAsstTypeIDSet);
										map = fillFieldAsst(result, vchTplAsst, newFasstdesc, newFassts, newVchLists,
												newVchSourceLists, newVchTplAsst);
										allAsstTypeID.removeAll(result);
										if (map.size() > 0) {
											newFasstdesc = map.get("fasstdesc");
											newFassts = map.get("fassts");
											this.getModel().setValue("fassts", newFassts, row);
											if (StringUtils.isNotBlank(newFasstdesc)) {
												this.getModel().setValue("fasstdesc",
														newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")), row);
											}
										}
									}
								}
							}
						}
					} else {
						// A mapping source leaves the assist fields as they are. Any other source
						// clears them, except on a manual tally bill.
						if ("mapping".equalsIgnoreCase(sourceType)) {
							return;
						}
						if (!"fr_manualtallybill".equalsIgnoreCase(entityNumber)) {
							this.getModel().setValue("fassts", "", row);
							this.getModel().setValue("fasstdesc", "", row);
						}
					}
				}
			}
		}
	}


	/**
	 * 核算项目赋值
	 */
	private void receiveAsstsSet(ClosedCallBackEvent closedCallBackEvent) {
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			int row = this.getModel().getEntryCurrentRowIndex("vchentry");
			if (StringUtils.isBlank(returnStr)) {
				this.getModel().setValue("fassts", "", row);
				this.getModel().setValue("fasstdesc", "", row);
			} else {
				VchReturnData retData = (VchReturnData) SerializationUtils
						.fromJsonString(returnStr, VchReturnData.class);
				VchTplAsst vchTempAsst = (VchTplAsst) SerializationUtils.fromJsonString(retData.getDataStr(),
						VchTplAsst.class);
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
				// An empty item-class map counts as no assist setting, so both fields are cleared
				// along with the cache.
				if (vchTempAsst.getItemClassMaps().isEmpty()) {
					this.getModel().setValue("fassts", "", row);
					this.getModel().setValue("fasstdesc", "", row);
					EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
				} else {
					this.getModel().setValue("fassts", retData.getDataStr(), row);
					this.getModel().setValue("fasstdesc", vchTempAsst.getDesc(), row);
					EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
				}
			}
		}
	}
	/**
	 * 公式或条件表达式弹出表单设置(分录)
	 *
	 * @param entityKey 分录
	 * @param expressionFldKey 表达式
	 * @param descFldKey 描述
	 * @param fieldNodes 字段节点
	 */
	private void showExpressionSetForm(String entityKey, String expressionFldKey, String descFldKey,
									   String fieldNodes) {
		FormShowParameter showParameter = this.getFormShowParameter();
		showParameter.setFormId("ai_expression");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 获取表达式与描述
		int rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
		String expression = (String) this.getModel().getValue(expressionFldKey, rowIndex);
		String descFldValue = (String) this.getModel().getValue(descFldKey, rowIndex);
		VchTplExpression exprObj = new VchTplExpression();
		exprObj.setExprType(ExpressionType.Formula);
		exprObj.setExpression(expression);
		LocaleString description = new LocaleString(" ");
		description.put(Lang.defaultLang().toString(), descFldValue);
		exprObj.setDescription(description);
		String filterJson = SerializationUtils.toJsonString(exprObj);
		// 传递缓存键
		String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
		showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
		// The close callback is keyed by descFldKey, so the closed handler can route the result
		// back to the same field.
		showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);
		showParameter.setCustomParam("expression", filterJson);
		// 当前分录对应的实体
		String stringId = getCurrentryRowEntityName(rowIndex);
		//设置source对象
		String id = this.readSourceBill();
		String isEvent = this.getPageCache().get("event");
		// The entity of the current row takes precedence when it differs from the source bill. A
		// blank or identical value falls back to the source bill.
		if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
			this.setShowParameter(showParameter, isEvent, id, null);
		} else {
			this.setShowParameter(showParameter, isEvent, stringId, null);
		}
		// 定制xml
		customiseXML(this.getPageCache(), showParameter, (StringUtils.isNotBlank(isEvent)) ? "event" : "bill");
		CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * 公式设置(表头)
	 *
	 * @param expressionFldKey 表达式
	 * @param descFldKey 描述
	 * @param fieldNodes 字段节点
	 */
	private void showExpressionSetForm(String expressionFldKey, String descFldKey, String fieldNodes) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_expression");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 获取表达式与描述
		String expression = (String) this.getModel().getValue(expressionFldKey);
		String descFldValue = (String) this.getModel().getValue(descFldKey);
		VchTplExpression exprObj = new VchTplExpression();
		exprObj.setExprType(ExpressionType.Formula);
		exprObj.setExpression(expression);
		LocaleString description = new LocaleString(" ");
		description.put(Lang.defaultLang().toString(), descFldValue);
		exprObj.setDescription(description);
		String filterJson = SerializationUtils.toJsonString(exprObj);
		showParameter.setCustomParam("expression", filterJson);
		//设置source对象
		String id = this.readSourceBill();
		String isEvent = this.getPageCache().get("event");
		this.setShowParameter(showParameter, isEvent, id, null);
		// 设置entitynumber
		DynamicObject bill = (DynamicObject) getModel().getValue("fsourcebill");
		if (bill != null) {
			showParameter.getCustomParams().put("entitynumber", bill.getString("number"));
		}
		// 传递缓存键
		String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -1);
		showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
		showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);
		// 定制xml
		customiseXML(this.getPageCache(), showParameter, (StringUtils.isNotBlank(isEvent)) ? "event" : "bill");
		CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}
	/**
	 * 公式设置
	 *
	 * @param entityKey 分录值
	 * @param expressionFldKey 表达式
	 * @param sourceCtrlKey 描述
	 * @param fieldNodes 字段节点
	 */
	private void showFormulaForm(String entityKey, String expressionFldKey, String sourceCtrlKey,
								 String fieldNodes) {
		FormShowParameter showParameter = this.getFormShowParameter();
		showParameter.setFormId("ai_formula");
		String expression = null;
		String descFldValue = null;
		String flag = null;
		// -3 marks the header formula cache. Any negative index also skips the row entity lookup
		// below.
		int rowIndex = -3; // 表头公式的缓存标识
		if (entityKey != null) {
			rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
			expression = (String) this.getModel().getValue(expressionFldKey, rowIndex);
			descFldValue = (String) this.getModel().getValue(sourceCtrlKey, rowIndex);
		} else { // 表头字段,直接获取值
			expression = (String) this.getModel().getValue(expressionFldKey);
			descFldValue = (String) this.getModel().getValue(sourceCtrlKey);
		}
		// Only "isAmount" passes a flag, "formulaForm"; every other value passes null.
		if ("isAmount".equals(fieldNodes)) {
			flag = "formulaForm";
		}
		VchTplExpression exprObj = new VchTplExpression();
		exprObj.setExprType(ExpressionType.Formula);
		exprObj.setExpression(expression);
		LocaleString description = new LocaleString();
		description.put(Lang.defaultLang().toString(), descFldValue);
		exprObj.setDescription(description);
		String formulaJson = SerializationUtils.toJsonString(exprObj);
		// 传递缓存键
		String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
		showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
		showParameter.setCustomParam("ai_button_key", "ai_expression-" + sourceCtrlKey);
		showParameter.getCustomParams().put("formula", formulaJson);
		// 当前分录对应的实体
		String stringId = "";
		if (rowIndex >= 0) {
			stringId = getCurrentryRowEntityName(rowIndex);
		}
		//设置source对象
		String id = this.readSourceBill();
		String isEvent = this.getPageCache().get("event");
		if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
			this.setShowParameter(showParameter, isEvent, id, flag);
		} else {
			this.setShowParameter(showParameter, isEvent, stringId, flag);
		}
		// 定制xml
		customiseXML(this.getPageCache(), showParameter, (StringUtils.isNotBlank(isEvent)) ? "event" : "bill");
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 *
	 * @param closedCallBackEvent 关闭回调事件
	 * @param entityKey 分录
	 * @param expressionFldKey 表达式
	 * @param descFldKey 描述
	 */
	private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey,
									  String expressionFldKey, String descFldKey) {
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr,
					VchReturnData.class);
			int row = this.getModel().getEntryCurrentRowIndex(entityKey);
			// 判断返回数据是否为空
			if (StringUtils.isBlank(retData.getDataStr())) {
				this.getModel().setValue(expressionFldKey, "", row);
				this.getModel().setValue(descFldKey, "", row);
			} else {
				VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(
						retData.getDataStr(), VchTplExpression.class);
				this.getModel().setValue(expressionFldKey, filterObj.getExpression(), row);
				String desp = filterObj.getDescription().toString();
				// 添加缓存
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
				// A non-empty description caches the return data. An empty one falls back to the
				// expression translation and clears the cache for this row.
				if (StringUtils.isNotEmpty(desp)) {
					EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
				} else {
					desp = filterObj.getExprTran();
					EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
				}
				this.getModel().setValue(descFldKey, desp, row);
			}
		}
	}

	/**
	 *
	 * @param closedCallBackEvent 关闭回调事件
	 * @param expressionFldKey 表达式
	 * @param descFldKey 描述
	 */
	private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String expressionFldKey,
									  String descFldKey) {
		if (closedCallBackEvent.getReturnData() != null) {
			String returnStr = (String) closedCallBackEvent.getReturnData();
			// 判断返回数据是否为空
			if (StringUtils.isBlank(returnStr)) {
				this.getModel().setValue(expressionFldKey, "");
				this.getModel().setValue(descFldKey, "");
			} else {
				VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr,
						VchReturnData.class);
				VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(
						retData.getDataStr(), VchTplExpression.class);
				this.getModel().setValue(expressionFldKey, filterObj.getExpression());
				String desp = filterObj.getDescription().toString();
				// 添加缓存
				int row = "freferencedesc".equals(descFldKey) ? -1 : -4;
				String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
				if (StringUtils.isNotEmpty(desp)) {
					EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
				} else {
					desp = filterObj.getExprTran();
					EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
				}
				this.getModel().setValue(descFldKey, desp);
			}
		}
	}


	/**
	 * 读取源单据实体类型
	 */
	private MainEntityType readSrcMainET() {
		MainEntityType srcMainET = null;
		Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
		DynamicObject sourceBill = (DynamicObject) sourceTuple.item2;
		// item1 true means the source is an event, whose metadata is looked up by its long id.
		// Otherwise the primary key is the form number string.
		if (sourceTuple.item1) {
			if (sourceBill != null) {
				srcMainET = AiEventMetaUtil.getEntityType(sourceBill.getLong("id"));
			}
		} else {
			if (sourceBill != null) {
				String srcFormNumber = (String) sourceBill.getPkValue();
				srcMainET = EntityMetadataCache.getDataEntityType(srcFormNumber);
			}
		}
		return srcMainET;
	}

	/**
	 * 读取源单据标识
	 */
	private String readSourceBill() {
		Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
		DynamicObject sourceBill = (DynamicObject) sourceTuple.item2;
		if (sourceTuple.item1) {
			if (sourceBill != null) {
				// Side effect: this marks the page as event-sourced. Nothing here removes the
				// flag, so it stays for the rest of the page's life.
				this.getPageCache().put("event", "true");
				return sourceBill.getLong("id") + "";
			}
		} else {
			if (sourceBill != null) {
				String srcFormNumber = (String) sourceBill.getPkValue();
				return srcFormNumber;
			}
		}
		return null;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		Object source = event.getSource();
		Control sourceCtl = (Control) source;
		String key = sourceCtl.getKey();
		// Entry types need both an account table and an organization. A null organization primary
		// key is treated as 0L.
		if ("fvchentrytypeid".equals(key)) {
			DynamicObject acctTable = (DynamicObject) this.getModel().getValue("faccttableid");
			if (acctTable == null) {
				event.setCancel(true);
				this.getView().showMessage(
						ResManager.loadKDString("请选择科目表。", "VchTemplateEdit_27", "fi-ai-formplugin"));
			}
			DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
			if (null == createorg) {
				event.setCancel(true);
				this.getView().showMessage(
						ResManager.loadKDString("请选择核算组织。", "VchTemplateEdit_28", "fi-ai-formplugin"));
				return;
			}
			List<QFilter> qFilters = new ArrayList<QFilter>();
			Long orgId;
			if (createorg.getPkValue() == null) {
				orgId = 0L;
			} else {
				orgId = (Long) createorg.getPkValue();
			}
			// 获取分录类型的基础资料过滤条件
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("ai_vchentrytype", orgId);
			if (null != baseDataFilter) {
				qFilters.add(baseDataFilter);
			}

			// The filter always includes orgId itself. getParentData may add further ids to the
			// same set.
			Set<Long> orgIds = new HashSet<Long>();
			orgIds.add(orgId);
			getParentData(orgId, orgIds);
			if (orgIds.size() > 0) {
				qFilters.add(new QFilter("acctorg", "in", orgIds));
			}

			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			ListFilterParameter filterParam = showParameter.getListFilterParameter();
			filterParam.getQFilters().addAll(qFilters);
		} else if ("createorg".equals(key)) {

		}
		// The relation bill list excludes the numbers returned by getNotEntityBillId(true).
		if ("relationbills".equals(key)) {
			List<String> notEntityBillId = AiCommonFieldUtils.getNotEntityBillId(true);
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			ListFilterParameter filterParam = showParameter.getListFilterParameter();
			List<QFilter> qFilters = new ArrayList<QFilter>();
			qFilters.add(new QFilter("number", "not in", notEntityBillId));
			filterParam.getQFilters().addAll(qFilters);
		}
	}

    /**
     * Collects the ancestor org ids of id into idArr, walking up only through structures whose
     * view tree type is "10". idArr is a Set, so the same parent found by both lookups below is
     * stored once.
     */
    private void getParentData(Long id, Set<Long> idArr) {
        QFilter idFilter = new QFilter("org", "=", id);
        QFilter[] filters = {idFilter};
        Map<Object, DynamicObject> bosOrgStructureMap = BusinessDataServiceHelper
                .loadFromCache("bos_org_structure", "parent, view.treetype", filters);
        Iterator<Map.Entry<Object, DynamicObject>> entries = bosOrgStructureMap.entrySet()
                .iterator();
        while (entries.hasNext()) {
            Map.Entry<Object, DynamicObject> entry = entries.next();
            DynamicObject orgInfo = entry.getValue();
            if (orgInfo != null) {
                String viewType = orgInfo.getString("view.treetype");
                if (StringUtils.isNotEmpty(viewType) && viewType.equals("10")) {
                    if (null != orgInfo.get("parent")) {
                        DynamicObject parent = (DynamicObject) orgInfo.get("parent");
                        Long parentPkValue = (Long) parent.getPkValue();
                        idArr.add(parentPkValue);
                        this.getParentData(parentPkValue, idArr);
                    } else {
                        // A structure with no parent ends the whole walk here, so the
                        // single-record lookup below is skipped as well.
                        return;
                    }
                }
            }
        }
        // A second lookup with the same filter. Its parent is added and walked again, which adds
        // nothing new to the set.
        DynamicObject bosOrgStructure = BusinessDataServiceHelper
                .loadSingle("bos_org_structure", "parent, view.treetype", filters);
        if (bosOrgStructure != null) {
            String viewType = bosOrgStructure.getString("view.treetype");
            if (StringUtils.isNotEmpty(viewType) && viewType.equals("10")) {
                idArr.add(bosOrgStructure.getLong("parent"));
                this.getParentData(bosOrgStructure.getLong("parent"), idArr);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent arg0) {
        super.confirmCallBack(arg0);
        String callBackId = arg0.getCallBackId();
        // The page closes only when the user answers Cancel.
        if (callBackId.equals("closeCurrentPage")) {
            if (MessageBoxResult.Cancel.equals(arg0.getResult())) {
                getView().close();
            }
        } else if (callBackId.equals("switchmainorg")) {
            // No builds a fresh template for the new org with default values, and keeps only the
            // source bill and event class.
            if (arg0.getResult() == MessageBoxResult.No) {
                //create new org accountTemplate data object
                IDataModel model = this.getModel();
                DynamicObject newData = ORM.create()
                        .newDynamicObject(model.getDataEntityType());
                Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
                if (sourceTuple.item1) {
                    newData.set("eventclass", model.getValue("eventclass"));
                    newData.set("isevent", true);//标识为事件驱动
                }
                newData.set("fsourcebill", model.getValue("fsourcebill"));
                newData.set("createorg", this.getPageCache().get("newOrg"));
                //chanage default value
                newData.set("attachment", "auto");
                newData.set("buildvchgen", "2");
                newData.set("voucherstatus", "1");
                newData.set("funiontype", "0");
                newData.set("fentryorder", "1");
                DataEntityPropertyCollection properties = newData.getDynamicObjectType()
                        .getProperties();
                String status = (String) this.getView().getFormShowParameter()
                        .getCustomParam("status");
                if ("COPY".equals(status)) {
                    Set<String> set = new HashSet<>();
                    set.add("number");
                    set.add("fdescription");
                    set.add("fvchtypedesc");
                    set.add("fvchtype");
                    // In COPY status only number, description and voucher type fields are reset
                    // from the fresh object. Entry rows and all other values of the copied
                    // template are kept.
                    for (IDataEntityProperty prop : properties) {
                        // indexOf matches any property whose name contains these words, not only
                        // exact names, so all of them keep their current model values.
                        if (prop.getName().indexOf("createorg") == -1
                                && prop.getName().indexOf("bizgroupentry") == -1
                                && set.contains(prop.getName())) {
                            model.setValue(prop.getName(), newData.get(prop));
                        }
                    }
                } else {
                    // Outside COPY status every property except org and group entries is reset to
                    // the fresh defaults. Then all voucher entry rows are dropped.
                    for (IDataEntityProperty prop : properties) {
                        if (prop.getName().indexOf("createorg") == -1
                                && prop.getName().indexOf("bizgroupentry") == -1) {
                            model.setValue(prop.getName(), newData.get(prop));
                        }
                    }
                    int count = getModel().getEntryRowCount("vchentry");
                    // Rows are deleted from the last index down, so the lower indexes still to be
                    // deleted do not shift.
                    for (int i = count - 1; i >= 0; i--) {
                        getModel().deleteEntryRow("vchentry", i);
                    }
                }
                this.loadBookType();
                model.beginInit();
                model.endInit();
                model.updateCache();
            } else if (arg0.getResult() == MessageBoxResult.Yes) {
                IDataModel model = this.getModel();
                model.setValue("number", null);
                model.setValue("fdescription", null);
                clearRelationInfo();
            } else {
                // Any other answer puts back the org cached before the switch.
                resetOrg(this.getPageCache().get("oldOrg"));
            }
        } else if ("acctable".equals(callBackId)) {
            String newTableId = this.getPageCache().get("newacctableId");
            // For both No and Yes, the common assist field then follows the newly chosen account
            // table.
            if (arg0.getResult() == MessageBoxResult.No) {
                int count = getModel().getEntryRowCount("vchentry");
                for (int i = count - 1; i >= 0; i--) {
                    getModel().deleteEntryRow("vchentry", i);
                }
                visableComassistField(Long.parseLong(newTableId));
            } else if (arg0.getResult() == MessageBoxResult.Yes) {
                getModel().setValue("number", null);
                getModel().setValue("fdescription", null);
                clearRelationInfo();
                visableComassistField(Long.parseLong(newTableId));
            } else {
                String oldTable = this.getPageCache().get("oldacctable");
                // Cancel puts back the previous account table only if one was cached.
                if (oldTable != null) {
                    getModel().setValue("faccttableid", oldTable);
                }
            }

        } else if ("switchbooktype".equals(callBackId)) {//切帐套类型
            if (arg0.getResult() == MessageBoxResult.No) {
                int count = getModel().getEntryRowCount("vchentry");
                for (int i = count - 1; i >= 0; i--) {
                    getModel().deleteEntryRow("vchentry", i);
                }
                // Changing the book type always clears the account table, whether or not the rows
                // are kept.
                getModel().setValue("faccttableid", null);
            } else if (arg0.getResult() == MessageBoxResult.Yes) {
                clearRelationInfo();
                getModel().setValue("faccttableid", null);
            } else {
                //back to old
                List<Long> oldTypes = SerializationUtils
                        .fromJsonString(this.getPageCache().get("pagebooktype"), List.class);
                // This flag is in the page cache only while the old book types are written back.
                // It is removed right after the write.
                this.getPageCache().put("bookTypeCaching", "true");
                getModel().setValue("booktype", oldTypes.toArray());
                this.getPageCache().remove("bookTypeCaching");
            }
        } else if ("viewTemplete".equals(callBackId)) {
            MessageBoxResult result = arg0.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
            }
        } else if ("EditIsOk".equals(callBackId)) {
            MessageBoxResult result = arg0.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                // isOk is set back to null after the click whatever the answer, so it holds "ok"
                // only while the btnmodify click runs.
                this.getPageCache().put("isOk", "ok");
                Toolbar bar = (Toolbar) this.getView().getControl("toolbarap");
                bar.itemClick("btnmodify", "");
            }
            this.getPageCache().put("isOk", null);
        }

    }

    /**
     * The common assist description is enabled and shown only when the account table has common
     * assist items.
     */
    private void visableComassistField(Long accttableId) {
        List<CommonAssistItem> comAssist = AiCommonFieldUtils.getComAssist(accttableId);
        if (comAssist.isEmpty()) {
            this.getView().setEnable(false, "fcomassistdesc");
            this.getView().setVisible(false, "fcomassistdesc");
        } else {
            this.getView().setEnable(true, "fcomassistdesc");
            this.getView().setVisible(true, "fcomassistdesc");
        }
    }

    /**
     * Blanks the relation settings and their descriptions on every row. The rows themselves are
     * kept.
     */
    private void clearRelationInfo() {
        IDataModel model = this.getModel();
        int count = getModel().getEntryRowCount("vchentry");
        for (int i = count - 1; i >= 0; i--) {
            model.setValue("mainfasstdesc", "", i);
            model.setValue("mainfassts", "", i);
            model.setValue("cashflowdesc", "", i);
            model.setValue("cashflowvalue", "", i);
            model.setValue("faccountdesc", "", i);
            model.setValue("faccounts", "", i);
            model.setValue("fasstdesc", "", i);
            model.setValue("fassts", "", i);

            model.setValue("fcomassist", "", i);
            model.setValue("fcomassistdesc", "", i);

        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        IDataModel model = this.getModel();
        int rowindex = e.getInsertRow();
        if (rowindex < 0) {
            // 在页面末尾新增行；行索引=分录总数-1
            rowindex = model.getEntryRowCount("vchentry") - 1;
        }
        String operate = this.getPageCache().get("operateos");
        // Copied rows keep their values. Only rows added in other ways get the defaults.
        if (!"copyrow_vchentry".equals(operate)) {
            defaultRowValueSetting(rowindex, readSrcMainET());
        }
        DynamicObject bill = (DynamicObject) this.getModel().getValue("fsourcebill");
        String entityNumber = bill == null ? null : bill.getString("number");
        // The check covers only rows copied in templates whose source bill number is
        // fr_manualtallybill, compared ignoring case.
        if ("copyrow_vchentry".equals(operate) && "fr_manualtallybill"
                .equalsIgnoreCase(entityNumber)) {
            // 如果来源单据是手工核算单的复制分录行的情况，则需要判断取值层面的设置
            setFrManultallyBillSetting(rowindex);
        }

    }

    /**
     * 针对来源单据为手工核算单的模版，对复制出来的分录数据校验取值层面的设置，并设置相应辅助字段是否可编辑。
     */
    private void setFrManultallyBillSetting(int rowIndex) {
        DynamicObject vchEntryRow = this.getModel().getEntryRowEntity("vchentry", rowIndex);
        String strAccts = vchEntryRow.getString("faccounts");
        // A blank account setting leaves the enable state as it is. The same holds for a blank
        // cash flow setting below.
        if (StringUtils.isNotBlank(strAccts)) {
            // The asset description stays editable unless the account expression is exactly
            // "account" or "account.id", ignoring case and outer spaces.
            VchTplAccts acctSet = SerializationUtils.fromJsonString(strAccts, VchTplAccts.class);
            if (!"account.id".equalsIgnoreCase(acctSet.getExp().trim())
                    && !"account".equalsIgnoreCase(acctSet.getExp().trim())) {
                this.getView().setEnable(true, rowIndex, "fasstdesc");
            } else {
                this.getView().setEnable(false, rowIndex, "fasstdesc");
            }
        }
        String cashflowValue = vchEntryRow.getString("cashflowvalue");
        if (StringUtils.isNotBlank(cashflowValue)) {
            VchTplCashflow cf = SerializationUtils
                    .fromJsonString(cashflowValue, VchTplCashflow.class);
            // The main asset description is locked when the cash flow expression is "maincfitem"
            // or "maincfitem.id".
            if (!"maincfitem.id".equalsIgnoreCase(cf.getExp().trim())
                    && !"maincfitem".equalsIgnoreCase(cf.getExp().trim())) {
                this.getView().setEnable(true, rowIndex, "mainfasstdesc");
            } else {
                this.getView().setEnable(false, rowIndex, "mainfasstdesc");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        //operate key
        this.getPageCache().put("operateos", operateKey);
        this.createDynamicFieldEdit();
        if ("delrow_vchentry".equals(operateKey)) {
            int allRow = this.getModel().getEntryRowCount("vchentry");
            int currentRow = this.getModel().getEntryCurrentRowIndex("vchentry");
            // shift the row caches after the deleted row up by one
            for (int i = currentRow; i < allRow; i++) {
                String cacheTmp = this.getPageCache().get("vch" + i);
                if (i != currentRow) {
                    this.getPageCache().put("vch" + (i - 1), cacheTmp);
                }
            }
        }
    }

    /**
     * Opens the expression form as a modal dialog. It passes the current expression as dynamic
     * text, with the description stored under the default language. The close callback id is
     * descFldKey.
     */
    private void showExpressionForMatch(String expressionFldKey, String entityNumber,
            String descFldKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_expression");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String expression = (String) this.getModel().getValue(expressionFldKey);
        String descFldValue = (String) this.getModel().getValue(descFldKey);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.DynamicText);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String exprJson = SerializationUtils.toJsonString(exprObj);
        showParameter.setCustomParam("expression", exprJson);
        String id = this.readSourceBill();
        String isEvent = this.getPageCache().get("event");
        setShowParameter(showParameter, isEvent, id, "expressionForMatch");
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -4);
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);
        DynamicObject bill = (DynamicObject) this.getModel().getValue("fsourcebill");
        if (bill != null) {
            showParameter.getCustomParams()
                    .put("entitynumber", bill.getString("number"));
        }

        // The form is customised as "event" when the event flag is set in the page cache, and as
        // "bill" otherwise.
        customiseXML(this.getPageCache(), showParameter,
                StringUtils.isNotBlank(isEvent) ? "event" : "bill");

        CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void rateChangeEvent(ChangeData data) {
        String newVal = (String) data.getNewValue();
        String oldVal = (String) data.getOldValue();
        int rowindex = data.getRowIndex();
        int count = this.getModel().getEntryRowCount("vchentry");
        // Changes outside the entry rows, such as a header change with row index -1, are ignored.
        if (rowindex >= 0 && rowindex < count) {
            String currency = (String) this.getModel().getValue("foricurrency", rowindex);
            // Rate type "1" is rejected when the row currency is not the book currency
            // placeholder, and the old value is restored.
            if (!"@bookCurrencyID".equals(currency) && "1".equals(newVal)) {
                // IsPropertyChanged is FALSE only while the old rate type is written back. It is
                // TRUE again straight after.
                IsPropertyChanged = Boolean.FALSE;
                this.getView().showTipNotification(ResManager.loadKDString(
                        "凭证模板设置币种为单据币种时，汇率类型仅支持选择“单据汇率”或“账簿默认汇率”。",
                        "VchTemplateEdit_5", "fi-ai-formplugin"));
                this.getModel().setValue("frate", oldVal, rowindex);
                IsPropertyChanged = Boolean.TRUE;
            }
        }
    }

    private Boolean checkTplValidate() {
        return Boolean.TRUE;

    }

    /**
     * The date form gets a per-row cache key and the row's entity when isEntry is true. Otherwise
     * it gets the "head" key and the source bill.
     */
    private void showExpireDateSet(String name, String desc, boolean isEntry) {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_formulafilterset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("日期设置", "VchTemplateEdit_30", "fi-ai-formplugin"));
        String vchExpireDateJson;
        String cacheKey;
        if (isEntry) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
            vchExpireDateJson = (String) this.getModel().getValue(name, rowIndex);
            cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
            showParameter.setCustomParam("srcMainEntityType", "expireDateSetBody");
            String stringId = this.getCurrentryRowEntityName(rowIndex);
            String id = this.readSourceBill();
            String isEvent = this.getPageCache().get("event");
            // The row's own entity is used only when it is set and differs from the source bill.
            if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
                setShowParameter(showParameter, isEvent, id, null);
            } else {
                setShowParameter(showParameter, isEvent, stringId, null);
            }

        } else {
            vchExpireDateJson = (String) this.getModel().getValue(name);
            cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", "head");
            showParameter.setCustomParam("srcMainEntityType", "expireDateSetHead");
            String id = this.readSourceBill();
            String isEvent = this.getPageCache().get("event");
            setShowParameter(showParameter, isEvent, id, null);
        }
        showParameter.setCustomParam("formulaFilterSetJson", vchExpireDateJson);
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_formulafilterset-" + desc);
        // isHead is the inverse of isEntry.
        showParameter.setCustomParam("isHead", !isEntry);
        CloseCallBack closeCallBack = new CloseCallBack(this, desc);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void receiveExpireDate(ClosedCallBackEvent closedCallBackEvent, String name,
            String desc, boolean isEntry) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        // A null or empty return means nothing was sent back, and the fields stay as they are.
        // Whitespace-only text passes this check and clears the fields below.
        if (StringUtils.isNotEmpty(returnStr)) {
            if (StringUtils.isBlank(returnStr)) {
                int row;
                if (isEntry) {
                    row = this.getModel().getEntryCurrentRowIndex("vchentry");
                    this.getModel().setValue(name, "", row);
                    this.getModel().setValue(desc, "", row);
                } else {
                    this.getModel().setValue(name, "");
                    this.getModel().setValue(desc, "");
                }
            } else {
                VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchExpireDate expireDate = SerializationUtils.fromJsonString(retData.getDataStr(), VchExpireDate.class);
                // Uses the same key suffix as showExpireDateSet: the current row index for
                // entries, "head" otherwise.
                String suffix = isEntry ? this.getModel().getEntryCurrentRowIndex("vchentry") + "" : "head";
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", suffix);
                int row;
                // An empty item list clears the field, its description and the cached data. A
                // non-empty list stores the JSON and its description.
                if (expireDate.getItems().size() == 0) {
                    if (isEntry) {
                        row = this.getModel().getEntryCurrentRowIndex("vchentry");
                        this.getModel().setValue(name, "", row);
                        this.getModel().setValue(desc, "", row);
                    } else {
                        this.getModel().setValue(name, "");
                        this.getModel().setValue(desc, "");
                    }
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                } else {
                    String description = expireDate.getDescriptionString();
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                    if (isEntry) {
                        row = this.getModel().getEntryCurrentRowIndex("vchentry");
                        this.getModel().setValue(name, retData.getDataStr(), row);
                        this.getModel().setValue(desc, description, row);
                    } else {
                        this.getModel().setValue(name, retData.getDataStr());
                        this.getModel().setValue(desc, description);
                    }
                }
            }
        }


    }

    private void showMainAsstsSetForm() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_vchmainasst");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String acctsJson = (String) this.getModel().getValue("cashflowvalue", rowIndex);
        String acctsDescJson = (String) this.getModel().getValue("cashflowdesc", rowIndex);
        // Main assets can only be set after a cash flow item is chosen. Without one, a message is
        // shown and no form opens.
        if (StringUtils.isBlank(acctsDescJson)) {
            this.getView().showMessage(ResManager
                    .loadKDString("请设置现金流量项目。", "VchTemplateEdit_31", "fi-ai-formplugin"));
            return;
        }
        VchTplCashflow vchTplCash = SerializationUtils.fromJsonString(acctsJson, VchTplCashflow.class);
        String asstsJson = (String) this.getModel().getValue("mainfassts", rowIndex);
        VchTplMainAsst mainAssts = null;
        // With no saved main assets, the form starts from an empty setting.
        if (StringUtils.isBlank(asstsJson)) {
            mainAssts = new VchTplMainAsst();
        } else {
            mainAssts = SerializationUtils.fromJsonString(asstsJson, VchTplMainAsst.class);
        }
        // 若存在；应于核算对象保持一致。
        updateMainAsstFromCash(vchTplCash, mainAssts);
        showParameter.setCustomParam("vchassts", SerializationUtils.toJsonString(mainAssts));
        showParameter.setCustomParam("accttype", vchTplCash.getSourcetype());
        DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
        if (createorg != null) {
            showParameter.setCustomParam("orgid", createorg.getPkValue());
        }
        showParameter
                .setCustomParam("origin", SerializationUtils.toJsonString(this.updateMainAsstTypeId(vchTplCash)));
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_vchmainasst-mainfasstdesc");
        showParameter.setCustomParam("ai_row_index", rowIndex);
        showParameter.getCustomParams().put("treenodes", this.getPageCache().get("fdcvalue"));
        String stringId = this.getCurrentryRowEntityName(rowIndex);
        String id = this.readSourceBill();
        String isEvent = this.getPageCache().get("event");
        if (StringUtils.isBlank(stringId) || stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, id, null);
        } else {
            setShowParameter(showParameter, isEvent, stringId, null);
        }
        // Results come back under the mainfasstdesc callback id.
        CloseCallBack closeCallBack = new CloseCallBack(this, "mainfasstdesc");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 增加或删除核算维度的核算项目类型
     *
     * @param vchTempCash the vch template cashflow
     * @param assts the main assistant dimension
     */
    private void updateMainAsstFromCash(final VchTplCashflow vchTempCash, final VchTplMainAsst assts) {
        String sourceType = vchTempCash.getSourcetype();
        Set<String> allAsstTypeID = new HashSet<String>();
        // Type ids are collected by source type. For "fix" with fixed data, they come from every
        // listed cash flow item. For "fix" without fixed data, they come from the single item in
        // constid. For "mapping" or "exp", every bd_asstacttype id is used. Any other source type
        // leaves the set empty.
        if ("fix".equalsIgnoreCase(sourceType)) {
            if (!vchTempCash.getVchFixData().isEmpty()) {
                allAsstTypeID = updateMainAsstTypeId(vchTempCash);
            } else {
                Long cashID = vchTempCash.getConstid();

                DynamicObject cash;
                try {
                    cash = BusinessDataServiceHelper.loadSingle(cashID, "gl_cashflowitem", "id,assistentry.id,assistentry.asstypeid");
                } catch (Exception e) {
                    throw new KDBizException(
                        ResManager.loadKDString("查询科目出错，请检查科目配置。", "VchTemplateEdit_26", "fi-ai-formplugin", new Object[0]));
                }
                DynamicObjectCollection assistentry = cash.getDynamicObjectCollection("assistentry");
                for (DynamicObject assitem : assistentry) {
                    DynamicObject asstactitem = (DynamicObject) assitem.get("asstypeid");
                    if (asstactitem != null) {
                        // Ids are stored as decimal strings, for example 1001 becomes "1001", so
                        // they match the string item classes compared and set below.
                        allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
                    }
                }
            }
        } else if ("mapping".equalsIgnoreCase(sourceType) || "exp".equalsIgnoreCase(sourceType)) {
            // 获取所有的核算项目类型
            DynamicObjectCollection queries =
                QueryServiceHelper.query("bd_asstacttype", "id", new QFilter("1", "=", 1).toArray());
            for (DynamicObject query : queries) {
                allAsstTypeID.add(query.getString("id"));
            }
        }
        // 如果不是以表达式填写的则需要重定向核算维度上的核算项目和对应的辅助因子
        if (!"exp".equalsIgnoreCase(sourceType)) {
            // 1.遍历凭证核算维度核算项目，映射不在此删除
            boolean itemMapDeleteFlag = false;
            List<AbstractVchTplItemMap> acctItemMap = assts.getItemClassMaps();
            Iterator<AbstractVchTplItemMap> acctItemMapIt = acctItemMap.iterator();
            while (acctItemMapIt.hasNext()) {
                AbstractVchTplItemMap x = acctItemMapIt.next();
                if (!allAsstTypeID.contains(x.getItemClass())) {
                }
            }
            // 2.对于凭证核算维度核算项目新增
            Set<String> currentItemIDs = assts.getAllItemID();// 当前设置好的主核算维度上所有核算项目类型
            // Only type ids missing from the dimension get a new map, which carries just the item
            // class. Existing maps are kept.
            for (String acctItemID : allAsstTypeID) {
                if (!currentItemIDs.contains(acctItemID)) {// 核算项目类型不存在主核算维度需要新增
                    VchTplMainItemMap itemMap = new VchTplMainItemMap();
                    itemMap.setItemClass(acctItemID);
                    assts.getItemClassMaps().add(itemMap);// 新增核算项目类型
                }
            }
            // 3.删除核算维度上核算项目可能导致不再使用的辅助因子，
            if (itemMapDeleteFlag) {
                // 3.1 获取核算项目映射关联的所有合法辅助因子entityid
                Set<String> allFactorEntitys = new HashSet<String>();
                for (AbstractVchTplItemMap x : acctItemMap) {
                    // Maps with an asstDimMapID of 0 contribute no factor entity ids.
                    if (x.getAsstDimMapID() != 0) {// 当核算项目有这个属性且不为0的时候获取对应的辅助因子映射表条目
                        DynamicObject asstDimMap = BusinessDataServiceHelper.loadSingle(Long.valueOf(x.getAsstDimMapID()),
                            "ai_asstdimmaptype", "id,fieldmapentry.entityid");
                        DynamicObjectCollection mapentry = asstDimMap.getDynamicObjectCollection("fieldmapentry");
                        for (DynamicObject map : mapentry) {
                            allFactorEntitys.add(map.getString("entityid"));
                        }
                    }
                }
                // 3.2删除主要辅助因子中不合法的辅助因子
                List<VchTplAsstDimFactorSource> asstFactors = assts.getAsstFactors();
                Iterator<VchTplAsstDimFactorSource> asstFactorsIt = asstFactors.iterator();
                while (asstFactorsIt.hasNext()) {
                    VchTplAsstDimFactorSource x = asstFactorsIt.next();
                    if (!allFactorEntitys.contains(x.getFactorKey())) {
                        // Removal goes through the iterator so the list can shrink during the loop
                        // without a ConcurrentModificationException.
                        asstFactorsIt.remove();
                    }
                }
            }
        }
    }

    /**
     * 根据现金流量项目返回核算项目类型
     *
     * @param vchtplcashflow the vchtplcashflow
     * @return the set
     */
    private Set<String> updateMainAsstTypeId(final VchTplCashflow vchtplcashflow) {
        Set<String> result = new HashSet<String>();
        List<VchTplCashflowConst> items = vchtplcashflow.getVchFixData();
        // An empty list returns an empty set and skips the query.
        if (items.size() == 0) {
            return result;
        }
        Set<String> asstTypeIds = new HashSet<>(items.size());
        // Ids are put in a set so duplicates are loaded once, with a single "in" query for all
        // items.
        Set<Long> constIds = new HashSet<>(items.size());
        for (VchTplCashflowConst item : items) {
            constIds.add(item.getCashflowConstId());
        }
        DynamicObject[] cashflows = BusinessDataServiceHelper.load("gl_cashflowitem", "id,assistentry.id,assistentry.asstypeid",
            new QFilter[] {new QFilter("id", "in", constIds)});
        for (DynamicObject cashflow : cashflows) {
            DynamicObjectCollection assistentry = cashflow.getDynamicObjectCollection("assistentry");
            for (DynamicObject assitem : assistentry) {
                DynamicObject asstactitem = (DynamicObject) assitem.get("asstypeid");
                if (asstactitem != null) {
                    asstTypeIds.add(Long.toString(asstactitem.getLong("id")));
                }
            }
        }
        result.addAll(asstTypeIds);
        // 返回
        return result;
    }

    /**
     * 接收从辅助核算面板返回的辅助核算内容
     * @param closedCallBackEvent
     */
    private void receiveMainAsstsSet(ClosedCallBackEvent closedCallBackEvent) {
        // A null return value, such as when the panel closes without returning data, changes
        // nothing.
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String) closedCallBackEvent.getReturnData();
            // Values are written to the current vchentry row, and the same row index keys the page
            // cache entry, for example CacheKey.getKey("ai_vchtemplatecachekey", 3) for row 3.
            int row = this.getModel().getEntryCurrentRowIndex("vchentry");
            // A blank return clears both fields but leaves the page cache untouched.
            if (StringUtils.isBlank(returnStr)) {
                // 返回为空时清空主核算维度
                this.getModel().setValue("mainfassts", "", row);
                this.getModel().setValue("mainfasstdesc", "", row);
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplMainAsst vchTempAsst = (VchTplMainAsst) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplMainAsst.class);
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                // A dimension with no item class maps is treated as empty: both fields are cleared
                // and the cache entry is cleared.
                if (vchTempAsst.getItemClassMaps().isEmpty()) {
                    this.getModel().setValue("mainfassts", "", row);
                    this.getModel().setValue("mainfasstdesc", "", row);
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                } else {
                    // The raw returned JSON is stored, and the description comes from the
                    // deserialized object.
                    this.getModel().setValue("mainfassts", retData.getDataStr(), row);
                    this.getModel().setValue("mainfasstdesc", vchTempAsst.getDesc(), row);
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                }
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // 获取扩展配置字段
        loadExtFieldInfo();
        String key = e.getKey();
        // The set lookup uses the trimmed key, but the created control keeps the original key from
        // the event.
        String nodescKey = trimKey(key);
        // 扩展字段
        if (extTplHeadFieldKey.contains(nodescKey) || extTplEntryFieldKey.contains(nodescKey)) {
            TextEdit fieldEdit = new TextEdit();
            fieldEdit.setKey(e.getKey());
            // This plugin receives clicks from every extension field edit.
            fieldEdit.addClickListener(this);
            fieldEdit.setView(getView());
            e.setControl(fieldEdit);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "vchentry");
        FormShowParameter source = (FormShowParameter) e.getSource();
        Tuple<List, List> result = buildDyncColumns(source);
        // A null result leaves both the entry and the header without extension metas, even if one
        // of the two was found.
        if (result == null) {
            logger.info("result can not be null");
            return;
        }
        mapEntry.put("columns", result.item1);
        e.getItems().add(mapEntry);

        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "fs_baseinfo");
        mapHead.put("items", result.item2);
        e.getItems().add(mapHead);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Extension controls are attached before binding so the extension properties have controls
        // to bind to. Their keys come from the same field list used for the metadata.
        createDynamicFieldEdit();
    }

    /**
     * 创建字段的edit
     */
    private void createDynamicFieldEdit() {
        // 单据体
        EntryAp entryAp = createDynamicEntryAp();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("vchentry");
        List<Control> entryFieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : entryFieldEdits) {
            // The view is set on each control before it is added to the grid or panel.
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
        // 表头
        FlexPanelAp flexPanelAp = createDynamicBaseInfoFlexAp();
        Container flexContainer = (Container) this.getView().getControl("fs_baseinfo");
        List<Control> fieldEdits = ((Container) flexPanelAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            flexContainer.getItems().add(fieldEdit);
        }

    }

    /**
     * 扩展属性
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The type is cloned so that added properties go onto the returned copy and leave the
            // original type from the event unchanged.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new KDBizException(e1.getMessage());
        }
        // ========动态属性 分录=======
        List<VchTplField> entryFields = (List) this.loadExtFieldInfo().get("entry");
        EntryProp bizEntry = (EntryProp) newMainType.getProperty("bizgroupentry");
        SubEntryProp entry = (SubEntryProp) bizEntry.getDynamicCollectionItemPropertyType().getProperty("vchentry");
        DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();
        TextProp extProp = null;
        TextProp extDescProp = null;
        // Each entry extension property is cloned from flocalamountdesc, so it takes that
        // property's text settings and gets only a new alias, name and display name.
        TextProp prop = (TextProp) entryType.getProperty("flocalamountdesc");
        for (int i = 0; i < entryFields.size(); i++) {
            VchTplField field = entryFields.get(i);
            String columnKey = field.getTplFieldKey();
            String name = field.getTplFieldName();
            try {
                extProp = (TextProp) prop.clone();
                extDescProp = (TextProp) extProp.clone();
            } catch (CloneNotSupportedException e1) {

            }
            if (extProp != null) {
                extProp.setAlias(columnKey);
                extProp.setName(columnKey);
                extProp.setDisplayName(new LocaleString(name));
                entryType.addProperty(extProp);
            }
            if (extDescProp != null) {
                extDescProp.setAlias(columnKey + "desc");
                extDescProp.setName(columnKey + "desc");
                extDescProp.setDisplayName(new LocaleString(name));
                entryType.addProperty(extDescProp);
            }
        }

        // ========动态属性 表头=======
        List<VchTplField> headFields = (List) this.loadExtFieldInfo().get("head");
        TextProp extHeadProp = null;
        TextProp extHeadDescProp = null;
        // Header extension properties are cloned from conditiondesc and added to the main type
        // itself rather than to an entry type.
        TextProp headProp = (TextProp) newMainType.getProperty("conditiondesc");
        for (int i = 0; i < headFields.size(); i++) {
            VchTplField field = headFields.get(i);
            String columnKey = field.getTplFieldKey();
            String name = field.getTplFieldName();
            try {
                extHeadProp = (TextProp) headProp.clone();
                extHeadDescProp = (TextProp) headProp.clone();
            } catch (CloneNotSupportedException e1) {
            }
            if (extHeadProp != null) {
                extHeadProp.setAlias(columnKey);
                extHeadProp.setName(columnKey);
                extHeadProp.setDisplayName(new LocaleString(name));
                newMainType.addProperty(extHeadProp);
            }
            if (extHeadDescProp != null) {
                extHeadDescProp.setAlias(columnKey + "desc");
                extHeadDescProp.setName(columnKey + "desc");
                extHeadDescProp.setDisplayName(new LocaleString(name));
                newMainType.addProperty(extHeadDescProp);
            }
        }

        // Runs after every addProperty call so the rebuilt property index includes the extension
        // properties.
        newMainType.createPropIndexsNoCache();
        e.setNewEntityType(newMainType);
    }

    /**
     * 表头流布局
     *
     * @return
     */
    private FlexPanelAp createDynamicBaseInfoFlexAp() {
        FlexPanelAp ap = new FlexPanelAp();
        ap.setKey("fs_baseinfo");
        List<VchTplField> headFields = (List) this.loadExtFieldInfo().get("head");
        for (int i = 0; i < headFields.size(); i++) {
            FieldAp fieldAp = new FieldAp();
            VchTplField headField = headFields.get(i);
            String columnKey = headField.getTplFieldKey();
            fieldAp.setId(columnKey);
            fieldAp.setKey(columnKey);
            fieldAp.setName(new LocaleString(headField.getTplFieldName()));
            fieldAp.setFireUpdEvt(false);
            TextField field = new TextField();
            field.setId(columnKey);
            field.setEditStyle(1);
            field.setKey(columnKey);
            fieldAp.setField(field);
            // Only the value field calls setVisible(""); the desc companion keeps the default of a
            // new FieldAp.
            fieldAp.setVisible("");
            ap.getItems().add(fieldAp);
            FieldAp fieldApDesc = new FieldAp();
            String columnKeyDesc = headField.getTplFieldKey() + "desc";
            fieldApDesc.setId(columnKeyDesc);
            fieldApDesc.setKey(columnKeyDesc);
            fieldApDesc.setName(new LocaleString(headField.getTplFieldName()));
            fieldApDesc.setFireUpdEvt(false);
            TextField fieldDesc = new TextField();
            fieldDesc.setId(columnKeyDesc);
            fieldDesc.setEditStyle(1);
            fieldDesc.setKey(columnKeyDesc);
            fieldApDesc.setField(fieldDesc);
            ap.getItems().add(fieldApDesc);
        }
        return ap;
    }

    /**
     * 创建单据体EntryAp
     *
     * @return
     */
    private EntryAp createDynamicEntryAp() {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("vchentry");
        List<VchTplField> entryFields = (List) this.loadExtFieldInfo().get("entry");
        for (int i = 0; i < entryFields.size(); i++) {
            EntryFieldAp fieldAp = new EntryFieldAp();
            VchTplField entryField = entryFields.get(i);
            String columnKey = entryField.getTplFieldKey();
            fieldAp.setId(columnKey);
            fieldAp.setKey(columnKey);
            fieldAp.setName(new LocaleString(entryField.getTplFieldName()));
            // Each value column and each desc column is 140px wide and unfrozen.
            fieldAp.setWidth(new LocaleString("140px"));
            fieldAp.setFireUpdEvt(false);
            fieldAp.setFreeze(false);
            TextField field = new TextField();
            field.setId(columnKey);
            field.setEditStyle(1);
            field.setKey(columnKey);
            fieldAp.setField(field);
            fieldAp.setVisible("");
            entryAp.getItems().add(fieldAp);
            EntryFieldAp fieldApDesc = new EntryFieldAp();
            String columnKeyDesc = entryField.getTplFieldKey() + "desc";// 给描述字段加后缀
            fieldApDesc.setId(columnKeyDesc);
            fieldApDesc.setKey(columnKeyDesc);
            fieldApDesc.setName(new LocaleString(entryField.getTplFieldName()));
            fieldApDesc.setWidth(new LocaleString("140px"));
            fieldApDesc.setFireUpdEvt(false);
            fieldApDesc.setFreeze(false);
            TextField fieldDesc = new TextField();
            fieldDesc.setId(columnKeyDesc);
            fieldDesc.setEditStyle(1);
            fieldDesc.setKey(columnKeyDesc);
            fieldApDesc.setField(fieldDesc);
            entryAp.getItems().add(fieldApDesc);
        }
        return entryAp;
    }

    /**
     * 构建单据体动态列和表头动态字段
     */
    private Tuple<List, List> buildDyncColumns(final FormShowParameter source) {
        EntryAp entryAp = createDynamicEntryAp();
        List<Map> newColumns = (List) entryAp.createControl().get("columns");
        MetadataService metaService = (MetadataService) ServiceFactory.getService(MetadataService.class);
        String metadata = metaService.loadClientFormMeta(source.getFormId());
        Map parseObj = JSON.parseObject(metadata);

        // The path context > advconap_vchentry > advconchildap_vchentry > vchentry must exist in
        // the loaded client metadata. If any level is missing, null is returned and no custom
        // metas are added.
        JSONArray items = (JSONArray) parseObj.get("items");
        JSONObject context = getJSONObject(items, "id", "context");
        if (context == null) {
            return null;
        }
        JSONArray contextItems = (JSONArray) context.get("items");
        JSONObject advconap_vchentry = getJSONObject(contextItems, "id", "advconap_vchentry");
        if (advconap_vchentry == null) {
            return null;
        }
        JSONArray advconap_vchentryItems = (JSONArray) advconap_vchentry.get("items");
        JSONObject advconchildap_vchentry = getJSONObject(advconap_vchentryItems, "id", "advconchildap_vchentry");
        if (advconchildap_vchentry == null) {
            return null;
        }
        JSONArray advconchildap_vchentryItems = advconchildap_vchentry.getJSONArray("items");
        JSONObject component = getJSONObject(advconchildap_vchentryItems, "id", "vchentry");
        if (component == null) {
            return null;
        }
        JSONArray columns = component.getJSONArray("columns");
        for (int i = 0; i < newColumns.size(); i++) {
            Map map = newColumns.get(i);
            // Only generated columns from index 2 onward are appended. The first two entries of
            // the generated column list are never copied into the form metadata.
            if (i >= 2) {

                JSONObject json = (JSONObject) JSON.toJSON(map);
                columns.add(json);
            }
        }

        FlexPanelAp flexPanelAp = createDynamicBaseInfoFlexAp();
        List<Map> map = (List) flexPanelAp.createControl().get("items");
        JSONObject fs_baseinfo = getJSONObject(contextItems, "id", "fs_baseinfo");
        // By this point the parsed entry columns have already been extended, but returning null
        // here means the caller adds neither the entry columns nor the header items.
        if (fs_baseinfo == null) {
            return null;
        }
        JSONArray fs_baseinfo_items = fs_baseinfo.getJSONArray("items");
        // The new header items are appended to the parsed fs_baseinfo list, so item2 holds the
        // existing items followed by the extension items. Likewise, item1 holds all vchentry
        // columns, not only the added ones.
        fs_baseinfo_items.addAll(map);

        Tuple<List, List> result = new Tuple<List, List>(columns, fs_baseinfo_items);
        return result;
    }

    private JSONObject getJSONObject(final JSONArray items, final String key, final String value) {
        for (int i = 0; i < items.size(); i++) {
            JSONObject obj = items.getJSONObject(i);
            // Calling equals on value means elements without the key are skipped rather than
            // failing. The first match wins, and null means no match.
            if (value.equals(obj.get(key))) {
                return obj;
            }
        }
        return null;
    }

    private Tuple<Boolean, DynamicObject> getSourceTuple() {
        IDataModel model = getModel();
        boolean isEvent = (Boolean) model.getValue("isevent");
        DynamicObject obj = null;
        if (isEvent) {
            obj = (DynamicObject) model.getValue("eventclass");
        } else {
            // The isvoucherentry flag is one-shot: it is reset to "" after use, so the next call
            // without a new flag reads fsourcebill.
            String isEntry = getPageCache().get("isvoucherentry");
            if (StringUtils.isNotEmpty(isEntry)) {
                int curIndex = model.getEntryCurrentRowIndex("vchentry");
                Object value = model.getValue("belongsource", curIndex);
                Object values = getCurrentryRowEntityName(curIndex);
                // The source is chosen in order: belongsource of the current row, then
                // getCurrentryRowEntityName for that row, then fsourcebill. Values are checked
                // through their string form.
                if (value != null && StringUtils.isNotEmpty(value + "")) {
                    obj = BusinessDataServiceHelper.loadSingle(model.getValue("belongsource", curIndex), "bos_entityobject");
                } else if (values != null && StringUtils.isNotEmpty(values + "")) {
                    obj =
                        BusinessDataServiceHelper.loadSingle(values, "bos_entityobject");
                } else {
                    obj = (DynamicObject) model.getValue("fsourcebill");
                }
                getPageCache().put("isvoucherentry", "");
            } else {
                obj = (DynamicObject) model.getValue("fsourcebill");
            }
        }
        return new Tuple<Boolean, DynamicObject>(isEvent, obj);
    }

    private FormShowParameter getFormShowParameter() {
        Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
        DynamicObject sourceBill = (DynamicObject) sourceTuple.item2;
        // Without a source bill no parameter is built and the user is asked to choose one first.
        if (sourceBill == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择来源单据。", "VchTemplateEdit_4", "fi-ai-formplugin", new Object[0]));
        }
        // 给模板设置来源单据相关的属性
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("isevent", sourceTuple.item1);
        // The same primary key string is passed under three parameter names.
        showParameter.setCustomParam("billEntityNumber", ((DynamicObject) sourceTuple.item2).getPkValue().toString());
        showParameter.setCustomParam("entitynumber", ((DynamicObject) sourceTuple.item2).getPkValue().toString());
        showParameter.setCustomParam("sourcebill", ((DynamicObject) sourceTuple.item2).getPkValue().toString());
        return showParameter;
    }


    private String getFieldBySrcType(String currentEntityName) {
        IDataModel model = this.getModel();
        Object eventObj = model.getValue("isevent");
        // A null isevent counts as not false here, so the combo box is only refreshed when isevent
        // is explicitly false.
        if (Objects.equals(false, eventObj)) {
            final int curIndex = model.getEntryCurrentRowIndex("vchentry");
            Object belongSource = model.getValue("belongsource", curIndex);
            Object current = getCurrentryRowEntityName(curIndex);
            // The row's own entity name takes priority, and belongsource is used only when there
            // is none.
            current = current != null ? current : belongSource;
            // The value is turned into text for this check, so both null and the literal text
            // "null" are rejected before the metadata lookup.
            if (!"null".equals(current) && current != null && StringUtils.isNotEmpty(current + "")) {
                this.fillEntryComboBox(MetadataServiceHelper
                        .getDataEntityType(current.toString()));
            }
        }
        // Returns null when nothing is cached under currentEntityName.
        return this.getPageCache().get(currentEntityName);
    }


    /**
     * 关联单据
     */
    private void setRelationVoucher(String relationshipSourcebill) {
        IDataModel model = getModel();
        if (StringUtils.isNotEmpty(relationshipSourcebill)) {
            this.fillCurrencyItems(readSrcMainET());

            model.setValue("relationsource", relationshipSourcebill);
            getView().setVisible(true, "belongsource");
            List<ComboItem> items = new ArrayList<>();
            ComboItem sourecBillItem = new ComboItem();
            sourecBillItem.setValue(model.getValue("fsourcebill_id") + "");
            String sourecBillItemName =
                    ((DynamicObject) model.getValue("fsourcebill")).getString("name");
            sourecBillItem.setCaption(new LocaleString(sourecBillItemName));

            items.add(sourecBillItem);
            ComboItem item = new ComboItem();
            item.setValue(relationshipSourcebill);
            String sourceName =
                    ((DynamicObject) model.getValue("relationsource")).getString("name");
            item.setCaption(new LocaleString(sourceName));
            items.add(item);
            ComboEdit fieldEditor = this.getView().getControl("belongsource");
            fieldEditor.setComboItems(items);
            this.removeRelationEntry(true, (k) -> {
                boolean equalSource = !Objects.equals(this.getModel().getValue("fsourcebill_id"),
                        k.getString("belongsource"));
                boolean equalBelong = !StringUtils
                        .isNotBlank(k.getString("belongsource"))
                        && Objects.equals(k.getString("belongsource"), relationshipSourcebill);
                return equalSource && equalBelong;
            });
        } else {
            // With no related bill, belongsource is hidden, and every row whose belongsource
            // differs from the source bill id is deleted.
            this.removeRelationEntry(false,
                    k -> !this.getModel().getValue("fsourcebill_id")
                            .equals(k.getString("belongsource")));
        }

        // Event templates never show the related bill field.
        if (model.getValue("isevent") == Boolean.TRUE) {
            getView().setVisible(false, "relationsource");

        }
    }

    /**
     * 关联多单据
     */
    private void setRelationVouchers(DynamicObjectCollection relationshipSourcebills, Boolean isdelete) {
        IDataModel model = getModel();
        if (relationshipSourcebills != null && relationshipSourcebills.size() > 0) {
            this.fillCurrencyItems(readSrcMainET());
            getView().setVisible(true, "belongsources");

            Set<Object> relationCol = relationshipSourcebills.stream()
                    .map(v -> v.get("fbasedataid_id")).collect(Collectors.toSet());
            Object sourcebill = model.getValue("fsourcebill_id");
            // The template's own source bill cannot be one of its related bills. If it was chosen,
            // it is dropped from the set, the user is told, and relationbills is rewritten without
            // it.
            if (relationCol.remove(sourcebill)) {
                getView().showMessage(ResManager.loadKDString("关联单据不能选择本单，已自动删除。",
                        "VchTemplateEdit_37", "fi-ai-formplugin"));
                model.setValue("relationbills", relationCol.toArray());
            }

            List<ComboItem> items = new ArrayList<>();
            ComboItem sourecBillItem = new ComboItem();
            sourecBillItem.setValue(model.getValue("fsourcebill_id") + "");
            String sourecBillItemName =
                    ((DynamicObject) model.getValue("fsourcebill")).getString("name");
            sourecBillItem.setCaption(new LocaleString(sourecBillItemName));

            items.add(sourecBillItem);

            List<ComboItem> returnComboItem = AiCommonFieldUtils
                    .returnComboItemWithVoucher(relationshipSourcebills, "id");
            items.addAll(returnComboItem);
            ComboEdit fieldEditor = this.getView().getControl("belongsources");
            fieldEditor.setComboItems(items);
            // A row is deleted only when its belongsources is filled in and matches none of the
            // related bill ids, directly or through getRebillEntityName, and is not the template's
            // own source bill. Rows with a blank belongsources are kept.
            this.removeRelationsEntry(true, k -> StringUtils.isNotBlank(k.getString("belongsources")) && !relationCol.contains(k.getString("belongsources")) && !relationCol.contains(AiCommonFieldUtils.getRebillEntityName(k.getString("belongsources"))) && !Objects
                    .equals(sourcebill, k.getString("belongsources")));
        } else {
            // With no related bills and isdelete false, as on load, the entry rows and the
            // visibility of belongsources stay as they are.
            if (isdelete) {
                this.removeRelationsEntry(false,
                        k -> {
                            return !this.getModel().getValue("fsourcebill_id")
                                    .equals(k.getString("belongsources"));
                        });
            }

        }

        // Event templates hide both the related bills and their common-field display.
        if (model.getValue("isevent") == Boolean.TRUE) {
            getView().setVisible(false, "relationbills");
            getView().setVisible(false, "recommonfield");

        }
    }

    private void removeRelationEntry(boolean isVisible,
            Function<? super DynamicObject, ? extends Boolean> function) {
        getView().setVisible(isVisible, "belongsource");
        DynamicObjectCollection colls = getModel().getEntryEntity("vchentry");
        List<Integer> intList = new ArrayList<>();
        int index = 0;
        for (DynamicObject coll : colls) {
            if (function.apply(coll)) {
                intList.add(index);
            }
            index++;
        }
        // Indices are gathered first and then deleted from the highest down, so removing a row
        // never shifts the index of a row still waiting to be removed; with matches at 1 and 3,
        // row 3 goes before row 1.
        for (int i = intList.size() - 1; i >= 0; i--) {
            getModel().deleteEntryRow("vchentry", intList.get(i));
        }

    }

    private void removeRelationsEntry(boolean isVisible,
            Function<? super DynamicObject, ? extends Boolean> function) {
        getView().setVisible(isVisible, "belongsources");
        DynamicObjectCollection colls = getModel().getEntryEntity("vchentry");
        List<Integer> intList = new ArrayList<>();
        int index = 0;
        for (DynamicObject coll : colls) {
            if (function.apply(coll)) {
                intList.add(index);
            }
            index++;
        }
        // Rows are deleted in reverse for the same reason as in removeRelationEntry: an earlier
        // delete would move every later index down by one.
        for (int i = intList.size() - 1; i >= 0; i--) {
            getModel().deleteEntryRow("vchentry", intList.get(i));
        }

        // 隐藏所属单据时清空分录的所属单据字段
        if (!isVisible) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("vchentry");
            for (DynamicObject coll : entryEntity) {
                coll.set("belongsources", "");
            }
        }
    }


    /**
     * The dialog opens only once a related bill is chosen. Any JSON saved earlier is passed in so
     * the dialog can start from it.
     */
    private void showCommonField() {
        Object relationsource = this.getModel().getValue("relationsource");
        if (relationsource != null) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ai_commonfield");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Object value = this.getModel().getValue("commonfielddesc");
            if (StringUtils.isNotBlank(value)) {
                showParameter.getCustomParams().put("commonfield", value);
            }
            // The id "commonfield" identifies this dialog's result when it closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, "commonfield"));
            this.getView().showForm(showParameter);
        } else {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择关联单据。", "VchTemplateEdit_32", "fi-ai-formplugin"));
        }
    }

    private void showReCommonField() {
        DynamicObjectCollection relationsource = (DynamicObjectCollection) this.getModel()
                .getValue("relationbills");
        // The dialog needs at least one related bill. Both null and an empty collection give the
        // tip instead.
        if (relationsource != null && !relationsource.isEmpty()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ai_recommonfield");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Object value = this.getModel().getValue("recommoninfo");
            if (StringUtils.isNotBlank(value)) {
                showParameter.getCustomParams().put("recommonfield", value);
            }
            // The id "recommonfield" identifies this dialog's result when it closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, "recommonfield"));
            this.getView().showForm(showParameter);
        } else {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择关联单据。", "VchTemplateEdit_32", "fi-ai-formplugin"));
        }
    }

    // 接收插件
    private void receiveCommonSet(ClosedCallBackEvent closedCallBackEvent) {
        // The dialog returns JSON holding sourcename and targetname, which is shown as
        // "sourcename:targetname". The raw JSON is kept in commonfielddesc, so the dialog is given
        // it again when reopened.
        Object data = closedCallBackEvent.getReturnData();
        if (StringUtils.isNotBlank(data)) {
            Map<String, String> map = SerializationUtils
                    .fromJsonString(data.toString(), Map.class);
            String str = map.get("sourcename") + ":" + map.get("targetname");
            this.getModel().setValue("commonfield", str);
            this.getModel().setValue("commonfielddesc", data);
        }

    }

    private void receiveCommonSetcol(ClosedCallBackEvent closedCallBackEvent) {
        Object data = closedCallBackEvent.getReturnData();
        if (StringUtils.isNotBlank(data)) {
            Map<String, String> map = SerializationUtils.fromJsonString(data.toString(), Map.class);
            String str = map.get("str");
            if (str != null) {
                // The "str" entry is itself a JSON map, and its values are joined with " ; ", so
                // {"a":"X","b":"Y"} shows as "X ; Y". When "str" is absent, recommonfield is set
                // to null.
                Map<String, String> strMap = SerializationUtils.fromJsonString(str, Map.class);
                List<String> collect = strMap.entrySet().stream().map(v -> v.getValue())
                        .collect(Collectors.toList());
                str = StringUtils.join(collect.toArray(), " ; ");
            }
            this.getModel().setValue("recommonfield", str);
            this.getModel().setValue("recommoninfo", data);
        }

    }

    // 拼接反显字段
    private void afterCreateCommon(VCHTemplate vchTemplate) {
        if (StringUtils.isNotBlank(vchTemplate.getSourceField())) {
            String sourceField = vchTemplate.getSourceField();
            String targetField = vchTemplate.getTargetField();
            DynamicObject source = (DynamicObject) this.getModel().getValue("fsourcebill");
            DynamicObject target = (DynamicObject) this.getModel().getValue("relationsource");
            MainEntityType sourceType = MetadataServiceHelper
                    .getDataEntityType(source.getString("number"));
            MainEntityType targetType = MetadataServiceHelper
                    .getDataEntityType(target.getString("number"));
            Map<String, String> map = new HashMap<>(4);
            map.put("sourcename", sourceType.getProperty(sourceField).getDisplayName().getLocaleValue());
            map.put("targetname", targetType.getProperty(targetField).getDisplayName().getLocaleValue());
            map.put("sourcefield", sourceField);
            map.put("targetfield", targetField);
            String str = map.get("sourcename") + ":" + map.get("targetname");
            this.getModel().setValue("commonfield", str);
            this.getModel()
                    .setValue("commonfielddesc", SerializationUtils.toJsonString(map));

        }
    }

    private void afterCreateCommonCol(VCHTemplate vchTemplate) {
        // getRelationshipSourcebillcol must not return null here.
        List<String> relationshipSourcebillcol = vchTemplate.getRelationshipSourcebillcol();
        if (relationshipSourcebillcol.isEmpty()) {
            getView().setVisible(false, new String[]{"belongsources"});
        }
        if (vchTemplate.getSourceAndTargetFieldcol() != null &&
                !vchTemplate.getSourceAndTargetFieldcol().isEmpty()) {
            Map<String, String> sourceAndTargetFieldcol = vchTemplate.getSourceAndTargetFieldcol();
            this.getModel().setValue("recommonfield", sourceAndTargetFieldcol.get("str"));
            this.getModel().setValue("recommoninfo", SerializationUtils.toJsonString(sourceAndTargetFieldcol));
        }
        // Passing false means loading a template never deletes entry rows when it has no related
        // bills.
        setRelationVouchers((DynamicObjectCollection) getModel().getValue("relationbills"), false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the "batchfillentry" operation triggers fill-down.
        if ("batchfillentry".equals(args.getOperateKey())) {
            banchFillEntryVou(args);
        }
    }

    /**
     * Copies the focused field's value from the current row to every row below it. Nothing is done
     * when there is no current row, the grid is in tiled view, the focused field has no mapping,
     * or no property allows fill-down.
     */
    private void banchFillEntryVou(AfterDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        int currentRow = model.getEntryCurrentRowIndex("vchentry");
        if (currentRow < 0) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) getView().getControl("vchentry");
        EntryViewType entryViewType = entryGrid.getEntryState().getEntryViewType();
        if (EntryViewType.TiledView.equals(entryViewType)) {
            return;
        }
        String descFieldKey = entryGrid.getEntryState().getFocusField();
        // 把分录描述字段key转换为当前字段key
        String currFieldKey = entryDescriptionMapper.get(descFieldKey);
        if (StringUtils.isEmpty(currFieldKey)) {
            return;
        }
        Control control = this.getView().getControl(currFieldKey);
        // A container is not a FieldEdit, so the cast below would fail for it.
        if (null == control || control instanceof EntryFieldContainer) {
            return;
        }
        FieldEdit fieldEdit = (FieldEdit) control;
        List<IDataEntityProperty> selProps = this.getSelPropertys(fieldEdit);
        if (null == selProps || selProps.isEmpty()) {
            return;
        }
        // The values are read once from the current row before any row is written, so every row
        // below gets the same copy of the current row.
        Object[] values = new Object[selProps.size()];
        for (int i = 0; i < selProps.size(); i++) {
            values[i] = model.getValue(selProps.get(i).getName(), currentRow);
        }
        this.fillFieldValue(fieldEdit, selProps, values, currentRow);
    }


    // 需要往后填充的属性集合
    private List<IDataEntityProperty> getSelPropertys(FieldEdit fieldEdit) {
        List<IDataEntityProperty> list = new ArrayList<>();
        if (fieldEdit instanceof DateRangeEdit || fieldEdit instanceof TimeRangeEdit) {
            String startDate = (fieldEdit instanceof DateRangeEdit) ? (((DateRangeEdit) fieldEdit)
                    .getStartDateFieldKey()) : (((TimeRangeEdit) fieldEdit).getStartDateFieldKey());
            String endDate = (fieldEdit instanceof DateRangeEdit) ? (((DateRangeEdit) fieldEdit)
                    .getEndDateFieldKey()) : (((TimeRangeEdit) fieldEdit).getEndDateFieldKey());
            IDataModel model = (IDataModel) this.getView().getService(IDataModel.class);
            list.add(model.getProperty(startDate));
            list.add(model.getProperty(endDate));
        } else {
            list.add(this.getView().getModel().getProperty(fieldEdit.getFieldKey()));
        }
        // 过滤掉不支持往下填充的属性
        List<IDataEntityProperty> selProps = new ArrayList<>();
        for (IDataEntityProperty property : list) {
            if (property instanceof IFieldHandle && ((IFieldHandle) property).isMultiFillable()) {
                selProps.add(property);
            }
        }
        return selProps;
    }

    // 填充字段的值

    private void fillFieldValue(FieldEdit fieldEdit, List<IDataEntityProperty> selProps,
            Object[] values, int currentRow) {
        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount("vchentry");
        // Filling starts below the current row, so rows above it and the current row stay
        // unchanged. With 5 rows and current row 1, rows 2, 3 and 4 are set; on the last row
        // nothing changes.
        for (int row = currentRow + 1; row < rowCount; row++) {
            for (int j = 0; j < selProps.size(); j++) {
                IDataEntityProperty property = selProps.get(j);
                Object value = values[j];
                model.setValue(property.getName(), value, row);
            }
        }
    }

    /**
     * The event parameter is passed only when isEvent is not blank, and the cached "event" value
     * is removed at that point. The build and srcMainEntityType parameters are always set.
     */
    private void setShowParameter(FormShowParameter showParameter, String isEvent, String id,
            String func) {
        if (StringUtils.isNotBlank(isEvent)) {
            showParameter.setCustomParam("event", isEvent);
            getPageCache().remove("event");
        }
        showParameter.setCustomParam("build", id);
        showParameter.setCustomParam("srcMainEntityType", func);
    }


    //按选中的维度类型生成新的辅助核算设置
    private HashMap<String, String> fillFieldAsst(Set<String> result, VchTplAsst vchTplAsst, String newFasstdesc, String newFassts, List<AbstractVchTplItemMap> newVchLists, List<VchTplAsstDimFactorSource> newVchSourceLists, VchTplAsst newVchTplAsst) {
        HashMap<String, String> map = new HashMap<>(2);
        if (result.size() > 0) {
            for (String s : result) {
                if (vchTplAsst != null && vchTplAsst.getItemClassMaps() != null) {
                    List<AbstractVchTplItemMap> vchLists = vchTplAsst.getItemClassMaps();
                    List<VchTplAsstDimFactorSource> vchListsSource = vchTplAsst.getAsstFactors();
                    if (vchLists != null && vchLists.size() > 0) {
                        for (int i = 0; i < vchLists.size(); i++) {
                            if (s.equals(vchLists.get(i).getItemClass())) {
                                AbstractVchTplItemMap vchMap = new AbstractVchTplItemMap();
                                newFasstdesc = newFasstdesc + vchLists.get(i).getItemName() + "/";
                                vchMap.setAsstDimMapID(vchLists.get(i).getAsstDimMapID());
                                vchMap.setConstName(vchLists.get(i).getConstName());
                                vchMap.setConstType(vchLists.get(i).getConstType());
                                vchMap.setConstValue(vchLists.get(i).getConstValue());
                                vchMap.setExp(vchLists.get(i).getExp());
                                vchMap.setExpDesc(vchLists.get(i).getExpDesc());
                                vchMap.setItemClass(vchLists.get(i).getItemClass());
                                // Copied items are always marked as not custom, whatever the
                                // source item held.
                                vchMap.setIscustom(false);
                                vchMap.setItemName(vchLists.get(i).getItemName());
                                vchMap.setItemNumber(vchLists.get(i).getItemNumber());
                                vchMap.setItemType(vchLists.get(i).getItemType());
                                vchMap.setSourceFieldKey(vchLists.get(i).getSourceFieldKey());
                                vchMap.setVchTplAgrss(vchLists.get(i).getVchTplAgrss());
                                vchMap.setVchTplAgrssName(vchLists.get(i).getVchTplAgrssName());
                                newVchLists.add(vchMap);
                                //继续查找是否绑定了业务数据源
                                if (vchLists.get(i).getAsstDimMapID() > 0 && vchListsSource != null && vchListsSource.size() > 0) {
                                    QFilter filter = new QFilter("id", "=", Long.valueOf(vchLists.get(i).getAsstDimMapID()));
                                    ArrayList<QFilter> array = new ArrayList<>();
                                    array.add(filter);
                                    DynamicObjectCollection dObejct = QueryServiceHelper.query("ai_asstdimmaptype", "factorname", array.toArray(new QFilter[array.size()]));
                                    if (dObejct != null && dObejct.size() > 0) {
                                        for (int m = 0; m < dObejct.size(); m++) {
                                            DynamicObject dob = (DynamicObject) dObejct.get(m);
                                            for (int j = 0; j < vchListsSource.size(); j++) {
                                                if (dob.get("factorname").equals(vchListsSource.get(j).getFactorName())) {
                                                    VchTplAsstDimFactorSource vchMapSource = new VchTplAsstDimFactorSource();
                                                    vchMapSource.setDataType(vchListsSource.get(j).getDataType());
                                                    vchMapSource.setEntityExp(vchListsSource.get(j).getEntityExp());
                                                    vchMapSource.setEntityExpDesc(vchListsSource.get(j).getEntityExpDesc());
                                                    vchMapSource.setFactorKey(vchListsSource.get(j).getFactorKey());
                                                    vchMapSource.setFactorName(vchListsSource.get(j).getFactorName());
                                                    vchMapSource.setSourceFieldKey(vchListsSource.get(j).getSourceFieldKey());
                                                    newVchSourceLists.add(vchMapSource);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        newVchTplAsst.setItemClassMaps(newVchLists);
        newVchTplAsst.setAsstFactors(newVchSourceLists);
        newFassts = SerializationUtils.toJsonString(newVchTplAsst);
        map.put("fassts", newFassts);
        map.put("fasstdesc", newFasstdesc);
        return map;
    }

    /**
     * 更新模板使用组织
     *
     * @param id        主单id
     * @param oldOrg    旧主单所属组织，即分录所属组织
     * @param fuseorgid 新主单所属组织
     */
    private static void updatevchTempObjU(Long id, String oldOrg, Long fuseorgid) {
        Long oldOrgId = 0L;
        if (StringUtils.isNotBlank(oldOrg)) {
            oldOrgId = Long.parseLong(oldOrg);
        }
        String sql =
                "update t_ai_vchtemplate_U set fuseorgid = ? where fdataid = ? and fuseorgid = ?";
        DB.execute(DBRoute.of("ai"), sql, new Object[]{fuseorgid, id, oldOrgId});
    }

    /**
     * The serialized function types are cached under the single page-cache key "functiontypes", so
     * the type argument is used only on the first call for a page; later calls get the cached XML
     * whatever type they pass.
     */
    private static void customiseXML(IPageCache pageCache, FormShowParameter showParameter, String type) {
        String funcsXML;
        funcsXML = pageCache.get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get(type);
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            pageCache.put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
    }

    /**
     * Returns "" when the row's belongsources value is null; otherwise the value must be a String.
     */
    private String getCurrentryRowEntityName(int rowIndex) {

        String result = "";
        Object billtype = getModel().getValue("belongsources", rowIndex);
        if (billtype != null) {
            result = AiCommonFieldUtils.getRebillVoucherName((String)billtype);
        }
        return result;
    }


    /**
     * Fills a row with default voucher values when its value first gets a "-".
     */
    private void preSetVoucherInfo(ChangeData data) {
        Object newValue = data.getNewValue();
        Object oldValue = data.getOldValue();
        int row = data.getRowIndex();

        // Runs only when the value first gains a "-": a null new value, or a change from "a-b" to
        // "c-d", leaves the row untouched.
        if (newValue != null && newValue.toString().contains("-")) {
            try {
                if (oldValue == null || !oldValue.toString().contains("-")){

                    IDataModel model = this.getModel();
                    // The default account uses sourcetype "exp" with acctName "id", so the
                    // conditionexp branches below are skipped, the auxiliary fields are cleared,
                    // and "faccounts" receives the dataStr.
                    String json_ac="{\"status\":true,\"dataStr\":\"{\\\"handinput\\\":\\\"0\\\",\\\"sourcetype\\\":\\\"exp\\\",\\\"constid\\\":0,\\\"mappingid\\\":0,\\\"acctName\\\":\\\"id\\\",\\\"acctNumber\\\":\\\"\\\",\\\"exp\\\":\\\"account.id\\\",\\\"accts\\\":[],\\\"factorMaps\\\":[],\\\"vchTplAcccounts\\\":{\\\"items\\\":[]}}\",\"formId\":\"ai_vchacct-faccountdesc\"}";
                    VchReturnData retData = SerializationUtils.fromJsonString(json_ac, VchReturnData.class);
                    VchTplAccts vchTempAccts = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAccts.class);
                    // Every section below puts or clears its retData under this same per-row key.
                    String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                    
                    HashMap<String, String> map = new HashMap<String, String>(2);
                    // Stays empty unless the source type is conditionexp, which makes the backward
                    // row walk below stop at once.
                    Set<String> AllAsstTypeID = new HashSet();
                    String sourceType = vchTempAccts.getSourcetype();
                    /**
                     * 只有科目来源类型为条件表达式时，才进行辅助项的填充，
                     * 将当前分录行涉及到的所有非固定辅助类型都存放到一个set集合中
                     */
                    if ("conditionexp".equalsIgnoreCase(sourceType)) {
                        AllAsstTypeID = updateAsstTypeId(vchTempAccts, "0");
                        // Stored under "vch" + row so that a row added later can read this row's
                        // auxiliary types in the backward walk.
                        this.getPageCache().put("vch"+row, SerializationUtils.toJsonString(AllAsstTypeID));
                    }
                    if ("".equals(vchTempAccts.getAcctName())) {
                        model.setValue("faccounts","", row);
                        model.setValue("faccountdesc", "", row);
                        EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                    } else{
                        model.setValue("faccounts", retData.getDataStr(), row);
                        String acctName = vchTempAccts.getAcctName();
                        model.setValue("faccountdesc", acctName, row);
                        EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);

                        if(!StringUtils.isEmpty(acctName)){
                            acctName = acctName.trim();
                            // After trimming, indexOf(...) == 0 means the account name starts with
                            // one of these calls; such rows get their auxiliary fields disabled
                            // and blanked.
                            boolean asstDescDisabled = acctName.indexOf("GetSourceBillVCPropertyValue(") == 0
                                    || acctName.indexOf("GetSourceBillPropertyValue(") == 0;
                            this.getView().setEnable(Boolean.valueOf(asstDescDisabled == false), row, "fasstdesc", "fassts");
                            if (asstDescDisabled) {
                                model.setValue("fasstdesc", "", row);
                                model.setValue("fassts","", row);
                            }
                        }
                        
                        
                        // "isAdd" is a one-shot flag: it is removed here whether or not the add
                        // branch is taken.
                        String isAdd = this.getPageCache().get("isAdd");
                        this.getPageCache().remove("isAdd");
                        String newFasstdesc = "";
                        String newFassts = "";
              			VchTplAsst newVchTplAsst = new VchTplAsst();
            			List<AbstractVchTplItemMap> newVchLists = new ArrayList(16);
            			List<VchTplAsstDimFactorSource> newVchSourceLists = new ArrayList(16);

                        if ("conditionexp".equalsIgnoreCase(sourceType) && !"true".equals(isAdd)) {
                        	// The cached "fassts" is likewise consumed once, even when no
                        	// auxiliary types were collected.
                        	String fassts = this.getPageCache().get("fassts");
                        	this.getPageCache().remove("fassts");
                        	if(AllAsstTypeID != null && AllAsstTypeID.size() > 0 && StringUtils.isNotBlank(fassts)) {
              				VchTplAsst vchTplAsst = SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
              				map = this.fillFieldAsst(AllAsstTypeID, vchTplAsst, newFasstdesc, newFassts, 
              						newVchLists, newVchSourceLists, newVchTplAsst);
              			}
              			
              			if (map.size() > 0) {
              				//获取当前的辅助项
              				newFasstdesc = map.get("fasstdesc");
              				newFassts = map.get("fassts");
              				
              			    this.getModel().setValue("fassts", newFassts, row);
              			    if(StringUtils.isNotBlank(newFasstdesc)) {
              			    	// Cuts the description at its last "/": "A/B/" becomes "A/B".
              			    	this.getModel().setValue("fasstdesc", newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")), row);
              			    }
              			}
                        }else if (row > 0 && "conditionexp".equalsIgnoreCase(sourceType) && "true".equals(isAdd)) {
							// Walks upward from the row just above and stops once every auxiliary
							// type has been found or row 0 has been checked.
							for (int i = row - 1; i >= 0 && AllAsstTypeID.size() != 0; i--) {
								if (i == row) {
									this.getModel().setValue("fasstdesc", "", row);
								}
								String AllAsstTypeIDCache = this.getPageCache().get("vch" + i);
								if (StringUtils.isNotBlank(AllAsstTypeIDCache)) {
									Set<String> AllAsstTypeIDSet = SerializationUtils.fromJsonString(AllAsstTypeIDCache, Set.class);
									if (AllAsstTypeIDSet != null & AllAsstTypeIDSet.size() > 0) {
										String fassts = (String) model.getValue("fassts", i);
										if (StringUtils.isNotBlank(fassts)) {
											VchTplAsst vchTplAsst = SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
											Set<String> result = new HashSet<>();
											result.addAll(AllAsstTypeID);
											/**
											 * 获取当前分录行上一分录行中的辅助项的类型的交集
											 * 如获取到1，2，3辅助项的类型
											 * 获取之后，再将交集从AllAsstTypeID删除，这样以便保证每个分录行只取上若干分录行中的对应的辅助类型
											 * 如果上一分录行的辅助类型都获取到之后，AllAsstTypeID中还存在有辅助类型，则继续循环之上的若干分录行继续获取，直至全部获取或到达第一分录行
											 */
											result.retainAll(AllAsstTypeIDSet);
											// The same lists and newVchTplAsst are passed on every
											// iteration, and the strings passed are the results of
											// the previous match.
											map = this.fillFieldAsst(result, vchTplAsst, newFasstdesc, newFassts, 
						              						newVchLists, newVchSourceLists, newVchTplAsst);
											// Because found types are removed, each type is taken
											// from the nearest row above that has it.
											AllAsstTypeID.removeAll(result);
											if (map.size() > 0) {
												//获取当前的辅助项
												newFasstdesc = map.get("fasstdesc");
												newFassts = map.get("fassts");
											    this.getModel().setValue("fassts", newFassts, row);
											    if(StringUtils.isNotBlank(newFasstdesc)) {
											    	this.getModel().setValue("fasstdesc", newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")), row);
											    }
											}
										}
									}
								}
							}
						} else {
							// Neither conditionexp case applies, so the row gets no auxiliary
							// values.
							this.getModel().setValue("fassts", "", row);
							this.getModel().setValue("fasstdesc", "", row);
						}
                    }
                    
                    // The summary expression is non-blank, so its data is cached and
                    // "fexplanationdesc" receives the exprTran text.
                    String json_ex="{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"expression\\\":\\\"{edescription}\\\",\\\"exprTran\\\":\\\"{摘要}\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"{摘要}\\\"},\\\"filterString\\\":\\\"{\\\\\\\"filterRow\\\\\\\":[],\\\\\\\"forList\\\\\\\":false}\\\",\\\"exprType\\\":\\\"Formula\\\",\\\"blank\\\":false,\\\"initialized\\\":false,\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"{摘要}\\\"},\\\"exprDesc\\\":\\\"{摘要}\\\"}\",\"formId\":\"ai_expression-fexplanationdesc\"}";
                    retData = SerializationUtils.fromJsonString(json_ex, VchReturnData.class);
                    VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                    this.getModel().setValue("fexplanation", filterObj.getExpression(), row);
                    String desp = filterObj.getDescription().toString();
                    if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                        desp = filterObj.getExprTran();
                        EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                    } else {
                        desp = "";
                        EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                    }
                    this.getModel().setValue("fexplanationdesc", desp, row);

                    
                    // The due-date setting holds one item, so the else branch stores it and its
                    // descriptionString.
                    String json_ed="{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"items\\\":[{\\\"pkValue\\\":0,\\\"fieldExp\\\":{\\\"expression\\\":\\\"expiredate\\\",\\\"exprTran\\\":\\\"到期日\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"\\\"},\\\"filterString\\\":\\\"{\\\\\\\"filterRow\\\\\\\":[],\\\\\\\"forList\\\\\\\":false}\\\",\\\"exprType\\\":\\\"Formula\\\",\\\"blank\\\":false,\\\"initialized\\\":false,\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"到期日\\\"},\\\"exprDesc\\\":\\\"到期日\\\"},\\\"filterSet\\\":{\\\"exprTran\\\":\\\"\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"\\\"},\\\"filterString\\\":\\\"{\\\\\\\"filterRow\\\\\\\":[],\\\\\\\"forList\\\\\\\":false}\\\",\\\"exprType\\\":\\\"Formula\\\",\\\"blank\\\":true,\\\"initialized\\\":false,\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"\\\"}}}],\\\"exp\\\":\\\"\\\",\\\"dateName\\\":\\\"\\\",\\\"singleField\\\":\\\"expiredate\\\",\\\"descriptionString\\\":\\\"到期日\\\"}\",\"formId\":\"ai_formulafilterset-expiredatedesc\"}";
                    retData = SerializationUtils.fromJsonString(json_ed, VchReturnData.class);
                    VchExpireDate expireDate = SerializationUtils.fromJsonString(retData.getDataStr(), VchExpireDate.class);
                    if (expireDate.getItems().size() == 0) {
                        this.getModel().setValue("expiredate", "", row);
                        this.getModel().setValue("expiredatedesc", "", row);
                        EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                    } else {
                        String description = expireDate.getDescriptionString();
                        EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                        this.getModel().setValue("expiredate", retData.getDataStr(), row);
                        this.getModel().setValue("expiredatedesc", description, row);

                    }

                    
                    String json_ms="{\"status\":true,\"dataStr\":\"{\\\"sourcetype\\\":\\\"exp\\\",\\\"constid\\\":0,\\\"fieldmappingid\\\":0,\\\"description\\\":\\\"id\\\",\\\"exp\\\":\\\"maincfitem.id\\\",\\\"cashFName\\\":\\\"id\\\",\\\"suppcfitemid\\\":0,\\\"suppcfid\\\":0,\\\"supmappingid\\\":0,\\\"supexp\\\":\\\"suppcfitem.id\\\",\\\"supCashName\\\":\\\"id\\\",\\\"supdescription\\\":\\\"id\\\",\\\"vchMainDataMapping\\\":[],\\\"vchSupDataMapping\\\":[]}\",\"formId\":\"ai_cashflowitem-cashflowdesc\"}";
                    retData = SerializationUtils.fromJsonString(json_ms, VchReturnData.class);
                    VchTplCashflow cashflow = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplCashflow.class);
                    this.getModel().setValue("cashflowvalue", retData.getDataStr(), row);
                    // Both empty gives the supplementary description (empty); one empty gives the
                    // other; both present gives "main,sup", so the default here yields "id,id".
                    String str=StringUtils.isEmpty(cashflow.getDescription())?cashflow.getSupdescription():StringUtils.isEmpty(cashflow.getSupdescription())?cashflow.getDescription():cashflow.getDescription()+","+cashflow.getSupdescription();
                    this.getModel().setValue("cashflowdesc", str, row);
                    if (StringUtils.isEmpty(str)) {
                        EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                    } else {
                        EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                    }

                    
                    this.getModel().setValue("foricurrency", VchtemplateGetDataUtil.additionCurrencyValue("currency", "gl_voucher"), row);

                    // The rate name is loaded from resources and spliced into the JSON, so the
                    // displayed name follows the current language.
                    String kdString = ResManager.loadKDString("汇率", "VchTemplateEdit_95", "fi-ai-formplugin", new Object[0]);
                    String json_hl = "{\"status\":true,\"dataStr\":\"{\\\"sourcetype\\\":\\\"field\\\",\\\"fix\\\":\\\"\\\",\\\"exp\\\":\\\"localrate\\\",\\\"name\\\":\\\"" + kdString
                            + "\\\"}\",\"formId\":\"ai_vchtemplate_rate-fratedesc\"}";
                    retData = SerializationUtils.fromJsonString(json_hl, VchReturnData.class);
                    VchTplRate vchTplRate = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplRate.class);
                    this.getModel().setValue("fratedesc", vchTplRate.getName());
                    this.getModel().setValue("fratenew", retData.getDataStr());
                    
                    // With the default setting "fix" is empty, so this check is skipped.
                    if (StringUtils.isNotEmpty(vchTplRate.getFix())) {
                        String currency = (String)this.getModel().getValue("foricurrency", row);
                        // A fixed rate type "1" is kept only when the currency is
                        // "@bookCurrencyID"; otherwise the three rate fields are cleared and a tip
                        // is shown.
                        if(!"@bookCurrencyID".equals(currency) && "1".equals(vchTplRate.getFix())){
                            IsPropertyChanged = false;
                            getView().showTipNotification(ResManager.loadKDString("凭证模板设置币种为单据币种时，汇率类型仅支持选择“单据汇率”或“账簿默认汇率”。", "VchTemplateEdit_5", "fi-ai-formplugin", new Object[0]));
                            this.getModel().setValue("frate", null, row);
                            this.getModel().setValue("fratenew", null, row);
                            this.getModel().setValue("fratedesc", null, row);
                            IsPropertyChanged = true;
                        }
                    }
                    // The default exp is "localrate", so the rate data is cached.
                    if (StringUtils.isNotEmpty(vchTplRate.getExp())) {
                        EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                    } else {
                        EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                    }
                    

                    
                    // Original-currency amount defaults to the "debitori" expression with a
                    // localized label.
                    kdString = ResManager.loadKDString("原币借方", "VchTemplateEdit_96", "fi-ai-formplugin", new Object[0]);
                    String json_or = "{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"expression\\\":\\\"debitori\\\",\\\"exprTran\\\":\\\"" + kdString
                            + "\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"\\\"},\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"" + kdString + "\\\"},\\\"exprDesc\\\":\\\"" + kdString
                            + "\\\"}\",\"formId\":\"ai_expression-foriamountdesc\"}";
                    retData = SerializationUtils.fromJsonString(json_or, VchReturnData.class);
                    filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                    this.getModel().setValue("foriamount", filterObj.getExpression(), row);
                    desp = filterObj.getDescription().toString();
                    if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                        desp = filterObj.getExprTran();
                        EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                    } else {
                        desp = "";
                        EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                    }
                    this.getModel().setValue("foriamountdesc", desp, row);

                    
                    // Local-currency amount defaults to the "debitlocal" expression.
                    kdString = ResManager.loadKDString("借方", "VchTemplateEdit_97", "fi-ai-formplugin", new Object[0]);
                    String json_lo = "{\"status\":true,\"entryName\":\"entries\",\"dataStr\":\"{\\\"expression\\\":\\\"debitlocal\\\",\\\"exprTran\\\":\\\"" + kdString
                            + "\\\",\\\"description\\\":{\\\"zh_CN\\\":\\\"" + kdString + "\\\"},\\\"localeExprTran\\\":{\\\"zh_CN\\\":\\\"" + kdString
                            + "\\\"},\\\"exprDesc\\\":\\\"" + kdString + "\\\"}\",\"formId\":\"ai_expression-flocalamountdesc\"}";
                    retData = SerializationUtils.fromJsonString(json_lo, VchReturnData.class);
                    filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                    this.getModel().setValue("flocalamount", filterObj.getExpression(), row);
                    desp = filterObj.getDescription().toString();
                    if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                        desp = filterObj.getExprTran();
                        EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                    } else {
                        desp = "";
                        EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                    }
                    this.getModel().setValue("flocalamountdesc", desp, row);

                }
            } catch (Exception e) {

                // Any failure is logged at info level and swallowed; fields set before the failure
                // keep their new values.
                logger.info("--DAP--VchtemplateEdit.PreSetVoucher:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }

	/**
	 * Resets every description/value pair of the row, sets the currency to the book currency
	 * placeholder and applies a default fixed rate of 1.
	 */
	private void clearData(int row) {
		try {
			this.getModel().setValue("faccountdesc", "", row);
			this.getModel().setValue("faccounts", "", row);
			this.getModel().setValue("fexplanationdesc", "", row);
			this.getModel().setValue("fexplanation", "", row);
			this.getModel().setValue("fasstdesc", "", row);
			this.getModel().setValue("fassts", "", row);
			this.getModel().setValue("expiredatedesc", "", row);
			this.getModel().setValue("expiredate", "", row);
			this.getModel().setValue("cashflowdesc", "", row);
			this.getModel().setValue("cashflowvalue", "", row);
			this.getModel().setValue("mainfasstdesc", "", row);
			this.getModel().setValue("mainfassts", "", row);
			this.getModel().setValue("foriamountdesc", "", row);
			this.getModel().setValue("foriamount", "", row);
			this.getModel().setValue("flocalamountdesc", "", row);
			this.getModel().setValue("flocalamount", "", row);
			this.getModel().setValue("foricurrency", "@bookCurrencyID", row);

			// default rate setting: fixed rate "1"
			String json = "{\"status\":true,\"dataStr\":\"{\\\"sourcetype\\\":\\\"fix\\\",\\\"fix\\\":\\\"1\\\",\\\"exp\\\":\\\"\\\",\\\"name\\\":\\\"1\\\"}\",\"formId\":\"ai_vchtemplate_rate-fratedesc\"}";
			VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(json, VchReturnData.class);
			// The envelope's dataStr is itself JSON, so it is parsed a second time: it gives
			// sourcetype "fix", fix "1", exp "" and name "1".
			VchTplRate vchTplRate = (VchTplRate)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplRate.class);
			this.getModel().setValue("fratedesc", vchTplRate.getName());
			this.getModel().setValue("fratenew", retData.getDataStr());

			if (StringUtils.isNotEmpty(vchTplRate.getFix())) {
				String currency = (String)this.getModel().getValue("foricurrency", row);
				// Reached only when the row currency is not the book currency placeholder while
				// the fixed rate is "1"; the flag is false only while the three rate fields are
				// reset.
				if ((!"@bookCurrencyID".equals(currency)) && ("1".equals(vchTplRate.getFix()))) {
					this.IsPropertyChanged = false;
					this.getView().showTipNotification(ResManager.loadKDString(
							"凭证模板设置币种为单据币种时，汇率类型仅支持选择“单据汇率”或“账簿默认汇率”。",
							"VchTemplateEdit_5", "fi-ai-formplugin", new Object[0]));
					this.getModel().setValue("frate", null, row);

					this.getModel().setValue("fratenew", null, row);

					this.getModel().setValue("fratedesc", null, row);
					this.IsPropertyChanged = true;
				}
			}

			String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);

			// Only a rate with an expression keeps a page-cache entry per row; the default exp is
			// "", so this row's entry is cleared.
			if (StringUtils.isNotEmpty(vchTplRate.getExp())) {
				EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
			} else {
				EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
			}
		} catch (Exception e) {
			// Any failure is logged and swallowed; fields already reset stay reset.
			this.logger.info("--DAP--VchtemplateEdit.PreSetVoucher:"
					+ ExceptionUtils.getExceptionStackTraceMessage(e));
		}
	}

	private void releaseLock(String lockId) {
		Long templeteId = Long.parseLong(lockId);
		HashSet<Long> set = new HashSet<>(1);
		set.add(templeteId);
		MutexVchTempleteUtil.batchRelease("ai_vchtemplete", set);
	}

	private boolean checkPermission(String permItem) {
		String appId = AppMetadataCache.getAppInfo("iep").getId();
		// Org 0 is used when no "orgfilter" is cached; a non-numeric value denies permission.
		Long orgId = Long.valueOf(0L);
		try {
			String orgStr = this.getPageCache().get("orgfilter");
			if (StringUtils.isNotBlank(orgStr)) {
				orgId = Long.valueOf(Long.parseLong(orgStr));
			}
		} catch (NumberFormatException e) {
			return false;
		}

		// Permission is granted only when the service returns 1.
		return PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), orgId, appId,
				"ai_vchtemplate", permItem) == 1;
	}

	public void pageRelease(EventObject e) {
		String templeteId = this.getPageCache().get("templeteId");
		if (StringUtils.isNotBlank(templeteId)) {
			Long pkValue = Long.valueOf(Long.parseLong(templeteId));
			HashMap<String, String> map = MutexVchTempleteUtil.getPseron("ai_vchtemplete", pkValue);
			// Release only when the lock holder's id equals the current user, so closing this page
			// never frees another user's lock.
			if ((!map.isEmpty()) && (StringUtils.isNotBlank(
					map.get("id"))) && (Long.parseLong(map.get("id")) == ContextUtil.getUserId())) {
				releaseLock(templeteId);
			}
		}
	}

	private void checkErrorVchtemplateToSave(String message) {
		this.getView().showMessage(message);
		this.getPageCache().put("saveCheck", "false");
		this.logger.info("--DAP--" + message);
	}

	private String trimKey(String key) {
		String nodescKey = key;
		// Strips the 4-character suffix, e.g. "faccountdesc" becomes "faccount"; other keys come
		// back unchanged.
		if (key.endsWith("desc")) {
			nodescKey = key.substring(0, key.length() - 4);
		}
		return nodescKey;
	}
}
