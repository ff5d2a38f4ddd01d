/*
 * Lets the user choose how a voucher field gets its value: by a value-set type (constant, custom
 * or common), plus either a basedata record or an option from a combo. The caller passes the
 * custom parameters fieldkey, fieldsettype, fieldvalue and datatype. fieldkey decides which
 * value-set types are offered, and together with the chosen type it decides which options fill the
 * select combo. OK returns a map with valueSetType, value and displayName. Changing the type
 * clears both value fields and rebuilds the options.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.event.VchValueSetFieldEnum;
import kd.fi.v2.fah.constant.enums.event.VchValueSetSelectEnum;
import kd.fi.v2.fah.constant.enums.event.VchValueSetTypeEnum;

public class FahVchFieldResetEdit extends AbstractFormPlugin {

    private static final String Key_btnOK = "btnok";
    private static final String Key_btnCancel = "btncancel";
    private static final String VALUE_SET_TYPE = "valuesettype";
    private static final String BASEDATA = "basedata";
    private static final String SELECT_VALUE = "selectvalue";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(Key_btnOK, Key_btnCancel);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The type combo must be filled first, because updateValueSelectCombo reads VALUE_SET_TYPE
        // from the model to pick its options.
        updateValueSetType();

        updateValueSelectCombo();

        // The saved value is filled in last, after the type has been set; that setting goes
        // through propertyChanged, which clears BASEDATA and SELECT_VALUE, so an earlier fill
        // would be lost.
        String fieldSetType = (String) this.getView().getFormShowParameter().getCustomParam("fieldsettype");
        if (StringUtils.isNotEmpty(fieldSetType)) {
            String fieldValue = (String) this.getView().getFormShowParameter().getCustomParam("fieldvalue");
            if (StringUtils.isNotEmpty(fieldValue)) {
                String datatype = (String) this.getView().getFormShowParameter().getCustomParam("datatype");
                // A constant type with BaseProp data treats the value as a basedata id and parses
                // it as a long, which throws on non-numeric text; every other case puts the value
                // into the select combo as a code.
                if (VchValueSetTypeEnum.CONSTANT.getCode().equals(fieldSetType)
                        && String.valueOf(DataValueTypeEnum.BaseProp.getCode()).equals(datatype)) {
                    getModel().setValue(BASEDATA, Long.parseLong(fieldValue));
                } else {
                    getModel().setValue(SELECT_VALUE, fieldValue);
                }
            }
        }
    }

    private void updateValueSetType() {
        String fieldKey = (String) this.getView().getFormShowParameter().getCustomParam("fieldkey");
        if (StringUtils.isNotEmpty(fieldKey)) {
            VchValueSetFieldEnum fieldEnum = VchValueSetFieldEnum.getEnum(fieldKey);
            if (null != fieldEnum) {
                List<VchValueSetTypeEnum> valueSetTypes = null;
                switch (fieldEnum) {
                    // Only CREATOR offers CONSTANT, and it also sets itemclasstype to bos_user for
                    // the basedata field used by that option.
                    case CREATOR:
                        valueSetTypes = Arrays.asList(VchValueSetTypeEnum.CONSTANT, VchValueSetTypeEnum.COMMON);
                        getModel().setValue("itemclasstype", "bos_user");
                        break;
                    case ATTACHMENT:
                        valueSetTypes = Arrays.asList(VchValueSetTypeEnum.CUSTOM, VchValueSetTypeEnum.COMMON);
                        break;
                    case BOOKDATE:
                    case BIZDATE:
                        valueSetTypes = Arrays.asList(VchValueSetTypeEnum.CUSTOM, VchValueSetTypeEnum.COMMON);
                        break;
                    // Any other field key leaves the list null, so the combo ends up empty and no
                    // type is preselected.
                    default:
                        break;
                }
                updateValueSetTypeCombo(valueSetTypes);
            }
        }
    }

    private void updateValueSetTypeCombo(List<VchValueSetTypeEnum> valueSetTypes) {
        List<ComboItem> items = new ArrayList<>(4);
        if (null != valueSetTypes && !valueSetTypes.isEmpty()) {
            for (VchValueSetTypeEnum typeEnum : valueSetTypes) {
                ComboItem item = new ComboItem();
                item.setValue(typeEnum.getCode());
                item.setCaption(new LocaleString(typeEnum.getName()));
                items.add(item);
            }
        }
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl(VALUE_SET_TYPE);
        comboEdit.setComboItems(items);
        // The default is the caller's fieldsettype if one was given, otherwise the first offered
        // item; the caller's value is not checked against the offered items.
        if (!items.isEmpty()) {
            String fieldSetType = (String) this.getView().getFormShowParameter().getCustomParam("fieldsettype");
            if (StringUtils.isNotEmpty(fieldSetType)) {
                getModel().setValue(VALUE_SET_TYPE, fieldSetType);
            } else {
                getModel().setValue(VALUE_SET_TYPE, items.get(0).getValue());
            }
        }
    }

    private void updateValueSelectCombo() {
        String fieldKey = (String) this.getView().getFormShowParameter().getCustomParam("fieldkey");
        String valueSetType = (String) getModel().getValue(VALUE_SET_TYPE);
        List<VchValueSetSelectEnum> selectEnums = null;
        // When fieldkey or the value-set type is missing, the select combo keeps its current
        // items.
        if (StringUtils.isNotEmpty(fieldKey)
                && StringUtils.isNotEmpty(valueSetType)) {
            VchValueSetTypeEnum setTypeEnum = VchValueSetTypeEnum.getEnum(valueSetType);
            if (null != setTypeEnum) {
                // CUSTOM options depend on the field: attachment uses group "2" and both date
                // fields use group "1". COMMON uses group "3" for every field key.
                if (VchValueSetTypeEnum.CUSTOM == setTypeEnum) {
                    VchValueSetFieldEnum fieldEnum = VchValueSetFieldEnum.getEnum(fieldKey);
                    if (null != fieldEnum) {
                        switch (fieldEnum) {
                            case ATTACHMENT:
                                selectEnums = VchValueSetSelectEnum.getEnumByType("2");
                                break;
                            case BOOKDATE:
                            case BIZDATE:
                                selectEnums = VchValueSetSelectEnum.getEnumByType("1");
                                break;
                            default:
                                break;
                        }
                    }
                } else if (VchValueSetTypeEnum.COMMON == setTypeEnum) {
                    selectEnums = VchValueSetSelectEnum.getEnumByType("3");
                }
            }
            // If no group applies, the combo is set to an empty list.
            List<ComboItem> items = new ArrayList<>();
            if (null != selectEnums && !selectEnums.isEmpty()) {
                for (VchValueSetSelectEnum typeEnum : selectEnums) {
                    ComboItem item = new ComboItem();
                    item.setValue(typeEnum.getCode());
                    item.setCaption(new LocaleString(typeEnum.getName()));
                    items.add(item);
                }
            }
            ComboEdit comboEdit = (ComboEdit) this.getView().getControl(SELECT_VALUE);
            comboEdit.setComboItems(items);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        switch (ctlSource.getKey()) {
            case Key_btnOK:
                String valueSetType = (String)this.getModel().getValue(VALUE_SET_TYPE);
                if (StringUtils.isEmpty(valueSetType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择取值方式。",
                            "FahVchFieldResetEdit_0",
                            "fi-ai-formplugin"));
                    return;
                }
                String setValue = null;
                String displayName = null;
                // For CONSTANT the result is the basedata record's id and name. For CUSTOM or
                // COMMON it is the combo code and the matching enum name, and displayName stays
                // null if no enum matches the code.
                if (VchValueSetTypeEnum.CONSTANT.getCode().equals(valueSetType)) {
                    DynamicObject baseData = (DynamicObject)this.getModel().getValue(BASEDATA);
                    if (null != baseData) {
                        setValue = baseData.getString("id");
                        displayName = baseData.getString("name");
                    }
                } else if (VchValueSetTypeEnum.CUSTOM.getCode().equals(valueSetType)
                || VchValueSetTypeEnum.COMMON.getCode().equals(valueSetType)) {
                    setValue = (String)this.getModel().getValue(SELECT_VALUE);
                    VchValueSetSelectEnum selectEnum = VchValueSetSelectEnum.getEnum(setValue);
                    if (null != selectEnum) {
                        displayName = selectEnum.getName();
                    }
                }
                // An empty value stops the return, including the case of a constant type with no
                // record chosen.
                if (StringUtils.isEmpty(setValue)) {
                    this.getView().showTipNotification(ResManager.loadKDString("取值设置不能为空。",
                            "FahVchFieldResetEdit_1",
                            "fi-ai-formplugin"));
                    return;
                }
                // The parent reads the valueSetType, value and displayName keys from this map.
                Map<String, Object> result = new HashMap<>(3);
                result.put("valueSetType", valueSetType);
                result.put("value", setValue);
                result.put("displayName", displayName);
                this.getView().returnDataToParent(result);
                this.getView().close();
                break;
            case Key_btnCancel:
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (VALUE_SET_TYPE.equals(propertyName)) {
            // Switching type clears both value fields, so a value chosen under the old type cannot
            // be returned with the new one.
            getModel().setValue(BASEDATA, null);
            getModel().setValue(SELECT_VALUE, null);

            updateValueSelectCombo();
        }
    }

}
