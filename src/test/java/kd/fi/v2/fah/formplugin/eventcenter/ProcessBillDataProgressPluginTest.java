/*
 * Two scenarios drive the bill processing progress page. The first poll runs the operation and
 * writes its tracker or voucher changes. The next poll reports 100, returns the bill ids, the page
 * id and the error text as JSON, and closes the form.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProcessBillDataProgressPluginTest {
    @Test
    void firstPollRunsTheGeneratingOperationAndTheNextReturnsItsResult() {
        String out = run("process-progress");
        assertTrue(step(out, 1).contains("form: labelap.setText: 正在分批处理，请稍候。"), out);
        assertTrue(step(out, 1).contains("store: inserted ai_daptracker {billtype=ap_finapbill, sourcebillid=501"), out);
        // Only bill 501 gets a tracker record; 502 must not appear in the first poll.
        assertFalse(step(out, 1).contains("sourcebillid=502"), out);
        assertTrue(step(out, 2).contains("progress: 100"), out);
        // The escaped quotes match JSON keys and string values in the returned text.
        assertTrue(step(out, 2).contains("\"billIds\":\"[501]\",\"pageId\":\"bill-list-page\",\"error\":\"AP-002：单据已生成凭证\""), out);
        assertTrue(step(out, 2).contains("form: close"), out);
    }

    @Test
    void reversePageRunsTheReversingOperationFoundByItsType() {
        String out = run("process-progress-reverse");
        // The newline makes the voucher delete come right before the tracker delete.
        assertTrue(step(out, 1).contains("store: deleted gl_voucher 8001\nstore: deleted ai_daptracker 1"), out);
        assertTrue(step(out, 2).contains("\"billIds\":\"[501]\",\"pageId\":\"bill-list-page\",\"error\":\"AP-002：单据没有生成凭证\""), out);
    }
}
