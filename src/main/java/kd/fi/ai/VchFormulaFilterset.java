/*
 * Holds the ordered rows of a formula set and turns them into one description string. All three
 * forms of getDescriptionString go through describe. The form without arguments uses the stored
 * texts as they are, and the others resolve a source entity type and let BuildTree produce the
 * text for it.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.fi.ai.util.BuildTree;

/**
 * 公式集：按条件取不同的取值公式，例如凭证日期、业务日期、到期日的设置
 */
public class VchFormulaFilterset {
    private List<VchFormulaFilterSetRow> items = new ArrayList<>();

    public List<VchFormulaFilterSetRow> getItems() {
        return items;
    }

    public void setItems(List<VchFormulaFilterSetRow> items) {
        this.items = items;
    }

    /** 各行的描述，以“;”分隔；有条件的行在公式后以方括号写出条件。 */
    public String getDescriptionString() {
        return describe(null, false);
    }

    /** 按来源单据重新翻译的描述。 */
    public String getDescriptionString(String srcEntityNumber, boolean isEvent) {
        // Resolves the entity type from the bill number and the event flag, then hands it to the
        // translating form.
        return getDescriptionString(BuildTree.getMainEntityType(srcEntityNumber, isEvent));
    }

    public String getDescriptionString(MainEntityType mainType) {
        return describe(mainType, true);
    }

    private String describe(MainEntityType mainType, boolean translate) {
        StringBuilder out = new StringBuilder();
        for (VchFormulaFilterSetRow row : items) {
            String field = text(row.getFieldExp(), mainType, translate);
            // A row whose formula text is empty is skipped completely, so its condition is never
            // shown either.
            if (field.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(';');
            }
            out.append(field);
            // Rows (A, no condition) and (B, condition C) give "A;B[C]".
            String filter = text(row.getFilterSet(), mainType, translate);
            if (!filter.isEmpty()) {
                out.append('[').append(filter).append(']');
            }
        }
        return out.toString();
    }

    private static String text(VchTplExpression exp, MainEntityType mainType, boolean translate) {
        // A null or blank expression gives "", which describe treats as absent.
        if (exp == null || exp.isBlank()) {
            return "";
        }
        String desc = exp.getDescription() == null ? "" : exp.getDescription().toString();
        String tran = exp.getExprTran();
        if (translate) {
            // The translation is passed as a supplier, so BuildTree can compute it on demand from
            // the stored description and translated text.
            return BuildTree.multiLangDesc(desc, tran, () -> BuildTree.tranVchTplFormula(exp, mainType));
        }
        // Without translation the order of preference is the description, then non-blank
        // translated text, then the raw expression.
        if (!desc.trim().isEmpty()) {
            return desc;
        }
        return tran != null && !tran.trim().isEmpty() ? tran : exp.getExpression();
    }
}
