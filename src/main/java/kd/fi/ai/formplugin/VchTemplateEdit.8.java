package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.BuildTree;

/**
 * 
 * 凭证模板界面
 *
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {
	private Log logger = LogFactory.getLog(VchTemplateEdit.class);
	
	/**
	 * 凭证扩展字段的信息
	 */
	private Map<String, List<VchTplField>> extFieldMap;

	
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
	
}
