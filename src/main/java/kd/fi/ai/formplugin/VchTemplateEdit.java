package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.ValDependFieldType;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
	private Boolean IsPropertyChanged = Boolean.TRUE;
	
	private static final String Key_ExpireDateDesc       = "expiredatedesc";
	private static final String Key_ExpireDate       = "expiredate";
	
	private static final String Key_FMainAsstDesc       = "mainfasstdesc";
	private static final String Key_FMainAssts       = "mainfassts";
	
	private Map<String,List<VchTplField>> extFieldMap;
	private  Set<String> extTplHeadFieldKey;
	private  Set<String> extTplEntryFieldKey;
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
	 * Maps an entry column's description key to the key of the column holding its value, e.g.
	 * faccountdesc to faccounts. loadExtFieldInfo adds one pair for each extension entry field.
	 */
	private static final Map<String, String> entryDescriptionMapper = new HashMap<>();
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
	       
}
