/*
 * Drives the admin tool through its cache actions and maintenance buttons in one long run. A
 * missing key gives an error before any set. Values are then set, queried, listed, removed and
 * given a time to live, and the repair and class-count buttons run. A second run checks that the
 * bill-registration repair carries on past a bill that has no source status.
 */
package kd.fi.v2.fah.formplugin.admin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AdminToolScreensTest {

    @Test
    void cacheActionsCheckInputThenSetQueryAndRemoveAndMaintenanceRuns() {
        String out = run("admin-tool");
        assertTrue(step(out, 4).contains("\"cacheKeyErr\":\"please input cacheKey\"") && !step(out, 4).contains("setCache"), out);
        assertTrue(step(out, 10).contains("\"setCache\":\"expireSecond:0 s, ok\""), out);
        assertTrue(step(out, 12).replaceAll("\\s", "").contains("\"[region:null][fah_rule]\":{\"r1\":\"v1\",\"r2\":\"v2\"}"), out);
        assertTrue(step(out, 14).replaceAll("\\s", "").contains("\"[region:null][fah_rule]\":[\"r1\"]"), out);
        // Remove reports the value before the delete and null after it, so the key is read on both
        // sides of the removal.
        assertTrue(step(out, 16).contains("[beforeRemove]\":\"v1\"") && step(out, 16).contains("[afterRemove]\":null"), out);
        assertTrue(step(out, 22).contains("\"setTtl\":\"60 s, ok\""), out);
        // a key of unknown kind is read each way in turn until one fits (here the list)
        assertTrue(step(out, 24).replaceAll("\\s", "").contains("\"[region:null][fah_queue]\":[\"a\"]"), out);
        assertTrue(step(out, 26).contains("\"java.specification.version\":\"17\""), out);
        assertTrue(step(out, 28).contains("{fid=2, fsrcbillstatusfield=billstatus, fentryid=501, fsrcbillstatusval=B, fsrcbilldatefieldnum=auditdate}"), out);
        assertTrue(step(out, 28).contains("{fid=3, fsrcbillstatusfield=billstatus, fentryid=502, fsrcbillstatusval=C"), out);
        assertTrue(step(out, 30).contains("showSuccessNotification: success! class number: 2"), out);
        assertTrue(step(out, 32).contains(" exc ok."), out);
        // No step in the whole run may print an error.
        assertFalse(out.contains("error:"), out);
    }

    @Test
    void regBillRepairGoesOnPastBillWithoutSourceStatus() {
        String out = run("admin-tool-repair-bill-without-status");
        assertTrue(step(out, 2).contains("fsrcbillstatusval=B, fsrcbilldatefieldnum=auditdate}"), out);
        // The bill without a status still gets its row, with a blank status value and bizdate as
        // its date field.
        assertTrue(step(out, 2).contains("fsrcbillstatusval= , fsrcbilldatefieldnum=bizdate}"), out);
    }
}
