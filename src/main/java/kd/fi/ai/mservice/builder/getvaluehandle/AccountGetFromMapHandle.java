/*
 * Compile builds one formula per factor map, in template order. GetVchFldValue evaluates these
 * formulas against one source row as text, loads the mapping and walks its rows in stored order.
 * It returns the id of the first matching row that has an account, or null. When self-check is on,
 * each call also records a trace that getInfo returns.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;

/**
 * 按科目映射（ai_accountmaptype）取科目：模板的各影响因素从单据取值（单据字段或实体表达式），
 * 映射分录中第 i 个影响因素的值在 factorvalue{i} 中，各因素的值都相同的第一行给出科目（accfield）。
 */
public class AccountGetFromMapHandle extends AbstractGetValueHandle<Object> {
    private final VchTplAccts accts;
    private final List<FormulaMode<Object>> factors = new ArrayList<>();
    /**
     * When true, log writes into info; otherwise the trace stays empty.
     */
    private boolean aiAutoCheck;
    private final StringBuilder info = new StringBuilder();

    public AccountGetFromMapHandle(ISingleTaskContext taskContext, VchTplAccts accts) {
        super(taskContext);
        this.accts = accts;
    }

    public void setAiAutoCheck(boolean aiAutoCheck) {
        this.aiAutoCheck = aiAutoCheck;
    }

    /** 自检时记下的取数过程 */
    public String getInfo() {
        return info.toString();
    }

    @Override
    public void Compile() {
        factors.clear();
        for (VchTplAcctFactorMap factor : accts.getFactorMaps()) {
            // A blank source field key means the factor is given by an entity expression instead.
            String exp = factor.getSourceFieldKey() == null || factor.getSourceFieldKey().isEmpty() ? factor.getEntityExp() : factor.getSourceFieldKey();
            factors.add(compileFormula(exp));
        }
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Map<String, Object> extVars) {
        // Cleared at the start of every call, so getInfo shows only the trace for the last row.
        info.setLength(0);
        List<String> values = new ArrayList<>(factors.size());
        for (FormulaMode<Object> factor : factors) {
            // Null values become empty text, so they match an empty mapping column.
            values.add(text(factor.GetValue(fldProperties, sourceRow, extVars)));
        }
        log("\t | \t\t影响因素取值：" + values + "\n");
        // The mapping is loaded again on every call, not kept from Compile.
        DynamicObject mapping = BusinessDataServiceHelper.loadSingle(accts.getMappingid(), "ai_accountmaptype");
        if (mapping == null) {
            log("\t | \t\t科目映射“" + accts.getMappingid() + "”不存在。\n");
            return null;
        }
        for (DynamicObject entry : mapping.getDynamicObjectCollection("entryentity")) {
            boolean match = true;
            // Only the first n factor columns are compared, n being the number of factors, and the
            // loop stops at the first mismatch. With values [A, B], a row with factorvalue1 A and
            // factorvalue2 B matches, while a row with A and C does not.
            for (int i = 0; i < values.size() && match; i++) {
                match = values.get(i).equals(text(entry.get("factorvalue" + (i + 1))));
            }
            DynamicObject account = entry.getDynamicObject("accfield");
            // A matching row with no account does not end the search; later rows are still tried.
            if (match && account != null) {
                log("\t | \t\t映射行" + entry.get("seq") + "匹配，科目：" + account.getString("number") + "\n");
                // Returns the account id as a boxed long, while a missing mapping or no match
                // gives null.
                return account.getLong("id");
            }
        }
        log("\t | \t\t没有映射行与影响因素的值匹配。\n");
        return null;
    }

    private void log(String line) {
        if (aiAutoCheck) {
            info.append(line);
        }
    }
}
