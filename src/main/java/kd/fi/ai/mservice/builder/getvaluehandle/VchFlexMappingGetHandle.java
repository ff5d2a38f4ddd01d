/*
 * Compile turns each input expression into a formula. GetVchFldValue evaluates them on a row,
 * joins their texts into a key, loads the mapping record and scans its entries in order for a
 * match. Compile must run first, since the formula list is empty until then. With autoCheck set,
 * the steps of the last lookup are kept for getInfo.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;

/**
 * 按业财映射（ai_vchflexmapping）取值：各输入从单据取值，以“,”连接后与映射分录的 inputvalues 比较，
 * 取在日期有效（startdate ≤ 日期 < enddate，空为不限）的第一行的 outputvalue；是数字时取为 Long。
 */
public class VchFlexMappingGetHandle extends AbstractGetValueHandle<Object> {
    private final long mappingId;
    private final List<String> inputExps;
    private final List<FormulaMode<Object>> inputs = new ArrayList<>();
    private boolean autoCheck;
    private final StringBuilder info = new StringBuilder();

    public VchFlexMappingGetHandle(ISingleTaskContext taskContext, long mappingId, List<String> inputExps) {
        super(taskContext);
        this.mappingId = mappingId;
        this.inputExps = inputExps;
    }

    public void setAutoCheck(boolean autoCheck) {
        this.autoCheck = autoCheck;
    }

    public String getInfo() {
        return info.toString();
    }

    @Override
    public void Compile() {
        inputs.clear();
        for (String exp : inputExps) {
            inputs.add(compileFormula(exp));
        }
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Map<String, Object> extVars) {
        // Without a date, every mapping entry counts as in date.
        return GetVchFldValue(fldProperties, sourceRow, extVars, null);
    }

    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Map<String, Object> extVars, Date date) {
        info.setLength(0);
        List<String> values = new ArrayList<>(inputs.size());
        for (FormulaMode<Object> input : inputs) {
            values.add(text(input.GetValue(fldProperties, sourceRow, extVars)));
        }
        // Inputs yielding A and 01 give the key A,01; the comparison with inputvalues is exact and
        // case-sensitive.
        String key = String.join(",", values);
        if (autoCheck) {
            info.append("业财映射").append(mappingId).append("的输入：").append(key).append("；");
        }
        DynamicObject mapping = BusinessDataServiceHelper.loadSingle(mappingId, "ai_vchflexmapping");
        // The mapping is loaded on every call; when none is returned, the result is null.
        if (mapping == null) {
            if (autoCheck) {
                info.append("业财映射不存在。");
            }
            return null;
        }
        for (DynamicObject entry : mapping.getDynamicObjectCollection("entryentity")) {
            Date start = entry.getDate("startdate");
            Date end = entry.getDate("enddate");
            // An entry whose enddate equals the date is out of range, while one whose startdate
            // equals it is in.
            boolean inDate = date == null || (start == null || !start.after(date)) && (end == null || end.after(date));
            if (inDate && key.equals(entry.getString("inputvalues"))) {
                String out = entry.getString("outputvalue");
                if (autoCheck) {
                    info.append("输出：").append(out).append("。");
                }
                // Only all-digit text becomes a Long, so 1001 gives 1001L while -5 or A01 stay
                // strings; a digit string too long for a long makes Long.valueOf throw.
                return out != null && out.matches("\\d+") ? (Object) Long.valueOf(out) : out;
            }
        }
        if (autoCheck) {
            info.append("没有匹配的映射行。");
        }
        return null;
    }
}
