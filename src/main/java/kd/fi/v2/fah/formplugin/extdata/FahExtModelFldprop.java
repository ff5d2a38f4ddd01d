/*
 * Drives a dialog that edits the extra properties of one data-model field as rows of the
 * "entryentity" grid, each row holding a display name, a FieldPropEnum number and a text value.
 * The field's value type comes in as the "fieldtype" custom parameter, and any saved settings come
 * in as the "properties_tag" JSON. afterCreateNewData builds the rows, beforeClick validates them
 * when OK is pressed, and click turns them into a DataModelFieldPropCfg array that goes back to
 * the parent. Clicking a value cell opens the "fah_dynamic_valueimput" modal, and closedCallBack
 * writes its answer into the row. The page cache holds the chosen record's id, number, name and
 * default-value JSON between these events.
 */
package kd.fi.v2.fah.formplugin.extdata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.DisPlayPropEnum;
import kd.fi.v2.fah.constant.enums.FieldPropEnum;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldPropCfg;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 属性扩展页面
 *
 */
public class FahExtModelFldprop extends AbstractFormPlugin{

    //基础资料ID
    private static final String DATA_ID  ="BASEDATA_ID";

    //基础资料编码
    private static final String DATA_NUMBER  ="BASEDATA_NUMBER";

    //基础资料名称
    private static final String DATA_NAME  ="BASEDATA_NAME";

    //基础资料值
    private static final String FUNC_PARAMETER ="FUNC_PARAMETER";

    //判断基础资料是否有名称属性
    public static final String DATA_NAMRPROP_NULL ="DATA_NAMRPROP_NULL";

