/*
 * Runs a dialog that edits a voucher template's measure unit setting, either a fixed unit ("fix")
 * or a unit field taken from the source bill ("bill"). afterCreateNewData first fills the source
 * field combo from the bill or event metadata and caches its captions. It then loads any
 * VchTplMeasureUnit JSON passed in the custom parameters into the model. setVchCashflow and
 * propertyChanged show the fix panel or the mapping panel by source type. On OK, getVchMeasureUnit
 * builds the result from the model, and EntityFieldUtil.validateDiffEntry decides whether it is
 * returned to the parent as JSON.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplMeasureUnit;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.EntityFieldUtil;

public class MeasureUnitEdit extends AbstractFormPlugin {

	private static final String Field_SourceType = "sourcetype";
	private static final String Field_SourceField = "sourcefield";
	private static final String Field_Const = "measureunit";
	/**
	 * Exactly one of these two panels is visible at a time: the fix panel for "fix" and the
	 * mapping panel for every other source type.
	 */
	private static final String MappingPanel = "mappingpanel";
	private static final String FixPanel = "fixpanel";

	public static final String MeasureUnitEditFormID = "ai_vchmeasureunit";

	/**
	 * Custom parameter key under which the opener passes the current setting as JSON.
	 */
	public static final String CacheKey_VchMeasureUnitJson = "vchmeasureunitset";
	private static final String Key_btnOK = "btnok";
	private static final String Key_btnCancel = "btncancel";
	/**
	 * Page cache key for a JSON map from field selector to caption, written by fillUnitFieldItems
	 * and read by getVchMeasureUnit.
	 */
	private static final String Cache_SourceFieldComboMap = "sourceComboList";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The combo must be filled before the saved setting is applied, so the saved sourcefield
		// replaces the first-item default chosen there.
		initSourceFieldCombo();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		final String measureUnitJson = (String) customParams.get(CacheKey_VchMeasureUnitJson);

		if (StringUtils.isNotBlank(measureUnitJson)) {
			VchTplMeasureUnit cashflow = SerializationUtils.fromJsonString(measureUnitJson, VchTplMeasureUnit.class);
			setVchCashflow(cashflow);
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[] { FixPanel });
			this.getView().setVisible(Boolean.FALSE, new String[] { MappingPanel });
		}
	}

	private void setVchCashflow(VchTplMeasureUnit cashflow) {
		final IDataModel model = this.getModel();

		// A null source type is treated as "fix" both here and for panel visibility.
		model.setValue(Field_SourceType, cashflow.getSourcetype() == null ? "fix" : cashflow.getSourcetype());

		if (cashflow.getSourcetype() == null || "fix".equalsIgnoreCase(cashflow.getSourcetype())) {
			this.getView().setVisible(Boolean.TRUE, new String[] { FixPanel });
			this.getView().setVisible(Boolean.FALSE, new String[] { MappingPanel });
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[] { MappingPanel });
			this.getView().setVisible(Boolean.FALSE, new String[] { FixPanel });
		}

		// The saved constid and sourcefield are written after the panels are set; sourcefield
		// overrides the default picked in fillUnitFieldItems.
		model.setValue(Field_Const, Long.valueOf(cashflow.getConstid()));
		model.setValue(Field_SourceField, cashflow.getSourcefield());
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
			final VchTplMeasureUnit cashflow = this.getVchMeasureUnit();

			// The button key, bill entity number and cached form value are all passed with the
			// built setting to validateDiffEntry.
			final String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");

			final String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
			String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(getView());

			VchReturnData returnData = EntityFieldUtil.validateDiffEntry(cashflow, currentFormId, entitynumber, cacheValue);
			// On success the whole VchReturnData is returned as JSON and the dialog closes. On
			// failure with a message a tip is shown and the dialog stays open; on failure with an
			// empty message nothing visible happens.
			if (returnData.isStatus()) {
				getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
				getView().close();
			} else if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
				getView().showTipNotification(returnData.getMessage());
			}
		} else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
			this.getView().close();
		}
	}

	private VchTplMeasureUnit getVchMeasureUnit() {
		final VchTplMeasureUnit measureUnit = new VchTplMeasureUnit();
		final IDataModel model = this.getModel();
		// toString is called without a null check, so sourcetype must hold a value when OK is
		// clicked.
		String sourceType = model.getValue("sourcetype").toString();

		measureUnit.setSourcetype(sourceType);
		DynamicObject constcf = (DynamicObject) model.getValue("measureunit");

		// constid is set whenever a unit is chosen, whatever the source type; only "fix" derives
		// the description from it, as "number name".
		if (constcf != null) {
			measureUnit.setConstid(constcf.getLong("id"));
			if ("fix".equalsIgnoreCase(sourceType)) {
				measureUnit.setDescription(constcf.getString("number") + " " + constcf.getString("name"));
			}
		}

		if (model.getValue("sourcefield") != null) {
			measureUnit.setSourcefield(model.getValue("sourcefield").toString());
			// For "bill" the description is the caption cached for the chosen selector, e.g.
			// "Entry.Unit"; without the cache entry it stays unset.
			if ("bill".equalsIgnoreCase(sourceType)) {
				String combosStr = this.getPageCache().get(Cache_SourceFieldComboMap);
				if (StringUtils.isNotEmpty(combosStr)) {
					@SuppressWarnings("unchecked")
					Map<String, String> comboMap = (Map<String, String>) SerializationUtils.fromJsonString(combosStr,
							Map.class);
					if (comboMap != null) {
						measureUnit.setDescription(comboMap.get(model.getValue("sourcefield").toString()));
					}
				}
			}
		}

		return measureUnit;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { Key_btnOK, Key_btnCancel });
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty prop = e.getProperty();
		ChangeData[] change = e.getChangeSet();

		if (prop.getName().equals(Field_SourceType)) {
			// Only the first entry of the change set decides which panel is shown.
			if ("fix".equalsIgnoreCase(change[0].getNewValue().toString())) {
				this.getView().setVisible(Boolean.TRUE, new String[] { FixPanel });
				this.getView().setVisible(Boolean.FALSE, new String[] { MappingPanel });
			} else {
				this.getView().setVisible(Boolean.TRUE, new String[] { MappingPanel });
				this.getView().setVisible(Boolean.FALSE, new String[] { FixPanel });
			}
		}
	}

	private void initSourceFieldCombo() {
		final FormShowParameter params = this.getView().getFormShowParameter();
		final String sourceBill = (String) params.getCustomParam("billEntityNumber");
		// "isevent" must be passed as a Boolean. When true, billEntityNumber is parsed as a
		// numeric id for AiEventMetaUtil; otherwise it is looked up as an entity number in the
		// metadata cache.
		boolean isevent = ((Boolean) params.getCustomParam("isevent")).booleanValue();

		MainEntityType srcMainEntityType = null;

		if (isevent) {
			srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
		} else {
			srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
		}

		fillUnitFieldItems(srcMainEntityType);
	}

	private void fillUnitFieldItems(MainEntityType srcMainEntityType) {
		List<ComboItem> items = new ArrayList<>();
		final String currLCId = Lang.get().toString();
		// With no entity type the combo is cleared, the caption cache is not written, and no
		// default is selected.
		if (srcMainEntityType != null) {
			List<BasedataProp> unitProps = new ArrayList<>();

			searchUnitProps(srcMainEntityType, unitProps);

			Map<String, String> sourceComboList = new HashMap<>(unitProps.size());
			for (BasedataProp rateProp : unitProps) {
				ComboItem item = new ComboItem();
				final String value = getFieldSelector(rateProp);
				item.setValue(value);
				final String caption = buildPropCaption(rateProp);
				item.setCaption(new LocaleString(currLCId, caption));
				items.add(item);
				// The combo value and the cache key are the same field selector, so
				// getVchMeasureUnit can map a selected value back to its caption.
				sourceComboList.put(value, caption);
			}
			getPageCache().put(Cache_SourceFieldComboMap, SerializationUtils.toJsonString(sourceComboList));
		}
		ComboEdit fieldEditor = (ComboEdit) this.getView().getControl(Field_SourceField);
		fieldEditor.setComboItems(items);

		// The first unit field becomes the default selection.
		if (items.size() > 0) {
			this.getModel().setValue(Field_SourceField, items.get(0).getValue());
		}
	}

	// 查找单位属性
	private void searchUnitProps(IDataEntityType entityType, List<BasedataProp> unitProps) {
		for (IDataEntityProperty prop : entityType.getProperties()) {
			if (prop instanceof EntryProp) {
				searchUnitProps(((EntryProp) prop).getItemType(), unitProps);
			}
			// 单位字段和计量单位基础资料字段都取出来
			else if (prop instanceof UnitProp && StringUtils.isNotBlank(prop.getAlias())) {
				// Any UnitProp with an alias is accepted, while other basedata fields qualify only
				// when they reference bd_measureunits.
				unitProps.add((UnitProp) prop);
			} else if (prop instanceof BasedataProp && StringUtils.isNotBlank(prop.getAlias())) {
				BasedataProp bdProp = (BasedataProp) prop;
				if ("bd_measureunits".equals(bdProp.getBaseEntityId())) {
					unitProps.add(bdProp);
				}
			}
		}
	}

	private String buildPropCaption(DynamicProperty prop) {
		// The caption is "parent.field": the parent's display name, or a fallback resource string,
		// then the field's display name or, failing that, its selector.
		EntityType parentType = (EntityType) prop.getParent();
		String parentName = ResManager.loadKDString("单据体", "MeasureUnitEdit_0", "fi-ai-formplugin");
		if (parentType.getDisplayName() != null)
			parentName = parentType.getDisplayName().toString();
		String propName;
		if (prop.getDisplayName() != null)
			propName = prop.getDisplayName().toString();
		else
			propName = getFieldSelector(prop);
		String caption = String.format("%s.%s", new Object[] { parentName, propName });
		return caption;
	}

	// 字段选择器
	private String getFieldSelector(DynamicProperty rateProp) {
		// The name is prefixed only when the property has exactly three ancestors. A property
		// "unit" under a parent named s and a grandparent named e gives "e.s.unit"; every other
		// depth returns the bare name.
		String selector = rateProp.getName();
		if ((rateProp.getParent() != null) && (rateProp.getParent().getParent() != null)
				&& (rateProp.getParent().getParent().getParent() != null)
				&& (rateProp.getParent().getParent().getParent().getParent() == null)) {
			selector = rateProp.getParent().getParent().getName() + "." + rateProp.getParent().getName() + "."
					+ selector;
		}
		return selector;
	}

}
