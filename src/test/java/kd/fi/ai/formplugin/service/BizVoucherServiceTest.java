/*
 * Checks the output of one run for reading assistant types, their sub-entries and display texts.
 * Each assertion looks for an expected fragment in the text of one step and prints the whole
 * output when the fragment is missing.
 */
package kd.fi.ai.formplugin.service;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BizVoucherServiceTest {

    @Test
    void readsAssistantTypesSubEntriesAndDisplayTexts() {
        String out = run("biz-voucher-service");
        assertTrue(step(out, 1).contains("result: [CUS(f0001, 客户, datatype 1, bd_customer), AREA(f0002"), out);
        assertTrue(step(out, 2).contains("result: {1001=[f0001=8001, f0002=9001], 1002=[f0003=月结]}"), out);
        assertTrue(step(out, 4).contains("{f0001=C001:华东客户, f0003=月结, f0002=华东}]"), out);
        assertTrue(step(out, 5).contains("{f0001=客户}, {}]"), out);
    }
}
