/*
 * Runs the evt-create-param scenario. The bill status combo gets three items. Pressing OK without
 * a source org, or with a date span over one month, shows a message and keeps the form open. A
 * valid range returns orgs, task group and preview flag, then closes.
 */
package kd.fi.v2.fah.formplugin.eventcenter.opparam;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EvtCreateParamEditTest {
    @Test
    void rangeModeChecksOrgAndSpanThenReturnsParams() {
        String out = run("evt-create-param");
        assertTrue(step(out, 0).contains("billstatus.setComboItems([A=暂存, B=已提交, C=已审核])"), out);
        assertTrue(step(out, 3).contains("请填写来源组织。") && !step(out, 3).contains("close"), out);
        assertTrue(step(out, 5).contains("日期范围间隔不得超过一个月。"), out);
        String ok = step(out, 9);
        assertTrue(ok.contains("orgs=[11,12]") && ok.contains("includeTaskGrp=bill_to_xla") && ok.contains("isPreview=true"), out);
        assertTrue(ok.contains("form: close"), out);
        assertFalse(step(out, 5).contains("returnDataToParent"), out);
    }
}
