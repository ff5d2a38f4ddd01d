package kd.fi.v2.fah.formplugin.extdata;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExtDataModelScreensTest {

    @Test
    void viewTableNamesShowsModelThenOwnEntryGroupsSortedByTable() {
        String out = run("i12-viewtblname");
        String open = step(out, 0);
        assertTrue(open.contains("model: tablename[0] = t_fah_e_SALE\n"), out);
        assertTrue(open.contains("model: tablename[1] = t_fah_e_SALE_agent"), out);
        assertTrue(open.contains("model: tablename[2] = t_fah_e_SALE_goods"), out);
        assertFalse(open.contains("t_fah_e_SALE_entry") || open.contains("COST"), out);
        assertTrue(open.contains("form: setEnable(false, entryentity)"), out);

        String none = run("i12-viewtblname-nogroups");
        assertTrue(step(none, 0).contains("model: tablename[0] = t_fah_e_COST"), none);
        assertFalse(step(none, 0).contains("row 1 added"), none);
    }

    @Test
    void fieldGroupOkChecksNameDuplicateAndFieldClashThenReturnsNewGroup() {
        String out = run("i12-model-fldgrp");
        assertTrue(step(out, 1).contains("form: showTipNotification: 请先填写名称。"), out);
        assertTrue(step(out, 4).contains("编码“goods”重复。"), out);
        assertTrue(step(out, 6).contains("分组“表头”下的第“1”行字段编码重复"), out);
        String ok = step(out, 8);
        assertTrue(ok.contains("\"longnumber\":\"entry|batch\"") && ok.contains("\"parentid\":2") && ok.contains("\"seq\":4"), out);
        assertTrue(ok.contains("form: close"), out);
    }

    @Test
    void versionRecordCountsLatestVersionEventsAndOpensModelFromVersionLink() {
        String out = run("i12-version-record");
        assertTrue(step(out, 0).contains("model: extdatacount[0] = 5"), out);
        assertTrue(step(out, 0).contains("model: extdatacount[1] = 2"), out);
        assertTrue(step(out, 0).contains("model: version[2] = 未发布"), out);
        assertTrue(step(out, 0).contains("model: disabler[0] = 李四"), out);
        assertFalse(step(out, 1).contains("showForm"), out);
        assertTrue(step(out, 2).contains("showForm: BillShowParameter{formId=fah_ext_datamodel, status=VIEW, showType=Floating, customParams={id=43, viewVersion=true}}"), out);
    }

    @Test
    void templateFieldRefsListTemplatesAndOpenClickedOne() {
        String out = run("i12-vchtemplate-fieldref");
        assertTrue(step(out, 0).contains("model: message[0] = 引用了模型“sale”的字段：amount、customer"), out);
        assertTrue(step(out, 0).contains("model: templatenumber[1] = VT-002"), out);
        assertFalse(step(out, 1).contains("showForm"), out);
        assertTrue(step(out, 2).contains("formId=ai_vchtemplateedit") && step(out, 2).contains("pkvalue=8"), out);
    }

    @Test
    void dynamicValueShowsOnlyTypedInputRefusesEmptyOkAndReturnsValue() {
        String date = run("i12-dynvalue-date");
        assertFalse(step(date, 0).contains("setVisible(false, datefield)"), date);
        assertTrue(step(date, 1).contains("click cancelled"), date);
        assertTrue(step(date, 3).contains("form: returnDataToParent: 1777593600000"), date);

        String basedata = run("i12-dynvalue-basedata");
        assertTrue(step(basedata, 0).contains("form: basedataimport.click"), basedata);
        assertTrue(step(basedata, 1).contains("click cancelled"), basedata);
        assertTrue(step(basedata, 3).contains("\"BASEDATA_ID\":6") && step(basedata, 3).contains("\"BASEDATA_NUMBER\":\"C002\""), basedata);
    }
}
