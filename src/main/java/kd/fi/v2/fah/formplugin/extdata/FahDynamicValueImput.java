/*
 * Drives a dialog that collects one value of a given data type and sends it back to the parent
 * form as JSON. The custom parameters fieldtype, isMul, baseprop, assistprop, value and combolist
 * decide which input control stays visible. The chosen control key is stored in the page cache
 * under VISIBLE_CONTROL_KEY, so the later binding, button-check and OK-click events all work on
 * the same control. When isMul and baseprop are set, a multi-select base-data field is added at
 * runtime to the layout in loadCustomControlMetas and to a cloned entity type in getEntityType,
 * and its edit control is built in onGetControl. Base-data and assistant-data inputs open their
 * selection list right after binding, and OK serializes the value, returns it and closes the
 * dialog.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.DisPlayPropEnum;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Also acts as the F7 selection listener for the runtime multi-select field, where it narrows the
 * list by assistant group.
 */
public class FahDynamicValueImput extends AbstractFormPlugin implements BeforeF7SelectListener {


    /**
     * 当前在显示的控件
     */
    private static final String VISIBLE_CONTROL_KEY = "VISIBLE_CONTROL_KEY";
    /**
     * 动态值控件key列表
     */
    private final static String[] controlKey = {
            "textfield", "combofield", "checkboxfield", "integerfield",
            "basedataimport", "assistantfield", "itemclasstypefield",
            "mulbasedataimport", "datefield", "decimalfield"
    };
    /**
     * Keys of the map that click returns for a single base-data or assistant-data selection.
     */
    private static final String DATA_ID = "BASEDATA_ID";
    private static final String DATA_NUMBER = "BASEDATA_NUMBER";
    private static final String DATA_NAME = "BASEDATA_NAME";

    private static final Log logger = LogFactory.getLog(FahDynamicValueImput.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // isMul counts as set for any non-empty string, whatever its text; this uses the same
        // condition as getEntityType, which registers the property this layout item binds to.
        String baseprop = (String) ((FormShowParameter) e.getSource()).getCustomParam("baseprop");
        boolean isMul = !StringUtils.isEmpty((String) ((FormShowParameter) e.getSource()).getCustomParam("isMul"));
        if (isMul && !StringUtils.isEmpty(baseprop)) {
            FlexPanelAp headAp = createDynamicPanel(baseprop);
            Map<String, Object> mapHead = new HashMap<>();
            mapHead.put("id", "flexpanelap");
            // Only the items of the generated panel are kept, under the id flexpanelap, so the new
            // field is merged into the container with that id rather than added as a second panel.
            mapHead.put("items", headAp.createControl().get("items"));
            e.getItems().add(mapHead);
        }
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Supplies the edit control for the field that loadCustomControlMetas adds, binding it to
        // this view and model.
        if (e.getKey().equals("mulbasedataimport")) {
            MulBasedataEdit baseEdit = new MulBasedataEdit();
            baseEdit.setKey("mulbasedataimport");
            baseEdit.setView(this.getView());
            baseEdit.setModel(this.getModel());
            e.setControl(baseEdit);
            // Lets beforeF7Select add the assistant-group filter whenever this field opens its
            // list.
            baseEdit.addBeforeF7SelectListener(this);
        }

    }


    /**
     * Builds layout metadata for a multi-select base-data field keyed mulbasedataimport whose base
     * entity is baseprop; its bottom, top and right margins are fixed here.
     */
    private FlexPanelAp createDynamicPanel(String baseprop) {
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("flexpanelap");
        //动态属性
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId("mulbasedataimport");
        fieldAp.setKey("mulbasedataimport");
        fieldAp.setName(new LocaleString(ResManager.loadKDString("基础资料输入", "FahDynamicValueImput_6", "fi-ai-formplugin", new Object[0])));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("22px");
        margin.setTop("20px");
        margin.setRight("30px");
        style.setMargin(margin);
        fieldAp.setStyle(style);
        // Changes to the field raise update events.
        fieldAp.setFireUpdEvt(true);
        MulBasedataField mulBasedataField = new MulBasedataField();
        mulBasedataField.setId("mulbasedataimport");
        mulBasedataField.setKey("mulbasedataimport");
        mulBasedataField.setBaseEntityId(baseprop);
        fieldAp.setField(mulBasedataField);
        headPanelAp.getItems().add(fieldAp);
        return headPanelAp;
    }

