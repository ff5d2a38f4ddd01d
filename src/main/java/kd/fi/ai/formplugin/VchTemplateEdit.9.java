package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplCashflowConst;
import kd.fi.ai.VchTplComAssist;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplMeasureUnit;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.VchTplSuppcfitem;
import kd.fi.ai.enums.BuildVchGenType;
import kd.fi.ai.enums.DebitCreditEnum;
import kd.fi.ai.formplugin.dao.FormDesignDao;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.VchtemplateGetDataUtil;

/**
 * <br>
 * <b>凭证模板单据编辑插件</b><br>
 * <br>
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

	private Log logger = LogFactory.getLog(VchTemplateEdit.class);

	private Map<String, List<VchTplField>> extFieldMap;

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

}
