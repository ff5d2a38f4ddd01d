/*
 * Compile turns each listed account's condition into a formula, one per item and in item order.
 * GetVchFldValue then evaluates these formulas against one source row until one of them holds.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAccounts;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;

/**
 * 按条件表达式取科目：模板列出若干科目，各带一个条件，取第一个条件成立的科目。
 * 结果为 [科目 id, 科目编码]，没有科目满足时为空列表。
 */
public class AccountDirectoryGetHandle extends AbstractGetValueHandle<List<Object>> {
    private final VchTplAccounts accounts;
    private final List<FormulaMode<Object>> conditions = new ArrayList<>();

    public AccountDirectoryGetHandle(ISingleTaskContext taskContext, VchTplAccounts accounts) {
        super(taskContext);
        // A null account list is replaced by an empty one, which makes every lookup return the
        // empty list.
        this.accounts = accounts == null ? new VchTplAccounts() : accounts;
    }

    @Override
    public void Compile() {
        // Cleared first so that calling Compile again rebuilds the list instead of appending to
        // it.
        conditions.clear();
        for (VchTplAccount account : accounts.getItems()) {
            // An account without a filter set still gets a formula, compiled from null, so the
            // positions of conditions and items stay aligned.
            String condition = account.getFilterSet() == null ? null : account.getFilterSet().getExpression();
            conditions.add(compileFormula(condition));
        }
    }

    @Override
    public List<Object> GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Map<String, Object> extVars) {
        List<Object> out = new ArrayList<>(2);
        List<VchTplAccount> items = accounts.getItems();
        // Bounded by both sizes, so a list changed after Compile cannot be read past its end. With
        // conditions false, true, true, the second account's id and number are returned and the
        // third is never evaluated.
        for (int i = 0; i < items.size() && i < conditions.size(); i++) {
            if (conditions.get(i).isTrue(fldProperties, sourceRow, extVars)) {
                out.add(items.get(i).getAccountid());
                out.add(items.get(i).getAccountNumber());
                break;
            }
        }
        return out;
    }
}
