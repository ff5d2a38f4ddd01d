/*
 * Runs the "reconciliation-helper" scenario, where each step calls one helper and records its
 * return as "result: ...". The checks cover both boolean outcomes, the bill-type name map, voucher
 * rows, two counts, and an id list that is full in step 8 and empty in step 9.
 */
package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReconciliationResultRptHelperTest {

    @Test
    void countsBillsWithVouchersOfTheOrgAndBillsLeftOutByBlackList() {
        String out = run("reconciliation-helper");
        assertTrue(step(out, 1).contains("result: true") && step(out, 2).contains("result: false"), out);
        assertTrue(step(out, 3).contains("result: {ar_finarbill=财务应收单}"), out);
        assertTrue(step(out, 4).contains("result: [{id=44}]"), out);
        assertTrue(step(out, 5).contains("result: 1"), out);
        assertTrue(step(out, 7).contains("result: 2"), out);
        assertTrue(step(out, 8).contains("result: [903, 904]") && step(out, 9).contains("result: []"), out);
    }
}