    /**
     * 动态注册字段。
     */
    private void registDynamicProps(MainEntityType newMainType, String baseprop) {
        // 将单据实体的mulbasedatafield 复制一份
        DynamicObjectType dynamicObjectType = ((MulBasedataProp) ((EntryProp) EntityMetadataCache.getDataEntityType("fah_getmulbasedata").getProperty("entryentity")).getDynamicCollectionItemPropertyType().getProperty("mulbasedatafield")).getDynamicCollectionItemPropertyType();
        // The item type is cloned so the edits below do not touch the fah_getmulbasedata type held
        // by the metadata cache.
        DynamicObjectType dynamicObjectTypeNew;
        try {
            dynamicObjectTypeNew = (DynamicObjectType) dynamicObjectType.clone();
        } catch (CloneNotSupportedException e1) {
            // A failed clone aborts building the entity type with an unchecked exception.
            throw new RuntimeException(e1);
        }

        //修改其中的基础资料属性
        BasedataProp basedataProp = (BasedataProp) (dynamicObjectTypeNew.getProperty("fbasedataid"));
        // Points the copied fbasedataid reference at baseprop. It is marked to be ignored by the
        // database, shows number and name, and is not required, so an empty selection is not
        // rejected by the property itself.
        basedataProp.setBaseEntityId(baseprop);
        basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(baseprop));
        basedataProp.setDbIgnore(true);
        basedataProp.setDisplayProp("number,name");
        basedataProp.setNumberProp("number,name");
        basedataProp.setMustInput(false);

        //将新的 mulbasedata属性进行修改。
        MulBasedataProp mulBasedataProp = new MulBasedataProp("mulbasedataimport", dynamicObjectTypeNew);
        // The new collection property reuses the modified item type and is displayed and searched
        // by number and name.
        mulBasedataProp.setBaseEntityId(baseprop);
        mulBasedataProp.setDisplayName(new LocaleString(ResManager.loadKDString("基础资料输入", "FahDynamicValueImput_6", "fi-ai-formplugin", new Object[0])));
        mulBasedataProp.setDisplayProp("number,name");
        mulBasedataProp.setEditSearchProp("number,name");
        mulBasedataProp.setMustInput(false);

