/*
 * Checks the assistant-type list: the licence tip on opening, deleting the selected row 2, and row
 * 1 alone remaining in the list.
 */
package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AiAsstacttypeListTest {
    @Test
    void listOpensBehindLicenceTipAndDeletesSelectedRow() {
        String out = run("asstacttype-list");
        assertTrue(step(out, 0).contains("form: showTipNotification: 没有会计事件库模块许可，请先购买许可。"), out);
        assertTrue(step(out, 3).contains("store: deleted ai_asstacttype 2"), out);
        assertTrue(step(out, 4).contains("list rows: [1]"), out);
    }
}
