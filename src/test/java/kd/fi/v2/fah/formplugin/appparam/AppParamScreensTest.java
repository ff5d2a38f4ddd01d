/*
 * Checks the application parameter screen for new and old clients. A new client stores isnewclient
 * as 1, locks the external-data-model switch and takes the zero-amount setting from the general
 * ledger. An old client may change the switch and stores the zero-amount value as null.
 */
package kd.fi.v2.fah.formplugin.appparam;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppParamScreensTest {

    @Test
    void newClientLocksExtModelSwitchAndTakesZeroAmountFromGl() {
        String out = run("app-param");
        assertTrue(step(out, 0).contains("form: setEnable(false, usenewextdatamodel)"), out);
        assertTrue(step(out, 0).contains("store: inserted bos_appparameter {id=100001, appid=ai, org=0, name=isnewclient, value=1}"), out);
        assertTrue(step(out, 1).contains("allowzeroamountgenentry=2}"), out);
        assertTrue(step(out, 2).contains("不能修改系统参数“启用新外部数据模型”。"), out);
        // After the refused change, the last model write of step 2 leaves the switch at true.
        assertTrue(step(out, 2).endsWith("model: usenewextdatamodel = true\n"), out);
        assertTrue(step(out, 4).contains("usenewextdatamodel=true, allowzeroamountgenentry=1}"), out);
    }

    @Test
    void oldClientMayChangeExtModelSwitchAndKeepsZeroAmountUnsetWithoutGlSetting() {
        String out = run("app-param-old-client");
        assertTrue(step(out, 0).contains("name=isnewclient, value=0}") && !step(out, 0).contains("setEnable"), out);
        assertTrue(!step(out, 1).contains("showErrorNotification") && step(out, 1).contains("model: usenewextdatamodel = true"), out);
        // With no ledger setting, the saved row keeps allowzeroamountgenentry null next to the
        // changed switch.
        assertTrue(step(out, 2).contains("store: inserted fah_appparam {id=100002, allowzeroamountgenentry=null, usenewextdatamodel=true}"), out);
    }
}
