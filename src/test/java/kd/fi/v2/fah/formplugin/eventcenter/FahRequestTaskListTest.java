/*
 * Tests the request task list: a bill number search becomes a filter on request ids and stops when
 * it matches too many bills, and links open the result and no-event bill pages of a request.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FahRequestTaskListTest {
    @Test
    void billNumberSearchBecomesRequestIdsWithinLimitAndLinksOpenRequestPages() {
        String out = run("request-task-list");
        // When the search matches more than one bill, no filter is applied and a tip asks for a
        // narrower condition.
        assertTrue(step(out, 1).contains("list filters: []\n"), out);
        assertTrue(step(out, 1).contains("showTipNotification: 输入的条件查询返回单据数量大于1，请修改条件后重新查询。"), out);
        // A single match becomes an id filter, with the newest requests first.
        assertTrue(step(out, 2).contains("list filters: [id in [2]] order by createtime desc\nlist rows: [2]"), out);
        assertTrue(step(out, 3).contains("formId=fah_gen_result") && step(out, 3).contains("requestId=2"), out);
        assertTrue(step(out, 5).contains("billFormId=fah_task_noevt_bills") && step(out, 5).contains("requestId=3"), out);
    }
}
