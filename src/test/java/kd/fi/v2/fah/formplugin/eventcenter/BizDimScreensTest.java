/*
 * Covers the business dimension screens. The combine list shows a licence tip and disables only
 * the chosen row. The group and org-set dialogs check their input and return their data serialized
 * to the parent. The combine edit checks number and rows, stores its dimension rows and warns of
 * rules that use it. The custom edit returns groups, orgs and rows. Returned data are read back
 * with the helper at the end, and the query screen must not open without a licence.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.models.MappingValueTypeOrg;

class BizDimScreensTest {
    /**
     * Expected tip on the combine list's opening step.
     */
    private static final String LICENCE_TIP = "showTipNotification: 没有会计事件库模块许可，请先购买许可。";

    @Test
    void combineListShowsLicenceTipAndDisablesOnlySelectedRow() {
        String out = run("bizdim-combine-list");
        assertTrue(step(out, 0).contains("form: " + LICENCE_TIP), out);
        // Step 1 writes nothing to the store; only step 4 updates row 2 to enable=0.
        assertFalse(step(out, 1).contains("store:"), out);
        assertTrue(step(out, 4).contains("store: updated fah_biz_dim_combine {id=2, number=BDC_02, name=销售组合, enable=0}"), out);
    }

    @Test
    void groupEditChecksEmptyAndDuplicateNumberThenReturnsNewPair() {
        String out = run("bizdim-group-edit");
        assertTrue(step(out, 1).contains("form: showTipNotification: 编码不允许为空。"), out);
        assertTrue(step(out, 4).contains("form: showTipNotification: 编码【G01】已存在，请重新输入。"), out);
        // A new group comes back as a pair of a generated positive id and a pair of number and
        // name.
        PairTuple<Long, PairTuple<String, String>> pair = returned(step(out, 6));
        assertEquals(new PairTuple<>("G03", "华北组"), pair.getValue());
        assertTrue(pair.getKey() > 0, out);
        assertTrue(step(out, 6).contains("form: close"), out);
    }

    @Test
    void groupEditOfExistingGroupLocksNumberAndKeepsItsId() {
        String out = run("bizdim-group-edit-existing");
        assertTrue(step(out, 0).contains("form: setEnable(false, number)") && step(out, 0).contains("model: number = G02"), out);
        assertTrue(step(out, 2).contains("form: showTipNotification: 名称不允许为空。"), out);
        PairTuple<Long, PairTuple<String, String>> pair = returned(step(out, 4));
        // An existing group returns its id 12 with the locked number G02 and the entered name.
        assertEquals(new PairTuple<>(12L, new PairTuple<>("G02", "华南大区")), pair);
    }

    @Test
    void orgSetLoadsStoredOrgsAddsOnlyNewPicksAndReturnsAll() {
        String out = run("bizdim-orgset-edit");
        assertTrue(step(out, 0).contains("model: number[0] = ORG1"), out);
        assertTrue(step(out, 1).contains("billFormId=bos_org"), out);
        // Step 2 changes no model field. Step 3 preselects the stored org 1, must not report row 2
        // as added, and locks row 1's description.
        assertFalse(step(out, 2).contains("model:"), out);
        assertTrue(step(out, 3).contains("preselected: [1]"), out);
        assertFalse(step(out, 3).contains("row 2 added"), out);
        assertTrue(step(out, 3).contains("form: setEnable(false, row 1, description)"), out);
        List<MappingValueTypeOrg> orgs = returned(step(out, 4));
        // The returned list holds both orgs, and the stored org keeps its description.
        assertEquals("[ORG1(1), ORG2(2)]", orgs.toString());
        assertEquals("总部组织", orgs.get(0).getDescription());
    }

    @Test
    void combineEditChecksNumberAndRowsThenStoresDimensionRowsAndWarnsOfRules() {
        String out = run("bizdim-combine-edit");
        assertTrue(step(out, 2).contains("form: showTipNotification: 编码仅支持英文、数字和下划线。"), out);
        assertTrue(step(out, 2).contains("operation save: cancelled"), out);
        assertTrue(step(out, 5).contains("form: showTipNotification: 业务维度设置不能为空。"), out);
        // Saving inserts the entry row with the generated inner id 900002, and the same step
        // writes that id back to the grid row.
        assertTrue(step(out, 10).contains("store: inserted fah_biz_dimgrp_en {id=100002, fid=900001, fseq=1, fbizdimtypeid=1,"
            + " fbizdimtypenum=CUSTOMER, fisenabled=true, fisrequired=false, fissysreserved=false, fcustgrpid=0, fdiminnerid=900002}"), out);
        assertTrue(step(out, 10).contains("model: fdiminnerid[0] = 900002"), out);
        // The warning names the event rule that references the combination; the insert still
        // happens in the same step.
        assertTrue(step(out, 10).contains("事件规则【RULE_9,收款规则】引用了该业务维度组合"), out);
        assertTrue(step(out, 11).contains("formId=fah_dim_customset"), out);
    }

    @Test
    void combineReopensWithStoredRowsAndOpensTheGroupOfAPickedOrg() {
        String out = run("bizdim-combine-reopen");
        assertTrue(step(out, 0).contains("model: bizdimtypeid[0] = CUSTOMER(1)") && step(out, 0).contains("model: fdiminnerid[0] = 700"), out);
        assertTrue(step(out, 0).contains("form: setEnable(false, number)"), out);
        // Picking an org without custom data only shows a tip. Step 3 opens the custom-set form
        // with serialized data.
        assertTrue(step(out, 2).contains("form: showTipNotification: 该组织没有个性化数据。"), out);
        String shown = step(out, 3);
        assertTrue(shown.contains("formId=fah_dim_customset") && shown.contains("dimCustomSetData=rO0"), out);
        // selectOrg is cut from the end of its ten-character marker to the start of dimgrpid, then
        // deserialized as an array. That array prints org 2, its number and name, then group 11
        // and its name.
        String selectOrg = shown.substring(shown.indexOf("selectOrg=") + 10, shown.indexOf(", dimgrpid="));
        assertEquals("[2, ORG2, 上海公司, 11, 华东组]", java.util.Arrays.toString((Object[]) SerializationUtils.deSerializeFromBase64(selectOrg)));
        // saving again writes the group, its organisation and its own dimension row back
        assertTrue(step(out, 4).contains("store: inserted fah_biz_dimgroup {id=11, number=G01, name=华东组, dimgrpid=900001, fseq=1}"), out);
        assertTrue(step(out, 4).contains("store: inserted fah_mapping_type_org {id=100002, typeid=11,"), out);
        assertTrue(step(out, 4).contains("fisrequired=true, fcustgrpid=11}"), out);
    }

    @Test
    void combineSaveWithoutNumberShowsTheNumberTip() {
        String out = run("bizdim-combine-save-without-number");
        assertTrue(step(out, 2).contains("form: showTipNotification: 编码仅支持英文、数字和下划线。"), out);
        assertTrue(step(out, 2).contains("operation save: cancelled"), out);
    }

    @Test
    void customEditNeedsGroupAndOrgsThenReturnsGroupsOrgsAndRows() {
        String out = run("bizdim-custom-edit");
        assertTrue(step(out, 1).contains("form: showTipNotification: 请设置分组。"), out);
        assertTrue(step(out, 3).contains("form: treeviewap.addNode: root(全部分组)[11(华东组)]"), out);
        assertTrue(step(out, 5).contains("form: showTipNotification: 请设置适用组织。"), out);
        assertTrue(step(out, 6).contains("formId=fah_biz_dim_orgset") && step(out, 6).contains("groupName=华东组"), out);
        assertTrue(step(out, 8).contains("form: treeviewap.treeNodeClick(11)"), out);
        // The custom edit returns three base64 strings: the group pairs, the orgs per group id,
        // and the dimension rows per group id as object arrays.
        String[] parts = returned(step(out, 9));
        List<PairTuple<Long, PairTuple<String, String>>> groups = (List) SerializationUtils.deSerializeFromBase64(parts[0]);
        assertEquals("[(11, (G01, 华东组))]", groups.toString());
        assertEquals("{11=[ORG2(2)]}", SerializationUtils.deSerializeFromBase64(parts[1]).toString());
        java.util.Map<String, List<Object[]>> rows = (java.util.Map) SerializationUtils.deSerializeFromBase64(parts[2]);
        assertEquals("[1, CUSTOMER, true, true]", java.util.Arrays.toString(rows.get("11").get(0)));
    }

    @Test
    void bizDataQueryDoesNotOpenWithoutLicence() {
        String out = run("bizdata-query");
        assertTrue(step(out, 0).contains("open cancelled: 没有财务+供应链+制造分组中会计事件库应用许可，请联系管理员。"), out);
        // Once opening is cancelled, step 1 prints nothing at all.
        assertEquals("", step(out, 1), out);
    }

    /** What the form returned to its parent: a Base64 serialized object. */
    @SuppressWarnings("unchecked")
    private static <T> T returned(String stepOut) {
        String marker = "form: returnDataToParent: ";
        // The first occurrence of the marker is used.
        int at = stepOut.indexOf(marker);
        // Fails with the step text when the form returned nothing.
        assertTrue(at >= 0, stepOut);
        // The value runs to the end of that line, so a newline must follow it; otherwise indexOf
        // gives -1 and substring throws.
        String text = stepOut.substring(at + marker.length(), stepOut.indexOf('\n', at));
        return (T) SerializationUtils.deSerializeFromBase64(text);
    }
}
