/*
 * Tests the request report list, which pages the request bills of one category. The event ids and
 * event numbers of each bill are joined into comma-separated cells, and the list opens events from
 * them.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FahReportListTest {
    @Test
    void reportPagesTheRequestBillsOfOneCategoryWithTheirEventsAndOpensThem() {
        String out = run("report-list");
        assertTrue(step(out, 1).contains("list data: {id=31,32, billtype=ap_finapbill, dispatch=70, billno=AP-001, eventnumber=EVT-031,EVT-032, msgcode=事件分录生成失败"), out);
        // AP-003 has no events, so its event number cell is empty.
        assertTrue(step(out, 2).contains("billno=AP-003, eventnumber=, msgcode=事件分录生成失败"), out);
        // AP-004 is not on the page shown in step 2.
        assertFalse(step(out, 2).contains("AP-004"), out);
        // Step 3 opens no form.
        assertFalse(step(out, 3).contains("showForm"), out);
        // Ids 31 and 32 open as a filtered fah_event list, while step 5 opens event 33 as a single
        // bill.
        assertTrue(step(out, 4).contains("billFormId=fah_event, linkQueryPkIds=[31, 32]"), out);
        assertTrue(step(out, 5).contains("BillShowParameter{formId=fah_event") && step(out, 5).contains("pkId=33}"), out);
    }

    @Test
    void failedBillsShowTheBillTypeName() {
        String out = run("report-list");
        // In step 6 the failed bill's type shows as name(number).
        assertTrue(step(out, 6).contains("billtype=应付单(ap_finapbill)"), out);
    }
}
