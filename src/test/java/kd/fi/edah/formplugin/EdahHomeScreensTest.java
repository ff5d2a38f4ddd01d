/*
 * Covers the event-library home screens. The home screen picks a permitted organisation that has a
 * book and reloads the grid when the organisation changes. With no permitted organisation it only
 * shows a tip. The app home charts this month's event counts against last month's for the cached
 * organisation.
 */
package kd.fi.edah.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EdahHomeScreensTest {
    @Test
    void homePicksPermittedOrgWithBookAndReloadsGridOnOrgChange() {
        String out = run("edah-home");
        assertTrue(step(out, 0).contains("model: org = SH(2)"), out);
        assertTrue(step(out, 1).contains("form: IClientViewProxy.invokeControlMethod[gridcontainerap, trigger, [{}]]"), out);
        // Step 2 must not reload the grid the way step 1 does.
        assertFalse(step(out, 2).contains("invokeControlMethod"), out);
        assertTrue(step(out, 3).contains("result: 3"), out);
    }

    @Test
    void homeWithoutPermittedOrgOnlyTips() {
        String out = run("edah-home-noperm");
        assertTrue(step(out, 0).contains("form: showTipNotification: 您没有事件库首页的权限，请联系管理员。"), out);
        // Without permission the org field is never set, and step 2 yields null.
        assertFalse(step(out, 0).contains("model: org"), out);
        assertTrue(step(out, 2).contains("result: null"), out);
    }

    @Test
    void appHomeChartsCountThisMonthAgainstLastMonthForCachedOrg() {
        String out = run("edah-apphome");
        assertTrue(step(out, 0).contains("form: addClientCallBack: eventnum"), out);
        assertTrue(step(out, 1).contains("eventnum.bindData: x=[销售外部数据, EXT_PAY] [上月=[null, 1, null, null, null], 本月=[2, 1, null, null, null]]"), out);
        assertTrue(step(out, 2).contains("eventhousenum.bindData: x=[ai_event] [上月=[null, null, null, null, null], 本月=[1, null, null, null, null]]"), out);
        assertTrue(step(out, 3).contains("form: addClientCallBack: eventnum"), out);
        // Step 3 registers the client callback again but binds no chart data.
        assertFalse(step(out, 3).contains("bindData"), out);
    }
}
