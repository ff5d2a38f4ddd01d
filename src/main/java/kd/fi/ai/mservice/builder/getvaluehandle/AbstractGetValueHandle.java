/*
 * Subclasses compile their template settings into FormulaMode objects. compileFormula merges each
 * formula's variables into one ordered map, which callers read through getVars to learn which
 * source fields to query. In the subclasses shown, GetVchFldValue reads the formulas that Compile
 * built, so Compile must run first.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 取数器：先编译（Compile，找出要查询的单据字段），再对查出的每一行单据数据取值（GetVchFldValue）
 */
public abstract class AbstractGetValueHandle<T> {
    protected final ISingleTaskContext taskContext;
    private final Map<String, IVariableMode> vars = new LinkedHashMap<>();

    protected AbstractGetValueHandle(ISingleTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public abstract void Compile();

    public abstract T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Map<String, Object> extVars);

    /** 取数要用到的单据字段，按变量 */
    public Map<String, IVariableMode> getVars() {
        return vars;
    }

    /** 编译一个公式（单据字段也是公式），登记其用到的字段 */
    protected FormulaMode<Object> compileFormula(String formula) {
        FormulaMode<Object> mode = new FormulaMode<>(taskContext, formula);
        // putIfAbsent keeps the first mode registered for a variable, so a variable used by
        // several formulas is listed once.
        for (Map.Entry<String, IVariableMode> var : mode.getVars().entrySet()) {
            vars.putIfAbsent(var.getKey(), var.getValue());
        }
        return mode;
    }

    protected static String text(Object value) {
        // Null becomes the empty string, so callers that compare text treat a null value and an
        // empty text as equal.
        return value == null ? "" : value.toString();
    }
}
