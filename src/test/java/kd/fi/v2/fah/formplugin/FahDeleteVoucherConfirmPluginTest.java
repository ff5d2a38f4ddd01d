/*
 * Checks the delete-voucher confirm screen. For three bills with one success and two failures, it
 * writes the summary and the first error and hides the unused labels. It then opens the result
 * form, and it passes refresh to the parent and closes only after that child form has returned.
 */
package kd.fi.v2.fah.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FahDeleteVoucherConfirmPluginTest {
    @Test
    void confirmCountsFailuresShowsMessagesAndPassesChildResultToParent() {
        String out = run("delete-voucher-confirm");
        assertTrue(step(out, 0).contains("form: labelap.setText: 共3条单据，删除凭证成功1条，失败2条。"), out);
        assertTrue(step(out, 0).contains("form: labelap2.setText: AP-003：凭证已审核"), out);
        assertTrue(step(out, 0).contains("form: setVisible(false, labelap3,labelap4,more)"), out);
        assertTrue(step(out, 1).contains("showForm: FormShowParameter{formId=ai_showoperateionresult"), out);
        assertFalse(step(out, 2).contains("returnDataToParent"), out);
        assertTrue(step(out, 4).contains("form: returnDataToParent: refresh\nform: close"), out);
    }
}
