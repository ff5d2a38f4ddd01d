/*
 * Edits three cash-flow settings: the cash flow item, the supplementary item and the item
 * auxiliary group. Each setting is kept as a pair of fields, a display text field named by its key
 * and a Base64 payload field named key plus "data". On creation it decodes the caller's
 * cashFlowValueSetDatas map and fills both fields for each key present. Clicking a display field
 * opens its detail dialog with the current payload, and the close callback writes the description
 * and payload back under the same key, while clearing a display field clears its payload. btnok
 * returns a Base64 array of the payload map, or null, plus a status text, and btnclose closes
 * without returning data.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.dao.event.FahEventRuleDao;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;

public class FahCashFlowSet extends AbstractFormPlugin {
	private static final String BTN_OK = "btnok";
	private static final String BTN_CLOSE = "btnclose";
	/**
	 * Turns a display key into its payload field, for example cashflowitem into cashflowitemdata.
	 */
	private static final String FIELD_SUFFIX = "data";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("cashflowitem", "cashflowsupitem", "cashflowitemassgrp", BTN_OK, BTN_CLOSE);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel dataModel = getModel();
		Map<String, DynamicExtractFieldValueSetData> valueSetMap = (Map<String, DynamicExtractFieldValueSetData>) SerializationUtils
				.deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("cashFlowValueSetDatas"));
		// Map keys match the display field keys, and a missing key leaves both of its fields
		// empty.
		DynamicExtractFieldValueSetData cashFlowItem = valueSetMap.get("cashflowitem");
		DynamicExtractFieldValueSetData cashFlowSupItem = valueSetMap.get("cashflowsupitem");
		DynamicExtractFieldValueSetData cashFlowItemAssgrp = valueSetMap.get("cashflowitemassgrp");
		if (cashFlowItem != null) {
			setFieldData(cashFlowItem, "cashflowitem");
		}
		if (cashFlowSupItem != null) {
			setFieldData(cashFlowSupItem, "cashflowsupitem");
		}
		if (cashFlowItemAssgrp != null) {
			setFieldData(cashFlowItemAssgrp, "cashflowitemassgrp");
		}
		// Resets the dirty flag so the values just loaded do not count as user changes.
		dataModel.setDataChanged(false);
	}

	private void setFieldData(DynamicExtractFieldValueSetData cashFlowItem, String displayField) {
		// Only the first value set decides the display text, while the whole object is stored as
		// the payload.
		DynamicExtractFieldValueSet valueSet = cashFlowItem.getFieldValueSetList().get(0);
		getModel().setValue(displayField + FIELD_SUFFIX, SerializationUtils.serializeToBase64(cashFlowItem));
		// The auxiliary group gets only a fixed "set" label, not a resolved name.
		if ("cashflowitemassgrp".equals(displayField)) {
			getModel().setValue(displayField,
					ResManager.loadKDString("已设置", "FahCashFlowSet_0", "fi-ai-formplugin"));
			return;
		}
		// Display text depends on the extract type: source field gives the field's long name from
		// the billType metadata, mapping gives the value-mapping group name, and reference field
		// gives a prefix plus the field name. Other types leave the display empty while the
		// payload is still stored.
		if (ExtractTypeEnum.SOURCE_FIELD == valueSet.getGetValueType()) {
			// 这里找下字段的多语
			MainEntityType mainEntityType = (MainEntityType) EntityMetadataCache
					.getDataEntityType((String) getView().getFormShowParameter().getCustomParam("billType"));
			getModel().setValue(displayField,
					FahAcctRuleUtils.getFieldLongName(valueSet.getTextValue(), mainEntityType));
		} else if (ExtractTypeEnum.MAPPING == valueSet.getGetValueType()) {// 值映射
			Long mappingGroupId = valueSet.getMappingGroupId();
			DynamicObject obj = QueryServiceHelper.queryOne("fah_valmap_type_group", "name",
					new QFilter("id", QCP.equals, mappingGroupId).toArray());
			// If no mapping group matches the id, no display text is set.
			if (null != obj) {
				getModel().setValue(displayField, obj.getString("name"));
			}
		} else if (ExtractTypeEnum.REFERENCE_FIELD == valueSet.getGetValueType()
				&& StringUtils.isNotBlank(valueSet.getTextValue())) {
			// 引用字段
			long referenceFieldId = Long.parseLong(valueSet.getTextValue());
			// The id parsed from textValue must be numeric, or Long.parseLong throws
			// NumberFormatException.
			EvtReferenceFieldDto referenceFieldDto = FahEventRuleDao.queryReferenceFieldById(referenceFieldId);
			if (null != referenceFieldDto) {
				String captionPrefix = "";
				// Event line id 0 gets the basic-information caption as prefix; any other line
				// gets the rule line name from dyn_param, for example "Line1.amount".
				if (referenceFieldDto.getEvtLineId() == 0) {
					captionPrefix = ResManager.loadKDString("基本信息", "FahDynFieldValSetDetailEdit_5",
							"fi-ai-formplugin");
				} else {
					String customParam = (String) getView().getFormShowParameter().getCustomParam("dyn_param");
					if (null != customParam) {
						Map<String, Object> param = (Map<String, Object>) SerializationUtils
								.deSerializeFromBase64(customParam);
						String ruleLineName = (String) param.get("EVT_RULE_LINE_NAME");
						captionPrefix = null != ruleLineName ? ruleLineName : "";
					}
				}
				// When dyn_param is missing or lacks EVT_RULE_LINE_NAME, the text starts with a
				// bare dot.
				getModel().setValue(displayField, captionPrefix + "." + referenceFieldDto.getFieldName());
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		DynamicExtractFieldValueSetData dataModel;
		switch (key) {
		case "cashflowitem":
		case "cashflowsupitem":
			// sourcePageId is cast straight to Long, so the caller must pass it as a Long.
			Long id = (Long) getView().getFormShowParameter().getCustomParam("sourcePageId");
			String sourceBill = (String) getView().getFormShowParameter().getCustomParam("sourceBill");
			String entryNumber = (String) getView().getFormShowParameter().getCustomParam("entryNumber");
			// An existing payload is reopened with the current display text as its show name, and
			// with no payload, null is passed.
			String dataModelStr = (String) getModel().getValue(key + FIELD_SUFFIX);
			dataModel = null;
			if (StringUtils.isNotBlank(dataModelStr)) {
				dataModel = (DynamicExtractFieldValueSetData) SerializationUtils.deSerializeFromBase64(dataModelStr);
				dataModel.getFieldValueSetList().get(0).setShowName((String) getModel().getValue(key));
			}
			EventRuleUtils.showDynamicExtractFieldForm(getView(), id, this, "fah_cashflowitem_set", key, sourceBill,
					entryNumber, dataModel);
			break;
		case "cashflowitemassgrp":
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("fah_asstact_set");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// Using the field key as the action id lets closedCallBack route the result to the
			// matching payload field.
			showParameter.setCloseCallBack(new CloseCallBack(this, "cashflowitemassgrp"));
			// 传递参数
			showParameter.setCustomParam("sourceBill", getView().getFormShowParameter().getCustomParam("sourceBill"));
			showParameter.setCustomParam("sourcePageField", "cashflowitemassgrp");
			showParameter.setCustomParam("sourcePageId",
					getView().getFormShowParameter().getCustomParam("sourcePageId"));
			showParameter.setCustomParam("entryNumber",
					getView().getFormShowParameter().getCustomParam("entryNumber"));
			showParameter.setCustomParam("dyn_param", getView().getFormShowParameter().getCustomParam("dyn_param"));
			Object data = getModel().getValue("cashflowitemassgrpdata");
			// An existing payload is passed as SOURCE_MODEL, and a blank one is not passed.
			if (StringUtils.isNotBlank(data)) {
				showParameter.setCustomParam("SOURCE_MODEL", data);
			}
			// 单据类型编码
			showParameter.setCustomParam("billType", getView().getFormShowParameter().getCustomParam("billType"));
			getView().showForm(showParameter);
			break;
		case BTN_OK:
			Object[] returnDate = null;
			// When all three display fields are blank, the payload slot is null and the status
			// reads "not set". Otherwise the map holds all three payloads, some of which may be
			// empty strings cleared by propertyChanged.
			if (StringUtils.isBlank(getModel().getValue("cashflowitem"))
					&& StringUtils.isBlank(getModel().getValue("cashflowsupitem"))
					&& StringUtils.isBlank(getModel().getValue("cashflowitemassgrp"))) {
				returnDate = new Object[] { null,
						ResManager.loadKDString("未设置", "FahCashFlowSet_1", "fi-ai-formplugin") };
			} else {
				Map<String, String> returnMap = new HashMap<>(3);
				returnMap.put("cashflowitem", (String) getModel().getValue("cashflowitemdata"));
				returnMap.put("cashflowsupitem", (String) getModel().getValue("cashflowsupitemdata"));
				returnMap.put("cashflowitemassgrp", (String) getModel().getValue("cashflowitemassgrpdata"));
				returnDate = new Object[] { returnMap,
						ResManager.loadKDString("已设置", "FahCashFlowSet_0", "fi-ai-formplugin") };
			}
			// The result is [payload map or null, status text], serialized to Base64 as one
			// string.
			getView().returnDataToParent(SerializationUtils.serializeToBase64(returnDate));
			getView().close();
			break;
		case BTN_CLOSE:
			// Closes without returnDataToParent, so the parent gets no data.
			getView().close();
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first entry of the change set is inspected.
		Object newValue = e.getChangeSet()[0].getNewValue();
		// Clearing a display field also clears its payload, so btnok cannot return a setting that
		// is no longer shown. Non-blank changes leave the payload as it is.
		if (StringUtils.isBlank(newValue)) {
			String name = e.getProperty().getName();
			if ("cashflowitem".equals(name) || "cashflowsupitem".equals(name)
					|| "cashflowitemassgrp".equals(name)) {
				getModel().setValue(name + FIELD_SUFFIX, "");
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		Object returnData = evt.getReturnData();
		// A null return from the dialog changes nothing.
		if (returnData == null) {
			return;
		}
		String actionId = evt.getActionId();
		// The action id doubles as the display field key, so dynFldDesc is written to that field.
		getModel().setValue(evt.getActionId(), ((Map<String, String>) returnData).get("dynFldDesc"));
		String data = ((Map<String, String>) returnData).get("dynFldVal");
		// Each known action id stores dynFldVal in its key-plus-data payload field, and an unknown
		// id stores nothing.
		switch (actionId) {
		case "cashflowitem":
			getModel().setValue("cashflowitemdata", data);
			break;
		case "cashflowsupitem":
			getModel().setValue("cashflowsupitemdata", data);
			break;
		case "cashflowitemassgrp":
			getModel().setValue("cashflowitemassgrpdata", data);
			break;
		default:
		}
	}

}
