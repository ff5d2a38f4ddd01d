/*
 * Converts a voucher template's dimension settings to and from three entry grids: dimension items,
 * dimension factor sources and flex mappings. getVchTempAssts reads the grids into a
 * VchTplMainAsst and checks each row's value-source rules. When a rule fails it shows a message
 * and returns null for the whole result. setVchTempAssts does the reverse, loading the referenced
 * base data for each row and rebuilding any missing expression descriptions against the main
 * entity type. It then calls searchFlexComboItem once all rows exist.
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
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.VchTplMainItemMap;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.FlexMappingCommonUtil;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.utils.FahEntityMetaHelper;

public class VchMainAsstEdit extends AbstractVchAsstEdit {

	private static final Log logger = LogFactory.getLog(VchMainAsstEdit.class);

	@Override
	public AbstractVchTplAsst transToIVchTplAsst(String str) {
		// Deserializes the stored JSON as VchTplAsst.
		return SerializationUtils.fromJsonString(str, VchTplAsst.class);
	}

	@Override
	public AbstractVchTplAsst getVchTempAssts() {
		VchTplMainAsst asst = new VchTplMainAsst();
		DynamicObjectCollection subentrys = this.getModel().getEntryEntity("asstitemsubentry");
		// Gathers the flex field configurations from every mapping structure referenced by
		// dimension rows. They are keyed by the ids that flexmappingentry rows store in
		// mappingtype, and the flex loop below skips rows whose mappingtype is not a key here.
		Map<Long, FlexFieldCfg> allFlexFieldCol = new HashMap<>(subentrys.size());
		for (DynamicObject subentry : subentrys) {
			VchTplMainItemMap item = new VchTplMainItemMap();
			DynamicObject assttype = subentry.getDynamicObject("assttype");
			// Rows with no dimension type are dropped without a message.
			if (null == assttype) {
				continue;
			}
			item.setItemClass(assttype.getPkValue().toString());
			item.setItemName(assttype.getString("name"));
			// Value type "1" stores the value source id as the item number and value type "2"
			// stores the assistant type number; any other value leaves both number and item type
			// unset.
			if ("1".equals(assttype.getString("valuetype"))){
				item.setItemNumber(assttype.getString("valuesource.id"));
				item.setItemType("1");
			} else if ("2".equals(assttype.getString("valuetype"))){
				item.setItemNumber(assttype.getString("assistanttype.number"));
				item.setItemType("2");
			}
			item.setSourceFieldKey(subentry.getString("asstbillfield"));
			String fixedid = subentry.getString("asstfixedid");
			// A non-empty asstfixedid makes a Long-typed constant whose value is that id.
			// Otherwise the asstfixed text is used, typed as String; for example, an empty id with
			// text ABC gives constValue ABC. constName is always the asstfixed text.
			item.setConstType(Long.class.getName());
			if (StringUtils.isEmpty(fixedid)) {
				fixedid = subentry.getString("asstfixed");
				item.setConstType(String.class.getName());
			}
			item.setConstValue(fixedid);
			item.setConstName(subentry.getString("asstfixed"));
			item.setExp(subentry.getString("asstfieldexp"));
			item.setExpDesc(subentry.getString("asstfieldexpdesc"));
			item.setVchTplAgrssName(subentry.getString("asstexpdesc"));
			// 核算维度对应的业财映射
			Object flexMapping = subentry.get("flexmapping");
			if (flexMapping != null) {
				item.setFlexMappingid(((DynamicObject) flexMapping).getLong("id"));
				allFlexFieldCol.putAll(FlexMappingCommonUtil
						.getInputFlexProp(((DynamicObject) flexMapping).getLong("struc.id")));
			}
			String asstExp = subentry.getString("asstexp");
			if (!StringUtils.isEmpty(asstExp)) {
				VchTplAgrss vchTplAgrss = SerializationUtils.fromJsonString(asstExp, VchTplAgrss.class);
				item.setVchTplAgrss(vchTplAgrss);
			}
			DynamicObject asstmap = subentry.getDynamicObject("asstmap");
			if (asstmap != null) {
				item.setAsstDimMapID(asstmap.getLong("id"));
			}
			//对照关系（单据字段、固定值、核算维度对照、表达式、业财映射只能录入一项）
			int i = 0;
			// Counts the value sources set on the row. Having none is allowed, but two or more
			// fail. For example, a bill field plus an expression gives 2, so the message names the
			// dimension.
			if (StringUtils.isNotEmpty(item.getSourceFieldKey())) {
				i++;
			}
			if (StringUtils.isNotEmpty(item.getConstName().trim())) {
				i++;
			}
			if (0L != item.getAsstDimMapID()) {
				i++;
			}
			if(StringUtils.isNotEmpty(item.getExp().trim())) {
				i++;
			}
			if(0L != item.getFlexMappingid().longValue()) {
				i++;
			}
			if(i > 1) {
				this.getView()
						.showMessage(String.format(ResManager.loadKDString("核算维度“%s” 取值来源只能选择一项。",
								"VchMainAsstEdit_0", "fi-ai-formplugin"), assttype.getString("name")));
				// Returning null aborts the whole conversion, not just this row.
				return null;
			}
			asst.getItemClassMaps().add(item);
		}

		DynamicObjectCollection asstFactorSubentrys = this.getModel().getEntryEntity("asstfactorentity");
		for (DynamicObject asstFactorSubentry : asstFactorSubentrys) {
			VchTplAsstDimFactorSource factor = new VchTplAsstDimFactorSource();
			String factorType = asstFactorSubentry.getString("ffactorkey_assttype");
			factor.setDataType(factorType);
			String factorKey = asstFactorSubentry.getString("ffactorkey_asst");
			factor.setFactorKey(factorKey);
			factor.setFactorName(asstFactorSubentry.getString("ffactorname_asst"));
			factor.setSourceFieldKey(asstFactorSubentry.getString("ffactorsource_asst"));
			// Reads the expression from expdescentity and its description from expvalentity;
			// setVchTempAssts writes them back to the same fields, so a round trip keeps them in
			// place.
			factor.setEntityExp(asstFactorSubentry.getString("expdescentity"));
			factor.setEntityExpDesc(asstFactorSubentry.getString("expvalentity"));
			//影响因素取值（单据字段、表达式必须且只能录入一项）
			int i = 0;
			// Exactly one of source field or expression is required, but only when a factor key is
			// set. Rows with a null key are neither checked nor added.
			if (StringUtils.isNotEmpty(factor.getSourceFieldKey())) {
				i++;
			}
			if(StringUtils.isNotEmpty(factor.getEntityExp().trim())) {
				i++;
			}
			if (factorKey != null) {
				if (i != 1) {
					this.getView().showMessage(
							ResManager.loadKDString("核算维度影响因素不可为空，请只选择一项取值方式。", "VchMainAsstEdit_2", "fi-ai-formplugin"));
					return null;
				}
				asst.getAsstFactors().add(factor);
			}
		}

		DynamicObjectCollection flexMappingSubentrys = this.getModel().getEntryEntity("flexmappingentry");
		for (DynamicObject data : flexMappingSubentrys) {
			// Rows whose mapping type has no configuration from the selected flex mappings are
			// skipped.
			FlexFieldCfg flexFieldCfg = allFlexFieldCol.get(data.getLong("mappingtype"));
			if (flexFieldCfg == null) {
				continue;
			}
			// A row that has a mapping type needs either a source field or a mapping expression.
			if (StringUtils.isNotBlank(data.get("mappingtype")) && StringUtils.isBlank(data.get("sourcefield"))
					&& StringUtils.isBlank(data.get("mappingexp"))) {
				this.getView().showMessage(ResManager.loadKDString("业财映射数据来源不能为空，请选择一项取值方式。", "VchMainAsstEdit_3", "fi-ai-formplugin"));
				return null;
			}
			VchSingleFlexMapping singleData = new VchSingleFlexMapping();
			singleData.setIsmustInput(data.getBoolean("ismustinput"));
			singleData.setMappingexp(data.getString("mappingexp"));
			singleData.setMappingexpstr(data.getString("mappingexpstr"));
			singleData.setMappingName(data.getString("mappingname"));
			singleData.setMappingType(data.getLong("mappingtype"));
			// The parent id comes from the matched field configuration, not from the grid row.
			singleData.setParentIds(flexFieldCfg.get__parent().getId());
			singleData.setSourceField(data.getString("sourcefield"));
			asst.getFlexMappingItem().addDataCol(singleData);
		}

		return asst;
	}

	@Override
	public void setVchTempAssts(AbstractVchTplAsst vchMainTempAsst) {

		AbstractVchTplAsst vchTempAsst = vchMainTempAsst;

		// Entry metadata is used to build standalone rows, which createNewEntryRow then appends to
		// the grid.
		EntryProp asstItemEntryProp = (EntryProp)this.getModel().getDataEntityType()
				.getProperty("asstitemsubentry");

		for (AbstractVchTplItemMap item : vchTempAsst.getItemClassMaps()) {

			DynamicObject newRow = new DynamicObject(asstItemEntryProp.getDynamicCollectionItemPropertyType());

			String itemPK = item.getItemClass();
			// A load failure for one item is logged and shown to the user, and only that row is
			// skipped. The remaining rows still load.
			try {
				DynamicObject assitem = BusinessDataServiceHelper.loadSingle(itemPK, "bd_asstacttype");
				newRow.set("assttype", assitem);
				newRow.set("asstbillfield", item.getSourceFieldKey());
				newRow.set("asstfixed", item.getConstName());
				newRow.set("asstfixedid", item.getConstValue());
				newRow.set("asstfieldexp", item.getExp());
				if (StringUtils.isEmpty(item.getExpDesc())) {
					// An empty stored description is rebuilt by translating the expression against
					// the main entity type.
					String expDesc = BuildTree.tranExpression(item.getExp(), this.getMainEntityType());
					newRow.set("asstfieldexpdesc", expDesc);
				} else {
					newRow.set("asstfieldexpdesc", item.getExpDesc());
				}
				newRow.set("asstexpdesc", item.getVchTplAgrssName());
				newRow.set("asstexp", SerializationUtils.toJsonString(item.getVchTplAgrss()));
				//业财映射
				if (item.getFlexMappingid() != 0L) {
					// Loads the flex mapping and passes its structure id to
					// setFlexMappingPageCache.
					DynamicObject valMapping = BusinessDataServiceHelper.loadSingle(item.getFlexMappingid(),
							"fah_valmap_typenew");
					newRow.set("flexmapping", valMapping);
					setFlexMappingPageCache(valMapping.getLong("struc.id"));
				}
				//核算维度对照
				long asstDimMapID = item.getAsstDimMapID();
				// An id of 0 means no dimension mapping, so the asstmap field stays empty.
				if (asstDimMapID != 0) {
					DynamicObject ai_asstdimmaptype = BusinessDataServiceHelper.loadSingle(asstDimMapID, "ai_asstdimmaptype");
					newRow.set("asstmap", ai_asstdimmaptype);
				}
				this.getModel().createNewEntryRow("asstitemsubentry", newRow);
			} catch (Exception e) {
				logger.error(e);
				this.getView().showMessage(String.format(ResManager.loadKDString("核算维度“%s”加载失败，该行未显示，保存前请检查。",
						"VchMainAsstEdit_4", "fi-ai-formplugin", new Object[0]), itemPK));
			}

		}

		EntryProp asstFactorEntryProp = (EntryProp)this.getModel().getDataEntityType()
				.getProperty("asstfactorentity");
		// Factor names are fetched in one batch by factor key instead of being taken from the
		// stored template; a key with no match leaves the name null.
		Set<String> asstFactorNums = vchTempAsst.getAsstFactors().stream().map(o -> o.getFactorKey())
				.collect(Collectors.toSet());
		Map<String, String> nameMap = FahEntityMetaHelper.batchGetFactorNameMap(asstFactorNums);
		for (VchTplAsstDimFactorSource factorSrc : vchTempAsst.getAsstFactors()) {
			DynamicObject newRow = new DynamicObject(asstFactorEntryProp.getDynamicCollectionItemPropertyType());
			newRow.set("ffactorkey_assttype", factorSrc.getDataType());
			newRow.set("ffactorkey_asst", factorSrc.getFactorKey());
			newRow.set("ffactorname_asst", nameMap.get(factorSrc.getFactorKey()));
			newRow.set("ffactorsource_asst", factorSrc.getSourceFieldKey());
			newRow.set("expdescentity", factorSrc.getEntityExp());
			if (StringUtils.isEmpty(factorSrc.getEntityExpDesc())) {
				String expDesc = BuildTree.tranExpression(factorSrc.getEntityExp(), this.getMainEntityType());
				newRow.set("expvalentity", expDesc);
			} else {
				newRow.set("expvalentity", factorSrc.getEntityExpDesc());
			}
			this.getModel().createNewEntryRow("asstfactorentity", newRow);
		}

		EntryProp flexMappingEntryProp = (EntryProp)this.getModel().getDataEntityType()
				.getProperty("flexmappingentry");
		// Flex mapping rows are restored as stored, rebuilding only an empty expression
		// description.
		for (VchSingleFlexMapping singleData : vchMainTempAsst.getFlexMappingItem().getDataCol()) {
			DynamicObject newRow = new DynamicObject(flexMappingEntryProp.getDynamicCollectionItemPropertyType());
			newRow.set("mappingtype", singleData.getMappingType());
			newRow.set("ismustinput", singleData.isIsmustInput());
			newRow.set("mappingexp", singleData.getMappingexp());
			if (StringUtils.isEmpty(singleData.getMappingexpstr())) {
				String expDesc = BuildTree.tranExpression(singleData.getMappingexp(), this.getMainEntityType());
				newRow.set("mappingexpstr", expDesc);
			} else {
				newRow.set("mappingexpstr", singleData.getMappingexpstr());
			}
			newRow.set("sourcefield", singleData.getSourceField());
			newRow.set("mappingname", singleData.getMappingName());
			this.getModel().createNewEntryRow("flexmappingentry", newRow);
		}

		// Runs after all three grids are filled, so it sees the restored rows.
		searchFlexComboItem();

	}

	private MainEntityType getMainEntityType() {
		// When isevent is true, sourcebill must be a numeric id, since Long.valueOf parses it;
		// otherwise it is used as an entity number. The isevent parameter must be present, because
		// unboxing a null Boolean throws.
		String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
		boolean isevent = (Boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
		MainEntityType mainType;
		if (isevent) {
			mainType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
		} else {
			mainType = EntityMetadataCache.getDataEntityType(sourceBill);
		}
		return mainType;
	}

}
