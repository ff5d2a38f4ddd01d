/*
 * Runs a dialog that edits one typed constant value and hands it back to the calling form as JSON.
 * afterCreateNewData reads an existing ConstantValue from the "value" custom parameter, selects
 * its data type and fills the matching input; with no value, every input starts hidden.
 * propertyChanged and switchVisableFields then keep only the inputs for the chosen type on screen.
 * When a base data type is picked, its form number goes into the page cache under BASEPROP, and
 * getEntityType reads it back to rebind itemclasstypefield on a cloned entity type. The OK button
 * builds a ConstantValue from the visible input and returns its JSON to the parent.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.ai.util.AiEventClassEditUtil;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.models.event.eventrule.ConstantValue;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 值/常量表单界面
 *
 */
public class FahConstantValueEdit extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(FahConstantValueEdit.class);
    /**
     * Every value input the dialog can show; switchVisableFields hides each of these except the
     * keys it is given, while datatype is not in the list and stays visible.
     */
    private static final String[] fields = new String[]{
            "integerfield",
            "checkboxfield",
            "decimalfield",
            "textfield",
            "datetimefield",
            "basedatafield",
            "assistdatafield",
            "assistdatainput",
            "basedatainput",
            "itemclasstypefield",
    };

    /**
     * Page cache key holding the chosen base data form number; afterCreateNewData and
     * propertyChanged write it, and getEntityType reads it.
     */
    private static String BASEPROP = "BASEPROP";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("btnok","btncancel");
        BasedataEdit basedataEdit = (BasedataEdit)this.getControl("basedatafield");
        basedataEdit.addBeforeF7SelectListener(
                evt->{
                    // Limits the base data type picker to BaseFormModel entities whose number is
                    // not among those AiEventClassEditUtil returns for this page.
                    QFilter filter = new QFilter("modeltype", "=", "BaseFormModel");
                    List<String> numbers = AiEventClassEditUtil.getBasedataInfoWithoutExt(this.getView().getPageId());
                    QFilter typeFilter = new QFilter("number","not in",numbers);
                    filter.and(typeFilter);
                    ListShowParameter list = (ListShowParameter)evt.getFormShowParameter();
                    list.getListFilterParameter().setFilter(filter);
                }
        );
        // This filter is registered only if assistdatafield already holds a value when listeners
        // are registered, and the lambda captures that value, so the group.id filter uses the
        // assist type present at that moment.
        Object assistdatafield = this.getModel().getValue("assistdatafield");
        if (assistdatafield!=null){
            BasedataEdit assistEdit = (BasedataEdit)this.getView().getControl("assistdatainput");
            assistEdit.addBeforeF7SelectListener(evt->{
                ListShowParameter list = (ListShowParameter)evt.getFormShowParameter();
                List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
                QFilter qFilter = new QFilter("group.id","=",((DynamicObject) assistdatafield).getLong("id"));
                qFilters.add(qFilter);
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);

        // The caller passes an existing constant as a JSON-serialized ConstantValue; an empty or
        // missing string means a new value.
        String value = (String) this.getView().getFormShowParameter().getCustomParam("value");

        if (StringUtils.isNotEmpty(value)) {
            ConstantValue constantValue = (ConstantValue) SerializationUtils.fromJsonString(value, ConstantValue.class);
            DataValueTypeEnum type = constantValue.getDataType();
            this.getModel().setValue("datatype", ObjectConverterFactory.getString(type.getCode()));
            this.switchVisiableFieldsByDataType(type);
            Object paramValue = constantValue.getValue();
            // For BaseProp the form number is cached before changeMainEntityType and the field
            // writes, so a later getEntityType call also rebinds itemclasstypefield to that form.
            if (type == DataValueTypeEnum.BaseProp){
                String formId = constantValue.getBaseProp();
                this.getPageCache().put(BASEPROP,formId);
                this.dynamicReviseBaseData(formId);
                this.switchVisableFields("basedatafield","basedatainput");
                this.changeMainEntityType(formId);
                this.getModel().setValue("basedatafield", formId);
                // basedatainput gets the stored record id, which click later writes back through
                // basedatainput.getLong("id").
                this.getModel().setValue("basedatainput", paramValue);
            }else if(type == DataValueTypeEnum.AssistProp){
                this.switchVisableFields("assistdatafield","assistdatainput");
                Object assistType = constantValue.getAssistProp();
                // The assist type is set from the stored id, matching the Long that click saves
                // through setAssistProp.
                this.getModel().setValue("assistdatafield",assistType);
                this.getModel().setValue("assistdatainput", paramValue);
            }else if(type == DataValueTypeEnum.Date){
                this.getModel().setValue("datetimefield", paramValue);
            }else if(type == DataValueTypeEnum.Decimal){
                this.getModel().setValue("decimalfield", paramValue);
            }else if(type == DataValueTypeEnum.Int){
                this.getModel().setValue("integerfield", paramValue);
            }else if(type == DataValueTypeEnum.Bool){
                this.getModel().setValue("checkboxfield", paramValue);
            }else if(type == DataValueTypeEnum.String){
                this.getModel().setValue("textfield", paramValue);
            }
            //明细选择值
            String detailSelect = (String) this.getView().getFormShowParameter().getCustomParam("detailselect");
            // Only the string "true" triggers this: the type selectors are hidden, so the user can
            // change only the value itself.
            if (Boolean.TRUE.toString().equals(detailSelect)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"datatype", "basedatafield", "assistdatafield"});
            }
        }else{
            // The single empty key matches no entry in fields, so all ten value inputs are hidden
            // until a data type is chosen.
            this.switchVisableFields("");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change entry is read; these fields are header fields, so one entry is
        // expected.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName){
            case "datatype":
                DataValueTypeEnum type = DataValueTypeEnum.getEnum((String) newValue);
                this.switchVisiableFieldsByDataType(type);
                break;
            case "basedatafield":
                if(newValue!=null){
                    // The form number is taken from the model's current basedatafield object
                    // rather than from newValue.
                    String formId = ((DynamicObject) this.getModel().getValue("basedatafield")).getString("number");
                    this.getPageCache().put(BASEPROP,formId);
                    this.dynamicReviseBaseData(formId);
                    this.switchVisableFields("basedatafield","basedatainput");
                    this.changeMainEntityType(formId);
                }else{
                    // Clearing the base data type hides basedatainput again, leaving only the type
                    // selector.
                    this.switchVisableFields("basedatafield");
                }
                break;
            case "assistdatafield":
                if(newValue!=null){
                    this.switchVisableFields("assistdatafield","assistdatainput");
                }else{
                    this.switchVisableFields("assistdatafield");
                }
                break;
        }
    }

    /**
     * Shows the first input for a type; for BaseProp and AssistProp that is just the type
     * selector, and the value input appears once propertyChanged sees a type selected. The default
     * branch leaves visibility as it was.
     */
    private void switchVisiableFieldsByDataType(DataValueTypeEnum type){
        switch (type){
            case Int:
                this.switchVisableFields("integerfield");
                break;
            case Bool:
                this.switchVisableFields("checkboxfield");
                break;
            case Decimal:
                this.switchVisableFields("decimalfield");
                break;
            case String:
                this.switchVisableFields("textfield");
                break;
            case Date:
                this.switchVisableFields("datetimefield");
                break;
            case BaseProp:
                this.switchVisableFields("basedatafield");
                break;
            case AssistProp:
                this.switchVisableFields("assistdatafield");
                break;
            default:
                break;
        }
    }

    /**
     * 动态变成员编码的数据实体
     * @param formId
     */
    private void changeMainEntityType(String formId){
        // Points itemclasstypefield at the metadata of formId and limits its base entity ids to
        // that one form. This changes the entity type the page model uses; that type is the clone
        // made in getEntityType, not the shared original.
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        ItemClassTypeProp prop = (ItemClassTypeProp)dataEntityType.getProperty("itemclasstypefield");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
        prop.setItemType(mainEntityType);
        List<String> baseEntityIds = new ArrayList<>(1);
        baseEntityIds.add(formId);
        ((ItemClassTypeProp)prop).setBaseEntityIds(baseEntityIds);
    }

    /***
     * 动态修要基础资料的值
     * @param formId
     */
    private void dynamicReviseBaseData(String formId){
        IDataModel model = this.getModel();
        ItemClassTypeEdit selectDimTypeFields =
                (ItemClassTypeEdit)this.getView().getControl("itemclasstypefield");
        // Replaces the combo options with one item whose id, value and caption are all formId,
        // then selects it, so the member type can only be the chosen form.
        List<ComboItem> propertyItems = new ArrayList<>(1);
        ComboItem comboItem = new ComboItem();
        comboItem.setId(formId);
        comboItem.setValue(formId);
        comboItem.setCaption(new LocaleString(formId));
        propertyItems.add(comboItem);
        selectDimTypeFields.setComboItems(propertyItems);
        model.setValue("itemclasstypefield", formId);
    }

    /**
     * Called when the form needs its entity type. A clone is always returned, so that
     * changeMainEntityType changes only this page's type; once a base data form number is in the
     * page cache, the clone's itemclasstypefield points at that form. The original entity type
     * stays as it was.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType entitytype = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) entitytype.clone();
        } catch (CloneNotSupportedException ex) {
            logger.error(ex.getMessage(), ex);
            throw new KDBizException(ex, BosErrorCode.systemError, new Object[0]);
        }
        ItemClassTypeProp prop = (ItemClassTypeProp)newMainType.getProperty("itemclasstypefield");
        // On first load the cache is empty and the clone keeps its original item type; once a form
        // is cached, each later call rebuilds the same binding as changeMainEntityType.
        String formId = this.getPageCache().get(BASEPROP);
        if(!StringUtils.isEmpty(formId)){
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
            prop.setItemType(mainEntityType);
            List<String> baseEntityIds = new ArrayList<>(1);
            baseEntityIds.add(formId);
            prop.setBaseEntityIds(baseEntityIds);
        }
        e.setNewEntityType(newMainType);
    }

    /**
     * Copies fields, removes the given keys, shows those keys and hides the rest; for example
     * ("basedatafield","basedatainput") shows those two and hides the other eight.
     */
    private void switchVisableFields(String... field){
        List<String> fieldList = new LinkedList<>();
        Arrays.stream(fields).forEach(o-> fieldList.add(o));
        if(field!=null && field.length>0){
            fieldList.removeAll(Arrays.asList(field));
            getView().setVisible(Boolean.TRUE, field);
        }
        getView().setVisible(Boolean.FALSE,fieldList.toArray(new String[0]));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        switch (key) {
            case "btnok":
                ConstantValue result = new ConstantValue();
                String datatype = (String) this.getModel().getValue("datatype");
                // The selected datatype code decides which input is read; any code not matched
                // below leaves the result without a value.
                DataValueTypeEnum typeEnum = DataValueTypeEnum.getEnum(datatype);
                result.setDataType(typeEnum);
                if (DataValueTypeEnum.BaseProp ==  typeEnum) {
                    DynamicObject basedatainput = (DynamicObject) this.getModel().getValue("basedatainput");
                    // With no record chosen, the dialog closes without returning data, so the
                    // parent receives nothing for this base data type.
                    if(basedatainput==null){
                        getView().close();
                        return;
                    }
                    // A base data constant stores the type's form number, the chosen record's id,
                    // and a display name of type name and record name joined by a full-width
                    // colon.
                    result.setBaseProp(((DynamicObject) this.getModel().getValue("basedatafield")).getString("number"));
                    result.setValue(basedatainput.getLong("id"));
                    String baseDataName = ((DynamicObject) this.getModel().getValue("basedatafield")).getString("name");
                    result.setName(baseDataName + "：" + basedatainput.getString("name"));
                } else if (DataValueTypeEnum.AssistProp == typeEnum) {
                    DynamicObject assistdatainput = (DynamicObject) this.getModel().getValue("assistdatainput");
                    // As with base data, an empty assist value closes the dialog without returning
                    // anything.
                    if(assistdatainput==null){
                        getView().close();
                        return;
                    }
                    // Unlike BaseProp, the assist type is stored by its id rather than its number;
                    // afterCreateNewData relies on this when it sets assistdatafield.
                    result.setAssistProp(((DynamicObject) this.getModel().getValue("assistdatafield")).getLong("id"));
                    result.setValue(assistdatainput.getLong("id"));
                    String assistDataName = ((DynamicObject) this.getModel().getValue("assistdatafield")).getString("name");
                    result.setName(assistDataName + "：" + assistdatainput.getString("name"));
                } else if (DataValueTypeEnum.Date == typeEnum) {
                    // Simple types pass the raw model value through and set no display name.
                    result.setValue(this.getModel().getValue("datetimefield"));
                } else if (DataValueTypeEnum.Int == typeEnum) {
                    result.setValue(this.getModel().getValue("integerfield"));
                } else if (DataValueTypeEnum.Decimal == typeEnum) {
                    result.setValue(this.getModel().getValue("decimalfield"));
                } else if (DataValueTypeEnum.String == typeEnum) {
                    result.setValue(this.getModel().getValue("textfield"));
                }else if(DataValueTypeEnum.Bool == typeEnum){
                    result.setValue(this.getModel().getValue("checkboxfield"));
                }
                // The JSON has the same ConstantValue shape that afterCreateNewData parses, so
                // reopening the dialog with it restores the same state.
                this.getView().returnDataToParent(SerializationUtils.toJsonString(result));
                this.getView().close();
                break;
            case "btncancel":
                // Cancel closes the dialog without calling returnDataToParent.
                this.getView().close();
                break;
        }
    }
}
