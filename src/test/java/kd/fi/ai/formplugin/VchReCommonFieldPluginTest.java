/*
 * Runs the related-field dialog. The first scenario checks the target bill choices, the tip for an
 * empty source field, the formula picker, the refusal of fields of different types, and the JSON
 * returned to the template per bill pair. The second scenario reopens a saved subtraction formula.
 */
package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VchReCommonFieldPluginTest {
    @Test
    void relatedFieldsAreKeptPerBillPairAndReturnedToTheTemplate() {
        String out = run("vch-recommonfield");
        assertTrue(step(out, 0).contains("form: targetbill.setComboItems([ar_finarbill=应收单, cas_paybill=付款单])"), out);
        assertTrue(step(out, 1).contains("form: showTipNotification: 源单字段不能为空。"), out);
        assertTrue(step(out, 2).contains("formId=ai_formula") && step(out, 2).contains("\"id\":\"supplier.number\""), out);
        assertTrue(step(out, 6).contains("form: showTipNotification: 源单字段与目标单字段类型不一致，请重新配置。"), out);
        // On the type-mismatch step the dialog must stay open, so neither returnDataToParent nor
        // close may be recorded.
        assertTrue(!step(out, 6).contains("returnDataToParent") && !step(out, 6).contains("form: close"), out);
        assertTrue(step(out, 8).contains("\\\"ap_finapbill\\\":\\\"供应商.编码-supplier.number\\\",\\\"ar_finarbill\\\":\\\"单据编号-billno\\\""), out);
        assertTrue(step(out, 8).contains("form: close"), out);
    }

    @Test
    void savedSubtractionFormulaIsRestoredWhole() {
        String out = run("vch-recommonfield-restore");
        // The display text 金额-税额 and the stored form amount-tax are each written whole on their
        // own line, and in that order.
        assertTrue(step(out, 0).contains("model: sourcedata = 金额-税额\nmodel: sourcedatainfo = amount-tax\n"), out);
    }
}
