/*
 * Form plugin for the assist-property record (ai_asstacttype). It fills the data type dropdown
 * according to the dimension category and shows only the fields that match the chosen data type.
 * It locks the structural fields once the record is referenced, and it checks the fields each data
 * type requires before a save and for each imported row. On save and on import it sets an index
 * and a flex field code, which is CODE followed by the index zero-padded to six digits. The index
 * comes from the table's highest findex plus one; import also keeps a running next index in the
 * page cache.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.fi.v2.fah.dao.event.FahBizDimComDao;
import kd.fi.v2.fah.utils.LicenseUtil;

/**
 * 核算辅助属性，相关属性控制及save事件
 */
public class AiAsstacttypeEdit extends AbstractFormPlugin implements IConfirmCallBack {
    private static final String ASSTACTTYPE="asstacttype";
    private static final String DATATYPE ="datatype";
    private static final String VALUESOURCE="valuesource";
    private static final String ASSISTANTTYPE="assistanttype";
    private static final String INDEX="index";
    /**
     * The key "flexfiled" is the model field that receives the generated code and must match the
     * form's field key exactly.
     */
    private static final String FLEXFIELD="flexfiled";
    private static final String DISPLAYPROPERTY="displayproperty";
    private static final String DATEFORMAT ="dateformat";
    private static final String PERCISION ="percision";
    /**
     * Data type codes stored in the datatype combo; the text ("3") and boolean ("4") codes are
     * written inline in showAsstacttype and have no required fields.
     */
    private static final String BASIC="1";
    private static final String ASSISTANT="2";
    private static final String NUMBER="5";
    private static final String DATE="6";
    private static final String CODE="b";
    /**
     * Dimension category values: "1" offers the five non-numeric data types, and any other value
     * falls into the branch that offers only NUMBER; import also checks "2" against NUMBER.
     */
    private static final String ASSTACTTYPE_1="1";
    private static final String ASSTACTTYPE_2="2";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("submit", "close");//提交保存

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record has no chosen data type yet, so isDefault=true also sets the datatype to
        // the category's default.
        showAsstacttype(true);


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Only a record with a positive primary key is checked for references, so an unsaved
        // record stays fully editable.
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        if (pkValue>0){
            //查询核算维度是否被引用，以及是否存在会计事件的核算维度
            boolean isRefAst = BaseDataRefrenceHelper.isRefrenced("ai_asstacttype",pkValue);//判断是否被引用
            //自定义档案是否被引用
            FahBizDimComDao bizDimComDao = new FahBizDimComDao();
            boolean existsAstType = bizDimComDao.queryExistsAstType(pkValue);

            // A reference of either kind disables the same six fields; all other fields stay
            // editable.
            boolean isRef=isRefAst|| existsAstType;
            IFormView view = this.getView();
            view.setEnable(!isRef,"number");
            view.setEnable(!isRef,"datatype");
            view.setEnable(!isRef,"valuesource");
            view.setEnable(!isRef,"assistanttype");
            view.setEnable(!isRef,"asstacttype");
            view.setEnable(!isRef,"percision");

        }




    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        String type = (String) this.getModel().getValue("datatype");

        AbstractOperate sourceOperate = (AbstractOperate) args.getSource();
        String key = sourceOperate.getOperateKey();

