/*
 * Edits a condition for an extension data model. It rebuilds a MainEntityType from the serialized
 * record and data model configuration in the form's custom parameters. That type feeds the filter
 * grid's columns and the formula field tree, and a call-stack check hands it to the filter grid
 * when the grid asks for its entity type. Pressing btnok translates the condition's expression and
 * filter rows into a readable description, returns the formula to the parent view as JSON and
 * closes the form.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.ConditionEdit;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.util.DapEntityTypeUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.utils.DataModelMetaUtils;
import kd.fi.v2.fah.utils.StringUtils;

public class FahExtDataConditionEdit extends ConditionEdit {
    private static Log logger = LogFactory.getLog(FahExtDataConditionEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        MainEntityType dataModel = this.getDataModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // readEntry is true only when the parameter equals the String "true"; a Boolean true or
        // any other value gives false, which leaves entry entities out of both the filter columns
        // and the field tree.
        boolean readEntry = Objects.equals(customParams.get("readentry"), "true");
        List<Map<String, Object>> filterColumns = DapEntityTypeUtil.getFilterColumns(dataModel, false, readEntry);
        //设置公式选择子树节点
        customParams.put("treenodes", this.setFieldNodes(dataModel, readEntry));
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("ffiltergrid");
        filterGrid.setFilterColumns(filterColumns);
        super.afterCreateNewData(e);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);

        //过滤控件获取动态对象类型时， 无mainEntityType和newEntityType，因此只能用这种方法标识
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Frames 1 to 9 are scanned, skipping frame 0, which is normally Thread.getStackTrace
        // itself. Only a frame whose text starts with FilterGrid.getMainEntityType swaps in the
        // rebuilt data model; otherwise the type chosen by super stands.
        for (int i = 1; i < 10; i++) {
            if (stackTrace[i].toString().indexOf("kd.bos.form.control.FilterGrid.getMainEntityType") == 0) {
                e.setNewEntityType(this.getDataModel());
                return;
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        // Every Throwable, including reflection failures, is logged and its message shown.
        try {
            IDataModel model = this.getModel();
            Control ctlSource = (Control)evt.getSource();
            MainEntityType type = (MainEntityType)this.getModel().getDataEntityType();
            // For any model whose entity type is not named ai_condition, the private
            // mainEntityType field on the model's superclass is set to null by reflection before
            // the button is handled.
            if (!type.getName().equals("ai_condition")) {
                Field field = model.getClass().getSuperclass().getDeclaredField("mainEntityType");
                ReflectionUtils.makeAccessible(field);
                field.set(model, null);
            }
            // Only the btnok key, compared case-insensitively, goes to checkOutEntry; every other
            // control gets the base click handling.
            if (!"btnok".equalsIgnoreCase(ctlSource.getKey())) {
                super.click(evt);
            } else {
                    //数据模型校验
                  this.checkOutEntry();
            }
        } catch (Throwable e) {
            logger.error(e);
            getView().showErrorNotification(e.getMessage() != null ? e.getMessage() : e.toString());
        }

    }
    //手动处理 校验 公式 流程
    private void checkOutEntry() {
        String conditonJson="";
        CRFormula formulaObj = this.deserialize(conditonJson);
        this.getFormulaObj(formulaObj);
        //预处理表达式的表
        try {
            // Any failure in translation shows a syntax error notification and returns early, so
            // nothing goes back to the parent and the form stays open. For a FormulaException, the
            // cause's message is shown when there is a cause.
            String tranExpr = this.tranFormula(formulaObj);
            formulaObj.setExprTran(tranExpr);
        } catch (FormulaException exp) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：“%s”。", "FahExtDataConditionEdit_0", "fi-ai-formplugin", new Object[0]), exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
            return;
        } catch (Throwable exp) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：“%s”。", "FahExtDataConditionEdit_0", "fi-ai-formplugin", new Object[0]), exp.getMessage()));
            return;
        }
        // This is reached only after a successful translation: the formula, now carrying its
        // translated expression, is sent to the parent as JSON.
        this.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
        this.getView().close();
    }

    private MainEntityType getDataModel() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Only the first object deserialized from entityInfo is used, read against the
        // fah_ext_datamodel metadata. datamodel must be a Base64-serialized DataModelCfg.
        DynamicObject dyo = (DynamicObject) DynamicObjectSerializeUtil.deserialize(customParams.get("entityInfo") + "", MetadataServiceHelper.getDataEntityType("fah_ext_datamodel"))[0];
        DataModelCfg extDatamodel = (DataModelCfg)SerializationUtils.deSerializeFromBase64((String)customParams.get("datamodel"));
        // An empty number is replaced by 001, so the entity type builder receives a non-empty
        // number.
        if(StringUtils.isEmpty(dyo.get("number"))){
            dyo.set("number","001");
        }
        return DataModelMetaUtils.getEntityTypeForDyn(dyo, extDatamodel);
    }
    /**
     * Builds the readable text for a condition. With no filter rows, the translated expression is
     * returned unchanged. Otherwise the filter description (scripts[1]) and the expression are
     * joined with the localized "and" word, skipping whichever is empty. For example, description
     * A and expression B give A且B, and an empty expression gives just A. The formula object must
     * be a CRCondition for the cast.
     */
    protected String tranFormula(CRFormula formulaObj) {
        String tranExpr = this.tranExpression(formulaObj.getExpression());
        MainEntityType mainType = this.getDataModel();
        FilterCondition filterCondition = ((CRCondition)formulaObj).getFilterCondition();
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            String[] scripts = filterBuilder.buildFilterScript();
            List<String> descs = new ArrayList();
            if (StringUtils.isNotEmpty(scripts[1])) {
                descs.add(scripts[1]);
            }
            if (StringUtils.isNotEmpty(tranExpr)) {
                descs.add(tranExpr);
            }

            tranExpr = StringUtils.join(descs.toArray(), ResManager.loadKDString("且", "FahExtDataConditionEdit_2", "fi-ai-formplugin", new Object[0]));
        }

        return tranExpr;
    }

    /**
     * Builds the condition-expression field tree for the entity type with no field type
     * restriction and returns it as JSON for the treenodes parameter.
     */
    private String setFieldNodes(MainEntityType entityType, boolean readEntry) {
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(entityType);
        option.setReadEntryEntity(readEntry);
        option.setExprType(ExpressionType.Condition);
        option.setFieldType((List)null);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
        return SerializationUtils.toJsonString(tree);
    }
}
