/*
 * Drives the event class, event type and line type edit and list screens, plus the licence check
 * and the first-use app forms, through named scenarios and checks the text each step logged. Each
 * test calls run once per scenario, then step picks out what one numbered step produced. The
 * assertions match substrings such as form notices, cancelled operations and store writes. The
 * whole log is passed as the failure message, so a failing assertion shows every step.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class EventBaseDataScreensTest {
    /**
     * Licence refusal text shared by two tests: the class save expects it on the parent form, and
     * the licence scenario expects it on the form itself.
     */
    private static final String LICENCE_TIP = "showTipNotification: 没有会计事件库模块许可，请先购买许可。";

    @Test
    void evtClassSaveChecksFormatThenUniquenessThenStores() {
        String out = run("evt-class-edit");
        // Step 2 saves a number containing characters other than letters, digits and underscore,
        // so the format tip appears in the same step as the cancelled save.
        assertTrue(step(out, 2).contains("form: showTipNotification: 编码只支持英文、数字和下划线。"), out);
        assertTrue(step(out, 2).contains("operation save: cancelled"), out);
        assertTrue(step(out, 4).contains("form: showTipNotification: 编码“EV_01”已存在，请重新输入。"), out);
        // Only step 7 reaches the store, and the licence tip goes to the parent in that same step,
        // so the tip accompanies the insert rather than blocking it.
        assertTrue(step(out, 7).contains("store: inserted fah_evt_class {id=100001, number=EV_02, name=销售}"), out);
        assertTrue(step(out, 7).contains("parent: " + LICENCE_TIP), out);
    }

    @Test
    void evtTypeReferencedLocksNumberAndResaveExcludesItself() {
        String out = run("evt-type-edit");
        // Step 0 opens a type that is already referenced, so the number field is disabled as soon
        // as the form loads.
        assertTrue(step(out, 0).contains("form: setEnable(false, number)"), out);
        assertTrue(step(out, 2).contains("编码“PUR_IN”已存在"), out);
        // Step 5 stores row id 2 under its own number SAL_OUT, which shows that the duplicate
        // check skips the record being saved.
        assertTrue(step(out, 5).contains("store: updated fah_evt_type {id=2, number=SAL_OUT, name=销售出库单}"), out);
    }

    @Test
    void lineTypeInViewHidesSaveLocksReferencedNumberAndClosesWithoutCheck() {
        String out = run("evt-linetype-edit");
        assertTrue(step(out, 0).contains("form: setEnable(false, number)"), out);
        assertTrue(step(out, 0).contains("form: setVisible(false, btnsave)"), out);
        assertTrue(step(out, 2).contains("编码只支持英文、数字和下划线。"), out);
        assertTrue(step(out, 4).contains("编码“LT_2”已存在"), out);
        // Closing the form logs checkDataChange=false, so no unsaved-changes prompt is raised.
        assertTrue(step(out, 5).contains("checkDataChange=false"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {"evt-class-list", "evt-type-list", "evt-linetype-list"})
    void listDeletesOnlySelectedRows(String scenario) {
        String out = run(scenario);
        assertFalse(step(out, 1).contains("store: deleted"), out);
        // The leading space and trailing newline make this match id 2 at the end of the delete
        // line, not a 2 elsewhere in the text.
        assertTrue(step(out, 3).contains("store: deleted fah_evt_") && step(out, 3).contains(" 2\n"), out);
        assertTrue(step(out, 4).contains("list rows: [1]"), out);
    }

    @Test
    void licenceRefusalReachesUserAsTip() {
        String out = run("license-check");
        assertTrue(step(out, 0).contains("form: " + LICENCE_TIP), out);
        // After the refusal, step 2 still lists row 1 and the tip is not raised again.
        assertTrue(step(out, 2).contains("list rows: [1]") && !step(out, 2).contains(LICENCE_TIP), out);
    }

    @Test
    void appFormsWorkWithTheMetadataTheyShipWithNoneInTheScenario() {
        // The scenario sets up no form metadata, so these checks show that a class save, a voucher
        // template save and an accounting rule's line type and tree all work from the forms' own
        // metadata.
        String evtClass = run("new-user-evt-class");
        assertTrue(step(evtClass, 3).contains("store: inserted fah_evt_class {id=100001, number=EV_SALE, name=销售}"), evtClass);
        String template = run("new-user-vchtemplate");
        assertTrue(step(template, 0).contains("model: fsourcebill = ar_bill(ar_bill)"), template);
        assertTrue(step(template, 7).contains("保存成功。") && step(template, 7).contains("store: inserted ai_vchtemplate")
            && step(template, 7).contains("number=VT-AR-02"), template);
        String rule = run("new-user-acctrule");
        assertTrue(step(rule, 1).contains("model: linetype[0] = LT_AP(41)"), rule);
        assertTrue(step(rule, 5).contains("treeviewap.addNode: 1(财务会计)"), rule);
        // Step 6 names both unfilled common fields in one message, joined by a comma, under the
        // accounting purpose 财务会计.
        assertTrue(step(rule, 6).contains("核算目的“财务会计”下公共信息“凭证类型,制单人”未填写"), rule);
    }
}
