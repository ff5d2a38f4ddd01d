/*
 * Runs the subledger-edit scenario and checks each step's text. The entry form hides two empty
 * columns and shows the quantity columns and the voucher number. A grid row carries the amounts,
 * supcf is set, and the voucher opens in view mode.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FahSubLedgerEditTest {
    @Test
    void entryShowsOnlyFilledColumnsSumsAmountsAndOpensItsVoucher() {
        String out = run("subledger-edit");
        assertTrue(step(out, 0).contains("form: setVisible(false, businessnum,expiredate)"), out);
        assertTrue(step(out, 0).contains("form: setVisible(true, measureunit,quantity,price)"), out);
        assertTrue(step(out, 0).contains("form: vouchernumber_lable.setText: 记-0001"), out);
        // Only the start of the row is matched, so the cells after the second 60 may hold
        // anything.
        assertTrue(step(out, 1).contains("grid row: [2, null, null, null, null, 3, 20, null, 60, 60,"), out);
        assertTrue(step(out, 2).contains("model: supcf = CF09"), out);
        assertTrue(step(out, 3).contains("formId=gl_voucher, status=VIEW, showType=MainNewTabPage, pkId=8001"), out);
    }
}
