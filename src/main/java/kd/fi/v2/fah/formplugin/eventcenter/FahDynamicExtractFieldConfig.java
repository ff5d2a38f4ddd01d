/*
 * Drives the editor for a dynamic extract field. The user picks a source page, then a source field
 * from a list built from that page's entity metadata, then fills argument rows, the enabled
 * extraction modes and, optionally, custom rule rows. Choosing a page runs initComboList, which
 * stores the field combo items and a field-to-data-type map in the page cache as Base64 strings.
 * Picking the source field or an argument field later reads those entries back to fill the name,
 * number and data type, so the page must already be chosen in this session for the cache to be
 * filled.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.event.FahEventRuleCfgDAO;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;

public class FahDynamicExtractFieldConfig extends AbstractFormPlugin {

    private static final String FIELD_DATATYPE_MAP = "FIELD_DATATYPE_MAP";
    private static final String COMBO_ITEMS = "COMBO_ITEMS";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three toolbars route to itemClick, and the two controls route to click, where only
        // arg_constant is handled.
        this.addItemClickListeners("tbmain", "tb_cust", "tb_arg");
        this.addClickListeners("arg_constant", "arg_expression");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // enablefunction holds the codes of the enabled modes joined by "|", for example "1|3" for
        // the modes with codes 1 and 3. The custom panel shows only when the CUST_RULE code,
        // compared as a string, is in that set.
        String enablefunction = (String)this.getModel().getValue("enablefunction");
        Boolean flag = Boolean.FALSE;
        if (StringUtils.isNotEmpty(enablefunction)) {
            String[] split = enablefunction.split("\\|");
            Set<String> functionSet = Arrays.stream(split).collect(Collectors.toSet());
            if (functionSet.contains(ObjectConverterFactory.getString(ExtractModeEnum.CUST_RULE.getCode()))) {
                flag = Boolean.TRUE;
            }
        }

        this.getView().setVisible(flag, new String[]{"custpanel"});
        // Both property panels start hidden, and the datatype branch of propertyChanged reveals
        // one of them.
        this.getView().setVisible(Boolean.FALSE, new String[]{"baseprop", "assistprop"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The function rows are rebuilt on every bind, before the edit values are applied, so the
        // func_enable ticks below land on the fresh rows.
        this.initFunctionEntry();
        if (this.isEdit()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"sourcepageid", "sourcefield"});
            // Copying sourcepage into sourcepageid relies on the sourcepageid branch of
            // propertyChanged to rebuild the field list and cache. The arg_field combos and
            // findNameByNumber below read that cache.
            this.getModel().setValue("sourcepageid", this.getModel().getValue("sourcepage"));
            DynamicObjectCollection argentry = (DynamicObjectCollection)this.getModel().getEntryEntity("argentry");
            if (!argentry.isEmpty()) {
                for(int i = 0; i < argentry.size(); ++i) {
                    // Each saved argument row's arg_field combo is given the cached field list, so
                    // its stored value can be shown against those options.
                    ComboEdit comboEdit = (ComboEdit)this.getView().getFlexControl("arg_field", i);
                    List<ComboItem> items = (List)SerializationUtils.deSerializeFromBase64((String)this.getPageCache().get("COMBO_ITEMS"));
                    comboEdit.setComboItems(items);
                }
            }

            String enablefunction = (String)this.getModel().getValue("enablefunction");
            if (!StringUtils.isEmpty(enablefunction)) {
                String[] split = enablefunction.split("\\|");

                // each entry is the row index of an enabled function
                for (String indexStr : split) {
                    this.getModel().setValue("func_enable", true, ObjectConverterFactory.getInteger(indexStr));
                }
            }

            // The name is not taken from saved data here but derived again from the caption of the
            // saved source field.
            this.getModel().setValue("name", this.findNameByNumber((String)this.getModel().getValue("sourcefield")));
        }

    }

    private boolean isEdit() {
        // A record counts as saved only when its id is neither null nor zero.
        return this.getModelID() != null && this.getModelID() != 0L;
    }

    private Long getModelID() {
        return (Long)this.getModel().getValue("id");
    }

    private void initFunctionEntry() {
        // One row is created per ExtractModeEnum value, and each mode's code is used as its row
        // index. Every description lands in a row only if the codes run from zero to the count
        // minus one.
        this.getModel().batchCreateNewEntryRow("funcentry", ExtractModeEnum.values().length);

        for (ExtractModeEnum extractModeEnum : ExtractModeEnum.values()) {
            this.getModel().setValue("func_desc", extractModeEnum.getName().loadKDString(), extractModeEnum.getCode());
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        switch(itemKey) {
            case "arg_delete":
                EntryGrid argentry = (EntryGrid)this.getView().getControl("argentry");
                this.getModel().deleteEntryRows("argentry", argentry.getSelectRows());
                break;
            case "cust_delete":
                EntryGrid custentry = (EntryGrid)this.getView().getControl("custentry");
                this.getModel().deleteEntryRows("custentry", custentry.getSelectRows());
                break;
            case "arg_add":
                // Argument rows need a source page because their field choices come from that
                // page's metadata.
                if (StringUtils.isEmpty(this.getModel().getValue("sourcepage"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择所属页面。", "FahDynamicExtractFieldConfig_1", "fi-ai-formplugin", new Object[0]));
                    return;
                }

                int index = this.getModel().createNewEntryRow("argentry");
                // A new argument row starts with all its value inputs locked. Choosing arg_source
                // in propertyChanged unlocks the one that applies.
                this.getView().setEnable(Boolean.FALSE, index, new String[]{"arg_field", "arg_constant", "arg_expression", "arg_datatype"});
                break;
            case "cust_add":
                int index2 = this.getModel().createNewEntryRow("custentry");
                // Custom rule rows are editable as soon as they are added.
                this.getView().setEnable(Boolean.TRUE, index2, new String[]{"cust_number", "cust_name", "cust_desc"});
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        String key = ctlSource.getKey();
        switch(key) {
            case "arg_constant":
                // Opens the constant-value dialog modally and passes the row's current constant as
                // "value" so it can be edited. closedCallBack matches the "arg_constant" action
                // id.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("fah_constant_value");
                showParameter.setCloseCallBack(new CloseCallBack(this, "arg_constant"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                int index = this.getModel().getEntryCurrentRowIndex("argentry");
                String argConstant = (String)this.getModel().getValue("arg_constant", index);
                if (StringUtils.isNotEmpty(argConstant)) {
                    showParameter.setCustomParam("value", argConstant);
                }

                this.getView().showForm(showParameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("arg_constant".equals(e.getActionId())) {
            // The row is read again when the dialog closes, so the result goes to whichever
            // argument row is current then. A null return leaves the constant unchanged.
            int index = this.getModel().getEntryCurrentRowIndex("argentry");
            if (e.getReturnData() != null) {
                this.getModel().setValue("arg_constant", e.getReturnData(), index);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is read, giving the new value and the row it applies
        // to.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Map fieldDataTypeMap;
        switch(propertyName) {
            case "arg_field":
                fieldDataTypeMap = (Map)SerializationUtils.deSerializeFromBase64((String)this.getPageCache().get("FIELD_DATATYPE_MAP"));
                if (newValue != null) {
                    // The chosen field's data type comes from the cached map, keyed by the field's
                    // combo value.
                    this.getModel().setValue("arg_datatype", ((DataValueTypeEnum)fieldDataTypeMap.get(newValue)).getCode(), rowIndex);
                }
                break;
            case "arg_source":
                // arg_source values are compared with the string form of the ExtractTypeEnum
                // codes. Each choice enables its own input, then locks and clears the other two,
                // so a row holds only one kind of value. For SOURCE_FIELD, fillCheckBoxList first
                // loads the field options into that row's combo.
                if (ObjectConverterFactory.getString(ExtractTypeEnum.SOURCE_FIELD.getCode()).equals(newValue)) {
                    this.fillCheckBoxList(rowIndex);
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"arg_field"});
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"arg_constant", "arg_expression"});
                    this.getModel().setValue("arg_constant", (Object)null, rowIndex);
                    this.getModel().setValue("arg_expression", (Object)null, rowIndex);
                } else if (ObjectConverterFactory.getString(ExtractTypeEnum.CONSTANT_VALUE.getCode()).equals(newValue)) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"arg_constant"});
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"arg_field", "arg_expression"});
                    this.getModel().setValue("arg_field", (Object)null, rowIndex);
                    this.getModel().setValue("arg_expression", (Object)null, rowIndex);
                } else if (ObjectConverterFactory.getString(ExtractTypeEnum.EXPRESSION.getCode()).equals(newValue)) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"arg_expression"});
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"arg_field", "arg_constant"});
                    this.getModel().setValue("arg_constant", (Object)null, rowIndex);
                    this.getModel().setValue("arg_field", (Object)null, rowIndex);
                }
                break;
            case "sourcefield":
                String s = (String)newValue;
                this.getModel().setValue("name", this.findNameByNumber(s));
                String fieldKey = s;
                // A nested field key keeps only the text after the last dot, so "entry.amount"
                // gives "amount". That key becomes the record number and is the key checked for
                // duplicates.
                if (s.contains(".")) {
                    fieldKey = s.substring(s.lastIndexOf(".") + 1, s.length());
                }

                // The duplicate check excludes the current id. A match only warns, and the save
                // still goes ahead and replaces the older record.
                if (FahEventRuleCfgDAO.isExistsSameDynExtFldCfg((Long)this.getModel().getValue("id"), this.getModel().getValue("sourcepage"), fieldKey)) {
                    this.getView().showTipNotification(ResManager.loadKDString("已存在相同【来源界面-来源字段】的配置，保存将覆盖旧记录。", "FahDynamicExtractFieldConfig_2", "fi-ai-formplugin", new Object[0]));
                }

                this.getModel().setValue("number", fieldKey);
                fieldDataTypeMap = (Map)SerializationUtils.deSerializeFromBase64((String)this.getPageCache().get("FIELD_DATATYPE_MAP"));
                // The data type is looked up with the full combo value, not with the trimmed
                // fieldKey.
                this.getModel().setValue("datatype", ((DataValueTypeEnum)fieldDataTypeMap.get(newValue)).getCode(), rowIndex);
                break;
            case "sourcepageid":
                DynamicObject sourcePageDyn = (DynamicObject)newValue;
                if (sourcePageDyn == null) {
                    this.getModel().setValue("sourcepage", (Object)null);
                } else {
                    this.getModel().setValue("sourcepage", sourcePageDyn.getString("number"));
                }

                // Clearing the page leaves the source field list empty. Otherwise initComboList
                // rebuilds the list and refreshes both cache entries.
                List<ComboItem> comboItems = sourcePageDyn == null ? new ArrayList<>() : this.initComboList();
                ComboEdit comboEdit = (ComboEdit)this.getView().getControl("sourcefield");
                comboEdit.setComboItems(comboItems);
                break;
            case "func_enable":
                // The row index is mapped back to a mode through its code. Unticking the custom
                // rule mode hides the panel and deletes every custom rule row.
                if (ExtractModeEnum.CUST_RULE == ExtractModeEnum.getEnumByCode(rowIndex)) {
                    this.getView().setVisible((Boolean)newValue, new String[]{"custpanel"});
                    if (!(Boolean)newValue) {
                        this.getModel().deleteEntryData("custentry");
                    }
                }
                break;
            case "datatype":
                // Data types other than BaseProp and AssistProp leave both panels as they were.
                if (DataValueTypeEnum.BaseProp.getCode() == ObjectConverterFactory.getByte(newValue)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"baseprop"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"assistprop"});
                } else if (DataValueTypeEnum.AssistProp.getCode() == ObjectConverterFactory.getByte(newValue)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"baseprop"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"assistprop"});
                }
                break;
            default:
        }

    }

    /**
     * Searches the cached items one by one for a value equal to number, which must not be null.
     * The matching caption is trimmed after its last dot, so "Entry.Amount" gives "Amount", and
     * null is returned when no item matches.
     */
    private String findNameByNumber(String number) {
        List<ComboItem> items = (List)SerializationUtils.deSerializeFromBase64((String)this.getPageCache().get("COMBO_ITEMS"));

        for (ComboItem item : items) {
            if (number.equals(item.getValue())) {
                String name = item.getCaption().getLocaleValue();
                if (name.contains(".")) {
                    name = name.substring(name.lastIndexOf(".") + 1, name.length());
                }

                return name;
            }
        }

        return null;
    }

    private List<ComboItem> initComboList() {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType((String)this.getModel().getValue("sourcepage"));
        // The empty map is passed for createComboItems to fill alongside the items. Both are
        // serialized to Base64 because the page cache holds strings.
        Map<String, DataValueTypeEnum> fieldDataTypeMap = new HashMap(16);
        List<ComboItem> items = EventRuleUtils.createComboItems(mainEntityType, fieldDataTypeMap, null);
        this.getPageCache().put("FIELD_DATATYPE_MAP", SerializationUtils.serializeToBase64(fieldDataTypeMap));
        this.getPageCache().put("COMBO_ITEMS", SerializationUtils.serializeToBase64(items));
        return items;
    }

    private void fillCheckBoxList(int rowIndex) {
        // Loads the cached field options into the arg_field combo of the given row.
        ComboEdit comboEdit = (ComboEdit)this.getView().getFlexControl("arg_field", rowIndex);
        List<ComboItem> items = (List)SerializationUtils.deSerializeFromBase64((String)this.getPageCache().get("COMBO_ITEMS"));
        comboEdit.setComboItems(items);
    }
}
