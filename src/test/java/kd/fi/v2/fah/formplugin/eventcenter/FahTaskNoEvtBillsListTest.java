/*
 * Three scenarios check the list of bills for one request: the requestid filter, the entry
 * sequence shown per row, and the forms that link steps open. Each assertion passes the whole
 * scenario output as its failure message, so a failing check prints the full run.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FahTaskNoEvtBillsListTest {
    @Test
    void listShowsTheRequestsBillsWithEntryRowNumbersAndOpensBillOrScheme() {
        String out = run("noevt-bills-list");
        // The newline inside the expected text requires the rows line to come right after the
        // filter line.
        assertTrue(step(out, 0).contains("list filters: [requestid = 3000000009]\nlist rows: [1, 2]"), out);
        assertTrue(step(out, 1).contains("srcbillentryid=5012, dispatchid=70, entryseq=2, srcbillentryname=detailentry}"), out);
        // A row for the bill header itself shows entryseq 0 and uses the bill type as its entry
        // name.
        assertTrue(step(out, 1).contains("srcbillentry=ap_finapbill,") && step(out, 1).contains("entryseq=0, srcbillentryname=ap_finapbill}"), out);
        assertFalse(step(out, 2).contains("showForm"), out);
        assertTrue(step(out, 3).contains("formId=ap_finapbill, status=VIEW, showType=MainNewTabPage, pkId=501}"), out);
        assertTrue(step(out, 4).contains("formId=fah_evt_dispatch_scheme, status=VIEW, showType=MainNewTabPage, pkId=70}"), out);
    }

    @Test
    void subEntryRowShowsItsOwnSeqAndTheParentRow() {
        String out = run("noevt-bills-subentry");
        assertTrue(step(out, 1).contains("entryseq=2, srcbillentryname=entry[2].subentryentity}"), out);
    }

    @Test
    void entryRowsOfTwoBillTypesWithTheSameEntryKeyShowTheirOwnSeq() {
        // Two rows share entry key 70 but come from different bill types, so each must keep its
        // own sequence, 2 and 3.
        String out = run("noevt-bills-two-bill-types-same-entry");
        assertTrue(step(out, 1).contains("srcbillentryid=5012, dispatchid=70, entryseq=2,"), out);
        assertTrue(step(out, 1).contains("srcbillentryid=6013, dispatchid=70, entryseq=3,"), out);
    }
}
