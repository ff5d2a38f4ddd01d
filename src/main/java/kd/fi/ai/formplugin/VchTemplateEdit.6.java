package kd.fi.ai.formplugin;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.VCHEntryOrder;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.LocalCacheHelper;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.DapUtil;

public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack{

    private Set<String> extTplHeadFieldKey;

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
        vchTemplateObj.set("fbizDatedesc",getDateNumber(vchTemplate.getBizDateSet2(),model.getValue("fvoucherdatedesc")));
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

}