        if ("save".equals(key)){
            // The license check runs before the try block, so an exception it throws is not turned
            // into a tip by the catch below.
            LicenseUtil.checkFahLicenseWithTips(this.getView().getParentView());
            // An existing record keeps its index so its code never changes; a new one takes table
            // max + 1, e.g. max findex 12 gives 13.
            int oldIndex = (int) model.getValue(INDEX);
            int maxIndex=0;
            if (oldIndex>0) {// 已经有值，不是新增的保存

                maxIndex=oldIndex;
            }else {
                //增加层级，层级用于生产唯一的显示
                maxIndex=number();
            }
            try {
                // Each data type has one required field; codes "3" and "4" fall through with
                // nothing to check.
                if (BASIC.equals(type)){//基础资料
                    if(StringUtils.isBlank(this.getModel().getValue(VALUESOURCE))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择基础资料值来源。", "AiAsstacttypeEdit_1", "fi-ai-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }else if (ASSISTANT.equals(type)){//自定义档案

                    if(StringUtils.isBlank(this.getModel().getValue(ASSISTANTTYPE))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择辅助资料值来源。", "AiAsstacttypeEdit_2", "fi-ai-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }else if (NUMBER.equals(type)){
                    if (StringUtils.isBlank(this.getModel().getValue(PERCISION))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写精度。", "AiAsstacttypeEdit_11", "fi-ai-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }else if (DATE.equals(type)){
                    if (StringUtils.isBlank(this.getModel().getValue(DATEFORMAT))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写显示格式。", "AiAsstacttypeEdit_12", "fi-ai-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }

                //区分功能和类型，给相应的属性赋值和清空
                if (BASIC.equals(type)){
                    model.setValue(ASSISTANTTYPE,null);
                }else if (ASSISTANT.equals(type)) {
                    model.setValue(VALUESOURCE,null);
                }else{
                    model.setValue(VALUESOURCE,null);
                    model.setValue(ASSISTANTTYPE,null);
                }
                // Example: maxIndex 13 gives "b000013"; "%06d" pads to six digits and does not cut
                // longer numbers.
                model.setValue(FLEXFIELD, CODE+String.format("%06d",maxIndex));
                model.setValue(INDEX,maxIndex);

            } catch (Exception e) {

                // Any exception in validation or index assignment, including the database query in
                // number(), cancels the save and shows its message.
                this.getView().showTipNotification(e.getMessage());
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //添加基础资料和自定义档案和文本的辅助属性
        this.showAsstacttype(false);

        // Visibility is then set from the datatype that was loaded.
        show();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty property = e.getProperty();

        String name = property.getName();
        // Changing the category rebuilds the allowed data types and resets datatype to that
        // category's default.
        if (ASSTACTTYPE.equals(name)){
            //添加基础资料和自定义档案和文本的辅助属性
            showAsstacttype(true);
        }else if (DATATYPE.equals(name)){
            // Changing the data type changes only which fields are visible; their values are
            // cleared only on save.
            show();
        }
    }

    /**
     * 根据属性显示或者隐藏字段
     */
    private void show() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String type = (String) model.getValue(DATATYPE);

        // Each case sets all five dependent fields, so a field shown for an earlier type is always
        // hidden again.
        switch (type){//区分类型   基础资料显示值来源，自定义档案值来源和辅助资料和文本
            case BASIC:
                view.setVisible(true,VALUESOURCE);
                view.setVisible(true,DISPLAYPROPERTY);
                view.setVisible(false,ASSISTANTTYPE);
                view.setVisible(false,PERCISION);
                view.setVisible(false,DATEFORMAT);

                break;
            case ASSISTANT:
                view.setVisible(false,VALUESOURCE);
                view.setVisible(true,DISPLAYPROPERTY);
                view.setVisible(true,ASSISTANTTYPE);
                view.setVisible(false,PERCISION);
                view.setVisible(false,DATEFORMAT);

                break;
            case NUMBER:
                view.setVisible(false,VALUESOURCE);
                view.setVisible(false,ASSISTANTTYPE);
                view.setVisible(false,DISPLAYPROPERTY);
                view.setVisible(true,PERCISION);
                view.setVisible(false,DATEFORMAT);

                break;
            case DATE:
                view.setVisible(false,VALUESOURCE);
                view.setVisible(false,ASSISTANTTYPE);
                view.setVisible(false,DISPLAYPROPERTY);

                view.setVisible(false,PERCISION);
                view.setVisible(true,DATEFORMAT);

                break;
            // Text ("3"), boolean ("4") and any other code need no extra field, so all five are
            // hidden.
            default:
                view.setVisible(false,VALUESOURCE);
                view.setVisible(false,ASSISTANTTYPE);
                view.setVisible(false,DISPLAYPROPERTY);
                view.setVisible(false,PERCISION);
                view.setVisible(false,DATEFORMAT);

        }

    }

    /**
     * 方法添加基础资料和自定义档案和文本等辅助属性
     */
    private void showAsstacttype(boolean isDefault) {//维度分类

        IDataModel model = this.getModel();

        String asstacttype = (String) model.getValue(ASSTACTTYPE);
        List<ComboItem> items = new ArrayList<ComboItem>();
        // Category "1" gets basic data, assistant data, text, boolean and date (defaulting to
        // BASIC); every other category gets only NUMBER.
        switch (asstacttype){//区战维度分类
            case ASSTACTTYPE_1:
                ComboItem blankItem1 = new ComboItem();
                blankItem1.setValue(BASIC);
                blankItem1.setCaption(new LocaleString(ResManager.loadKDString("基础资料", "AiAsstacttypeEdit_5", "fi-ai-formplugin", new Object[0])));
                items.add(blankItem1);
                ComboItem blankItem2 = new ComboItem();
                blankItem2.setValue(ASSISTANT);
                blankItem2.setCaption(new LocaleString(ResManager.loadKDString("辅助资料", "AiAsstacttypeEdit_6", "fi-ai-formplugin", new Object[0])));
                items.add(blankItem2);
                ComboItem blankItem3 = new ComboItem();
                blankItem3.setValue("3");
                blankItem3.setCaption(new LocaleString(ResManager.loadKDString("文本", "AiAsstacttypeEdit_7", "fi-ai-formplugin", new Object[0])));
                items.add(blankItem3);
                ComboItem blankItem4 = new ComboItem();
                blankItem4.setValue("4");
                blankItem4.setCaption(new LocaleString(ResManager.loadKDString("布尔", "AiAsstacttypeEdit_8", "fi-ai-formplugin", new Object[0])));
                items.add(blankItem4);
                ComboItem blankItem6 = new ComboItem();
                blankItem6.setValue(DATE);
                blankItem6.setCaption(new LocaleString(ResManager.loadKDString("日期", "AiAsstacttypeEdit_9", "fi-ai-formplugin", new Object[0])));
                items.add(blankItem6);
                if (isDefault){
                    model.setValue(DATATYPE, BASIC);
                }
                break;
            default://度量时
                ComboItem blankItem5 = new ComboItem();
                blankItem5.setValue(NUMBER);
                blankItem5.setCaption(new LocaleString(ResManager.loadKDString("数值", "AiAsstacttypeEdit_10", "fi-ai-formplugin", new Object[0])));
                items.add(blankItem5);
                if (isDefault){
                    model.setValue(DATATYPE, NUMBER);
                }
                break;
        }


        ComboEdit fieldEditor = getView().getControl(DATATYPE);
        // Replaces the whole item list on the datatype control each time it is called.
        fieldEditor.setComboItems(items);
    }

    /**
     * 增加层级，层级用于生产唯一的显示
     * 一定要是新增的层级
     */
    private  int number(){
        // Reads the highest findex across the whole table on the entity's own DB route and returns
        // it plus one. An empty table yields 1, and two unsaved new records in different sessions
        // would get the same value.
        int maxIndex=0;
        MainEntityType dt = EntityMetadataCache.getDataEntityType("ai_asstacttype");
        String dbRouteKey =  dt.getDBRouteKey();
        SqlBuilder sbd = new SqlBuilder();
        String sql ="select max(findex) findex from t_ai_asstacttype ";
        sbd.append(sql);

        // try-with-resources closes the DataSet even when reading the row fails.
        try (DataSet queryDataSet =DB.queryDataSet(  AiAsstacttypeEdit.class.getName(), DBRoute.of(dbRouteKey), sbd);){
            Iterator<Row> iterator = queryDataSet.iterator();
            if (iterator.hasNext()){
                Row row= iterator.next();
                //表中无数据时max为空
                Integer findex = row.getInteger("findex");
                if (findex != null) {
                    maxIndex= findex;
                }
            }
        }
        maxIndex++;//再+1
        return maxIndex;
    }

    /**
     * 导入时的一些校验：数据校验，数据时否匹配
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Works on the raw import row; setting cancel with a message rejects only that row.
        try {

            Map<String, Object> sourceData = e.getSourceData();
            String asstacttype = (String) sourceData.get(ASSTACTTYPE);
            String datatype = (String) sourceData.get(DATATYPE);
            //处理数据类型校验
            if (BASIC.equals(datatype)) {
                if (StringUtils.isBlank(sourceData.get(VALUESOURCE))) {
                    e.setCancelMessage(ResManager.loadKDString("导入类型为基础资料时，基础资料值来源编码不能为空，请检查。", "AiAsstacttypeEdit_3", "fi-ai-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }else if (ASSISTANT.equals(datatype)) {
                if (StringUtils.isBlank(sourceData.get(ASSISTANTTYPE))) {
                    e.setCancelMessage(ResManager.loadKDString("导入类型为辅助资料时，辅助资料值来源编码不能为空，请检查。", "AiAsstacttypeEdit_4", "fi-ai-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }else if (NUMBER.equals(datatype)) {
                if (StringUtils.isBlank(sourceData.get(PERCISION))) {
                    e.setCancelMessage(ResManager.loadKDString("导入类型为数值时，精度不能为空，请检查。", "AiAsstacttypeEdit_13", "fi-ai-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            } else if (DATE.equals(datatype)) {
                if (StringUtils.isBlank(sourceData.get(DATEFORMAT))) {
                    e.setCancelMessage(ResManager.loadKDString("导入类型为日期时，显示格式不能为空，请检查。", "AiAsstacttypeEdit_14", "fi-ai-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
            // Category "2" allows only NUMBER and category "1" forbids it; other category values
            // are not checked against the data type.
            if (ASSTACTTYPE_2.equals(asstacttype) && !NUMBER.equals(datatype)) {
                e.setCancelMessage (ResManager.loadKDString("维度分类为度量时，数据类型仅支持数值，请检查。","AiAsstacttypeEdit_15","fi-ai-formplugin",new Object[0]));
                e.setCancel(true);
                return;
            }
            if (ASSTACTTYPE_1.equals(asstacttype) && NUMBER.equals(datatype)) {
                e.setCancelMessage (ResManager.loadKDString("维度分类为维度时，数据类型仅支持基础资料、辅助资料、文本、布尔或日期，请检查。","AiAsstacttypeEdit_16","fi-ai-formplugin",new Object[0]));
                e.setCancel(true);
                return;
            }
            //对比新增的数据的层级，选最大值
            int maxIndex=0;
            // Rows from one import are not yet in the table, so number() can return the same value
            // for each of them. The page cache holds the next index to hand out, and the larger of
            // the two is used. Example: table max 12, cache empty gives 13 and stores 14. For the
            // next row number() still gives 13, so the cache value 14 wins and 15 is stored.
            int index=number();

            if (StringUtils.isNotBlank(getPageCache().get("maxIndex"))){
                maxIndex = Integer.parseInt(getPageCache().get("maxIndex"));
            }
            // When saved rows have pushed the table max past the cached value, the table value
            // wins, e.g. table gives 21 and cache 15 gives 21.
            if (maxIndex<=index)
                maxIndex=index;
            sourceData.put(FLEXFIELD, CODE + String.format("%06d",maxIndex));
            sourceData.put(INDEX,(maxIndex));

            maxIndex++;
            getPageCache().put("maxIndex",maxIndex+"");

        } catch (Exception ex) {
            // An exception, such as a failed query or an unparsable cache value, rejects only the
            // current row.
            e.setCancelMessage(ex.getMessage());//校验异常时取消该行导入
            e.setCancel(true);
        }

    }


}
