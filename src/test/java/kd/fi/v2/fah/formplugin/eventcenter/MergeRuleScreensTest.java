/*
 * Four scenarios cover the merge-rule screens: the field value reset dialog, the merge rule list
 * with its new, disable and delete checks, the custom summary dialog, and the merge rule edit
 * form. Checks run on the text of numbered steps. A missing store line proves that a refused
 * action wrote nothing. The custom summary result is Base64 text that is deserialized back into
 * CustomSummaryFieldDto objects so that single fields can be checked.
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
import kd.fi.v2.fah.models.event.mergerule.CustomSummaryFieldDto;

class MergeRuleScreensTest {
    @Test
    void fieldResetReturnsChosenUserThenCommonRule() {
        String out = run("vchfield-reset");
        assertTrue(step(out, 0).contains("valuesettype.setComboItems([1=固定值, 3=通用])"), out);
        assertTrue(step(out, 1).contains("showTipNotification: 取值设置不能为空。"), out);
        // An empty value setting must stop the dialog before any data is returned to the parent.
        assertFalse(step(out, 1).contains("returnDataToParent"), out);
        assertTrue(step(out, 3).contains("returnDataToParent: {value=5, displayName=张三, valueSetType=1}"), out);
        assertTrue(step(out, 4).contains("model: basedata = null"), out);
        assertTrue(step(out, 6).contains("returnDataToParent: {value=lastvalue, displayName=取最后一行, valueSetType=3}"), out);
    }

    @Test
    void mergeRuleListNeedsPurposeNodeConfirmsDisableAndKeepsUsedRules() {
        String out = run("groupmerge-list");
        assertTrue(step(out, 2).contains("请在左树选择具体的核算目的进行新增。") && step(out, 2).contains("operation new: cancelled"), out);
        assertTrue(step(out, 3).contains("list rows: [11, 12]"), out);
        assertTrue(step(out, 6).contains("showConfirm[disable]: “按日汇总”凭证汇总规则已被“采购入库核算”核算规则关联"), out);
        // The confirm prompt alone writes nothing; the disable update shows up only in step 7.
        assertFalse(step(out, 6).contains("store:"), out);
        assertTrue(step(out, 7).contains("store: updated fah_groupmerge {id=11") && step(out, 7).contains("enable=0"), out);
        // A rule that is still linked is refused deletion with no store write, while step 11
        // deletes rule 12.
        assertTrue(step(out, 9).contains("“按日汇总”凭证汇总规则已使用/已被关联，不允许删除。") && !step(out, 9).contains("store:"), out);
        assertTrue(step(out, 11).contains("store: deleted fah_groupmerge 12"), out);
    }

    @Test
    void customSummaryChecksRowsAndReturnsSerializedFields() {
        String out = run("custom-summary");
        assertTrue(step(out, 2).contains("showTipNotification: 请先选择来源单据。"), out);
        assertTrue(step(out, 3).contains("第1行数据的来源单据为空，自定义字段为空。"), out);
        assertTrue(step(out, 4).contains("f7 rows: [ap_finapbill, ar_finarbill]"), out);
        assertTrue(step(out, 8).contains("f7 rows: [ar_finarbill]"), out);
        assertFalse(step(out, 9).contains("returnDataToParent"), out);
        // The leading greedy .* makes the capture start after the last returnDataToParent marker
        // and keeps only the run of non-space characters, which is the Base64 payload. If nothing
        // matches, replaceAll leaves the text unchanged and the deserialization below fails.
        String data = step(out, 11).replaceAll("(?s).*returnDataToParent: (\\S+).*", "$1");
        List<CustomSummaryFieldDto> rows = SerializationUtils.deSerializeFromBase64(data);
        assertEquals(1, rows.size(), out);
        assertEquals("ap_finapbill", rows.get(0).getSrcBillType());
        assertEquals("billno", rows.get(0).getCustomField());
        assertEquals("单据编号", rows.get(0).getCustomFieldDesc());
    }

    @Test
    void mergeRuleEditLocksGroupedFieldsTakesDialogResultsAndSaves() {
        String out = run("groupmerge-edit");
        assertTrue(step(out, 0).contains("model: srcfieldkey[3] = attachment"), out);
        assertTrue(step(out, 4).contains("model: srcfieldenable[0] = false"), out);
        assertTrue(step(out, 6).contains("formId=fah_vchfield_reset") && step(out, 6).contains("fieldkey=creator, datatype=6"), out);
        assertTrue(step(out, 7).contains("model: fieldsettype[2] = 1"), out);
        // the row's set field is empty text already: clearing it changes nothing
        assertFalse(step(out, 9).contains("model:"), out);
        assertTrue(step(out, 12).contains("model: custommergefield = 财务应付单：单据编号"), out);
        // The save inserts a new fah_groupmerge record whose text includes fieldsetval=5.
        assertTrue(step(out, 13).contains("store: inserted fah_groupmerge") && step(out, 13).contains("fieldsetval=5"), out);
    }
}
