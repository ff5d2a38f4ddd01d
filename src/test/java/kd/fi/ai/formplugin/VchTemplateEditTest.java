/*
 * Runs the template editor scenarios. The full edit refuses auto balance on a row whose account is
 * not fixed, then saves a template whose entries store both accounts and reopens it with the
 * descriptions rebuilt. The entry type F7 in the sub entry filters by org. A copied template saves
 * the business date description of its own rule.
 */
package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VchTemplateEditTest {

    @Test
    void refusesAutoBalanceOnFieldAccountThenSavesTemplateThatReopens() {
        String out = run("vchtemplate-edit");
        assertTrue(step(out, 15).contains("showMessage: 自动平衡行仅支持设置固定值类型的科目。"), out);
        // The refusal happens before any store write.
        assertFalse(step(out, 15).contains("store:"), out);
        String saved = step(out, 17);
        assertTrue(saved.contains("showSuccessNotification: 保存成功。"), out);
        assertTrue(saved.contains("store: inserted ai_vchtemplate") && saved.contains("number=VT-AR-01"), out);
        assertTrue(saved.contains("\"acctNumber\":\"1122\"") && saved.contains("\"acctNumber\":\"6001\""), out);
        // Every saved row is marked in use, because isuse false appears nowhere in the saved text.
        assertTrue(saved.contains("\"isuse\":true") && !saved.contains("\"isuse\":false"), out);
        String reopened = step(out, 18);
        // The reopened form rebuilds descriptions from stored data, such as account 1122 shown
        // with its name.
        assertTrue(reopened.contains("reopened model: fvchtypedesc = 记"), out);
        assertTrue(reopened.contains("reopened model: faccountdesc[0] = 1122 应收账款"), out);
        assertTrue(reopened.contains("reopened model: foriamount[0] = amount"), out);
        assertTrue(reopened.contains("reopened model: faccountdesc[1] = 6001 主营业务收入"), out);
        // Row 1 keeps both its credit direction and its auto balance flag through the save and
        // reopen.
        assertTrue(reopened.contains("reopened model: fdcdesc[1] = 贷") && reopened.contains("reopened model: fautobal[1] = true"), out);
    }

    @Test
    void entryTypeF7InTheSubEntryListsTheOrgsEntryTypes() {
        String out = run("vchtemplate-entrytype-f7");
        // The F7 filters entry types on created org 100 and accounting org in [100], leaving only
        // 61.
        assertTrue(step(out, 2).contains("f7 ai_vchentrytype filters: [createorg = 100, acctorg in [100]]\nf7 rows: [61]"), out);
    }

    @Test
    void copiedTemplateSavesTheBusinessDateDescriptionOfItsOwnRule() {
        String out = run("vchtemplate-copy-save-keeps-business-date-desc");
        assertTrue(step(out, 1).contains("store: inserted ai_vchtemplate") && step(out, 1).contains("fvoucherdatedesc=业务日期,"), out);
        // The voucher date description is 业务日期 and the business date description is 当前日期, so each
        // keeps its own rule.
        assertTrue(step(out, 1).contains("fbizDatedesc=当前日期,"), out);
    }
}
