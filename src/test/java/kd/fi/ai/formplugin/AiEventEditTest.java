/*
 * Checks importing external data. A valid row is stored with its model references, paging flag,
 * version and entry count. Rows without an organization, without the licence, with an unknown
 * organization or with a disabled model are cancelled, and none of them is stored.
 */
package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AiEventEditTest {
    @Test
    void importStoresCheckedEventWithModelRefsAndRejectsBadRows() {
        String out = run("ai-event-import");
        // entrycount 3 matches the three goods rows, and data_tag keeps the row as JSON with
        // savedefault true.
        assertTrue(step(out, 1).contains("store: inserted ai_event {number=SO-001, eventclass=OLD_SALE, org=HQ, paging=1, versionnum=1, entrycount=3, "
            + "data_tag={\"customer\":\"C01\",\"goods\":[{\"qty\":1},{\"qty\":2},{\"qty\":3}],\"savedefault\":true}"), out);
        assertTrue(step(out, 1).contains("import: row cancelled: 请填写业务单元。"), out);
        assertTrue(step(out, 2).contains("import: row cancelled: 没有会计事件库模块许可，请先购买许可。"), out);
        assertTrue(step(out, 2).contains("import: row cancelled: 不存在编码为“XX”的业务单元。"), out);
        assertTrue(step(out, 2).contains("import: row cancelled: 外部数据模型“OLD_STOP”已禁用，请启用后再接入数据。"), out);
        assertFalse(step(out, 2).contains("store:"), out);
    }

    @Test
    void importCountsEntryRowsWhateverTheFieldOrder() {
        String out = run("ai-event-import-entry");
        // The count must come out as 4 whatever the order of the fields in the imported row.
        assertTrue(step(out, 1).contains("store: inserted ai_event {number=EX-001, eventclass=OLD_EXPENSE, org=HQ, versionnum=1, entrycount=4,"), out);
    }
}
