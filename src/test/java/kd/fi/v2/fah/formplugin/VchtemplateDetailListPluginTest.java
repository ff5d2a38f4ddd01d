/*
 * Checks the list of bills that share vouchers. The list shows each bill's type and number, and OK
 * deletes the vouchers for all of them. A second run without params must send nothing back to the
 * parent.
 */
package kd.fi.v2.fah.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VchtemplateDetailListPluginTest {
    @Test
    void listsBillsSharingTheVouchersAndOkDeletesThemAll() {
        String out = run("vchtemplate-detail");
        assertTrue(step(out, 0).contains("model: billtype[0] = 应付单\nmodel: billno[0] = AP-004"), out);
        assertTrue(step(out, 0).contains("model: billtype[2] = 应收单\nmodel: billno[2] = AR-008"), out);
        assertTrue(step(out, 2).contains("\\\"successPkIds\\\":[2,4,3]"), out);
        assertTrue(step(out, 2).contains("store: deleted gl_voucher 903"), out);
        // Tracker row 56 must not be deleted anywhere in this run.
        assertFalse(out.contains("deleted ai_daptracker 56"), out);

        String noParams = run("vchtemplate-detail-noparams");
        assertFalse(step(noParams, 1).contains("returnDataToParent"), noParams);
    }
}
