package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.VchtemplateGetDataUtil;

/**
 * Form plugin for editing voucher templates; preSetVoucherInfo fills a whole entry row with
 * default account, summary, due date, cash flow, currency, rate and amount settings.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    private Log logger = LogFactory.getLog(VchTemplateEdit.class);
    /**
     * Held false only while preSetVoucherInfo blanks the rate fields for an unsupported rate type,
     * then set back to true.
     */
    private Boolean IsPropertyChanged = Boolean.TRUE;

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

}
