/*
 * Runs the "standard-event-import" scenario, where each step feeds one row to the import check. A
 * row is cancelled with a reason when bill and event are both empty, when its event is already
 * referenced, when a field pair is half filled, or when its external data model does not exist.
 * Accepted rows give result null.
 */
package kd.fi.ai.formplugin.importhandler;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StandardEventHandlerTest {
    @Test
    void importCheckCancelsEmptyDuplicateAndHalfFilledRowsOnly() {
        String out = run("standard-event-import");
        assertTrue(step(out, 1).contains("import: row cancelled: ") && step(out, 1).contains("单据和会计事件不能同时为空。"), out);
        assertTrue(step(out, 2).contains("import: row cancelled: 新增数据时，导入的事件已有对应的标准事件，不能重复引用。"), out);
        // Step 3 is accepted, so it shows no cancellation and its result is null.
        assertFalse(step(out, 3).contains("cancelled"), out);
        assertTrue(step(out, 3).contains("result: null"), out);
        assertTrue(step(out, 4).contains("import: row cancelled: 单据字段和取单据字段值字段必须同时存在或同时为空。"), out);
    }

    @Test
    void importOfAnUnknownEventTypeNamesIt() {
        String out = run("standard-event-import");
        // The unknown model number is quoted in brackets in the reason.
        assertTrue(step(out, 5).contains("import: row cancelled: 外部数据模型：[EXT_NONE]不存在。"), out);
    }

    @Test
    void importNamesAMissingEntryEventAndAcceptsRowsWithoutDimension() {
        String out = run("standard-event-import");
        assertTrue(step(out, 6).contains("import: row cancelled: 外部数据模型：[EXT_GONE]不存在。"), out);
        assertFalse(step(out, 7).contains("cancelled"), out);
        assertTrue(step(out, 7).contains("result: null"), out);
    }
}
