/*
 * Checks the voucher self-check form: the required-field and unknown-number errors, the compiled
 * field list, and an account lookup that flags a non-leaf account. It also checks the fetched
 * account and assist-group values, condition templates that pick the account by amount, and
 * mappings.
 */
package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AiAutoCheckBuildVoucherPluginTest {

    @Test
    void selfCheckReportsNonLeafAccountAndFetchesAccountAndAssistGroup() {
        String out = run("auto-check");
        assertTrue(step(out, 1).contains("form: showErrorNotification: 请填写必录字段。"), out);
        assertTrue(step(out, 3).contains("form: showErrorNotification: 单据编码不存在，请重新填写。"), out);
        assertTrue(step(out, 5).contains("编译获取全部字段：acctnumber,customer。"), out);
        assertTrue(step(out, 5).contains("根据配置成功获取科目ID为：“1122”；-但是科目为非明细科目"), out);
        assertTrue(step(out, 7).contains("客户（f000001）customer = 501"), out);
        assertTrue(step(out, 7).contains("取数中获取的科目信息：“112201”。"), out);
        assertTrue(step(out, 7).contains("取数中获取的核算维度横表信息：“{assinfo=9001, 客户=501}”。"), out);
        // The fetch output must hold no exception section.
        assertTrue(!step(out, 7).contains("取数过程的异常信息"), out);
    }

    @Test
    void conditionTemplateFromDialogPicksAccountByAmountAndReportsNumberMissingInOrgAndMappingPicksTheRowOfTheDate() {
        String out = run("auto-check-cond");
        assertTrue(step(out, 1).contains("科目取值来源类型不存在"), out);
        assertTrue(step(out, 2).contains("model: faccountdesc = 按金额取科目") && step(out, 2).contains("model: fasstdesc = 客户"), out);
        // An account number that is absent in the organization (2202.09) reports that no permitted
        // account data was found.
        assertTrue(step(out, 3).contains("科目编码为：“2202.09”") && step(out, 3).contains("没有获取到当前组织有权限的科目数据"), out);
        assertTrue(step(out, 5).contains("条件表达式取数成功，科目ID为：“112201”") && step(out, 5).contains("{assinfo=9001, 客户=501}"), out);
        // Mapping 81 turns input 501 into account 112201, taken from the row that fits the date.
        assertTrue(step(out, 7).contains("业财映射81的输入：501；输出：112201。"), out);
    }
}
