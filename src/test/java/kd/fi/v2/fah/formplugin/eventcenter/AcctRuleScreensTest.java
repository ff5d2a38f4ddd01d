package kd.fi.v2.fah.formplugin.eventcenter;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AcctRuleScreensTest {
    @Test
    void acctRuleListOpensLinkedEventRuleClassAndTypeReadOnly() {
        String out = run("i9-acctrule-list");
        assertTrue(step(out, 2).contains("hyperlink cancelled: false"), out);
        assertFalse(step(out, 2).contains("showForm"), out);
        assertTrue(step(out, 3).contains("showForm: BillShowParameter{formId=fah_evt_gen_rule, status=VIEW, showType=MainNewTabPage, pkId=31}"), out);
        assertTrue(step(out, 4).contains("formId=fah_evt_class, status=VIEW, showType=Modal, pkId=11"), out);
        assertTrue(step(out, 5).contains("formId=fah_evt_type, status=VIEW, showType=Modal, pkId=21"), out);
    }

    @Test
    void accountPurposeRefusesSecondBookOfOrgAndBookOfOtherPurpose() {
        String out = run("i9-account-purpose-edit");
        assertTrue(step(out, 0).contains("form: setEnable(false, number,name)"), out);
        assertTrue(step(out, 2).contains("f7 rows: [2, 3]"), out);
        assertTrue(step(out, 3).contains("有多个账簿，请修改配置：“总部(ORG1)”") && step(out, 3).contains("operation save: cancelled"), out);
        assertTrue(step(out, 5).contains("账簿：“分公司主账簿” 已在其他核算目的：“管理会计” 中配置") && step(out, 5).contains("operation save: cancelled"), out);
        assertTrue(step(out, 6).contains("accountbook.setQFilter(id not in [1])"), out);
        assertTrue(step(out, 7).contains("store: updated fah_evt_accountpurpose {id=1") && step(out, 7).contains("seq=1}]}"), out);
    }
}