    /**
     * Builds the property rows for the incoming field type and fills each value from the saved
     * settings, or from a fixed default when no setting is saved. For base and assistant data
     * fields it also looks up the record named by the saved default, caches its id, number and
     * name, and shows it in the form the display row asks for. It then sets which value cells can
     * be edited.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel dataModel = this.getModel();
        HashMap<String,String> valueMap=null;
        // Saved settings arrive as a JSON array of DataModelFieldPropCfg. When the parameter is
        // absent or empty, valueMap stays null and every row takes its built-in default.
        String propertyJSON = (String) this.getView().getFormShowParameter().getCustomParam("properties_tag");
        if (propertyJSON != null && !propertyJSON.isEmpty()) {
            // Each element is keyed by its property name and its value is kept as a string, so
            // later lookups such as valueMap.get("maxLength") work on text. Null elements are
            // skipped, and click can produce them when a row is left empty.
            DataModelFieldPropCfg[] propCfgs = JSON.parseObject((String) propertyJSON,  DataModelFieldPropCfg[].class);
            // The capacity of 4 is only a starting size and the map grows as needed.
            valueMap= new HashMap<>(4);
            if(propCfgs != null){
                for (DataModelFieldPropCfg propCfg : propCfgs) {
                    if (propCfg != null) {
                        valueMap.put(propCfg.getName(), String.valueOf(propCfg.getPropValue()));
                    }
                }
            }
        }
        // The "fieldtype" parameter must be a decimal byte string, because Byte.parseByte throws
        // NumberFormatException otherwise. The enum it selects chooses the row layout below.
        DataValueTypeEnum fieldtype = DataValueTypeEnum.getEnum(java.lang.Byte.parseByte((String) this.getView().getFormShowParameter().getCustomParam("fieldtype")));
        //获取参数判断基础资料是否有名称字段，如果没有名称字段，加载编码
        String baseNumber = (String) getView().getFormShowParameter().getCustomParam("baseprop");
        // A blank new object of the base data entity is made only to read the entity's metadata.
        // No record is loaded here.
        if(!StringUtils.isEmpty(baseNumber)){
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(baseNumber);
            BasedataEntityType bnt = (BasedataEntityType) data.getDynamicObjectType();
            if(StringUtils.isEmpty(bnt.getNameProperty())){
                // This flag makes the display row default to number instead of name. It is also
                // passed to the value dialog, because the entity has no name to show.
                getView().getPageCache().put(DATA_NAMRPROP_NULL,"true");
            }
        }
        //获取默认值中基础资料的ID 加载名称和编码
        if(valueMap != null) {
            // The saved default for base and assistant data is nested JSON: defValueDesign holds a
            // funcParameter field whose value is itself a JSON string carrying "id". This is the
            // shape built below and stored under FUNC_PARAMETER.
            String defValueDesign = valueMap.get("defValueDesign");
            String id ="";
            if (!StringUtils.isEmpty(defValueDesign)) {
                JSONObject defValueJson = JSONObject.parseObject(defValueDesign);
                if (defValueJson != null) {
                    String funcParameterString = (String) defValueJson.get("funcParameter");
                    JSONObject funcParameter = JSONObject.parseObject(funcParameterString);
                    if (funcParameter != null) {
                        id = String.valueOf(funcParameter.get("id"));
                    }
                }
            }
            // A record lookup runs only when an id was found. The result fills the cache that the
            // display-dependent default text and the OK handler both read.
            if(!StringUtils.isEmpty(id)) {
                if (fieldtype == DataValueTypeEnum.BaseProp) {
                    DynamicObject baseData = BusinessDataServiceHelper.newDynamicObject(baseNumber);
                    BasedataEntityType bnt = (BasedataEntityType) baseData.getDynamicObjectType();
                    String numberProperty = bnt.getNumberProperty();
                    String nameProperty = bnt.getNameProperty();
                    // Builds the column list from the entity's own property names, for example
                    // "id,number,name". The name column is added only when the entity has one.
                    String selectFields = "id," + numberProperty;
                    //判断当前基础资料是否有名称字段
                    if (!StringUtils.isEmpty(nameProperty)) {
                        selectFields = selectFields + "," + nameProperty;
                    }
                    // A purely numeric id such as "123" is compared as a long. Any other text is
                    // compared as a string.
                    if (isLong(id)) {
                        baseData = QueryServiceHelper.queryOne(baseNumber, selectFields, new QFilter[]{new QFilter("id", "=", Long.parseLong(id))});
                    } else {
                        baseData = QueryServiceHelper.queryOne(baseNumber, selectFields, new QFilter[]{new QFilter("id", "=", id)});
                    }
                    if (baseData != null) {
                        String dataNumber = baseData.getString(numberProperty);
                        String dataName = StringUtils.isEmpty(nameProperty) ? "" : baseData.getString(nameProperty);
                        Object dataId = baseData.get("id");
                        //存入缓存数据中
                        this.getPageCache().put(DATA_ID, String.valueOf(dataId));
                        this.getPageCache().put(DATA_NAME, dataName);
                        this.getPageCache().put(DATA_NUMBER, dataNumber);
                        //拼接默认值
                        JSONObject defValueJson = new JSONObject();
                        JSONObject json = new JSONObject();
                        json.put("number", dataNumber);
                        json.put("name", dataName);
                        json.put("id", dataId);
                        defValueJson.put("funcType", "getBasedata");
                        // funcParameter is stored as a JSON string, not a nested object. That
                        // matches the parse step above, which reads it with a String cast before
                        // parsing it again.
                        defValueJson.put("funcParameter", json.toString());
                        this.getPageCache().put(FUNC_PARAMETER, defValueJson.toString());
                    }
                } else if (fieldtype == DataValueTypeEnum.AssistProp) {
                    DynamicObject assistData;
                    if (isLong(id)) {
                        // Assistant data is always read from the fixed assistant detail entity,
                        // which has fixed name, number and id columns, so no metadata lookup is
                        // needed.
                        assistData = QueryServiceHelper.queryOne("bos_assistantdata_detail", "name,number,id", new QFilter[]{new QFilter("id", "=", Long.parseLong(id))});
                    } else {
                        assistData = QueryServiceHelper.queryOne("bos_assistantdata_detail", "name,number,id", new QFilter[]{new QFilter("id", "=", id)});
                    }
                    if (assistData != null) {
                        String dataNumber = assistData.getString("number");
                        String dataName = assistData.getString("name");
                        Object dataId = assistData.get("id");
                        //存入缓存数据中
                        this.getPageCache().put(DATA_ID, String.valueOf(dataId));
                        this.getPageCache().put(DATA_NAME, dataName);
                        this.getPageCache().put(DATA_NUMBER, dataNumber);
                        //拼接默认值
                        JSONObject defValueJson = new JSONObject();
                        JSONObject json = new JSONObject();
                        json.put("number", dataNumber);
                        json.put("name", dataName);
                        json.put("id", dataId);
                        defValueJson.put("funcType", "getBasedata");
                        defValueJson.put("funcParameter", json.toString());
                        this.getPageCache().put(FUNC_PARAMETER, defValueJson.toString());
                    }
                }
            }
        }
        // Set to false only when the base or assistant default row is locked below. The
        // isOnlyEditDef pass then keeps that row read-only too.
        boolean isBaseDefaultEnable =true;
        // Row positions set here are fixed per type, and beforeClick reads values by index on that
        // basis: for example, row 0 is length, scale or date format, and row 1 is the default or
        // display setting.
        switch (fieldtype) {
            case String:
            case BillNo:
                dataModel.batchCreateNewEntryRow("entryentity", 3);
                dataModel.setValue("name", ResManager.loadKDString("字段长度", "FahExtModelFldprop_0",
                        "fi-ai-formplugin"), 0);
                dataModel.setValue("number", FieldPropEnum.MAXLENGTH.getNumber(), 0);
                // With no saved maxLength, the length defaults to 30 for BillNo and 50 for String.
                dataModel.setValue("value", (valueMap != null && valueMap.get("maxLength") != null && !valueMap.get("maxLength").isEmpty()) ? valueMap.get("maxLength") : (fieldtype == DataValueTypeEnum.BillNo ? 30 : 50), 0);

                dataModel.setValue("name", ResManager.loadKDString("默认值", "FahExtModelFldprop_1",
                        "fi-ai-formplugin"), 1);
                dataModel.setValue("number", FieldPropEnum.DEFVALUE.getNumber(), 1);
                dataModel.setValue("value", (valueMap != null && valueMap.get("defValue") != null && !valueMap.get("defValue").isEmpty()) ? valueMap.get("defValue") : "", 1);

                dataModel.setValue("name", ResManager.loadKDString("字段描述", "FahExtModelFldprop_2",
                        "fi-ai-formplugin"), 2);
                dataModel.setValue("number", FieldPropEnum.FIELDDESCRIPTION.getNumber(), 2);
                dataModel.setValue("value", (valueMap != null && valueMap.get("fieldDescription") != null && !valueMap.get("fieldDescription").isEmpty()) ? valueMap.get("fieldDescription") : "", 2);
                break;
            case BaseProp:
            case AssistProp:
                // Base and assistant data get four rows: length, display property, default value
                // and description. The default row may be removed further down.
                dataModel.batchCreateNewEntryRow("entryentity", 4);
                dataModel.setValue("name", ResManager.loadKDString("字段长度", "FahExtModelFldprop_0",
                        "fi-ai-formplugin"), 0);
                dataModel.setValue("number", FieldPropEnum.MAXLENGTH.getNumber(), 0);
                dataModel.setValue("value", (valueMap != null && valueMap.get("maxLength") != null && !valueMap.get("maxLength").isEmpty()) ? valueMap.get("maxLength") : 50, 0);

                dataModel.setValue("name", ResManager.loadKDString("显示属性", "FahExtModelFldprop_3",
                        "fi-ai-formplugin"), 1);
                dataModel.setValue("number", FieldPropEnum.DISPLAY.getNumber(), 1);
                // The display setting falls back to "name", or to "number" when the entity has no
                // name property, unless a saved displayProp overrides it. The cell shows the
                // enum's localized name, not its number.
                String disPlayNumber = StringUtils.isEmpty(this.getPageCache().get(DATA_NAMRPROP_NULL)) ? "name" : "number";
                disPlayNumber = (valueMap != null && valueMap.get("displayProp") != null && !valueMap.get("displayProp").isEmpty()) ? valueMap.get("displayProp") : disPlayNumber;
                dataModel.setValue("value", DisPlayPropEnum.getNameByNumber(disPlayNumber),1);

                dataModel.setValue("name", ResManager.loadKDString("默认值", "FahExtModelFldprop_1",
                        "fi-ai-formplugin"), 2);
                dataModel.setValue("number", FieldPropEnum.DEFVALUEDESIGN.getNumber(), 2);
                String defaultValue ="";
                // The default text is built only when a record was resolved into the cache. For
                // NUMBERANDNAME it joins number and name with a comma, for example "001,Cash".
                if(this.getPageCache().get(DATA_ID) != null){
                    // Reads back the display name just written to row 1, so the default text
                    // follows the saved or fallback display choice.
                    String display = (String) dataModel.getValue("value",1);
                    DisPlayPropEnum disPlayPropEnum= DisPlayPropEnum.getEnumByName(display);
                    switch (disPlayPropEnum){
                        case NAME:
                            defaultValue=this.getPageCache().get(DATA_NAME);
                            break;
                        case NUMBER:
                            defaultValue=this.getPageCache().get(DATA_NUMBER);
                            break;
                        case NUMBERANDNAME:
                            defaultValue=this.getPageCache().get(DATA_NUMBER) + "," + this.getPageCache().get(DATA_NAME);
                            break;
                    }
                }
                dataModel.setValue("value", defaultValue, 2);
                int i =0;
                // With the control-panel switch off, an empty default row is deleted and i becomes
                // 1, which moves the description from row 3 up to row 2. A filled default is kept
                // but locked.
                if(!FahOptimizeControlPanel.isBasePropDefaultValue_Enabled()){
                    if(StringUtils.isEmpty(defaultValue)){
                        this.getModel().deleteEntryRow("entryentity", 2);
                        i=1;
                    }else{
                        this.getView().setEnable(false, 2, new String[]{"value"});
                        isBaseDefaultEnable=false;
                    }
                }
                // 3-i puts the description at row 3 normally, or at row 2 after the default row
                // was deleted.
                dataModel.setValue("name", ResManager.loadKDString("字段描述", "FahExtModelFldprop_2",
                        "fi-ai-formplugin"), 3-i);
                dataModel.setValue("number", FieldPropEnum.FIELDDESCRIPTION.getNumber(), 3-i);
                dataModel.setValue("value", (valueMap != null && valueMap.get("fieldDescription") != null && !valueMap.get("fieldDescription").isEmpty()) ? valueMap.get("fieldDescription") : "", 3-i);
                break;
            case Decimal:
            case Int:
                dataModel.batchCreateNewEntryRow("entryentity", 3);
                dataModel.setValue("name",ResManager.loadKDString("字段精度","FahExtModelFldprop_4",
                        "fi-ai-formplugin"), 0);
                dataModel.setValue("number",FieldPropEnum.SCALE.getNumber(), 0);
                // Decimal scale defaults to 2 when nothing is saved. Int always has scale 0 and
                // the cell is locked.
                if(fieldtype==DataValueTypeEnum.Decimal){
                    dataModel.setValue("value", (valueMap != null && valueMap.get("scale") != null && !valueMap.get("scale").isEmpty()) ? valueMap.get("scale") : 2, 0);
                }else{
                    dataModel.setValue("value", 0, 0);
                    this.getView().setEnable(false,0,new String[]{"value"});
                }

                dataModel.setValue("name",ResManager.loadKDString("默认值","FahExtModelFldprop_1",
                        "fi-ai-formplugin"), 1);
                dataModel.setValue("number",FieldPropEnum.DEFVALUE.getNumber(), 1);
                dataModel.setValue("value", (valueMap != null && valueMap.get("defValue") != null && !valueMap.get("defValue").isEmpty()) ? valueMap.get("defValue") : "", 1);

                dataModel.setValue("name",ResManager.loadKDString("字段描述","FahExtModelFldprop_2",
                        "fi-ai-formplugin"), 2);
                dataModel.setValue("number",FieldPropEnum.FIELDDESCRIPTION.getNumber(), 2);
                dataModel.setValue("value", (valueMap != null && valueMap.get("fieldDescription") != null && !valueMap.get("fieldDescription").isEmpty()) ? valueMap.get("fieldDescription") : "", 2);
                break;
            case Date:
                dataModel.batchCreateNewEntryRow("entryentity", 3);

                dataModel.setValue("name",ResManager.loadKDString("日期格式","FahExtModelFldprop_5",
                        "fi-ai-formplugin"), 0);
                dataModel.setValue("number",FieldPropEnum.DATEFORMAT.getNumber(), 0);
                // The date format defaults to "yyyy-MM-dd", which is also the first option the
                // format drop-down offers.
                dataModel.setValue("value", (valueMap != null && valueMap.get("dateFormat") != null && !valueMap.get("dateFormat").isEmpty()) ? valueMap.get("dateFormat") : "yyyy-MM-dd", 0);

                dataModel.setValue("name",ResManager.loadKDString("默认值","FahExtModelFldprop_1",
                        "fi-ai-formplugin"), 1);
                dataModel.setValue("number",FieldPropEnum.DEFVALUE.getNumber(), 1);
                dataModel.setValue("value", (valueMap != null && valueMap.get("defValue") != null && !valueMap.get("defValue").isEmpty()) ? valueMap.get("defValue") : "", 1);

                dataModel.setValue("name",ResManager.loadKDString("字段描述","FahExtModelFldprop_2",
                        "fi-ai-formplugin"), 2);
                dataModel.setValue("number",FieldPropEnum.FIELDDESCRIPTION.getNumber(), 2);
                dataModel.setValue("value", (valueMap != null && valueMap.get("fieldDescription") != null && !valueMap.get("fieldDescription").isEmpty()) ? valueMap.get("fieldDescription") : "", 2);
                break;
            default:
                // Every other type, for example Bool, gets only two rows: default value and
                // description.
                dataModel.batchCreateNewEntryRow("entryentity", 2);
                dataModel.setValue("name",ResManager.loadKDString("默认值","FahExtModelFldprop_1",
                        "fi-ai-formplugin"), 0);
                dataModel.setValue("number",FieldPropEnum.DEFVALUE.getNumber(), 0);
                dataModel.setValue("value", (valueMap != null && valueMap.get("defValue") != null && !valueMap.get("defValue").isEmpty()) ? valueMap.get("defValue") : "", 0);

                dataModel.setValue("name",ResManager.loadKDString("字段描述","FahExtModelFldprop_2",
                        "fi-ai-formplugin"), 1);
                dataModel.setValue("number",FieldPropEnum.FIELDDESCRIPTION.getNumber(), 1);
                dataModel.setValue("value",(valueMap != null && valueMap.get("fieldDescription") != null && !valueMap.get("fieldDescription").isEmpty()) ? valueMap.get("fieldDescription") : "", 1);
                break;
        }
        //如果传入isOnlyEditDef 只可以编辑 默认值 或有基础资料的时候默认值
        boolean isOnlyEditDef = this.getView().getFormShowParameter().getCustomParam("isOnlyEditDef")!=null;
        if(isOnlyEditDef){
            int count =dataModel.getEntryRowCount("entryentity");
            for(int i=0;i<count;i++){
                String number = (String)dataModel.getValue("number",i);
                // Only the defValue row, and the defValueDesign row when it was not locked above,
                // stay editable. Every other value cell is disabled.
                this.getView().setEnable((number.equals("defValue") || (number.equals("defValueDesign") && isBaseDefaultEnable)), i, new String[] {"value"});
            }
        }
    }

    /**
     * Both the OK button and the value cells are registered, so beforeClick and click receive
     * their events.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok","value");
    }

    /**
     * Blocks OK when the property rows break the limits of the field type. Setting cancel stops
     * click from running, so no data is returned to the parent.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (key.equals("btnok")) {
            DataValueTypeEnum fieldtype = DataValueTypeEnum.getEnum(java.lang.Byte.parseByte((String) this.getView().getFormShowParameter().getCustomParam("fieldtype")));
            switch (fieldtype) {
                case String:
                case BillNo:
                    // Row 0 holds the length as text and must be a whole number from 1 to 2000.
                    // "0", "2001" and an empty cell all fail.
                    String maxLength =(String) this.getModel().getValue("value", 0);
                    if(!isIntegerInRange(maxLength,1,2000)){
                        this.getView().showTipNotification(
                                ResManager.loadKDString("字段长度的属性值应为1-2000整数，请重新输入。",
                                        "FahDynamicValueImput_4", "fi-ai-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    int length =Integer.parseInt(maxLength);
                    String valueString =(String) this.getModel().getValue("value", 1);
                    // The default value may not be longer than the length: with length 5, "abcdef"
                    // (6 characters) is rejected.
                    if(valueString != null && !valueString.isEmpty() && valueString.length()>length){
                        this.getView().showTipNotification(
                                ResManager.loadKDString("默认值长度不符合字段属性设置，请重新输入。",
                                        "FahExtModelFldprop_7", "fi-ai-formplugin"));
                        evt.setCancel(true);
                    }
                    break;
                case BaseProp:
                case AssistProp:
                    // Same length check as for strings, and the display property in row 1 must be
                    // set, because the default text and the saved display number are derived from
                    // it.
                    String propLength = (String) this.getModel().getValue("value", 0);
                    if (!isIntegerInRange(propLength, 1, 2000)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("字段长度的属性值应为1-2000整数，请重新输入。",
                                        "FahDynamicValueImput_4", "fi-ai-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    String displayProp = (String) this.getModel().getValue("value", 1);
                    if(StringUtils.isEmpty(displayProp)){
                        this.getView().showTipNotification(
                                ResManager.loadKDString("显示属性不能为空。",
                                        "FahExtModelFldprop_12", "fi-ai-formplugin"));
                        evt.setCancel(true);
                    }
                    break;
                case Decimal:
                    // Scale must be a whole number from 0 to 10. After that, the default in row 1
                    // may have at most that many decimal places.
                    String precision = (String) this.getModel().getValue("value", 0);
                    if (!isIntegerInRange(precision, 0, 10)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("字段精度的属性值应为0-10整数，请重新输入。",
                                        "FahDynamicValueImput_5", "fi-ai-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    String valueDecimal = (String) this.getModel().getValue("value", 1);
                    if(!isDoubleInRange(valueDecimal,Integer.parseInt(precision))){
                        this.getView().showTipNotification(
                                ResManager.loadKDString("默认值精度不符合字段属性设置，请重新输入。",
                                        "FahExtModelFldprop_9", "fi-ai-formplugin"));
                        evt.setCancel(true);
                    }
                    break;
                // Int needs no checks: its scale is locked at 0 and its default is edited through
                // an integer editor.
                case Int:
                    break;
                case Date:
                    // A date default is checked twice. The regex in dateIsValid checks only the
                    // layout, for example it accepts day 30 in any month, and the non-lenient
                    // SimpleDateFormat parse then rejects days that do not exist, such as day 30
                    // in February.
                    String dateFormat = (String) this.getModel().getValue("value", 0);
                    if(StringUtils.isEmpty(dateFormat)){
                        this.getView().showTipNotification(
                                ResManager.loadKDString("日期格式不能为空。",
                                        "FahExtModelFldprop_10", "fi-ai-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    String dateValue = (String) this.getModel().getValue("value", 1);
                    if(!StringUtils.isEmpty(dateValue)){
                        DateFormat df = new SimpleDateFormat(dateFormat);
                        if(!dateIsValid(dateFormat,dateValue)){
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("默认值不符合日期格式，请重新输入。",
                                            "FahExtModelFldprop_11", "fi-ai-formplugin"));
                            evt.setCancel(true);
                            return;
                        }
                        try {
                            df.setLenient(false);
                            df.parse(dateValue);
                        } catch (ParseException e) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("默认值不符合日期格式，请重新输入。",
                                            "FahExtModelFldprop_11", "fi-ai-formplugin"));
                            evt.setCancel(true);
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true for null or empty text, and otherwise for text that Double.valueOf accepts with
     * no more digits after the first dot than precision. With precision 2, "3.14" and "5" pass,
     * "3.145" fails and "abc" fails. "3." passes because String.split drops the trailing empty
     * piece.
     */
    public boolean isDoubleInRange(String value,int precision) {
        try {
            if(value == null || value.isEmpty()){
                return true;
            }

            Double.valueOf(value);
            if(value.split("\\.").length == 1 || value.split("\\.")[1].length() <=precision){
                return true;
            }
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * OK turns the rows into the saved settings. A value cell opens the value dialog for that
     * row's property.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel dataModel = this.getModel();
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            int rowCount = dataModel.getEntryRowCount("entryentity");
            // An empty grid hands null back to the parent before the view is closed.
            if (rowCount <= 0) {
                this.getView().returnDataToParent(null);
                this.getView().close();
            }
            // The array is indexed by row, so rows with empty values leave null slots.
            // afterCreateNewData skips these when the JSON comes back.
            DataModelFieldPropCfg[] propCfgs = new DataModelFieldPropCfg[rowCount];
            for (int i = 0; i < dataModel.getEntryRowCount("entryentity"); i++) {
                String number =(String) dataModel.getValue("number", i);
                String value =(String) dataModel.getValue("value", i);
                String name = (String) dataModel.getValue("name",i);
                if (!StringUtils.isEmpty(value)){
                    if(number.equals("defValueDesign")){
                        //特殊默认值设计
                        if(!StringUtils.isEmpty((String) value)) {
                            // For base and assistant defaults the saved value is the cached
                            // FUNC_PARAMETER JSON, not the display text in the cell. So the stored
                            // id stays exact whichever display is chosen.
                            propCfgs[i] = new DataModelFieldPropCfg(number, getDataType(number),this.getPageCache().get(FUNC_PARAMETER),name);
                        }
                    }else if(number.equals(FieldPropEnum.DISPLAY.getNumber())){
                        //显示属性单独判断存显示属性编码
                        propCfgs[i] = new DataModelFieldPropCfg(number, getDataType(number), DisPlayPropEnum.getEnumByName((String) dataModel.getValue("value", i)).getNumber(),name);
                    } else{
                        propCfgs[i] = new DataModelFieldPropCfg(number, getDataType(number), value,name);
                    }
                }
            }
            // The JSON array has the same shape that afterCreateNewData reads from
            // "properties_tag".
            this.getView().returnDataToParent(JSON.toJSONString(propCfgs));
            this.getView().close();
        } else if ("value".equals(key)) {
            // getValue without a row index reads the current row, which is the row whose cell was
            // clicked.
            String value =(String) this.getModel().getValue("value");
            String number = (String) this.getModel().getValue("number");
            FormShowParameter dynamicValueImput = new FormShowParameter();
            dynamicValueImput.setFormId("fah_dynamic_valueimput");
            dynamicValueImput.getOpenStyle().setShowType(ShowType.Modal);
            dynamicValueImput.setStatus(OperationStatus.EDIT);
            // The action id "FahDynamicValueImput" is what closedCallBack matches to take the
            // dialog's result.
            dynamicValueImput.setCloseCallBack(new CloseCallBack(this,"FahDynamicValueImput"));
            // The display cell holds a localized name, so it is turned back into its enum number
            // before being passed to the dialog.
            if((FieldPropEnum.getEnumByNumber(number)== FieldPropEnum.DISPLAY) && !StringUtils.isEmpty(value)){
                dynamicValueImput.setCustomParam("value", DisPlayPropEnum.getEnumByName(value).getNumber());
            }else{
                dynamicValueImput.setCustomParam("value", value);
            }
            DataValueTypeEnum fieldtype = DataValueTypeEnum.getEnum(java.lang.Byte.parseByte((String) this.getView().getFormShowParameter().getCustomParam("fieldtype")));
            // An empty list means the row's number is not a known property, and no dialog opens.
            List<Object>  list =getLineDataType(number,fieldtype);
            if(list.isEmpty()){
                return;
            }
            dynamicValueImput.setCustomParam("fieldtype", list.get(0));
            dynamicValueImput.setCustomParam("baseprop", this.getView().getFormShowParameter().getCustomParam("baseprop"));
            dynamicValueImput.setCustomParam("assistprop", this.getView().getFormShowParameter().getCustomParam("assistprop"));
            // The combo items are a list of objects, so they are Base64-serialized to travel as a
            // single custom parameter.
            dynamicValueImput.setCustomParam("combolist", SerializationUtils.serializeToBase64(list.get(1)));
            dynamicValueImput.setCustomParam("DATA_NAMRPROP_NULL", this.getView().getPageCache().get("DATA_NAMRPROP_NULL"));
            this.getView().showForm(dynamicValueImput);
        }
    }

