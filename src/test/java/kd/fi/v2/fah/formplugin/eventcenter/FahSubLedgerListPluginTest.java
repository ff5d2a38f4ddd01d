/*
 * Runs the subledger-list scenario and checks the list data that gets voucher numbers and the
 * operation text. It also checks the forms that later steps open: the voucher, a subledger entry
 * and a merge rule, each in VIEW mode on a new main tab.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FahSubLedgerListPluginTest {
    @Test
    void listAddsVoucherNumbersAndLinksOpenVoucherEntryAndMergeRule() {
        String out = run("subledger-list");
        // (?s) lets .* cross newlines, while [^\n]* keeps the rest inside one line, so id, number,
        // merge rule and voucher number must all sit on the same list-data line.
        assertTrue(step(out, 1).matches("(?s).*list data: \\{id=41, number=XLA-041, mergeruleid=77, [^\\n]*operation=查看详情, vouchernumber=记-0001}.*"), out);
        assertTrue(step(out, 1).matches("(?s).*XLA-042[^\\n]*operation=查看详情}.*"), out);
        // Step 2 must open no form at all.
        assertFalse(step(out, 2).contains("showForm"), out);
        assertTrue(step(out, 3).contains("formId=gl_voucher, status=VIEW, showType=MainNewTabPage, pkId=8001"), out);
        assertTrue(step(out, 4).contains("formId=fah_subledger, status=VIEW, showType=MainNewTabPage, pkId=42"), out);
        assertTrue(step(out, 5).contains("formId=fah_groupmerge, status=VIEW, showType=MainNewTabPage, pkId=77"), out);
    }
}
