/*
 * Runs one scenario per voucher generation screen. It covers the check-data tool page, the page
 * that counts and clears a bill type's records, the report lists and their links, and the
 * generation tip that polls an operation. It also covers build schemes, the build progress page
 * and the wizard. The progress scenarios check the rows built from templates, and the bills
 * refused as already built, unbalanced or outside a template's filter.
 */
package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VoucherGenerationScreensTest {

    @Test
    void checkDataOpensToolPagesAndIgnoresUnknownKeys() {
        String out = run("ai-check-data");
        assertTrue(step(out, 1).contains("form: showMessage: Not yet implemented"), out);
        // An unknown key records only the click line itself, so the exact match proves that no
        // other output was produced.
        assertEquals("2 click {\"key\":\"btnx\"}\n", step(out, 2), out);
        // The tool page opens as a new main tab in ADDNEW status with the page id passed on.
        assertTrue(step(out, 3).contains("showForm: FormShowParameter{formId=ai_autochecktool, status=ADDNEW, showType=MainNewTabPage, customParams={pageId=form-page}}"), out);
        assertTrue(step(out, 4).contains("formId=ai_clearDapwhite"), out);
    }

    @Test
    void clearDapwCountsThenTruncatesAfterConfirm() {
        String out = run("clear-dapw");
        // Counting without a bill type is refused.
        assertTrue(step(out, 1).contains("form: showMessage: billType can not be empty..."), out);
        assertTrue(step(out, 3).contains("model: billdapwcount = 3"), out);
        // Confirming the clear reports success, and the next step shows the count falling from 3
        // to 0.
        assertTrue(step(out, 6).contains("form: showSuccessNotification: success..."), out);
        assertTrue(step(out, 7).contains("model: billdapwcount = 0"), out);
        assertTrue(step(out, 8).contains("form: setVisible(true, flexpanelap111)"), out);
    }

    @Test
    void newBuildReportLinkToADeletedBillTellsTheUser() {
        String out = run("new-build-report-links");
        assertTrue(step(out, 2).contains("form: showTipNotification: 单据已被删除。"), out);
    }

    @Test
    void newBuildReportLinkOpensTheBillInViewStatus() {
        String out = run("new-build-report-links");
        assertTrue(step(out, 4).contains("showForm: BillShowParameter{formId=ar_finarbill, status=VIEW"), out);
    }

    @Test
    void newBuildReportListFillsNamesOpensDetailsAndChecksViewPermission() {
        String out = run("new-build-report-list");
        assertTrue(step(out, 1).contains("period=2024年第1期, accountbook=主账簿, sourcebill=财务应收单, sourcesys=应收"), out);
        // Viewing more than one row at once is refused.
        assertTrue(step(out, 3).contains("form: showTipNotification: 不支持批量查看。"), out);
        // The details are filtered to the selected ids 11 and 12.
        assertTrue(step(out, 5).contains("billFormId=ai_newbuildreportentry, filters=[id in [11, 12]]"), out);
        assertTrue(step(out, 6).contains("showForm: BillShowParameter{formId=gl_voucher, status=VIEW"), out);
        // A missing view permission raises KDBizException naming the bill type and number.
        assertTrue(step(out, 7).contains("error: KDBizException: 您没有“ar_finarbill”“AR-0001”的查看权限。"), out);
        assertTrue(step(out, 9).contains("form: showMessage: 请选择凭证报告。"), out);
    }

    @Test
    void buildReportListOffersVoucherSourcesAndFollowsLinksOfSelectedRows() {
        String out = run("build-report-list");
        assertTrue(step(out, 1).contains("filter column sourcebill.name: [ar_finarbill=财务应收单]"), out);
        assertTrue(step(out, 2).contains("filter f7 rows: [ar_finarbill]"), out);
        // Only the voucher number and source bill number columns act as links.
        assertTrue(step(out, 3).contains("hyperlink columns: [glvoucherno, sourcebillno]"), out);
        assertTrue(step(out, 4).contains("form: showMessage: 请选择凭证报告。"), out);
        assertTrue(step(out, 6).contains("formId=gl_voucher, status=VIEW"), out);
        assertTrue(step(out, 7).contains("formId=ar_finarbill") && step(out, 7).contains("pkId=901"), out);
        // Following the link of a missing voucher raises KDBizException.
        assertTrue(step(out, 9).contains("error: KDBizException: 凭证不存在。"), out);
    }

    @Test
    void genVoucherTipRunsOperationOnFirstPollAndReturnsResultWhenDone() {
        String out = run("gen-voucher-tip");
        // The first poll reports 0 and already runs the operation, inserting a tracker record for
        // bill 902.
        assertTrue(step(out, 1).contains("progress: 0") && step(out, 1).contains("store: inserted ai_daptracker {billtype=ar_finarbill, sourcebillid=902"), out);
        assertTrue(step(out, 2).contains("progress: 100"), out);
        // The second poll reports 100 and returns the bill ids and the error text in the result
        // JSON.
        assertTrue(step(out, 2).contains("\"billids\":\"[902]\"") && step(out, 2).contains("\"error\":\"AR-0001：单据已生成凭证\""), out);
        assertTrue(step(out, 2).contains("form: close"), out);
    }

    @Test
    void schemeNeedsNameThenSavesSelectedBooksAndBillsAndLoadsThemBack() {
        String out = run("build-vch-scheme");
        // Saving without a scheme name is refused.
        assertTrue(step(out, 11).contains("form: showTipNotification: 方案信息中方案名称必录。"), out);
        assertTrue(step(out, 14).contains("store: inserted ai_vchbuildscheme {creatorid=admin"), out);
        assertTrue(step(out, 14).contains("srcbillsubentity=[{fsourcebill=ar_finarbill"), out);
        // The tree lists every scheme under root 0: the default -1 and the new 100001.
        assertTrue(step(out, 14).contains("addNode: 0(全部方案)[-1(缺省方案), 100001(月末方案)]"), out);
        // Selecting a scheme first deletes all book rows, then loads its saved rows in step 16.
        assertTrue(step(out, 15).contains("model: acctbookentity: all rows deleted"), out);
        assertTrue(step(out, 16).contains("model: acctorg[0] = ORG100(100)") && step(out, 16).contains("model: fsourcebill[0] = ar_finarbill"), out);
        assertTrue(step(out, 17).contains("store: deleted ai_vchbuildscheme 100001"), out);
    }

    @Test
    void progressBuildsMergedVoucherFromTemplateAndRefusesBuiltOrUnbalancedBills() {
        String out = run("build-vch-progress");
        String built = step(out, 1);
        // Bill 903 already has voucher 0001 in this book, so it is refused with template 0 and
        // status 0.
        assertTrue(built.contains("fsourcebillid=903, glvoucher=0, vchtemplate=0, status=0, message=单据在该账簿下已生成过总账凭证“0001”，不能重复生成。"), out);
        // Bill 904 matches template 44 but debits of 100 against credits of 95 do not balance, so
        // the message gives both totals.
        assertTrue(built.contains("fsourcebillid=904, glvoucher=0, vchtemplate=44, status=0, message=凭证借贷不平衡：借方100，贷方95。"), out);
        // entrydc 1 marks a debit and -1 a credit; tplseq is the template row and seq the voucher
        // row.
        assertTrue(built.contains("{account=1122, entrydc=1, edescription=AR-0002, debitlocal=226, creditlocal=0, needmerge=true, tplseq=1, seq=2"), out);
        assertTrue(built.contains("{account=6001, entrydc=-1, edescription=销售收入, debitlocal=0, creditlocal=300, needmerge=true, tplseq=2, seq=3"), out);
        // The tracker links bill 902 to book 7, template 44 and voucher 100003.
        assertTrue(built.contains("store: inserted ai_daptracker {billtype=ar_finarbill, sourcebillid=902, sourcebillno=AR-0002, book=7, vchtemplateid=44, voucherid=100003"), out);
        assertTrue(step(out, 3).contains("progress: 100") && step(out, 3).contains("form: close"), out);
    }

    @Test
    void progressWithoutSchemesFinishesAndLetsThePageClose() {
        String out = run("build-vch-progress-without-schemes");
        assertTrue(step(out, 2).contains("progress: 100") && step(out, 2).contains("form: close"), out);
        // With no schemes, the run finishes at 100 and closing is not cancelled.
        assertTrue(step(out, 3).contains("close: cancel=false"), out);
    }

    @Test
    void wizardFillsBooksRefusesBuildWithoutBillsThenOpensProgressWithChosenBills() {
        String out = run("build-vch-wizard");
        assertTrue(step(out, 1).contains("model: facctbook[0] = BOOK7(7)") && step(out, 1).contains("model: fsourcebill[0] = ar_finarbill"), out);
        // Building with no bills chosen is refused with a tip listing what must be ticked.
        assertTrue(step(out, 2).contains("form: showTipNotification: 请勾选需要生成凭证的账簿、核算组织、期间、来源单据、单据范围和汇总方式。"), out);
        // The bill F7 filters on org 100, billstatus >= C and bizbook in [71].
        assertTrue(step(out, 3).contains("billFormId=ar_finarbill, filters=[org = 100, billstatus >= C,")
            && step(out, 3).contains("bizbook in [71]"), out);
        assertTrue(step(out, 4).contains("model: fbillfilterdesc[0] = AR-0001,AR-0002"), out);
        // The progress page receives the chosen bill ids together with their entity.
        assertTrue(step(out, 5).contains("formId=ai_buildvch_progress") && step(out, 5).contains("\"billIds\":[901,902],\"entityNumber\":\"ar_finarbill\""), out);
        assertTrue(step(out, 6).contains("form: showTipNotification: 单据在该账簿下已生成过总账凭证“0001”，不能重复生成。"), out);
        // The source bill F7 excludes bills whose bizappid is fah_app.
        assertTrue(step(out, 7).contains("filters: [id in [ar_finarbill], bizappid <> 'fah_app']"), out);
    }

    @Test
    void wizardSuggestsOnlyTheBillsOfTemplatesSeededForTheBook() {
        String out = run("build-vch-wizard-books");
        assertTrue(step(out, 1).contains("model: fsourcebill[0] = ar_finarbill") && !step(out, 1).contains("ap_finapbill"), out);
    }

    @Test
    void progressRefusesSingleBillThatHasVoucherInBookBeforeBuilding() {
        String out = run("build-vch-progress-single");
        // The refusal comes before any store insert.
        assertTrue(!step(out, 1).contains("store: inserted"), out);
        assertTrue(step(out, 2).contains("\"error\":\"单据在该账簿下已生成过总账凭证“0001”，不能重复生成。\",\"isSuccess\":\"false\""), out);
    }

    @Test
    void progressPicksTemplateByFilterAndWritesEntryDimensions() {
        String out = run("build-vch-dims");
        String built = step(out, 1);
        // Bill 903 fails every template filter and is refused.
        assertTrue(built.contains("fsourcebillid=903, glvoucher=0, vchtemplate=0, status=0, message=单据不满足凭证模板的过滤条件。"), out);
        assertTrue(built.contains("sourcebillid=902, sourcebillno=OT-0002, book=7, vchtemplateid=44"), out);
        // A row that is not merged keeps its own description, with bill number and customer;
        // assgrp maps a dimension key to a value id.
        assertTrue(built.contains("{account=1122, entrydc=1, edescription=应收 AR-0001 甲公司, debitlocal=169, creditlocal=0, needmerge=false, tplseq=1, assgrp={\"f000001\":2001}"), out);
        assertTrue(built.contains("{account=6001, entrydc=-1, edescription=销售收入, debitlocal=0, creditlocal=300, needmerge=true, tplseq=2, assgrp={\"f000002\":501,\"f000003\":801}"), out);
        // Template row 3 splits by dimension value, giving 39 for 9001 and 6 for 9002 as separate
        // rows.
        assertTrue(built.contains("creditlocal=39, needmerge=true, tplseq=3, assgrp={\"f000004\":9001}")
            && built.contains("creditlocal=6, needmerge=true, tplseq=3, assgrp={\"f000004\":9002}"), out);
    }
}
