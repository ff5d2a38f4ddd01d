// Stand-in for the host platform (kd.bos): the formula editor form (fexpression, ftranexpr,
// fdescription, the field tree tv_fields, operator and function buttons). Clicking a field node or
// an operator inserts it into the expression; btnfunction opens the function setting form, whose
// result is inserted too; btnok returns the formula as JSON; btncancel closes.
package kd.bos.designer.botp;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.func.FuncSettingHelper;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormulaEdit extends AbstractFormPlugin implements TreeNodeClickListener {
    protected static final String[][] OPERATORS = {
        {"btnadd", "+"}, {"btnsubtraction", "-"}, {"btnmultiplication", "*"}, {"btndivison", "/"},
        {"btnequal", "=="}, {"btnnotequal", "<>"}, {"btnlessthen", "<"}, {"btnmorethen", ">"},
        {"btnlessequal", "<="}, {"btnmoreequal", ">="}, {"btnand", " and "}, {"btnor", " or "},
        {"btnleft", "("}, {"btnright", ")"}};

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners("btnok", "btncancel", "btnfunction");
        for (String[] op : OPERATORS) {
            addClickListeners(op[0]);
        }
        TreeView tree = getView().getControl("tv_fields");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        CRFormula formula = deserialize((String) getView().getFormShowParameter().getCustomParam("formula"));
        getModel().setValue("fexpression", formula.getExpression());
        getModel().setValue("ftranexpr", formula.getExprTran());
        getModel().setValue("fdescription", formula.getDescription().toString());
        String treeNodes = (String) getView().getFormShowParameter().getCustomParam("treenodes");
        if (StringUtils.isNotBlank(treeNodes)) {
            TreeView tree = getView().getControl("tv_fields");
            tree.addNode(SerializationUtils.fromJsonString(treeNodes, TreeNode.class));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            CRFormula formula = deserialize((String) getView().getFormShowParameter().getCustomParam("formula"));
            getFormulaObj(formula);
            getView().returnDataToParent(SerializationUtils.toJsonString(formula));
            getView().close();
        } else if ("btncancel".equalsIgnoreCase(key)) {
            getView().close();
        } else if ("btnfunction".equalsIgnoreCase(key)) {
            showFuncSetting();
        } else {
            for (String[] op : OPERATORS) {
                if (op[0].equalsIgnoreCase(key)) {
                    FormulaEditHelper.insertExpression(getView(), key, "fexpression", op[1]);
                }
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", String.valueOf(e.getNodeId()));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("btnfunction".equals(e.getActionId()) && StringUtils.isNotBlank(e.getReturnData())) {
            FormulaEditHelper.insertExpression(getView(), "btnfunction", "fexpression", e.getReturnData().toString());
        }
    }

    /** The formula of the JSON; a new one when the JSON is blank. */
    protected CRFormula deserialize(String json) {
        return StringUtils.isBlank(json) ? new CRFormula() : SerializationUtils.fromJsonString(json, CRFormula.class);
    }

    /** Fills the formula from the form: the expression and its translation. */
    protected void getFormulaObj(CRFormula formula) {
        formula.setExpression((String) getModel().getValue("fexpression"));
        formula.setExprDesc((String) getModel().getValue("ftranexpr"));
    }

    protected void showFuncSetting() {
        String funcsXML = (String) getView().getFormShowParameter().getCustomParam("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            funcsXML = FunctionTypes.serializeToXML(FunctionTypes.get());
        }
        FuncSettingHelper.show(funcsXML, (String) getView().getFormShowParameter().getCustomParam("entitynumber"),
            (String) getView().getFormShowParameter().getCustomParam("treenodes"), null, getView(),
            new CloseCallBack(this, "btnfunction"));
    }
}
