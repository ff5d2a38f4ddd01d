/*
 * Four scenarios cover the value mapping list and its import. They check the tree group buttons
 * and their refusals, the new and import checks, the export download, and the import progress
 * form. That form stores rows or a failure log and returns a result map to the list.
 */
package kd.fi.v2.fah.formplugin.mapping;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValueMapListTest {

    @Test
    void treeButtonsNewAndImportFollowGroupLevelOrgAndFileChecks() {
        String out = run("valmap-list");
        // The tree's new button is cancelled with a message that the item cannot be added by hand.
        assertTrue(step(out, 2).contains("click cancelled") && step(out, 2).contains("不能手工新增"), out);
        assertTrue(step(out, 4).contains("一级分组为系统预置的映射用途分类，不能删除。"), out);
        assertTrue(step(out, 6).contains("该分组下已维护业财数据映射，不能删除。"), out);
        // New needs exactly one creating org in the common filter.
        assertTrue(step(out, 8).contains("新增时在常用条件中仅支持选择一个创建组织。") && step(out, 8).contains("cancelled"), out);
        // the applicable-org condition becomes the mapping types that have that org
        assertTrue(step(out, 9).contains("list filters: [id in [42], org in [1]]"), out);
        assertFalse(step(out, 10).contains("cancelled"), out);
        assertTrue(step(out, 12).contains("download: ") && step(out, 12).contains("VM_AR.xlsx"), out);
        // A file that is not xls or xlsx is rejected with a KDBizException.
        assertTrue(step(out, 13).contains("error: KDBizException: 文件格式错误，必须为xls或xlsx文件。"), out);
        assertTrue(step(out, 14).contains("showForm: FormShowParameter{formId=fah_progress_valmap_ip")
            && step(out, 14).contains("billFormId=fah_valmap_typenew, url=attachment/映射.xlsx"), out);
        assertTrue(step(out, 15).contains("showErrorNotification: 导入失败，编码“VM_X”不存在。"), out);
        assertTrue(step(out, 16).contains("showSuccessNotification: 导入成功。"), out);
        assertTrue(step(out, 17).contains("datatypeid=[41]"), out);
    }

    @Test
    void importProgressRunsImportThenClosesAndReturnsLogResult() {
        String out = run("valmap-import-progress");
        // A successful import inserts one mapping value with seq 2.
        assertTrue(step(out, 0).contains("store: inserted fah_flex_mapval {id=100003, maptype=41, seq=2, cust=C003, account=1124}"), out);
        // At 99 percent the form must stay open; it closes in step 2.
        assertTrue(step(out, 1).contains("form: progress.setText: 99%") && !step(out, 1).contains("form: close"), out);
        assertTrue(step(out, 2).contains("form: close"), out);
        assertTrue(step(out, 3).contains("returnDataToParent: {msg=任务执行结束。, errMsg=null, success=true}"), out);
        String failed = run("valmap-import-progress-fail");
        // A failed import logs status 2 with the reason and inserts no mapping value.
        assertTrue(step(failed, 0).contains("status=2") && step(failed, 0).contains("message=编码“VM_X”不存在。"), failed);
        assertFalse(step(failed, 0).contains("fah_flex_mapval"), failed);
        assertTrue(step(failed, 3).contains("success=false"), failed);
    }

    @Test
    void failedImportReturnsTheLoggedReasonToTheList() {
        String out = run("valmap-import-fail");
        assertTrue(step(out, 0).contains("status=2") && step(out, 0).contains("message=编码“VM_FEEX”不存在。"), out);
        // errMsg carries the logged reason after an import-failed prefix, and success is false.
        assertTrue(step(out, 3).contains("returnDataToParent: {msg=任务执行结束。, errMsg=导入失败，编码“VM_FEEX”不存在。, success=false}"), out);
    }

    @Test
    void exportWithoutSelectedMappingAsksForOneRow() {
        String out = run("valmap-list-export-without-selection");
        // Export with no row selected shows a tip and cancels the operation.
        assertTrue(step(out, 1).contains("showTipNotification: 仅支持选择一条数据执行。") && step(out, 1).contains("operation export: cancelled"), out);
    }
}