        //将新的属性添加到 元数据实体上。
        newMainType.registerCollectionProperty(mulBasedataProp);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // fieldtype must be a decimal byte string, because Byte.parseByte throws
        // NumberFormatException on null or other text.
        DataValueTypeEnum fieldtype = DataValueTypeEnum.getEnum(Byte.valueOf(Byte.parseByte((String) this.getView().getFormShowParameter().getCustomParam("fieldtype"))));
        boolean isMul = !StringUtils.isEmpty((String) this.getView().getFormShowParameter().getCustomParam("isMul"));
        // Hides all other input controls and caches the key of the one that fits the type. For
        // example, Int leaves integerfield and caches "integerfield" for beforeBindData,
        // beforeClick and click.
        switch (fieldtype) {
            case Date:
                this.setVisibleControl("datefield");
                this.getPageCache().put(VISIBLE_CONTROL_KEY, "datefield");
                break; // 日期

            case Int:
                this.setVisibleControl("integerfield");
                this.getPageCache().put(VISIBLE_CONTROL_KEY, "integerfield");
                break; // 整数

            case Decimal:
                this.setVisibleControl("decimalfield");
                this.getPageCache().put(VISIBLE_CONTROL_KEY, "decimalfield");
                break; // 小数

            case String:
                this.setVisibleControl("textfield");
                this.getPageCache().put(VISIBLE_CONTROL_KEY, "textfield");
                break; // 文本

            case Bool:
                this.setVisibleControl("checkboxfield");
                this.getPageCache().put(VISIBLE_CONTROL_KEY, "checkboxfield");
                break; // 布尔

            case Kingdee_BillDropDownList:
                this.setVisibleControl("combofield");
                this.getPageCache().put(VISIBLE_CONTROL_KEY, "combofield");

                // combolist must be a Base64 string of a serialized List of ComboItem; those items
                // become the only options of combofield.
                ComboEdit comboEdit = (ComboEdit) this.getView().getControl("combofield");
                comboEdit.setComboItems(
                        (List<ComboItem>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("combolist")));
                break; // 单选
            // With isMul, the runtime multi-select field is used; otherwise it is the single
            // basedataimport field.
            case BaseProp:
                //判断是否能够多选
                if (isMul) {
                    this.setVisibleControl("mulbasedataimport");
                    this.getPageCache().put(VISIBLE_CONTROL_KEY, "mulbasedataimport");
                } else {
                    this.setVisibleControl("basedataimport");
                    this.getPageCache().put(VISIBLE_CONTROL_KEY, "basedataimport");
                }
                break; // 基础资料
            case AssistProp:
                // assistprop is the assistant group number that filters the selectable items.
                String assistprop = (String) this.getView().getFormShowParameter().getCustomParam("assistprop");
                BasedataEdit assistEdit = (BasedataEdit) this.getView().getControl("assistantfield");
                //判断是否能够多选
                if (isMul) {
                    this.setVisibleControl("mulbasedataimport");
                    this.getPageCache().put(VISIBLE_CONTROL_KEY, "mulbasedataimport");
                } else {
                    // In single mode, an empty assistprop means no control is chosen here and
                    // nothing is cached.
                    if (!StringUtils.isEmpty(assistprop)) {
                        this.setVisibleControl("assistantfield");
                        this.getPageCache().put(VISIBLE_CONTROL_KEY, "assistantfield");
                        // Each time assistantfield opens its list, a filter is added that keeps
                        // only rows whose group.number equals assistprop.
                        assistEdit.addBeforeF7SelectListener(evt -> {
                            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
                            List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
                            QFilter qFilter = new QFilter("group.number", "=", assistprop);
                            qFilters.add(qFilter);
                        });
                    }
                }
                break; // 辅助资料
            default:
                break;
        }
    }


    /**
     * 根据字段类型，动态修订基础资料控件的基础资料类型，并打开选择界面。
     */
    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding so the selection list opens at once for base and assistant types;
        // other types just show their field.
        super.afterBindData(e);
        String baseprop = (String) this.getView().getFormShowParameter().getCustomParam("baseprop");
        String assistprop = (String) this.getView().getFormShowParameter().getCustomParam("assistprop");
        boolean isMul = !StringUtils.isEmpty((String) this.getView().getFormShowParameter().getCustomParam("isMul"));
        DataValueTypeEnum fieldtype = DataValueTypeEnum.getEnum(Byte.valueOf(Byte.parseByte((String) this.getView().getFormShowParameter().getCustomParam("fieldtype"))));
        if (fieldtype == DataValueTypeEnum.BaseProp || fieldtype == DataValueTypeEnum.AssistProp) {
            // The multi-select control is clicked without checking baseprop or assistprop.
            if (isMul) {
                MulBasedataEdit mulBasedataEdit = (MulBasedataEdit) this.getControl("mulbasedataimport");
                mulBasedataEdit.click();
            } else {
                // A non-null baseprop wins over assistprop. The item class type is set to baseprop
                // before basedataimport is clicked, so the list opens for that entity.
                if (baseprop != null) {
                    try {
                        this.dynamicReviseBaseData(baseprop);
                        ((BasedataEdit) this.getView().getControl("basedataimport")).click();
                    } catch (KDBizException e1) {
                        // A business exception raised while revising or opening is shown as a
                        // notification and logged, and the form stays open.
                        this.getView().showErrorNotification(e1.getMessage());
                        logger.error(e1.getMessage());
                    }
                } else if (!StringUtils.isEmpty(assistprop)) {
                    ((BasedataEdit) this.getView().getControl("assistantfield")).click();
                }
            }
        }
    }

    /**
     * 将传入的值回填到当前显示的控件（基础资料、辅助资料除外）
     */
    @Override
    public void beforeBindData(EventObject e) {
        String baseprop = (String) this.getView().getFormShowParameter().getCustomParam("baseprop");
        super.beforeBindData(e);
        DataValueTypeEnum fieldtype = DataValueTypeEnum.getEnum(Byte.valueOf(Byte.parseByte((String) this.getView().getFormShowParameter().getCustomParam("fieldtype"))));

        // Relies on the key that afterCreateNewData cached; no other event sets it.
        String controlKey = this.getPageCache().get(VISIBLE_CONTROL_KEY);
        String value = (String) this.getView().getFormShowParameter().getCustomParam("value");
        // Base and assistant values are not prefilled here; they are picked from the list opened
        // in afterBindData.
        if (!StringUtils.isEmpty(value) && !(fieldtype == DataValueTypeEnum.AssistProp || fieldtype == DataValueTypeEnum.BaseProp)) {
            // For Combo, a value that matches a DisPlayPropEnum name is stored as that enum's
            // number; any other value is stored as given.
            if (fieldtype == DataValueTypeEnum.Combo && DisPlayPropEnum.getEnumByName(value) != null) {
                this.getModel().setValue(controlKey, DisPlayPropEnum.getEnumByName(value).getNumber());
            } else {
                this.getModel().setValue(controlKey, value);
            }
        }
    }

    /**
     * 修订基础资料控件类型
     *
     * @param formId 基础资料标识
     */
    private void dynamicReviseBaseData(String formId) {
        IDataModel model = this.getModel();

        // Replaces the options of itemclasstypefield with one item whose id, value and caption are
        // all formId, so the value set below is a valid option.
        ItemClassTypeEdit selectDimTypeFields = (ItemClassTypeEdit) this.getView().getControl("itemclasstypefield");
        List<ComboItem> propertyItems = new ArrayList<>(1);
        ComboItem comboItem = new ComboItem();
        comboItem.setId(formId);
        comboItem.setValue(formId);
        comboItem.setCaption(new LocaleString(formId));
        propertyItems.add(comboItem);
        selectDimTypeFields.setComboItems(propertyItems);

        //动态修改基础资料类型标识
        model.setValue("itemclasstypefield", formId);
    }

    /**
     * 用来动态将输入的字段注册到 实体中
     *
     * @param e the entity type event args
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType entitytype = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // Works on a clone, so the changes below affect only the type handed back through
            // setNewEntityType. When neither branch applies, no new type is set.
            newMainType = (MainEntityType) entitytype.clone();
        } catch (CloneNotSupportedException cloneEx) {
            logger.error(cloneEx.getMessage(), cloneEx);
            // A clone failure is logged with its stack trace and raised as a system-error
            // KDBizException.
            throw new KDBizException(cloneEx, BosErrorCode.systemError);
        }
        String baseprop = (String) this.getView().getFormShowParameter().getCustomParam("baseprop");
        DataValueTypeEnum fieldtype = DataValueTypeEnum.getEnum(Byte.valueOf(Byte.parseByte((String) this.getView().getFormShowParameter().getCustomParam("fieldtype"))));
        boolean isMul = !StringUtils.isEmpty((String) this.getView().getFormShowParameter().getCustomParam("isMul"));
        // Multi-select case: registers mulbasedataimport to match the layout item added in
        // loadCustomControlMetas.
        if (isMul && !StringUtils.isEmpty(baseprop)) {
            this.registDynamicProps(newMainType, baseprop);
            e.setNewEntityType(newMainType);
        } else if (fieldtype == DataValueTypeEnum.BaseProp) {
            if (baseprop != null) {
                ItemClassTypeProp prop = (ItemClassTypeProp) newMainType.getProperty("itemclasstypefield");
                MainEntityType m = EntityMetadataCache.getDataEntityType(baseprop);
                prop.setItemType(m);
                List<String> baseEntityIds = new ArrayList<>(1);
                baseEntityIds.add(baseprop);
                prop.setBaseEntityIds(baseEntityIds);
                e.setNewEntityType(newMainType);
            }
        }
    }

    /**
     * Only hides controls and never shows one, so the requested control keeps its layout
     * visibility. mulbasedataimport is never hidden here: setVisibleControl("textfield") hides the
     * other eight static keys and leaves mulbasedataimport alone, while
     * setVisibleControl("mulbasedataimport") hides all nine other keys.
     */
    private void setVisibleControl(String visibleControlKey) {
        IFormView view = this.getView();
        for (String key : controlKey) {
            if (key.equals(visibleControlKey)) {
                continue;
            }
            if ("mulbasedataimport".equals(visibleControlKey) || !"mulbasedataimport".equals(key)) {
                view.setVisible(Boolean.FALSE, new String[]{key});
            }
        }
    }

    /**
     * handler ok button click event.
     *
     * @param evt click事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = this.getPageCache().get(VISIBLE_CONTROL_KEY);
        String Key = ((Control) evt.getSource()).getKey();
        // Only btnok acts. The value goes back in one of three JSON shapes chosen by the cached
        // control key, and the dialog then closes.
        if (Key.equals("btnok")) {
            if (controlKey.equals("basedataimport") || controlKey.equals("assistantfield")) {
                // A null value returns nothing, but the dialog still closes below; beforeClick
                // already cancels OK in that case.
                if (this.getModel().getValue(controlKey) != null) {
                    DynamicObject data = (DynamicObject) this.getModel().getValue(controlKey);
                    HashMap<String, Object> returnMap = new HashMap<>(3);
                    BasedataEntityType bnt = (BasedataEntityType) data.getDynamicObjectType();
                    // Number and name are read through the properties configured on the record's
                    // base-data entity type, not through fixed field names.
                    String numberProperty = bnt.getNumberProperty();
                    String nameProperty = bnt.getNameProperty();
                    // A plain string name is used as is, a localized name gives its text for the
                    // current locale, and an entity with no name property returns an empty name.
                    if (!StringUtils.isEmpty(nameProperty)) {
                        if (data.get(nameProperty) instanceof String) {
                            returnMap.put(DATA_NAME, data.getString(nameProperty));
                        } else {
                            returnMap.put(DATA_NAME, data.getLocaleString(nameProperty).getLocaleValue());
                        }
                    } else {
                        returnMap.put(DATA_NAME, "");
                    }
                    returnMap.put(DATA_ID, data.get("id"));
                    returnMap.put(DATA_NUMBER, data.get(numberProperty));
                    this.getView().returnDataToParent(SerializationUtils.toJsonString(returnMap));
                }
            } else {
                // Builds three parallel lists (name, number, id) from each row's fbasedataid in
                // selection order, so index i of every list describes the same record. Two rows A
                // and B give name [A, B], number [A, B] and id [A, B]; an empty selection gives an
                // empty map.
                if (controlKey.equals("mulbasedataimport")) {
                    Map<String, List<Object>> valueMap = new HashMap<>();
                    MulBasedataDynamicObjectCollection values = (MulBasedataDynamicObjectCollection) getModel().getValue(controlKey);
                    for (DynamicObject value : values) {
                        DynamicObject baseValue = value.getDynamicObject("fbasedataid");
                        valueMap.computeIfAbsent("name", v -> new LinkedList<>()).add(baseValue.getString("name"));
                        valueMap.computeIfAbsent("number", v -> new LinkedList<>()).add(baseValue.getString("number"));
                        valueMap.computeIfAbsent("id", v -> new LinkedList<>()).add(baseValue.getPkValue());
                    }
                    this.getView().returnDataToParent(SerializationUtils.toJsonString(valueMap));
                } else {
                    // Every other type returns the model value of the shown control, serialized as
                    // JSON.
                    this.getView().returnDataToParent(SerializationUtils.toJsonString(this.getModel().getValue(controlKey)));
                }
            }
            // Closes after OK whether or not a value was returned.
            this.getView().close();
        }
    }

    /**
     * Pre-click事件验证
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only btnok is checked; other sources pass through unchanged.
        if (((Control) evt.getSource()).getKey().equals("btnok")) {
            // 当前显示的控件没有值时不允许确定
            Object value = this.getModel().getValue(this.getPageCache().get(VISIBLE_CONTROL_KEY));
            // A null value in the shown control blocks OK, so click does not run for a null single
            // value.
            if (value == null) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * 只给确定按钮注册点击事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only btnok is given this plugin as its click listener, which is why click and
        // beforeClick compare the key with btnok.
        Button btnok = (Button) this.getView().getControl("btnok");
        btnok.addClickListener(this);
        //给基础资料输入的字段，增加一个先前的过滤条件
        if (this.getControl("mulbasedataimport") != null) {
            ((MulBasedataEdit) this.getControl("mulbasedataimport")).addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Filters the multi-select list by assistant group number, the same way the lambda in
        // afterCreateNewData filters the single assistant field; with an empty assistprop the list
        // is not filtered.
        if ("mulbasedataimport".equals(((Control) evt.getSource()).getKey())) {
            String assistprop = (String) this.getView().getFormShowParameter().getCustomParam("assistprop");
            if (!StringUtils.isEmpty(assistprop)) {
                ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
                List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
                QFilter qFilter = new QFilter("group.number", "=", assistprop);
                qFilters.add(qFilter);
            }
        }
    }
}
