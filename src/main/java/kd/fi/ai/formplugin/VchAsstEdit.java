/*
 * Converts a voucher template's accounting-dimension settings between a VchTplAsst object and
 * three entry grids on the form: dimension items, influence factors and business-finance mapping
 * rows. getVchTempAssts reads the grids into a new object and checks each row's value sources; if
 * a check fails it shows a message and returns null. setVchTempAssts goes the other way: it loads
 * referenced base data and fills any empty expression description by translating the expression
 * against the entity type from getMainEntityType. The mapping-row loop depends on a map built in
 * the dimension-item loop, so the first loop must run before it.
 */
package kd.fi.ai.formplugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.AbstractVchTplAsst;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchSingleFlexMapping;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.FlexMappingCommonUtil;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.utils.FahEntityMetaHelper;

/**
 * 凭证模板-核算维度 业务逻辑处理
 */
public class VchAsstEdit extends AbstractVchAsstEdit {
	/**
	 * Used only by the catch block in setVchTempAssts.
	 */
	private static final Log logger = LogFactory.getLog(VchAsstEdit.class);

    //将对象Json信息转为模板核算维度对象
    @Override
    public  AbstractVchTplAsst transToIVchTplAsst(String bfrJsonData){
    	// Always deserializes to the concrete VchTplAsst, so the JSON must describe that class.
    	AbstractVchTplAsst iniValue = (VchTplAsst)SerializationUtils.fromJsonString(bfrJsonData, VchTplAsst.class);
    	return iniValue;
    }
   //获取UI中的描述信息，按照描述信息生成对象返回
	@Override
	public AbstractVchTplAsst getVchTempAssts() {
		VchTplAsst vchTempAsst = new VchTplAsst();
		// 遍历核算维度分录行
		DynamicObjectCollection bodyEntity = this.getModel().getEntryEntity("asstitemsubentry");
		// Collects the FlexFieldCfg entries from the structure of every row's flex mapping, keyed
		// by id. The flexmappingentry loop uses it as a filter and as the source of each mapping's
		// parent id.
		Map<Long, FlexFieldCfg> allFlexFieldCol = new HashMap<>(bodyEntity.size());
		for (DynamicObject dynamicObjectRow : bodyEntity) {
			VchTplAcctItemMap itemClassMap = new VchTplAcctItemMap();
			// 核算类型
			DynamicObject assttype = (DynamicObject) dynamicObjectRow.get("assttype");
			// A row with no dimension type is skipped silently and takes no part in the
			// value-source check.
			if (null == assttype) {
				continue;
			}
			itemClassMap.setItemClass(assttype.getPkValue().toString());
			itemClassMap.setItemName(assttype.getString("name"));
			// A valuetype of "1" stores valuesource.id as the item number, and "2" stores the
			// assistant type's number. Any other value leaves both item number and item type
			// unset.
			if ("1".equals(assttype.getString("valuetype"))){
				itemClassMap.setItemNumber(assttype.getString("valuesource.id"));
				itemClassMap.setItemType("1");
			} else if("2".equals(assttype.getString("valuetype"))){
				itemClassMap.setItemNumber(assttype.getString("assistanttype.number"));
				itemClassMap.setItemType("2");
			}
			// 源KEY
			itemClassMap.setSourceFieldKey(dynamicObjectRow.getString("asstbillfield"));
			// 固定值键值
			String fixedid = dynamicObjectRow.getString("asstfixedid");
			// If asstfixedid is filled, the constant value is that id and its type is Long.
			// Otherwise the constant value is the asstfixed text itself and its type is String.
			// The constant name is always the text.
			itemClassMap.setConstType(Long.class.getName());
			if (StringUtils.isEmpty(fixedid)){
				fixedid = dynamicObjectRow.getString("asstfixed");
				itemClassMap.setConstType(String.class.getName());
			}
			itemClassMap.setConstValue(fixedid);
			itemClassMap.setConstName(dynamicObjectRow.getString("asstfixed"));
			// 获取表达式
			itemClassMap.setExp(dynamicObjectRow.getString("asstfieldexp"));
			itemClassMap.setExpDesc(dynamicObjectRow.getString("asstfieldexpdesc"));
			// 此处设置的是取值说明
			itemClassMap.setVchTplAgrssName(dynamicObjectRow.getString("asstexpdesc"));
			// 辅助资料业务字段映射
			Object flexMapping = dynamicObjectRow.get("flexmapping");
			if (flexMapping != null) {
				itemClassMap.setFlexMappingid(((DynamicObject) flexMapping).getLong("id"));
				// If two rows' structures share an id, the later row's entry overwrites the
				// earlier one.
				allFlexFieldCol.putAll(FlexMappingCommonUtil
						.getInputFlexProp(((DynamicObject) flexMapping).getLong("struc.id")));
			}
			String asstExp = dynamicObjectRow.getString("asstexp");
			if (!StringUtils.isEmpty(asstExp)) {
				VchTplAgrss vchTplAgrss = (VchTplAgrss) SerializationUtils.fromJsonString(asstExp, VchTplAgrss.class);
				itemClassMap.setVchTplAgrss(vchTplAgrss);
			}
			DynamicObject asstmap = (DynamicObject) dynamicObjectRow.get("asstmap");
			if (asstmap != null) {
				itemClassMap.setAsstDimMapID(asstmap.getLong("id"));
			}
			// 取值来源最多只能选择一项
			int i = 0;
			if (StringUtils.isNotEmpty(itemClassMap.getSourceFieldKey())) {
				i++;
			}
			if (StringUtils.isNotEmpty(itemClassMap.getConstName().trim())) {
				i++;
			}
			if (0L != itemClassMap.getAsstDimMapID()) {
				i++;
			}
			if (StringUtils.isNotEmpty(itemClassMap.getExp().trim())) {
				i++;
			}
			if (0L != itemClassMap.getFlexMappingid()) {
				i++;
			}
			if (i > 1) {
				this.getView()
						.showMessage(String.format(ResManager.loadKDString("核算维度“%s”只能选择一项取值来源。",
								"VchAsstEdit_0", "fi-ai-formplugin", new Object[0]), assttype.getString("name")));
				return null;
			}
			vchTempAsst.getItemClassMaps().add(itemClassMap);
		}
		
		//遍历核算维度因素行，绑定到核算维度模板中
		DynamicObjectCollection asstFactorSubentry = this.getModel().getEntryEntity("asstfactorentity");
		for (DynamicObject assfactor : asstFactorSubentry) {
			VchTplAsstDimFactorSource factorSourcePo = new VchTplAsstDimFactorSource();
			String deviceGroupCosKey = assfactor.getString("ffactorkey_assttype");
			factorSourcePo.setDataType(deviceGroupCosKey);
			// 影响因素标识
			String factorKey = assfactor.getString("ffactorkey_asst");
			factorSourcePo.setFactorKey(factorKey);
			// 影响因素名称
			factorSourcePo.setFactorName(assfactor.getString("ffactorname_asst"));
			// 源key
			factorSourcePo.setSourceFieldKey(assfactor.getString("ffactorsource_asst"));
			// 表达式
			factorSourcePo.setEntityExp(assfactor.getString("expdescentity"));
			// 表达式描述
			factorSourcePo.setEntityExpDesc(assfactor.getString("expvalentity"));
			// 取值来源必须且只能选择一项
			int i = 0;
			if (StringUtils.isNotEmpty(factorSourcePo.getSourceFieldKey())) {
				i++;
			}
			if (StringUtils.isNotEmpty(factorSourcePo.getEntityExp().trim())) {
				i++;
			}
			// This check comes after the count, so a row with no factor key is skipped even when
			// it has no source. Example: key set with neither source gives i = 0 and rejects
			// everything; key null with i = 0 is simply ignored.
			if (null == factorKey) {
				continue;
			}
			if (i == 1) {
				vchTempAsst.getAsstFactors().add(factorSourcePo);
			} else {
				this.getView().showMessage(ResManager.loadKDString("核算维度影响因素来源取值为空，请选择一项取值方式。", "VchAsstEdit_4",
						"fi-ai-formplugin", new Object[0]));
				return null;
			}
		}
		
		//遍历凭证模板核算维度业务映射实体行
		DynamicObjectCollection flexMappingSubentry = this.getModel().getEntryEntity("flexmappingentry");
		for (DynamicObject dynamicObject : flexMappingSubentry) {
			// Rows whose mapping type is not provided by any selected flex mapping's structure are
			// dropped without validation.
			FlexFieldCfg flexFieldCfg = allFlexFieldCol.get(dynamicObject.getLong("mappingtype"));
			if (flexFieldCfg == null) {
				continue;
			}
			// A mapping row for a known type needs a source field or a mapping expression. Lacking
			// both, it rejects the whole result.
			if (StringUtils.isNotBlank(dynamicObject.get("mappingtype"))
					&& StringUtils.isBlank(dynamicObject.get("sourcefield"))
					&& StringUtils.isBlank(dynamicObject.get("mappingexp"))) {
				this.getView().showMessage(ResManager.loadKDString("业财映射数据来源取值为空，请选择一项取值方式。", "VchAsstEdit_3",
						"fi-ai-formplugin", new Object[0]));
				return null;
			}
			VchSingleFlexMapping singleData = new VchSingleFlexMapping();
			singleData.setIsmustInput(dynamicObject.getBoolean("ismustinput"));
			singleData.setMappingexp(dynamicObject.getString("mappingexp"));
			singleData.setMappingexpstr(dynamicObject.getString("mappingexpstr"));
			singleData.setMappingName(dynamicObject.getString("mappingname"));
			singleData.setMappingType(dynamicObject.getLong("mappingtype"));
			// Links the mapping to the parent of its field configuration, taken from the structure
			// map built above.
			singleData.setParentIds(flexFieldCfg.get__parent().getId());
			singleData.setSourceField(dynamicObject.getString("sourcefield"));
			vchTempAsst.getFlexMappingItem().addDataCol(singleData);
		}
		return vchTempAsst;
	}

