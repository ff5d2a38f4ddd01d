/*
 * Tests the request task bill list, where each row shows the org and date from the registered bill
 * settings and a hyperlink on the bill status opens the source bill in view mode.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FahRequestTaskBillListTest {
    @Test
    void requestBillsShowRegisteredOrgAndDateAndOpenTheBill() {
        String out = run("request-bill-list");
        // The org and bill type of row 0 are written one after the other, each as number(id).
        assertTrue(step(out, 0).contains("model: org[0] = ORG1(100)\nmodel: billtype[0] = ap_finapbill(ap_finapbill)"), out);
        assertTrue(step(out, 0).contains("model: sourcedate[0] = 2026-12-02"), out);
        // Only row 0 gets an org, so no org[1] line appears.
        assertFalse(step(out, 0).contains("org[1]"), out);
        assertTrue(step(out, 0).contains("model: billnumber[1] = AR-001"), out);
        // Step 1 is exactly the hyperlink event on billstatus row 0 and logs nothing else; the
        // bill is opened in step 2.
        assertEquals("1 hyperLink {\"field\":\"billstatus\",\"row\":0}\n", step(out, 1));
        assertTrue(step(out, 2).contains("BillShowParameter{formId=ar_finarbill, status=VIEW, showType=MainNewTabPage, pkId=601}"), out);
        assertTrue(step(out, 4).contains("form: close"), out);
    }
}
