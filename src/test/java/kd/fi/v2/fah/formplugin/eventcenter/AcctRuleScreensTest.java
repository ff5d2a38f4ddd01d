/*
 * Covers the accounting rule screens. The list opens the linked event rule, class and type
 * read-only. The accounting purpose edit refuses a second book for one org and a book already set
 * on another purpose. The rule edit checks each purpose's common and line fields before saving the
 * rule, its groups and its value settings, and shows them again on reopen. A last run checks that
 * a summary expression returned twice keeps only the later value setting.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AcctRuleScreensTest {
    @Test
    void acctRuleListOpensLinkedEventRuleClassAndTypeReadOnly() {
        String out = run("acctrule-list");
        // Step 2's hyperlink click is not cancelled, yet it opens no form. The next three clicks
        // open the rule in a main tab and the class and type in modal dialogs, all in view status.
        assertTrue(step(out, 2).contains("hyperlink cancelled: false"), out);
        assertFalse(step(out, 2).contains("showForm"), out);
        assertTrue(step(out, 3).contains("showForm: BillShowParameter{formId=fah_evt_gen_rule, status=VIEW, showType=MainNewTabPage, pkId=31}"), out);
        assertTrue(step(out, 4).contains("formId=fah_evt_class, status=VIEW, showType=Modal, pkId=11"), out);
        assertTrue(step(out, 5).contains("formId=fah_evt_type, status=VIEW, showType=Modal, pkId=21"), out);
    }

    @Test
    void accountPurposeRefusesSecondBookOfOrgAndBookOfOtherPurpose() {
        String out = run("account-purpose-edit");
        assertTrue(step(out, 0).contains("form: setEnable(false, number,name)"), out);
        assertTrue(step(out, 2).contains("f7 rows: [2, 3]"), out);
        // Two books under ORG1 cancel the save, and the message names the org. Step 5 cancels when
        // the book is already on another purpose.
        assertTrue(step(out, 3).contains("有多个账簿，请修改配置：“总部(ORG1)”") && step(out, 3).contains("operation save: cancelled"), out);
        assertTrue(step(out, 5).contains("账簿：“分公司主账簿” 已在其他核算目的：“管理会计” 中配置") && step(out, 5).contains("operation save: cancelled"), out);
        // The book picker's filter then excludes id 1.
        assertTrue(step(out, 6).contains("accountbook.setQFilter(id not in [1])"), out);
        assertTrue(step(out, 7).contains("store: updated fah_evt_accountpurpose {id=1") && step(out, 7).contains("seq=1}]}"), out);
    }

    @Test
    void acctRuleEditChecksPurposeSettingsThenSavesRuleGroupsAndValueSettings() {
        String out = run("acctrule-edit");
        assertTrue(step(out, 1).contains("请选择事件规则。"), out);
        assertTrue(step(out, 2).contains("model: linetype[0] = LT_AP(41)") && !step(out, 2).contains("LT_TAX"), out);
        assertTrue(step(out, 6).contains("treeviewap.addNode: 1(财务会计)"), out);
        assertTrue(step(out, 8).contains("核算目的“财务会计”下公共信息“凭证类型,制单人”未填写")
            && step(out, 8).contains("第“1”行必录字段“借贷方向,本位币金额,科目,摘要”未填写"), out);
        assertTrue(step(out, 9).contains("model: vouchertype = 记账凭证"), out);
        String saved = step(out, 16);
        assertTrue(saved.contains("store: inserted fah_acctrule {id=900001"), out);
        assertTrue(saved.contains("store: inserted fah_evt_acctgroup {id=900002, acctrule=900001, acctpurpose=1, seq=1, name=财务会计"), out);
        assertTrue(saved.contains("eventlineruleid=51, amount=306, currency=304, exchangerate=305, account=303"), out);
        assertTrue(saved.contains("store: inserted fah_dyn_extfld_val {id=307, branchid=307, ruleid=900001"), out);
        // Step 17 reopens the saved rule and must show the same purpose node, voucher type and
        // line values.
        String reopened = step(out, 17);
        assertTrue(reopened.contains("reopened: treeviewap.addNode: 1(财务会计)") && reopened.contains("reopened model: vouchertype = 记账凭证"), out);
        assertTrue(reopened.contains("reopened model: account[0] = 科目") && reopened.contains("reopened model: summary[0] = 付款+单据编号"), out);
    }

    @Test
    void acctRuleReopenShowsSavedPurposeAndLinesAndDeletesPurpose() {
        String out = run("acctrule-reopen");
        assertTrue(step(out, 0).contains("treeviewap.addNode: 1(财务会计)") && step(out, 0).contains("setEnable(false, name,number)"), out);
        assertTrue(step(out, 0).contains("model: vouchertype = 记账凭证") && step(out, 0).contains("model: fcreator = 创建人"), out);
        assertTrue(step(out, 0).contains("model: acctdirection[0] = 1") && step(out, 0).contains("model: summary[0] = 付款+单据编号"), out);
        assertTrue(step(out, 2).contains("不能删除根节点。"), out);
        assertTrue(step(out, 3).contains("model: account[0] = 科目"), out);
        assertTrue(step(out, 5).contains("treeviewap.deleteNode(1)"), out);
        // Once the only purpose is deleted, savenew is cancelled because at least one purpose is
        // required.
        assertTrue(step(out, 6).contains("至少添加一个核算目的。") && step(out, 6).contains("operation savenew: cancelled"), out);
    }

    @Test
    void summaryExpressionReturnedTwiceKeepsOnlyTheLastValueSetting() {
        String out = run("acctrule-summary-twice");
        // Only the setting with id 900004 is stored; the earlier 900003 is dropped.
        assertTrue(step(out, 15).contains("store: inserted fah_dyn_extfld_val {id=900004,"), out);
        assertFalse(step(out, 15).contains("fah_dyn_extfld_val {id=900003,"), out);
    }
}