	//将模板核算维度存储信息设置到UI
	@Override
	public void setVchTempAssts(AbstractVchTplAsst vchAcctTempAsst) {	
		AbstractVchTplAsst vchTempAsst = vchAcctTempAsst;
		//遍历核算维度项，生成核算维度分录行
		EntryProp bodyEntity = (EntryProp) this.getModel().getDataEntityType().getProperty("asstitemsubentry");
		// Each stored item becomes a new grid row.
		for (AbstractVchTplItemMap item : vchTempAsst.getItemClassMaps()) {
			DynamicObject newRow = new DynamicObject(bodyEntity.getDynamicCollectionItemPropertyType());
			String itemPK = item.getItemClass();
			// A failure while loading or filling one row is logged and shown to the user. That row
			// is left out and the remaining rows are still built.
			try {
				// The stored item class is the primary key of a bd_asstacttype record.
				DynamicObject assitem = BusinessDataServiceHelper.loadSingle(itemPK, "bd_asstacttype");
				// 核算类型
				newRow.set("assttype", assitem);
				// 源字段
				newRow.set("asstbillfield", item.getSourceFieldKey());
				// 固定值
				newRow.set("asstfixed", item.getConstName());
				newRow.set("asstfixedid", item.getConstValue());
				newRow.set("asstfieldexp", item.getExp());
				// 如果表达式描述为空，则需手动翻译一次
				if (StringUtils.isEmpty(item.getExpDesc())) {
					String expDesc = BuildTree.tranExpression(item.getExp(), getMainEntityType());
					newRow.set("asstfieldexpdesc", expDesc);
				} else {
					newRow.set("asstfieldexpdesc", item.getExpDesc());
				}

				// 取值说明
				newRow.set("asstexpdesc", item.getVchTplAgrssName());
				newRow.set("asstexp", SerializationUtils.toJsonString(item.getVchTplAgrss()));
				// 辅助资料业务字段映射
				if (item.getFlexMappingid() != 0L) {
					DynamicObject valMapping = (DynamicObject) BusinessDataServiceHelper
							.loadSingle(item.getFlexMappingid(), "fah_valmap_typenew");
					newRow.set("flexmapping", valMapping);
					// Hands the mapping's structure id to setFlexMappingPageCache.
					// searchFlexComboItem refreshes the mapping-type choices at the end of this
					// method.
					setFlexMappingPageCache(valMapping.getLong("struc.id"));
				}
				long asstDimMapID = item.getAsstDimMapID();
				// Zero means no dimension map was chosen, which matches the check in
				// getVchTempAssts.
				if (asstDimMapID != 0L) {
					DynamicObject ai_asstdimmaptype = (DynamicObject) BusinessDataServiceHelper
							.loadSingle(Long.valueOf(asstDimMapID), "ai_asstdimmaptype");
					newRow.set("asstmap", ai_asstdimmaptype);
				}
				this.getModel().createNewEntryRow("asstitemsubentry", newRow);
			} catch (Exception e) {
				logger.error(e);
				this.getView().showMessage(String.format(ResManager.loadKDString("核算维度“%s”加载失败，该行未显示，保存前请检查。",
						"VchAsstEdit_5", "fi-ai-formplugin", new Object[0]), itemPK));
			}
		}
		
		// 更新核算维度影响因素行
		EntryProp bodyAssteEntity = (EntryProp) this.getModel().getDataEntityType().getProperty("asstfactorentity");
		// Factor names are looked up again in a single batch by key rather than taken from the
		// stored name. A key with no entry gives a null name.
		Set<String> asstFactorNums = vchTempAsst.getAsstFactors().stream().map(o -> o.getFactorKey()).collect(Collectors.toSet());
		Map<String, String> nameMap = FahEntityMetaHelper.batchGetFactorNameMap(asstFactorNums);
		for (VchTplAsstDimFactorSource factorSrc : vchTempAsst.getAsstFactors()) {
			DynamicObject newRow = new DynamicObject(bodyAssteEntity.getDynamicCollectionItemPropertyType());
			newRow.set("ffactorkey_assttype", factorSrc.getDataType());
			newRow.set("ffactorkey_asst", factorSrc.getFactorKey());
			newRow.set("ffactorname_asst", nameMap.get(factorSrc.getFactorKey()));
			newRow.set("ffactorsource_asst", factorSrc.getSourceFieldKey());
			newRow.set("expdescentity", factorSrc.getEntityExp());
			// An empty saved description is translated from the entity expression, the same
			// fallback used for item rows.
			if (StringUtils.isEmpty(factorSrc.getEntityExpDesc())) {
				String expDesc = BuildTree.tranExpression(factorSrc.getEntityExp(), getMainEntityType());
				newRow.set("expvalentity", expDesc);
			} else {
				newRow.set("expvalentity", factorSrc.getEntityExpDesc());
			}
			this.getModel().createNewEntryRow("asstfactorentity", newRow);
		}

		// 业财映射设值
		EntryProp flexMappingEntry = (EntryProp) this.getModel().getDataEntityType()
				.getProperty("flexmappingentry");
		// vchAcctTempAsst is the same object as vchTempAsst.
		for (VchSingleFlexMapping singleData : vchAcctTempAsst.getFlexMappingItem().getDataCol()) {
			DynamicObject newRow = new DynamicObject(flexMappingEntry.getDynamicCollectionItemPropertyType());
			newRow.set("mappingtype", singleData.getMappingType());
			newRow.set("ismustinput", singleData.isIsmustInput());
			// 映射表达式
			newRow.set("mappingexp", singleData.getMappingexp());
			// An empty saved expression text is rebuilt from the mapping expression.
			if (StringUtils.isEmpty(singleData.getMappingexpstr())) {
				String expDesc = BuildTree.tranExpression(singleData.getMappingexp(), getMainEntityType());
				newRow.set("mappingexpstr", expDesc);
			} else {
				newRow.set("mappingexpstr", singleData.getMappingexpstr());
			}

			newRow.set("sourcefield", singleData.getSourceField());
			// 映射字段
			newRow.set("mappingname", singleData.getMappingName());
			this.getModel().createNewEntryRow("flexmappingentry", newRow);
		}
		// 赋值之后刷新下拉选项
		searchFlexComboItem();
	}

	private MainEntityType getMainEntityType() {
		String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
		// Both custom parameters must be present, because isevent is unboxed to a primitive
		// boolean. When isevent is true, sourcebill holds a numeric event id; otherwise it holds
		// an entity number for the metadata cache. This method is called once for each description
		// that needs translating.
		boolean isevent = (boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
		MainEntityType mainType;
		if (isevent) {
			mainType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
		} else {
			mainType = EntityMetadataCache.getDataEntityType(sourceBill);
		}
		return mainType;
	}
}
