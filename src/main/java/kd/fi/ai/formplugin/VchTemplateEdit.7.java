package kd.fi.ai.formplugin;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplComAssist;
import kd.fi.ai.VchTplDcs;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.VchTplMeasureUnit;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.VchtemplateGetDataUtil;

/**
 * Form plugin for editing voucher templates. It turns the rows of the business-group entry and the
 * voucher entry into VchTplBizGroup and VchTplEntry objects.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    // 凭证模板字段扩展的字段key。
    private Set<String> extTplEntryFieldKey;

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
}
