/*
 * Covers the event dispatch screens. Rule binding needs entry rows, filters rules by zone and
 * bill, and returns the saved id. The field setting needs a zone and fields, asks before dropping
 * fields in use, and returns JSON. The scheme list filters by bill, captions only the rows it
 * shows, and enables, disables and deletes by status. The scheme edit checks number and dates,
 * stores rules and marks overlapping duplicates.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DispatchSchemeScreensTest {
    @Test
    void ruleBindingNeedsRowsPicksZoneRulesAndReturnsSavedId() {
        String out = run("dispatch-entry-edit");
        assertTrue(step(out, 1).contains("请新增事件规则分录。") && !step(out, 1).contains("store:"), out);
        // The rule picker's filter joins zone Z01 with the bill ap_finapbill.
        assertTrue(step(out, 2).contains("filters=[sourceentry = 'Z01' and (group = 'ap_finapbill')]"), out);
        assertTrue(step(out, 3).contains("model: rule_name[1] = 应付冲销"), out);
        assertTrue(step(out, 4).contains("returnDataToParent: 100001"), out);
        assertTrue(step(out, 4).contains("store: inserted fah_evt_disp_en {id=100001, valuezone=Z01, number=DS_01_Z01"), out);
        assertFalse(step(out, 4).contains("cancelled"), out);
    }

    @Test
    void fieldSettingNeedsZoneAndFieldsAsksBeforeDroppingUsedFieldsAndReturnsJson() {
        String out = run("dispatch-field-setting");
        assertTrue(step(out, 0).contains("zone.setComboItems([ap_finapbill=财务应付单, detailentry=detailentry])"), out);
        assertTrue(step(out, 2).contains("请先选择分流区域。"), out);
        // A zone row that enables conditions without a condition field stops the return, and the
        // message gives the row number.
        assertTrue(step(out, 5).contains("第1 行分流区域启用条件字段但条件字段为空。") && !step(out, 5).contains("returnDataToParent"), out);
        assertTrue(step(out, 8).contains("model: fieldname[0] = 单据编号"), out);
        // Step 9 asks for confirmation on enable, and step 10 shows the row still enabled.
        assertTrue(step(out, 9).contains("showConfirm[enable]"), out);
        assertTrue(step(out, 10).contains("model: enable[0] = true"), out);
        assertTrue(step(out, 11).contains("returnDataToParent: {\"zones\":[{\"enable\":true,\"fieldSettings\":[{\"dbfield\":\"ftxtattr1\""), out);
    }

    @Test
    void schemeListCaptionsTheRowsItShowsOnly() {
        String out = run("dispatch-scheme-hidden-org");
        // Only rows 1, 2, 3 and 5 are listed, so row 4 gets no org caption.
        assertTrue(step(out, 0).contains("list rows: [1, 2, 3, 5]") && step(out, 0).contains("setCellFieldValue(orgsrcfield, 3, 采购组织)"), out);
        assertFalse(step(out, 0).contains("setCellFieldValue(orgsrcfield, 4,"), out);
    }

    @Test
    void schemeListTreeFiltersByBillAndEnablesDisablesDeletesByStatus() {
        String out = run("dispatch-scheme-list");
        assertTrue(step(out, 0).contains("list filters: [group in [ap_finapbill, fah_event]]"), out);
        assertTrue(step(out, 1).contains("filter column group.name: [ap_finapbill=财务应付单, pm_purorderbill=采购订单]"), out);
        assertTrue(step(out, 2).contains("请选择明细节点的单据类型新增事件分流规则。"), out);
        assertTrue(step(out, 3).contains("list rows: [1, 3]"), out);
        assertFalse(step(out, 4).contains("cancelled"), out);
        assertFalse(step(out, 5).contains("store:"), out);
        // Disabling two schemes reports one success and one failure, the failure being DS_03,
        // which was already disabled.
        assertTrue(step(out, 7).contains("共“2”条数据，“禁用”成功“1”条，失败“1”条。, errorMsg=[DS_03：已禁用的规则不能再次禁用。]"), out);
        assertTrue(step(out, 7).contains("enable=0}") && step(out, 7).contains("opdescription=编码DS_01禁用成功。"), out);
        assertTrue(step(out, 9).contains("store: deleted fah_evt_dispatch_scheme 3"), out);
        assertTrue(step(out, 11).contains("showSuccessNotification: 启用成功。"), out);
        // Deleting an enabled scheme is refused without any store write.
        assertTrue(step(out, 12).contains("不能删除启用状态事件分流规则。") && !step(out, 12).contains("store:"), out);
    }

    @Test
    void schemeWithTwoConditionColumnsSavesBothValuesOnTheRule() {
        String out = run("dispatch-scheme-two-columns");
        assertFalse(out.contains("error:"), out);
        assertTrue(step(out, 5).contains("model: dispatch_ftxtattr2[0] = M01"), out);
        // Both condition columns, ftxtattr1 and ftxtattr2, are stored on the rule.
        assertTrue(step(out, 7).contains("store: inserted fah_evt_disp_rule {id=900002, serialnumber=1, orgid=100, "
            + "valuezone=ap_finapbill, ftxtattr1=AP001, ftxtattr2=M01,"), out);
    }

    @Test
    void schemeChecksNumberAndDatesThenStoresRulesAndMarksOverlappingDuplicates() {
        String out = run("dispatch-scheme-edit");
        assertTrue(step(out, 0).contains("orgsrcfield.setComboItems([org=结算组织])") && step(out, 0).contains("model: org = ORG1(100)"), out);
        assertTrue(step(out, 2).contains("model: zone = ap_finapbill"), out);
        assertTrue(step(out, 9).contains("编码只能由字母、数字和下划线组成。") && step(out, 9).contains("operation save: cancelled"), out);
        // An end date before the start date is reported with the serial number, and the scheme is
        // not inserted.
        assertTrue(step(out, 11).contains("结束日期小于开始日期") && step(out, 11).contains("流水号：1"), out);
        assertFalse(step(out, 11).contains("inserted fah_evt_dispatch_scheme"), out);
        assertTrue(step(out, 13).contains("store: inserted fah_evt_disp_rule {id=900002, serialnumber=1, orgid=100, valuezone=ap_finapbill, ftxtattr1=AP001"), out);
        assertTrue(step(out, 13).contains("model: checkstatus = 0"), out);
        assertTrue(step(out, 15).contains("model: serialnumber[1] = 2"), out);
        // Serial numbers 1 and 2 overlap, so both are joined in serialnums as 1,2. Row 1 is marked
        // A and checkstatus goes from 0 after the first save to 1.
        assertTrue(step(out, 20).contains("维护的映射取值中存在重复项") && step(out, 20).contains("model: serialnums[0] = 1,2"), out);
        assertTrue(step(out, 20).contains("model: check[1] = A") && step(out, 20).contains("model: checkstatus = 1"), out);
    }
}
