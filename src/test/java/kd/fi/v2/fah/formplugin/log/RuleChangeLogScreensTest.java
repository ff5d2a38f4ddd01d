/*
 * Two scenarios check the rule change log. A change info link opens a comparison form, and that
 * form fills bill-level rows and drills into entry rows when a header field is chosen.
 */
package kd.fi.v2.fah.formplugin.log;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RuleChangeLogScreensTest {

    @Test
    void changeInfoLinkOpensComparisonWithRecordedChangesAndRuleName() {
        String out = run("rule-change-log-list");
        // Step 1's hyperlink is not cancelled and opens nothing. Step 2's click is cancelled, and
        // a modal form opens with the recorded values and the rule name.
        assertTrue(step(out, 1).contains("hyperlink cancelled: false") && !step(out, 1).contains("showForm"), out);
        assertTrue(step(out, 2).contains("hyperlink cancelled: true"), out);
        assertTrue(step(out, 2).contains("showForm: FormShowParameter{formId=fah_revisioninfo, status=EDIT, showType=Modal"), out);
        assertTrue(step(out, 2).contains("\"afterValue\": \"1122 应收账款\"") && step(out, 2).contains("billname=应收确认规则(新)}"), out);
    }

    @Test
    void compareShowsFieldRowsAndDrillsIntoHeaderChildren() {
        String out = run("rule-change-compare");
        assertTrue(step(out, 0).contains("form: billname.setText: 应收确认规则(新)"), out);
        assertTrue(step(out, 0).contains("model: aftervalue[0] = 应收确认规则(新)"), out);
        assertTrue(step(out, 0).contains("model: aftervalue[2] = 补充说明"), out);
        // Step 1 must not touch the sub-entry.
        assertFalse(step(out, 1).contains("subentry"), out);
        assertTrue(step(out, 2).contains("comparedata.activeTab(entry)") && step(out, 2).contains("entryname.setText: 规则分录"), out);
        // An entry row with no after value shows a dash.
        assertTrue(step(out, 2).contains("model: entryaftervalue[0] = 1122 应收账款") && step(out, 2).contains("model: entryaftervalue[1] = -"), out);
        assertTrue(step(out, 3).contains("comparedata.activeTab(bill)"), out);
    }
}
