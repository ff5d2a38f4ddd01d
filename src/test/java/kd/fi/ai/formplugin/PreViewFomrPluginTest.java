/*
 * Runs the voucher preview form in two scenarios. The first checks the rows filled from the built
 * voucher, the regeneration tip, the refusal for a bill that is not audited, and opening the
 * traced voucher. The second checks that the common assist columns get their captions from the
 * book before any row is written.
 */
package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PreViewFomrPluginTest {
    @Test
    void previewShowsTheBuiltVoucherAndRegenerationOpensTheTracedVoucher() {
        String out = run("preview-voucher");
        // the account takes the version valid in the voucher's period
        assertTrue(step(out, 0).contains("model: account[0] = 1405(1002)"), out);
        assertTrue(step(out, 0).contains("model: creditlocal[1] = 1130"), out);
        assertTrue(step(out, 0).contains("model: comassist1[1] = C501(501)"), out);
        assertTrue(step(out, 0).contains("form: setVisible(true, expiredate,businessnum)"), out);
        // The tempId option maps key 5001 to a list holding 77 and is serialized as a JSON string
        // inside the option JSON, so its quotes are escaped twice in the Java literal.
        assertTrue(step(out, 1).contains("formId=ai_genvchtip") && step(out, 1).contains("option={\"tempId\":\"{\\\"5001\\\":[\\\"77\\\"]}\"}"), out);
        assertTrue(step(out, 2).contains("form: showTipNotification: 重新生成凭证已结束，请查看凭证生成报告确认是否成功。"), out);
        assertTrue(step(out, 3).contains("form: showTipNotification: 单据未审核"), out);
        assertTrue(step(out, 4).contains("formId=gl_voucher") && step(out, 4).contains("pkId=9001"), out);
    }

    @Test
    void commonAssistColumnsTakeTheBooksAssistsBeforeRowsAreBuilt() {
        // the columns' controls come from the form's own metadata (the scenario names none)
        String out = run("preview-comassist");
        assertFalse(out.contains("error:"), out);
        // The newline inside the expected text makes the two captions match only when they are
        // adjacent and in this order, so any output between them fails the check.
        assertTrue(step(out, 0).contains("form: comassist1.setCaption(客户)\nform: comassist2.setCaption(项目)"), out);
        assertTrue(step(out, 0).contains("model: comassist2[0] = PRJ901(901)"), out);
    }
}
