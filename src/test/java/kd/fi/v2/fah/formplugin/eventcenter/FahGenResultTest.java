/*
 * Tests the generation result page, which shows request bills grouped by category and, for the
 * clicked bill, its events or errors. Each assertion checks one step's log for fail counts, the
 * view-more notice, event links, message details and permission refusals.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FahGenResultTest {
    @Test
    void resultGroupsBillsByCategoryAndShowsEventsOrErrorsOfTheClickedBill() {
        String out = run("gen-result");
        // Four bills failed but only two are shown on the right, hence the view-more line and no
        // error row at index 2.
        assertTrue(step(out, 0).contains("model: failcount = 4"), out);
        assertTrue(step(out, 0).contains("model: viewmore[0] = 右侧仅展示2张单据，更多单据信息请点击左侧失败单据数量查看。"), out);
        assertFalse(step(out, 0).contains("errorentry: row 2 added"), out);
        assertTrue(step(out, 2).contains("form: setVisible(true, errorflex)"), out);
        // The dispatch rule is written to row 1 as number(id), and the other category's bill
        // AP-003 does not appear.
        assertTrue(step(out, 3).contains("model: dispatchrule[1] = DS01(70)") && !step(out, 3).contains("AP-003"), out);
        assertTrue(step(out, 4).contains("billFormId=fah_event, linkQueryPkIds=[31, 32]"), out);
        // A step's text starts with its number and action, so this exact match shows that the row
        // click on infoentry row 1 logged nothing else.
        assertEquals("5 rowClick {\"key\":\"infoentry\",\"rows\":[1]}\n", step(out, 5));
        assertTrue(step(out, 6).contains("msgCode=UNMATCHED_GEN_RULE, isSkip=true"), out);
        // Without query permission on vouchers, the link is refused with an error notification.
        assertTrue(step(out, 9).contains("showErrorNotification: 无“凭证”的“查询”权限，请联系管理员。"), out);
        assertTrue(step(out, 10).contains("formId=fah_event") && step(out, 10).contains("pkId=31}"), out);
    }

    @Test
    void resultOpensOnTheFirstCategorysBillsAndAClickMovesToAnother() {
        String out = run("gen-result-four-categories");
        assertTrue(step(out, 0).contains("model: billno[0] = AP-604") && !step(out, 0).contains("AP-601"), out);
        assertTrue(step(out, 0).contains("form: setVisible(false, eventflex)") && !step(out, 0).contains("msgdetail"), out);
        assertTrue(step(out, 1).contains("model: billno[0] = AP-602"), out);
    }
}
