/*
 * Edits conditions for external data rules against an entity type rebuilt from the ai_eventclass
 * object serialized in the "entityInfo" custom parameter. On new data it fills the filter grid's
 * columns and a JSON field tree for that entity. When the filter grid asks the model for its main
 * entity type, the rebuilt type is substituted. Confirming builds the condition formula, stores
 * its translated description and returns it to the parent page as JSON, while other clicks go to
 * the base editor.
 */
package kd.fi.ai.formplugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.fi.ai.formplugin.botp.ConditionEdit;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.DapEntityTypeUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.v2.fah.utils.StringUtils;

public class AIEventConditionEdit extends ConditionEdit {
  private static Log logger = LogFactory.getLog(AIEventConditionEdit.class);

  @Override
  public void afterCreateNewData(EventObject e) {
    MainEntityType entityType = getEventType();

    Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
    // Entry-level fields are offered only when readentry is exactly the string "true".
    boolean readEntry = Objects.equals(customParams.get("readentry"), "true");
    List<Map<String, Object>> filterColumns = DapEntityTypeUtil.getFilterColumns(entityType, false,
        readEntry);
    customParams.put("treenodes", setFieldNodes(entityType, readEntry));
    FilterGrid filterGrid = (FilterGrid) this.getView().getControl("ffiltergrid");
    filterGrid.setFilterColumns(filterColumns);

    super.afterCreateNewData(e);
  }

  @Override
  public void getEntityType(GetEntityTypeEventArgs e) {
    super.getEntityType(e);

    // 由FilterGrid获取主实体时，返回外部数据模型的实体类型
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    // Scans stack frames 1 to 9, frame 0 being getStackTrace itself; a frame whose text starts
    // with FilterGrid.getMainEntityType means the grid is asking, and only then does the external
    // data type replace the one set by the base handler.
    for (int i = 1; i < 10; i++) {
      if (stackTrace[i].toString().indexOf("kd.bos.form.control.FilterGrid.getMainEntityType") == 0) {
        e.setNewEntityType(getEventType());
        return;
      }
    }
  }

  @Override
  public void click(EventObject evt) {
    try {
      IDataModel model = this.getModel();
      Control ctlSource = (Control) evt.getSource();
      MainEntityType type = getModel().getDataEntityType();
      // For any entity other than ai_condition, the private mainEntityType field on the model's
      // direct superclass is set to null. If that field is renamed, getDeclaredField throws, and
      // the catch below logs it and shows its message.
      if (type.getName().equals("ai_condition") == false) {
        Field field = model.getClass().getSuperclass().getDeclaredField("mainEntityType");
        ReflectionUtils.makeAccessible(field);
        field.set(model, null);
      }

      if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
        checkOutEntry();
      } else {
        super.click(evt);
      }

    } catch (Throwable e) {
      // Any error, including a reflection failure, is logged and shown instead of propagated.
      logger.error(e);
      getView().showErrorNotification(e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  /**
   * Fills the formula from the form through getFormulaObj and sets its translated text; only when
   * translation succeeds is the JSON returned to the parent and the form closed, otherwise an
   * error is shown and the form stays open.
   */
  private void checkOutEntry() {
    String conditonJson = "";
    CRFormula formulaObj = deserialize(conditonJson);
    getFormulaObj(formulaObj);

    try {
      String tranExpr = tranFormula(formulaObj);
      formulaObj.setExprTran(tranExpr);
    } catch (FormulaException exp) {
      getView().showErrorNotification(
          String.format(ResManager.loadKDString("表达式有语法错误：“%s”。", "AIEventConditionEdit_0",
                  "fi-ai-formplugin", new Object[0]),
              exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
      return;
    } catch (Throwable exp) {
      getView()
          .showErrorNotification(
              String.format(
                  ResManager.loadKDString("表达式有语法错误：“%s”。", "AIEventConditionEdit_0",
                      "fi-ai-formplugin", new Object[0]),
                  exp.getMessage()));
      return;
    }
    // 返回数据到父页面
    getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
    getView().close();
  }

  private MainEntityType getEventType() {
    Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
    // Deserializes a fresh object on every call, so each caller gets a newly built entity type;
    // the first element of the result is the event class.
    DynamicObject dyo =
        (DynamicObject) DynamicObjectSerializeUtil.deserialize(
            customParams.get("entityInfo") + "",
            MetadataServiceHelper.getDataEntityType("ai_eventclass"))[0];
    // An empty number is set to "001" only on this deserialized copy, before the entity type is
    // built from it.
    if (StringUtils.isEmpty(dyo.get("number"))) {
      dyo.set("number", "001");
    }
    return AiEventMetaUtil.getEntityTypeForDyn(dyo);
  }

  @Override
  protected String tranFormula(CRFormula formulaObj) {
    String tranExpr = tranExpression(formulaObj.getExpression());
    MainEntityType mainType = getEventType();

    FilterCondition filterCondition = ((CRCondition) formulaObj).getFilterCondition();
    if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
      FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
      String[] scripts = filterBuilder.buildFilterScript();
      List<String> descs = new ArrayList<>();
      if (kd.bos.dataentity.utils.StringUtils.isNotBlank(scripts[1])) {
        descs.add(scripts[1]);
      }

      if (kd.bos.dataentity.utils.StringUtils.isNotBlank(tranExpr)) {
        descs.add(tranExpr);
      }
      tranExpr = kd.bos.dataentity.utils.StringUtils.join(descs.toArray(),
          ResManager.loadKDString("且", "AIEventConditionEdit_2", "fi-ai-formplugin", new Object[0]));
    }
    return tranExpr;
  }

  /**
   * Builds the field tree for condition expressions, with entry fields only when readEntry is set,
   * and returns it as JSON for the treenodes parameter.
   */
  private String setFieldNodes(MainEntityType entityType, boolean readEntry) {
    EntityFieldTreeOption option = EntityFieldTreeOption.create();
    option.setEntityType(entityType);
    option.setReadEntryEntity(readEntry);
    option.setExprType(ExpressionType.Condition);
    option.setFieldType(null);

    EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
    TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
    return SerializationUtils.toJsonString(tree);
  }

}
