/*
 * Lets the user pair a field expression on a source bill with one on a chosen target bill, and
 * hands every pairing back to the parent form as one JSON string. The form starts from the
 * parent's source bill, its relation bills and any earlier pairing string. Clicking either field
 * box opens a modal formula picker, and its result comes back through closedCallBack. The change
 * events that follow fold each expression into the INFO field. INFO maps
 * "sourceNumber-targetNumber" to a JSON map of bill number to "description-expression", plus a
 * "str" entry of readable captions. OK checks that both expressions exist and share a property
 * type before INFO is returned and the form closes.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityTreeUtil;

/**
 * 凭证模板关联字段设置
 *
 */
public class VchReCommonFieldPlugin extends AbstractFormPlugin
{
    /**
     * 确定
     */
    private static final String KEY_BTNOK      ="btnok";
    /**
     * 取消
     */
    private static final String KEY_BTNCANCEL  ="btncancel";
    /**
     * 源单据
     */
    private static final String SOURCEBILL     ="sourcebill";
    /**
     * 目标单据
     */
    private static final String TARGETBILL     ="targetbill";
    /**
     * 源单据字段
     */
    private static final String SOURCEDATA     ="sourcedata";
    /**
     * 目标单据字段
     */
    private static final String TARGETDATA     ="targetdata";
    /**
     * 目标单据第一个
     */
    private static final String TARGETFIR      ="targetfir";
    /**
     * 源单据数据
     */
    private static final String SOURCEDATAINFO ="sourcedatainfo";
    /**
     * 目标单据数据
     */
    private static final String TARGETDATAINFO ="targetdatainfo";
    /**
     * 数据信息
     */
    private static final String INFO           ="info";
    
