/*
 * Runs the unrecord-voucher scenario. Opening sets maincf and two oriamount rows, clicking a row
 * moves CF02 into maincf and CF01 into supcf, and a later step leaves supcf null.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FahUnrecordVoucherEditTest {
    @Test
    void voucherSumsAmountsAndHeaderFollowsClickedRow() {
        String out = run("unrecord-voucher");
        assertTrue(step(out, 0).contains("model: maincf = CF01(1)"), out);
        assertTrue(step(out, 0).contains("model: oriamount[0] = 100\nmodel: oriamount[1] = 40"), out);
        assertTrue(step(out, 1).contains("model: maincf = CF02(2)") && step(out, 1).contains("model: supcf = CF01(1)"), out);
        assertTrue(step(out, 2).contains("model: supcf = null"), out);
    }
}
