/*
 * Checks the operation result list. Error rows come first, with status and message. Success rows
 * follow as the bill number plus the message. Close passes refresh to the parent and only then
 * closes the form.
 */
package kd.fi.v2.fah.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FahOperateResultPluginTest {
    @Test
    void resultListsErrorsThenSuccessesWithBillNumbers() {
        String out = run("operate-result");
        assertTrue(step(out, 0).contains("model: status[0] = 失败\nmodel: error[0] = AP-002：凭证已过账"), out);
        assertTrue(step(out, 0).contains("model: error[1] = AP-001:删除成功"), out);
        // A success row without a bill number shows null before the colon.
        assertTrue(step(out, 0).contains("model: error[2] = null:删除成功"), out);
        assertFalse(step(out, 1).contains("form: close"), out);
        assertTrue(step(out, 2).contains("formId=ai_deletevoucher_billlist"), out);
        assertTrue(step(out, 3).contains("form: returnDataToParent: refresh\nform: close"), out);
    }
}