    /**
     * Registers clicks on the two field boxes and both buttons; click below only handles keys
     * registered here.
     */
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        this.addClickListeners(new String[]
        { SOURCEDATA, TARGETDATA, KEY_BTNOK, KEY_BTNCANCEL });
    }
    
    /**
     * Reads the parent's source bill and relation bill collection, and the pairing string passed
     * as custom parameter "recommonfield"; a blank string means there are no saved pairings yet.
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        DynamicObject source = (DynamicObject) this.getView().getParentView().getModel().getValue("fsourcebill");
        DynamicObjectCollection target = (DynamicObjectCollection) this.getView().getParentView().getModel().getValue("relationbills");
        
        Object commonfield = this.getView().getFormShowParameter().getCustomParam("recommonfield");
        setValueToForm(source, target, commonfield);
    }
    
    /**
     * 初始化
     * @param source
     * @param target
     * @param commonfield
     */
    private void setValueToForm(DynamicObject source, DynamicObjectCollection target, Object commonfield) 
    {
        IDataModel model = this.getModel();
        model.setValue(SOURCEBILL, source.getPkValue());//源单据
        // The target combo is rebuilt from the relation bills, and its first item is preselected
        // as the current target.
        List<ComboItem> newitems = AiCommonFieldUtils.returnComboItem(target, "id");//目标单据集合
        ComboEdit cmedit = (ComboEdit)this.getView().getControl(TARGETBILL);//目标单据下拉列表
        cmedit.setComboItems(newitems);
        model.setValue(TARGETBILL, newitems.get(0).getValue());//目标单据
        
        // TARGETFIR gets the id of the object at property index 1 of the first relation row, so
        // target must hold at least one row or get(0) throws; addShowData later reads this bill's
        // name.
        model.setValue(TARGETFIR, ((DynamicObject)target.get(0)).getDynamicObject(1).get("id"));//第一个目标单据
        // The saved string must be in INFO before setInfoData runs, because setInfoData reads INFO
        // to restore both sides for the key "sourceNumber-selectedTarget".
        if (StringUtils.isNotBlank(commonfield)) 
        {
            model.setValue(INFO, commonfield);//数据保存
            String value = (String) model.getValue(TARGETBILL);
            DynamicObject srcbill = (DynamicObject) model.getValue(SOURCEBILL);
            setInfoData(srcbill.getString("number") + "-" +  value);
        }
    }
    
    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        // Each field box opens the picker on its own bill's metadata: the source box uses the
        // source bill number, the target box uses the TARGETFIR bill, which propertyChanged keeps
        // in step with the combo.
        if (Objects.equals(SOURCEDATA, key)) 
        {
            DynamicObject source = (DynamicObject) this.getModel().getValue(SOURCEBILL);
            this.getField(MetadataServiceHelper.getDataEntityType(source.getString("number")), SOURCEDATA);
        }
        else if (Objects.equals(TARGETDATA, key))
        {
            String tarbill = (String) this.getModel().getValue(TARGETBILL);
            // The target box will not open while no target is chosen; the source side needs no
            // check because SOURCEBILL is set when the form is created.
            if (StringUtils.isEmpty(tarbill)) 
            {
                this.getView().showTipNotification(ResManager.loadKDString("请选择目标单。","VchReCommonFieldPlugin_1","fi-ai-formplugin", new Object[]
                    {}));
                return;
            }
            DynamicObject target = (DynamicObject) this.getModel().getValue(TARGETFIR);
            this.getField(MetadataServiceHelper.getDataEntityType(target.getString("number")), TARGETDATA);
        }
        else if (Objects.equals(KEY_BTNOK, key))
        {
            this.returnCommonInfo();
        }
        else if (Objects.equals(KEY_BTNCANCEL, key))
        {
            this.getView().close();
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch(name)
        {
            case TARGETBILL://目标单据下拉列表
                if (StringUtils.isNotBlank(newValue)) 
                {
                    // Choosing a target moves TARGETFIR to it and reloads both sides from INFO for
                    // the new pair: with source "src" and target "tgt", entry "src-tgt" is read.
                    this.getModel().setValue(TARGETFIR, newValue);//默认第一个目标单据
                    DynamicObject srcbill = (DynamicObject) this.getModel().getValue(SOURCEBILL);
                    setInfoData(srcbill.getString("number") + "-" + newValue);//显示数据信息
                }
                else
                {
                    // These writes happen outside init mode, so each fires propertyChanged again;
                    // the SOURCEDATA and TARGETDATA cases then clear their expression fields too.
                    getModel().setValue(SOURCEDATA, "");
                    getModel().setValue(SOURCEDATAINFO, "");
                    getModel().setValue(TARGETDATA, "");
                    getModel().setValue(TARGETDATAINFO, "");
                }
                break;
            case SOURCEDATAINFO://源单据字段
                // A new source expression is stored under the source bill number, using the
                // description already in SOURCEDATA; this is why closedCallBack writes the
                // description before the expression.
                DynamicObject srcbill = (DynamicObject) this.getModel().getValue(SOURCEBILL);
                String srcdata = (String) this.getModel().getValue(SOURCEDATA);
                this.updateInfoData(srcbill.getString("number"), srcdata, changeData.getNewValue());//更新数据信息
                break;
            case TARGETDATAINFO://目标单据字段
                // The target side is keyed by the target combo value itself, which is also the
                // bill number that returnCommonInfo loads metadata for.
                String tarbill = (String) this.getModel().getValue(TARGETBILL);
                String tardata = (String) this.getModel().getValue(TARGETDATA);
                this.updateInfoData(tarbill, tardata, changeData.getNewValue());
                break;
            case SOURCEDATA://源单据字段
                // Clearing a description also clears the expression stored beside it.
                if (StringUtils.isBlank(newValue)) 
                {
                    this.getModel().setValue(SOURCEDATAINFO, "");
                }
                break;
            case TARGETDATA://目标单据字段
                if (StringUtils.isBlank(newValue)) 
                {
                    this.getModel().setValue(TARGETDATAINFO, "");
                }
                break;
        }
    }
    
    /**
     * 显示数据信息
     * @param key
     */
    private void setInfoData(String key) 
    {
        // The four fields are cleared in init mode, which keeps these writes from firing
        // propertyChanged and rewriting INFO; the two description boxes are then redrawn
        // explicitly with updateView.
        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue(SOURCEDATA, "");
        model.setValue(SOURCEDATAINFO, "");
        model.setValue(TARGETDATA, "");
        model.setValue(TARGETDATAINFO, "");
        model.endInit();
        this.getView().updateView(SOURCEDATA);
        this.getView().updateView(TARGETDATA);
        
        if (key == null) 
        {
            return;
        }
        Object info = model.getValue(INFO);
        if (info == null || info == "") 
        {
            return;
        }
        // Each value in the outer map is itself a JSON string, so the pair entry is parsed twice:
        // first INFO, then the entry.
        Map<String,String> infoData = (Map<String, String>)SerializationUtils.fromJsonString((String)info, Map.class);
        String result = infoData.get(key);
        if (result == null) 
        {
            return;
        }
        Map<String,String> data = (Map<String, String>)SerializationUtils.fromJsonString(result, Map.class);
        DynamicObject srcbill = (DynamicObject) model.getValue(SOURCEBILL);
        String tarbill = (String) model.getValue(TARGETBILL);
        // Each side is looked up by its own bill number and split into description and expression;
        // for example, {"src":"Qty-qty"} gives SOURCEDATA "Qty" and SOURCEDATAINFO "qty".
        String srcstr = data.get(srcbill.getString("number"));
        String tarstr = data.get(tarbill);
        String[] sstr;
        // The values are loaded in init mode as well, so restoring them does not go back through
        // updateInfoData.
        model.beginInit();
        if (srcstr != null && !"".equals(srcstr)) 
        {
            sstr = splitShowData(srcstr);
            model.setValue(SOURCEDATA, sstr[0]);
            model.setValue(SOURCEDATAINFO, sstr[1]);
        }
        if (tarstr != null && !"".equals(tarstr)) 
        {
            String[] tstr = splitShowData(tarstr);
            model.setValue(TARGETDATA, tstr[0]);
            model.setValue(TARGETDATAINFO, tstr[1]);
        }
        model.endInit();
        this.getView().updateView(SOURCEDATA);
        this.getView().updateView(TARGETDATA);
    }
    
    /**
     * Splits a saved "description-expression" entry. The description mirrors the formula, whose
     * field keys hold no hyphen, so it has at least as many hyphens, and the joining hyphen is the
     * middle one (the later of two, as a caption may hold a hyphen of its own): "金额-税额-amount-tax"
     * gives "金额-税额" and "amount-tax".
     */
    private static String[] splitShowData(String str)
    {
        // Worked case with one hyphen: "Qty-qty" has hyphens 1, 1/2 is 0, and the loop runs once,
        // landing on the first hyphen. With no hyphen at all, at stays -1 and substring throws;
        // entries written by updateInfoData always contain the joining hyphen.
        int hyphens = str.length() - str.replace("-", "").length();
        int at = -1;
        for (int i = 0; i <= hyphens / 2; i++)
        {
            at = str.indexOf('-', at + 1);
        }
        return new String[] { str.substring(0, at), str.substring(at + 1) };
    }
    
    /**
     * 更新数据信息
     * @param dataKey
     * @param showdata
     * @param dataValue
     */
    private void updateInfoData(String dataKey, String showdata, Object dataValue) 
    {
        // Nothing is recorded without a bill key or an expression, so INFO only gains entries that
        // have a value.
        if (dataKey == null || dataValue == null || dataValue == "") 
        {
            return;
        }
        DynamicObject srcbill = (DynamicObject) this.getModel().getValue(SOURCEBILL);
        String tarbill = (String) this.getModel().getValue(TARGETBILL);
        Object info = this.getModel().getValue(INFO);
        Map<String,String> result;
        // An empty INFO starts a new map. Otherwise entries for other target bills are kept, so
        // switching targets does not lose earlier pairings.
        if (info != null && info != "") 
        {
            result = (Map<String, String>)SerializationUtils.fromJsonString((String)info, Map.class);
        }
        else
        {
            result = new HashMap<String, String>();
        }
        // Same key shape that setInfoData reads, e.g. "src-tgt", so a pair written here is
        // restored when that target is selected again.
        String key = srcbill.getString("number") + "-" + tarbill;
        Map<String,String> data;
        String datas = result.get(key);
        if (datas != null && !"".equals(datas))
        {
            data = (Map<String, String>)SerializationUtils.fromJsonString(datas, Map.class);
        }
        else
        {
            data = new HashMap<String, String>();
        }
        // This side's previous entry is overwritten and the other side's entry in the same map is
        // kept; the single joining hyphen is what splitShowData splits on.
        data.put(dataKey, showdata + "-" + (String)dataValue);
        result.put(key, SerializationUtils.toJsonString(data));
        // Captions are added to the same map before it is serialized, so the pairings and the
        // "str" captions travel together in INFO.
        this.addShowData(result);
        this.getModel().setValue(INFO, SerializationUtils.toJsonString(result));
    }
    
    /**
     * 显示信息
     * @param result
     */
    private void addShowData(Map<String,String> result) 
    {
        // The caption is "sourceName-sourceDesc:targetName-targetDesc", with a description left
        // out when it is null. It is stored in the "str" map under sourceName + "and" +
        // targetName, one caption per name pair, replaced on each update. For example, names
        // "Sale" and "Ship" with descriptions "Qty" and "Amount" give key "SaleandShip" and value
        // "Sale-Qty:Ship-Amount".
        DynamicObject srcbill = (DynamicObject) this.getModel().getValue(SOURCEBILL);
        DynamicObject tarbill = (DynamicObject) this.getModel().getValue(TARGETFIR);
        Object src = this.getModel().getValue(SOURCEDATA);
        Object tar = this.getModel().getValue(TARGETDATA);
        String sn = srcbill.getString("name");
        String tn = tarbill.getString("name");
        if (src != null)
        {
            sn = sn + "-" + src;
        }
        if (tar != null) 
        {
            tn = tn +"-" + tar;
        }
        String msg = sn + ":" + tn;
        String strs = result.get("str");
        Map<String,String> str = new HashMap<String, String>();
        if (strs != null && !"".equals(strs)) 
        {
            str = (Map<String, String>)SerializationUtils.fromJsonString(strs, Map.class);
        }
        String key = srcbill.getString("name") + "and" + tarbill.getString("name");
        str.put(key, msg);
        result.put("str", SerializationUtils.toJsonString(str));
    }
    
    /**
     * Only delegates; this form handles no item clicks of its own.
     */
    @Override
    public void itemClick(ItemClickEvent evt)
    {
        super.itemClick(evt);
    }
    
    /**
     * 获取字段树
     * @param entityType
     * @param key 字段控件标识
     */
    private void getField(IDataEntityType entityType, String key) 
    {
        // The tree holds the bill's header fields only, because entry entities are not read; it is
        // built for formula expressions and includes ID fields. It is serialized to JSON and
        // passed to the picker as "treenodes".
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(entityType);
        option.setReadEntryEntity(false);
        option.setExprType(ExpressionType.Formula);
        option.setIncludeID(true);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
        String toJson = SerializationUtils.toJsonString(tree);
        this.showFormulaForm(entityType.getName(), toJson, key);
    }
    
    /**
     * 显示计算公式对话框
     * @param entityName 单据标识
     * @param fieldNodes 字段树
     * @param key 回调标识
     */
    private void showFormulaForm(String entityName, String fieldNodes, String key) 
    {
        // Opens the modal "ai_formula" form, passing the entity name under three parameter keys
        // and two page cache entries, before CacheBuildTree.setBuild is applied.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("billEntityNumber", entityName);
        showParameter.setFormId("ai_formula");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("entitynumber", entityName);
        showParameter.setCustomParam("sourcebill", entityName);
        this.getPageCache().put("srcMainEntityType", "VchReCommonFieldPlugin");
        this.getPageCache().put("build", entityName);
        CacheBuildTree.setBuild(showParameter, this.getPageCache());
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // The callback's action id is the field key passed in, which is how closedCallBack tells
        // whether the chosen formula belongs to the source side or the target side.
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(showParameter);
    }
    
    /**
     * 选择公式，接收返回参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt)
    {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        IDataModel model = this.getModel();
        // A picker closed without a choice returns null, and nothing changes. Otherwise the return
        // JSON holds a VchReturnData whose data string is itself a VchTplExpression JSON. The
        // description is set before the expression because the expression's change event reads the
        // description.
        if (returnData != null && SOURCEDATA.equals(actionId))
        {
            VchReturnData data = (VchReturnData) SerializationUtils.fromJsonString(returnData.toString(), VchReturnData.class);
            VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(data.getDataStr(), VchTplExpression.class);
            model.setValue(SOURCEDATA, filterObj.getExprDesc());//描述性公式
            model.setValue(SOURCEDATAINFO, filterObj.getExpression());//公式
        }
        else if(returnData != null && TARGETDATA.equals(actionId))
        {
            VchReturnData data = (VchReturnData) SerializationUtils.fromJsonString(returnData.toString(), VchReturnData.class);
            VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(data.getDataStr(), VchTplExpression.class);
            model.setValue(TARGETDATA, filterObj.getExprDesc());//描述性公式
            model.setValue(TARGETDATAINFO, filterObj.getExpression());//公式
        }
    }
    
    /**
     * 将设置好的关联字段信息返回供凭证模板选择
     */
    private void returnCommonInfo() 
    {
        // The checks run in order and stop at the first failure with a tip: target chosen, then
        // source expression, then target expression, then type match.
        IDataModel model = getModel();
        DynamicObject sourceBill = (DynamicObject) model.getValue(SOURCEBILL);
        String number = sourceBill.getString("number");
        String targeBill = (String) model.getValue(TARGETBILL);
        if (StringUtils.isEmpty(targeBill))
        {
            this.getView().showTipNotification(ResManager.loadKDString("请选择目标单。","VchReCommonFieldPlugin_1","fi-ai-formplugin", new Object[] {}));
            return;
        }
        String sourceField = (String) model.getValue(SOURCEDATAINFO);
        if (StringUtils.isEmpty(sourceField))
        {
            this.getView().showTipNotification(ResManager.loadKDString("源单字段不能为空。","VchReCommonFieldPlugin_2","fi-ai-formplugin", new Object[] {}));
            return;
        }
        String targetField = (String) model.getValue(TARGETDATAINFO);
        if (StringUtils.isEmpty(targetField)) 
        {
            this.getView().showTipNotification(ResManager.loadKDString("目标单字段不能为空。","VchReCommonFieldPlugin_3","fi-ai-formplugin", new Object[] {}));
            return;
        }
        // 判断数据类型是否一致
        MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(number);
        MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType(targeBill);
        // A dotted expression such as "customer.name" is resolved through basedata links by
        // getDataEntityProperty, while a single segment is looked up directly on the bill.
        String[] sourceArr = sourceField.split("\\.");
        String[] targeArr = targetField.split("\\.");
        IDataEntityProperty sourceProperty = null, targetProperty = null;
        if(sourceArr.length>1) {
            Queue<String> dataQueue=new LinkedList<>();
            for (String fieldStr : sourceArr)
            {
                dataQueue.add(fieldStr);
            }
            sourceProperty=this.getDataEntityProperty(sourceEntityType, sourceProperty, dataQueue);
        }else {
            sourceProperty=sourceEntityType.findProperty(sourceField);
        }
        if (targeArr.length>1) {
            Queue<String> dataQueue=new LinkedList<>();
            for (String fieldStr : targeArr)
            {
                dataQueue.add(fieldStr);
            }
            targetProperty=this.getDataEntityProperty(targetEntityType, targetProperty, dataQueue);
        }else {
            targetProperty=targetEntityType.findProperty(targetField);
        }
        // Types are compared only when both paths resolve; if either path is not found, the check
        // is skipped and the data is returned.
        if (null!=sourceProperty && null!=targetProperty && !targetProperty.getPropertyType().equals(sourceProperty.getPropertyType()))
        {
            this.getView().showTipNotification(ResManager.loadKDString("源单字段与目标单字段类型不一致，请重新配置。","VchReCommonFieldPlugin_4","fi-ai-formplugin", new Object[] {}));
            return;
        }
        // The whole INFO string is returned, with every pairing and caption, not just the pair
        // shown on screen.
        this.getView().returnDataToParent(model.getValue(INFO));
        this.getView().close();
    }
    
    /**
     * 获取下级的实体属性
     * @param sourceEntityType
     * @param property
     * @param dataQueue
     * @return
     */
    private IDataEntityProperty getDataEntityProperty(MainEntityType sourceEntityType, IDataEntityProperty property, Queue<String> dataQueue)
    {
        // Pops one path segment per call and finds it on the current entity type. With
        // "customer.name", "customer" resolves to a basedata property, its base entity is loaded,
        // and the recursion finds "name" there.
        if (dataQueue.isEmpty())
        {
            return property;
        }
        String field = dataQueue.poll();
        BasedataProp basedataProp = null;
        property = sourceEntityType.findProperty(field);
        // A basedata link is recognised by its property type being DynamicObject, and only then is
        // the property cast to BasedataProp.
        if (property != null && property.getPropertyType().getName().equals("kd.bos.dataentity.entity.DynamicObject"))
        {
            basedataProp = (BasedataProp) property;
        }
        // Resolution stops at the last segment or at a segment that is not basedata, and any
        // remaining segments are ignored: "amount.x" with a plain "amount" field returns the
        // amount property.
        if (null != basedataProp && !dataQueue.isEmpty())
        {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(basedataProp.getBaseEntityId());
            property=this.getDataEntityProperty(entityType, property, dataQueue);
        }
        return property;
    }
}
