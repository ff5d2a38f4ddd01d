/*
 * Checks that, without the licence, opening the tree list is cancelled with a message and no list
 * filters are printed.
 */
package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AiEventClassTreeListTest {
    @Test
    void treeListDoesNotOpenWithoutLicence() {
        String out = run("event-class-tree");
        assertTrue(out.contains("open cancelled: 没有财务+供应链+制造分组智能核算许可，请联系管理员。"), out);
        assertFalse(out.contains("list filters:"), out);
    }
}
