package kd.fi.ai.formplugin.botp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEdit;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.FilterGrid;
import kd.bos.lang.Lang;

/**
 * 条件编辑界面：在公式编辑的基础上，有过滤条件表格（ffiltergrid）。
 * 条件的字段树由打开方以参数 treenodes 传入，表达式按这棵树翻译成字段名称。
 */
public class ConditionEdit extends FormulaEdit {
    private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|'[^']*'|[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String json = (String) getView().getFormShowParameter().getCustomParam("formula");
        if (StringUtils.isNotBlank(json)) {
            CRCondition condition = (CRCondition) deserialize(json);
            FilterGrid filterGrid = getView().getControl("ffiltergrid");
            filterGrid.SetValue(condition.getFilterCondition());
        }
    }

    @Override
    protected CRFormula deserialize(String json) {
        return StringUtils.isBlank(json) ? new CRCondition() : SerializationUtils.fromJsonString(json, CRCondition.class);
    }

    /** 表达式、过滤条件表格的条件和描述。 */
    @Override
    protected void getFormulaObj(CRFormula formula) {
        super.getFormulaObj(formula);
        if (formula instanceof CRCondition) {
            FilterGrid filterGrid = getView().getControl("ffiltergrid");
            ((CRCondition) formula).setFilterCondition(filterGrid.getFilterGridState().getFilterCondition());
        }
        String desc = (String) getModel().getValue("fdescription");
        if (StringUtils.isNotBlank(desc)) {
            formula.getDescription().setItem(Lang.get().toString(), desc);
        }
    }

    /** 条件的文字说明。 */
    protected String tranFormula(CRFormula formula) {
        return tranExpression(formula.getExpression());
    }

    /** 按字段树把表达式中的字段标识换成字段名称。 */
    protected String tranExpression(String expression) {
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        Map<String, String> names = new HashMap<>();
        String json = (String) getView().getFormShowParameter().getCustomParam("treenodes");
        if (StringUtils.isNotBlank(json)) {
            collect(SerializationUtils.fromJsonString(json, TreeNode.class), names);
        }
        Matcher m = TOKEN.matcher(expression);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            out.append(expression, last, m.start());
            String name = names.get(m.group());
            out.append(name != null ? name : m.group());
            last = m.end();
        }
        return out.append(expression.substring(last)).toString();
    }

    private static void collect(TreeNode node, Map<String, String> names) {
        if (node.getId() != null && node.getText() != null && (node.getChildren() == null || node.getChildren().isEmpty())) {
            names.put(node.getId(), node.getText());
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collect(child, names);
            }
        }
    }
}
