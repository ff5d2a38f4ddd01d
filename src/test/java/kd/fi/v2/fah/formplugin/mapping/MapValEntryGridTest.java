/*
 * Runs the valmap-entry-grid scenario over the mapping values of an org. Rows fill customer and
 * account cells, later steps change serial numbers, a custom org's rows carry ORG5, and a SQL row
 * is written for org 5.
 */
package kd.fi.v2.fah.formplugin.mapping;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MapValEntryGridTest {

    @Test
    void pagesMappingValuesOfOrgSkipsExcludedCopiesTemplateForCustomOrgAndResetsOnPageSize() {
        String out = run("valmap-entry-grid");
        assertTrue(step(out, 2).contains("model: cust[1] = C002") && step(out, 2).contains("model: account[1] = 1123(602)"), out);
        assertTrue(step(out, 3).contains("model: serialnum[0] = 3") && !step(out, 3).contains("row 1 added"), out);
        // an account number not in the field's account table is left empty
        assertFalse(step(out, 3).contains("account[0]"), out);
        // Step 5 gives row 1 serial number 3 and must not show C002.
        assertTrue(step(out, 5).contains("model: serialnum[1] = 3") && !step(out, 5).contains("C002"), out);
        assertTrue(step(out, 7).contains("model: entryorg[0] = ORG5(5)"), out);
        // The written row carries org 5, serial 2 and customer C002.
        assertTrue(step(out, 8).contains("sql row: {forgid=5, fserialnum=2, fflex01=C002}"), out);
        assertTrue(step(out, 10).contains("model: entryorg[1] = ORG5(5)"), out);
        assertTrue(step(out, 11).contains("model: entryorg[0] = ORG1(1)") && step(out, 11).contains("model: entryorg[2] = ORG5(5)"), out);
        // C100 must not appear in any step of the output.
        assertFalse(out.contains("C100"), out);
    }
}