    /**
     * Returns a two-element list: the editor type code as a string, and the drop-down items, which
     * are filled only for date format and display. Only an unknown property number gives an empty
     * list. A default with no matching type keeps a null type code.
     */
    private List<Object> getLineDataType(String number,DataValueTypeEnum fieldtype) {
        List<Object> list = new LinkedList<>();
        List<ComboItem> items =new LinkedList<>();
        String lineFieldtype =null;
        FieldPropEnum fieldPropEnum = FieldPropEnum.getEnumByNumber(number);
        if(fieldPropEnum == null){
            return list;
        }
        switch (fieldPropEnum) {
            case MAXLENGTH:
            case SCALE:
                // Length and scale are always edited as integers, whatever the field's own type.
                lineFieldtype =String.valueOf(DataValueTypeEnum.Int.getCode());
                break;
            case FIELDDESCRIPTION:
                lineFieldtype =String.valueOf(DataValueTypeEnum.String.getCode());
                break;
            case DATEFORMAT:
                // Date format is chosen from five fixed patterns, which match the patterns
                // dateIsValid knows.
                lineFieldtype =String.valueOf(DataValueTypeEnum.Kingdee_BillDropDownList.getCode());
                items.add(new ComboItem(new LocaleString("yyyy-MM-dd"), "yyyy-MM-dd"));
                items.add(new ComboItem(new LocaleString("yyyy-MM"), "yyyy-MM"));
                items.add(new ComboItem(new LocaleString("yyyy"), "yyyy"));
                items.add(new ComboItem(new LocaleString("yyyy/MM/dd HH:mm:ss"), "yyyy/MM/dd HH:mm:ss"));
                items.add(new ComboItem(new LocaleString("MM-dd-yyyy"), "MM-dd-yyyy"));
                break;
            case DISPLAY:
                // The display choices carry DisPlayPropEnum numbers as their values. This is why
                // the dialog returns a number that closedCallBack turns back into a name.
                lineFieldtype =String.valueOf(DataValueTypeEnum.Kingdee_BillDropDownList.getCode());
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("显示名称",
                        "FahDynamicValueImput_0", "fi-ai-formplugin")), DisPlayPropEnum.NAME.getNumber()));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("显示编码",
                        "FahDynamicValueImput_1", "fi-ai-formplugin")), DisPlayPropEnum.NUMBER.getNumber()));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("显示编码+名称",
                        "FahDynamicValueImput_2", "fi-ai-formplugin")), DisPlayPropEnum.NUMBERANDNAME.getNumber()));
                break;
            case DEFVALUE:
                // Decimal and Date defaults are typed as plain strings here. Their limits are
                // checked in beforeClick instead.
                switch (fieldtype) {
                    case String:
                    case BillNo:
                    case Decimal:
                    case Date:
                        lineFieldtype =String.valueOf(DataValueTypeEnum.String.getCode());
                        break;
                    case Int:
                        lineFieldtype =String.valueOf(DataValueTypeEnum.Int.getCode());
                        break;
                    case Bool:
                        lineFieldtype =String.valueOf(DataValueTypeEnum.Bool.getCode());
                        break;
                    default:
                        break;
                }
                break;
            case DEFVALUEDESIGN:
                switch (fieldtype) {
                    case BaseProp:
                        lineFieldtype =String.valueOf(DataValueTypeEnum.BaseProp.getCode());
                        break;
                    case AssistProp:
                        lineFieldtype =String.valueOf(DataValueTypeEnum.AssistProp.getCode());
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        list.add(lineFieldtype);
        list.add(items);
        return list;
    }

    /**
     * Gives the Java type recorded with each saved property. The number must map to a
     * FieldPropEnum, because a switch on a null enum throws NullPointerException.
     */
    private Class getDataType(String number) {
        switch (FieldPropEnum.getEnumByNumber(number)) {
            case MAXLENGTH:
            case SCALE:
                return Integer.class;
            case FIELDDESCRIPTION:
            case DATEFORMAT:
            case DISPLAY:
                return String.class;
            case DEFVALUE:
                // Only the default value depends on the field type. Types not listed, such as
                // BillNo, fall back to String.
                DataValueTypeEnum fieldtype = DataValueTypeEnum.getEnum(java.lang.Byte.parseByte((String) this.getView().getFormShowParameter().getCustomParam("fieldtype")));
                switch (fieldtype) {
                    case String:
                        return String.class;
                    case Decimal:
                        return BigDecimal.class;
                    case Int:
                        return Integer.class;
                    case Date:
                        return Date.class;
                    case Bool:
                        return Boolean.class;
                    default:
                        return String.class;
                }
            case DEFVALUEDESIGN:
                return String.class;
            default:
                return String.class;
        }
    }

    /**
     * Writes the value dialog's answer into the entry row that is current, which is the row whose
     * cell opened the dialog.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if("FahDynamicValueImput".equals(closedCallBackEvent.getActionId())){
            if (closedCallBackEvent.getReturnData() != null) {
                int index =this.getModel().getEntryCurrentRowIndex("entryentity");
                String number = (String) this.getModel().getValue("number",index);
                String fieldtype =(String) this.getView().getFormShowParameter().getCustomParam("fieldtype");
                // For field types other than base and assistant data, every row just takes the
                // returned string.
                if(java.lang.Byte.parseByte(fieldtype) != DataValueTypeEnum.BaseProp.getCode() && java.lang.Byte.parseByte(fieldtype) != DataValueTypeEnum.AssistProp.getCode()){
                    // The dialog returns its value as a JSON string, so it is deserialized before
                    // being set.
                    String value = (String)SerializationUtils.fromJsonString((String)closedCallBackEvent.getReturnData(), String.class);
                    this.getModel().setValue("value",value,index);
                }else if(number != null && number.equals("defValueDesign")){
                    String returnData = (String)closedCallBackEvent.getReturnData();
                    if(returnData != null && !returnData.isEmpty()) {
                        // For the default row, the dialog returns a map keyed by this class's
                        // DATA_NUMBER, DATA_NAME and DATA_ID names. The cache and FUNC_PARAMETER
                        // are rebuilt from it, just as afterCreateNewData does.
                        HashMap<String,Object> returnMap = (HashMap<String,Object>)SerializationUtils.fromJsonString((String)closedCallBackEvent.getReturnData(), HashMap.class);
                        String dataNumber = (String) returnMap.get(DATA_NUMBER);
                        String dataName = (String) returnMap.get(DATA_NAME);
                        Object dataId = returnMap.get(DATA_ID);
                        //存入缓存数据中
                        this.getPageCache().put(DATA_ID, String.valueOf(dataId));
                        this.getPageCache().put(DATA_NAME, dataName);
                        this.getPageCache().put(DATA_NUMBER, dataNumber);
                        //拼接默认值
                        JSONObject defValueJson = new JSONObject();
                        JSONObject json = new JSONObject();
                        json.put("number", dataNumber);
                        json.put("name", dataName);
                        json.put("id", dataId);
                        defValueJson.put("funcType", "getBasedata");
                        defValueJson.put("funcParameter", json.toString());
                        this.getPageCache().put(FUNC_PARAMETER, defValueJson.toString());
                        // Row 1 is the display row for these types, so its localized name decides
                        // whether the cell shows name, number or "number,name".
                        String display = (String) this.getModel().getValue("value", 1);
                        DisPlayPropEnum disPlayPropEnum = DisPlayPropEnum.getEnumByName(display);
                        switch (disPlayPropEnum) {
                            case NAME:
                                this.getModel().setValue("value", dataName, index);
                                break;
                            case NUMBER:
                                this.getModel().setValue("value", dataNumber, index);
                                break;
                            case NUMBERANDNAME:
                                this.getModel().setValue("value", dataNumber + "," + dataName, index);
                                break;
                        }
                    }
                }else if(number != null && number.equals("displayProp")){
                    // The display dialog returns an enum number, for example "number". The cell
                    // stores its localized name, which click and the value-cell handler convert
                    // back.
                    String value = (String)SerializationUtils.fromJsonString((String)closedCallBackEvent.getReturnData(), String.class);
                    this.getModel().setValue("value", DisPlayPropEnum.getNameByNumber(value),index);
                    String dataName= this.getPageCache().get(DATA_NAME);
                    String dataNumber= this.getPageCache().get(DATA_NUMBER);
                    // The default text in row 2 is rewritten for the new display choice only when
                    // a non-empty name is cached.
                    if(dataName !=null && !dataName.isEmpty()){
                        switch (DisPlayPropEnum.getEnumByNumber(value)) {
                            case NAME:
                                this.getModel().setValue("value", dataName,2);
                                break;
                            case NUMBER:
                                this.getModel().setValue("value", dataNumber, 2);
                                break;
                            case NUMBERANDNAME:
                                this.getModel().setValue("value", dataNumber + "," + dataName, 2);
                                break;
                        }
                    }
                }else{
                    // Length and description rows of base and assistant fields take the returned
                    // string unchanged.
                    String value = (String)SerializationUtils.fromJsonString((String)closedCallBackEvent.getReturnData(), String.class);
                    this.getModel().setValue("value",value,index);
                }
            }
        }
    }

    /**
     * True for an optional minus sign followed by one or more digits: "-42" and "123" match, while
     * "12a" and "" do not.
     */
    private boolean isLong(String id) {
        String regex = "^-?\\d+$";
        return id.matches(regex);
    }

    /**
     * Checks only the layout of a date value for one of the drop-down patterns. Months and days
     * may have an optional leading zero. Any pattern not listed, including "yyyy-MM-dd", uses the
     * year-month-day pattern set at the start.
     */
    private boolean dateIsValid(String dateFormat,String dateValue){
        String regex ="^\\d{4}-(0?[1-9]|1[0-2])-(0?[1-9]|[1-2][0-9]|3[0-1])$";
        switch (dateFormat){
            case "yyyy-MM":
                regex ="^\\d{4}-(0?[1-9]|1[0-2])$";
                break;
            case "yyyy":
                regex ="^\\d{4}$";
                break;
            case "yyyy/MM/dd HH:mm:ss":
                regex ="^\\d{4}/(0?[1-9]|1[0-2])/(0?[1-9]|[1-2][0-9]|3[0-1])\\s([01]?[0-9]|2[0-3]):([0-5]?[0-9]):([0-5]?[0-9])$";
                break;
            case "MM-dd-yyyy":
                regex ="^(0?[1-9]|1[0-2])-(0?[1-9]|[1-2][0-9]|3[0-1])-\\d{4}$";
                break;
            case "yyyy-MM-dd":
            default:
                break;
        }
        return Pattern.matches(regex, dateValue);
    }

    /**
     * Returns false for any text Integer.parseInt rejects, including null, because parseInt(null)
     * throws NumberFormatException. Both bounds are inclusive: for 1 to 2000, "2000" passes and
     * "2001" fails.
     */
    public boolean isIntegerInRange(String n, int min, int max) {
        try {
            int num = Integer.parseInt(n);
            return num >= min && num <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
