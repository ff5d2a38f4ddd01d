/*
 * Checks the assistant-type edit form over three scenarios: the data-type choices and the required
 * value source, the licence tip, the flex field taken from the next index, and fields locked once
 * the type is referenced.
 */
package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AiAsstacttypeEditTest {
    @Test
    void saveNeedsTheSourceOfTheDataTypeThenTakesTheNextFlexFieldIndex() {
        String out = run("asstacttype-edit");
        // On opening, data types 1, 2, 3, 4 and 6 are offered; action 7 narrows them to 5 when
        // asstacttype becomes 2.
        assertTrue(step(out, 0).contains("form: datatype.setComboItems([1=基础资料, 2=辅助资料, 3=文本, 4=布尔, 6=日期])"), out);
        assertTrue(step(out, 2).contains("form: showTipNotification: 请选择辅助资料值来源。\noperation save: cancelled"), out);
        assertTrue(step(out, 6).contains("parent: showTipNotification: 没有会计事件库模块许可，请先购买许可。"), out);
        assertTrue(step(out, 6).contains("store: inserted ai_asstacttype {id=100001, "), out);
        // In these runs the flex field is "b" followed by the index padded to six digits: index 8
        // gives b000008.
        assertTrue(step(out, 6).contains("valuesource=null, assistanttype=DEPT_TYPE") && step(out, 6).contains("flexfiled=b000008"), out);
        assertTrue(step(out, 6).contains("index=8"), out);
        assertTrue(step(out, 7).contains("form: datatype.setComboItems([5=数值])\nmodel: asstacttype = 2\nmodel: datatype = 5"), out);
    }

    @Test
    void firstTypeOnTheShippedEmptyTableTakesIndexOne() {
        String out = run("new-user-asstacttype");
        // On an empty table, the first save takes index 1 and so b000001.
        assertTrue(step(out, 3).contains("store: inserted ai_asstacttype {id=100001, asstacttype=1, datatype=3, number=MEMO, flexfiled=b000001, index=1}"), out);
    }

    @Test
    void referencedTypeLocksItsDefiningFieldsAndResaveKeepsItsIndex() {
        String out = run("asstacttype-edit-referenced");
        assertTrue(step(out, 0).contains("form: setEnable(false, number)\nform: setEnable(false, datatype)"), out);
        assertTrue(step(out, 2).contains("form: showTipNotification: 请选择基础资料值来源。"), out);
        // A resave keeps index 4 and b000004 instead of taking a new index.
        assertTrue(step(out, 4).contains("store: updated ai_asstacttype {id=9,") && step(out, 4).contains("index=4, flexfiled=b000004"), out);
    }
}
