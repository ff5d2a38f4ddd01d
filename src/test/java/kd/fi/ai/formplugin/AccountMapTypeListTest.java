/*
 * Checks the account-mapping-type list: factor names each end with a comma, an unknown factor
 * gives an error, and there are tips for no selection and for preset data. It also checks opening
 * the template-reference form and export rows whose factor columns are numbered from 1.
 */
package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AccountMapTypeListTest {
    @Test
    void listNamesFactorsOpensTemplateReferencesAndFillsExport() {
        String out = run("account-maptype-list");
        assertTrue(step(out, 1).contains("factorname=客户,部门类别,"), out);
        assertTrue(step(out, 1).contains("form: showErrorNotification: 坏因素:影响因素“bd_unknown”不存在。"), out);
        assertTrue(step(out, 2).contains("form: showTipNotification: 请选择要执行的数据。"), out);
        assertTrue(step(out, 4).contains("form: showTipNotification: 预置数据不能查看模板引用。"), out);
        assertTrue(step(out, 6).contains("formId=ai_templateconnect") && step(out, 6).contains("entitynumber=ai_accountmaptype"), out);
        assertTrue(step(out, 7).contains("accfieldtable=T01}"), out);
        assertTrue(step(out, 7).contains("factorimport=[{factornumber1=bd_customer, factorvalue1=C01, factornumber2=1001, factorvalue2=D02}]"), out);
    }
}
