/*
 * Scenarios for the external data model screens: table names, field groups, version records,
 * template field references, dynamic value input, field properties, conditions, preview progress,
 * relations, the tree list, migration, the model edit form and publishing. Most tests run one
 * scenario and check the text of numbered steps, using contains for lines that must appear and
 * assertFalse for lines that must not, such as a store write after a refused action. Every
 * assertion passes the whole output as its message, so a failure shows the full run.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class ExtDataModelScreensTest {

    @Test
    void viewTableNamesShowsModelThenOwnEntryGroupsSortedByTable() {
        String out = run("viewtblname");
        String open = step(out, 0);
        // The trailing newline makes this match the exact name and not a longer one such as
        // t_fah_e_SALE_agent.
        assertTrue(open.contains("model: tablename[0] = t_fah_e_SALE\n"), out);
        assertTrue(open.contains("model: tablename[1] = t_fah_e_SALE_agent"), out);
        assertTrue(open.contains("model: tablename[2] = t_fah_e_SALE_goods"), out);
        // Neither the entry table nor any table of the COST model may be listed.
        assertFalse(open.contains("t_fah_e_SALE_entry") || open.contains("COST"), out);
        assertTrue(open.contains("form: setEnable(false, entryentity)"), out);

        // A model with no entry groups lists only its own table and adds no second row.
        String none = run("viewtblname-nogroups");
        assertTrue(step(none, 0).contains("model: tablename[0] = t_fah_e_COST"), none);
        assertFalse(step(none, 0).contains("row 1 added"), none);
    }

    @Test
    void fieldGroupOkChecksNameDuplicateAndFieldClashThenReturnsNewGroup() {
        String out = run("model-fldgrp");
        assertTrue(step(out, 1).contains("form: showTipNotification: 请先填写名称。"), out);
        assertTrue(step(out, 4).contains("编码“goods”重复。"), out);
        assertTrue(step(out, 6).contains("分组“表头”下的第“1”行字段编码重复"), out);
        String ok = step(out, 8);
        // The new group's JSON carries a long number joined with a bar, parent id 2 and seq 4.
        assertTrue(ok.contains("\"longnumber\":\"entry|batch\"") && ok.contains("\"parentid\":2") && ok.contains("\"seq\":4"), out);
        assertTrue(ok.contains("form: close"), out);
    }

    @Test
    void versionRecordCountsLatestVersionEventsAndOpensModelFromVersionLink() {
        String out = run("version-record");
        // Opening sets counts of 5 and 2 for the first two rows and the unpublished label on the
        // third.
        assertTrue(step(out, 0).contains("model: extdatacount[0] = 5"), out);
        assertTrue(step(out, 0).contains("model: extdatacount[1] = 2"), out);
        assertTrue(step(out, 0).contains("model: version[2] = 未发布"), out);
        assertTrue(step(out, 0).contains("model: disabler[0] = 李四"), out);
        // Step 1 must open no form, while step 2's version link opens the model floating in VIEW
        // mode with viewVersion=true.
        assertFalse(step(out, 1).contains("showForm"), out);
        assertTrue(step(out, 2).contains("showForm: BillShowParameter{formId=fah_ext_datamodel, status=VIEW, showType=Floating, customParams={id=43, viewVersion=true}}"), out);
    }

    @Test
    void templateFieldRefsListTemplatesAndOpenClickedOne() {
        String out = run("vchtemplate-fieldref");
        // The message lists both referenced fields on one line, joined with the Chinese
        // enumeration comma.
        assertTrue(step(out, 0).contains("model: message[0] = 引用了模型“sale”的字段：amount、customer"), out);
        assertTrue(step(out, 0).contains("model: templatenumber[1] = VT-002"), out);
        assertFalse(step(out, 1).contains("showForm"), out);
        assertTrue(step(out, 2).contains("formId=ai_vchtemplateedit") && step(out, 2).contains("pkvalue=8"), out);
    }

    @Test
    void dynamicValueShowsOnlyTypedInputRefusesEmptyOkAndReturnsValue() {
        String date = run("dynvalue-date");
        assertFalse(step(date, 0).contains("setVisible(false, datefield)"), date);
        // Step 1's click is cancelled, and step 3 returns the chosen value as a plain number.
        assertTrue(step(date, 1).contains("click cancelled"), date);
        assertTrue(step(date, 3).contains("form: returnDataToParent: 1777593600000"), date);

        String basedata = run("dynvalue-basedata");
        // For base data the import control is clicked on open, and the result comes back as JSON
        // with BASEDATA_ID and BASEDATA_NUMBER keys.
        assertTrue(step(basedata, 0).contains("form: basedataimport.click"), basedata);
        assertTrue(step(basedata, 1).contains("click cancelled"), basedata);
        assertTrue(step(basedata, 3).contains("\"BASEDATA_ID\":6") && step(basedata, 3).contains("\"BASEDATA_NUMBER\":\"C002\""), basedata);
    }

    @Test
    void fieldPropertiesCheckLengthThenDefaultAndReturnPropertiesAsJson() {
        String out = run("model-fldprop");
        assertTrue(step(out, 0).contains("model: value[0] = 20") && step(out, 0).contains("model: value[1] = abc"), out);
        // The length property must be a whole number from 1 to 2000, and this check comes before
        // the default value length check in step 4.
        assertTrue(step(out, 2).contains("字段长度的属性值应为1-2000整数"), out);
        assertTrue(step(out, 4).contains("默认值长度不符合字段属性设置"), out);
        // The default value editor opens with a callback id, and the text it returns fills
        // value[2] in step 7.
        assertTrue(step(out, 6).contains("formId=fah_dynamic_valueimput") && step(out, 6).contains("callback=FahDynamicValueImput"), out);
        assertTrue(step(out, 7).contains("model: value[2] = 销售数据说明"), out);
        // The returned JSON holds each property as a name and propValue pair.
        assertTrue(step(out, 9).contains("\"name\":\"maxLength\",\"propValue\":\"10\"")
            && step(out, 9).contains("\"propValue\":\"销售数据说明\""), out);
    }

    @Test
    void conditionBuildsFieldTreeFromModelRefusesBadSyntaxAndReturnsTranslatedCondition() {
        String out = run("extdata-condition");
        // The filter columns come from the model's fields, and entry fields appear under their
        // group node.
        assertTrue(step(out, 0).contains("ffiltergrid.setFilterColumns([amount, customer, qty])"), out);
        assertTrue(step(out, 0).contains("goods(商品)[qty(数量)]"), out);
        assertTrue(step(out, 2).contains("form: showErrorNotification: 表达式有语法错误"), out);
        assertFalse(step(out, 2).contains("returnDataToParent"), out);
        // exprTran is the condition with field keys replaced by their display names.
        assertTrue(step(out, 5).contains("\"exprTran\":\"客户 不为空且金额 > 100 and 数量 > 0\""), out);
    }

    @Test
    void previewRunsOnceThenReturnsResultAndRecordsBuildErrors() {
        String out = run("preview-progress");
        // The first poll reports progress 1 and deletes stored build error record 7.
        assertTrue(step(out, 1).contains("progress: 1") && step(out, 1).contains("store: deleted fah_ext_formerror 7"), out);
        assertTrue(step(out, 2).contains("progress: 100"), out);
        assertTrue(step(out, 2).contains("returnDataToParent: {\"success\":true,\"formNumber\":\"fah_e_sale_pv\",\"fieldCount\":3,\"masterId\":40"), out);

        // In the failing run the build error is stored with its message, and the result has
        // success false.
        String failed = run("preview-progress-error");
        assertTrue(step(failed, 1).contains("inserted fah_ext_formerror") && step(failed, 1).contains("字段“customer”未设置基础资料。"), failed);
        assertTrue(step(failed, 2).contains("\"success\":false"), failed);
    }

    @Test
    void previewOfModelWithoutFormConfigFinishesAndCloses() {
        // Even for a model without form config, the page reaches 100 and closes.
        String out = run("preview-progress-missing-model");
        assertTrue(step(out, 2).contains("progress: 100") && step(out, 2).contains("form: close"), out);
    }

    @Test
    void relationRefusesSameModelAndMismatchedFieldTypesThenSavesOnMasterVersion() {
        String out = run("model-relation");
        // Choosing the same model as its own predecessor is refused and the field is cleared to
        // null.
        assertTrue(step(out, 2).contains("不能设置为同一模型") && step(out, 2).contains("model: predatamodel = null"), out);
        assertTrue(step(out, 3).contains("click cancelled") && step(out, 3).contains("请选择前置外部数据模型。"), out);
        assertTrue(step(out, 5).contains("formId=fah_ext_model_select") && step(out, 5).contains("CONTROL_KEY=datafieldshow"), out);
        // Mismatched field types cancel the save; step 11 then inserts the relation, with
        // datamodel shown as sale(40).
        assertTrue(step(out, 9).contains("关联字段的类型需要校验一致。") && step(out, 9).contains("operation save: cancelled"), out);
        assertTrue(step(out, 11).contains("store: inserted fah_ext_modelrelation") && step(out, 11).contains("model: datamodel = sale(40)"), out);
        assertTrue(step(out, 12).contains("view detail cancelled") && step(out, 12).contains("customParams={id=50}"), out);
    }

    @Test
    void treeListShowsLatestVersionsAndChecksPublishEnableAndDelete() {
        String out = run("model-treelist");
        // Only ids 40, 50, 60 and 70 are listed as rows.
        assertTrue(step(out, 0).contains("list rows: [40, 50, 60, 70]"), out);
        assertTrue(step(out, 1).contains("仅支持单选发布数据。"), out);
        // A model whose field a voucher template uses asks for confirmation and is not updated in
        // that step.
        assertTrue(step(out, 3).contains("showConfirm[show_vchtemp_ref]: 模型“sale”的字段“customer”被1个凭证模板引用"), out);
        assertFalse(step(out, 3).contains("store: updated fah_ext_datamodel {id=41"), out);
        assertTrue(step(out, 4).contains("formId=fah_vchtemplate_fldref"), out);
        // Enabling an already enabled model reports an error for it while model 70 is still
        // updated.
        assertTrue(step(out, 6).contains("errorMsg=[sale：数据已为启用状态。]") && step(out, 6).contains("store: updated fah_ext_datamodel {id=70"), out);
        assertTrue(step(out, 8).contains("新旧模型不能同时操作。"), out);
        assertTrue(step(out, 10).contains("showConfirm[delmodel]") && !step(out, 10).contains("store: deleted"), out);
        assertTrue(step(out, 11).contains("store: deleted fah_ext_datamodel 50"), out);
    }

    @Test
    void migrationExportsEnabledModelToZipAndImportsItAsNewPublishedVersion() {
        String out;
        // The export writes a zip with the model prefix into the working directory, and the
        // finally block removes such files even when the run throws.
        try {
            out = run("model-migration");
        } finally {
            File[] zips = new File(".").listFiles((dir, name) -> name.startsWith("外部数据模型_") && name.endsWith(".zip"));
            // listFiles returns null when the directory cannot be listed, so an empty array is
            // used instead.
            for (File zip : zips == null ? new File[0] : zips) {
                zip.delete();
            }
        }
        assertTrue(step(out, 2).contains("只有启用状态的模型才能迁出。") && !step(out, 2).contains("download"), out);
        assertTrue(step(out, 4).contains("form: download: tempfile/") && step(out, 4).contains("inserted fah_bgtask_log"), out);
        assertTrue(step(out, 5).contains("外部数据模型迁入成功。"), out);
        // The import stores a new version with status C, marked latest and enabled, with
        // versionnum 3.
        assertTrue(step(out, 5).contains("status=C, latestversion=1, enable=1, versionnum=3"), out);
        // The list then holds 100003 next to 50, 60 and 70.
        assertTrue(step(out, 6).contains("list rows: [50, 60, 70, 100003]"), out);
    }

    @Test
    void relationEditSavesOnlyAfterConfirmAndDropsBlocksOfTheOldRelation() {
        String out = run("model-relation-edit");
        assertTrue(step(out, 0).contains("model: predatafieldshow = amt,金额"), out);
        // Editing an existing relation asks for confirmation, cancels the save, and writes nothing
        // in step 3.
        assertTrue(step(out, 2).contains("showConfirm[isEdit]") && step(out, 2).contains("operation save: cancelled"), out);
        assertFalse(step(out, 3).contains("store:"), out);
        // Only event block 1 is deleted, and block 2 must remain; the newline keeps the match on
        // id 1 exactly.
        assertTrue(step(out, 5).contains("store: deleted ai_eventblock 1\n") && !step(out, 5).contains("ai_eventblock 2"), out);
        assertTrue(step(out, 5).contains("store: updated fah_ext_modelrelation {id=1") && step(out, 5).contains("prestatus=2"), out);
    }

    @Test
    void baseDataPropertiesDropEmptyDefaultWhenSwitchedOffAndStoreDisplayNumber() {
        String out = run("model-fldprop-basedata");
        // On open value[1] shows the number label and row 2 is removed.
        assertTrue(step(out, 0).contains("model: value[1] = 编码") && step(out, 0).contains("model: entryentity: row 2 deleted"), out);
        assertTrue(step(out, 2).contains("显示属性不能为空。"), out);
        assertTrue(step(out, 4).contains("\"name\":\"displayProp\",\"propValue\":\"number,name\""), out);
    }

    @Test
    void dynamicValueOffersOnlyAssistantDataOfTheGroup() {
        String out = run("dynvalue-assist");
        // The assistant data picker is filtered to group G01 and offers only row 11.
        assertTrue(step(out, 2).contains("f7 bos_assistantdata_detail filters: [group.number = 'G01']") && step(out, 2).contains("f7 rows: [11]"), out);
        assertTrue(step(out, 3).contains("\"BASEDATA_ID\":11"), out);
    }

    @Test
    void modelFormRefusesFieldAtRootThenSavesGroupsWithTablesAndFieldsAndReopensThem() {
        String out = run("ext-datamodel-edit");
        // A field cannot be added at the root node, so the newentry operation is cancelled.
        assertTrue(step(out, 1).contains("不允许在根节点新增字段") && step(out, 1).contains("operation newentry: cancelled"), out);
        String save = step(out, 17);
        assertTrue(save.contains("inserted fah_ext_datamodel {id=100001") && save.contains("versionnum=1") && save.contains("number=sale"), out);
        // The goods group is saved as an entry group at level 1 with its own table and parent
        // 100004.
        assertTrue(save.contains("longnumber=entry|goods, groupnumber=goods, groupname=商品, grouptype=2, level=1, parent=100004"), out);
        assertTrue(save.contains("tablename=t_fah_e_sale_goods") && save.contains("longnumber=head") && save.contains("tablename=t_fah_e_sale}"), out);
        assertTrue(save.contains("number=amount, name=金额") && save.contains("number=customer, name=客户, createtype=, datatype=6")
            && save.contains("baseprop=bd_customer"), out);
        String reopened = step(out, 18);
        // Reopening reads back the saved number and version and rebuilds the entry node with its
        // goods child.
        assertTrue(reopened.contains("reopened model: number = sale") && reopened.contains("reopened model: versionnum = 1"), out);
        assertTrue(reopened.contains("addNode: entry(数据分录)[entry|goods(商品)]"), out);
    }

    @Test
    void modelFormTakesThePickedBillTemplateIntoBatchAddAndSave() {
        String out = run("model-billtemplate");
        // The picked bill template id 502 is passed to the property tree, and the save stores its
        // template number.
        assertTrue(step(out, 8).contains("formId=ai_meta_property_tree") && step(out, 8).contains("id=502"), out);
        assertTrue(step(out, 9).contains("inserted fah_ext_datamodel") && step(out, 9).contains("templateno=sal_bill"), out);
    }

    @Test
    void publishStoresTheStatusThatTheFieldTypeSqlCounts() {
        String out = run("model-publish");
        assertTrue(step(out, 2).contains("store: updated fah_ext_datamodel {id=50, number=cost, name=成本数据, appversion=1, status=C,"), out);
    }

    @Test
    void dynamicValueLooksUpAndReturnsTheEntityNamedInBaseprop() {
        String one = run("dynvalue-material");
        assertTrue(step(one, 1).contains("f7 bd_material filters: []"), one);
        assertTrue(step(one, 2).contains("\"BASEDATA_ID\":7") && step(one, 2).contains("\"BASEDATA_NUMBER\":\"M007\""), one);
        String several = run("dynvalue-material-mul");
        // With multiple selection the returned JSON lists the numbers as an array.
        assertTrue(step(several, 2).contains("form: returnDataToParent: {\"number\":[\"M007\",\"M008\"]"), several);
    }

    @Test
    void groupClickRefusedForDuplicateNumbersKeepsRowsInTheirGroupOnSave() {
        String out = run("ext-datamodel-group-click-with-duplicate-numbers-then-save");
        assertTrue(step(out, 16).contains("“amount”编码重复"), out);
        // On save qty keeps its own group id and is not moved into group 100002.
        assertTrue(step(out, 18).contains("fldgrp=3000000001, number=qty"), out);
        assertFalse(step(out, 18).contains("fldgrp=100002, number=qty"), out);
    }
}
