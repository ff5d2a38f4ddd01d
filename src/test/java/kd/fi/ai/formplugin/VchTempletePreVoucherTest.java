package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VchTempletePreVoucherTest {
    @Test
    void previewBuildsTheVoucherOfTheOrgsFirstBillAndOpensIt() {
        String out = run("template-prevoucher");
        assertTrue(step(out, 1).contains("form: showTipNotification: 单据没有符合条件数据，不能预览。"), out);
        String preview = step(out, 3);
        assertTrue(preview.contains("formId=ai_previewvoucher") && preview.contains("billId=[5001]"), out);
        // one debit per bill entry row, the credit from the bill head
        assertTrue(preview.contains("\"oriDebit\":1000") && preview.contains("\"oriDebit\":130"), out);
        // the debit account by the condition each entry row meets
        assertTrue(preview.matches("(?s).*\"accountId\":1405,[^}]*\"oriDebit\":1000,.*"), out);
        assertTrue(preview.matches("(?s).*\"accountId\":1406,[^}]*\"oriDebit\":130,.*"), out);
        assertTrue(preview.contains("\"description\":\"应付账款\",\"accountId\":2202") && preview.contains("\"localCredit\":1130"), out);
        // a bill of an org that the accounting org keeps the books of
        assertTrue(step(out, 4).contains("billId=[5003]") && step(out, 4).contains("\"localCredit\":80"), out);
    }
}
