/*
 * Checks the two screens for choosing voucher fields. The select screen offers only unused fields,
 * toggles rows and returns the chosen ones as JSON keyed by display name. The change screen
 * narrows the bills by application and stores the chosen fields on the row.
 */
package kd.fi.ai.formplugin.vchfieldchange;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VchFieldChangeScreensTest {
    @Test
    void selectFieldOffersUnusedFieldsTogglesRowsAndReturnsChosen() {
        String out = run("vch-change-select");
        // Step 0 must not offer bizdate while it does offer bookeddate, so a field already in use
        // is left out of the list.
        assertFalse(step(out, 0).contains("= bizdate"), out);
        assertTrue(step(out, 0).contains("model: field[0] = bookeddate"), out);
        assertTrue(step(out, 2).contains("form: f7selectedlistap.addItems([])"), out);
        assertTrue(step(out, 4).contains("form: f7selectedlistap.addItems([assgrp:核算维度])"), out);
        assertTrue(step(out, 5).contains("form: returnDataToParent: {\"核算维度\":\"assgrp\"}"), out);
    }

    @Test
    void fieldChangeNarrowsBillsByAppAndStoresChosenFields() {
        String out = run("vch-change-field");
        assertTrue(step(out, 0).contains("model: voucherfieldname[0] = 科目"), out);
        assertTrue(step(out, 2).contains("model: applybill = []"), out);
        assertTrue(step(out, 3).contains("f7 rows: [101]"), out);
        assertTrue(step(out, 4).contains("customParams={selectField=[\"account\"]}"), out);
        // Step 5 must add nothing, unlike step 4, which added the assgrp row.
        assertFalse(step(out, 5).contains("added"), out);
        assertTrue(step(out, 7).contains("voucherfieldname=币种, voucherfield=currency"), out);
    }
}
