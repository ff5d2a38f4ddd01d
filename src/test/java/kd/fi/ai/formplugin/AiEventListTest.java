/*
 * Checks the external-data list: the filter on paging and on model number, rebuilding voucher
 * flags for the selected rows, opening a voucher or erroring when none exists, the licence tip,
 * voucher numbers in the rows, and opening a business voucher.
 */
package kd.fi.ai.formplugin;

import static kd.bos.standin.Scenarios.run;
import static kd.bos.standin.Scenarios.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AiEventListTest {
    @Test
    void listFiltersByModelNumberRebuildsVoucherFlagsAndOpensVouchers() {
        String out = run("ai-event-list");
        // paging != '1' is in the filter at both steps; choosing a model adds eventclass.number in
        // [...] in front of it.
        assertTrue(step(out, 0).contains("list filters: [paging != '1']"), out);
        assertTrue(step(out, 1).contains("list filters: [eventclass.number in [OLD_SALE], paging != '1']"), out);
        assertTrue(step(out, 1).contains("list rows: [11, 12]"), out);
        assertTrue(step(out, 2).contains("form: showErrorNotification: 请至少选择一行数据。"), out);
        assertFalse(step(out, 2).contains("store:"), out);
        assertTrue(step(out, 4).contains("hasvoucher=true") && step(out, 4).contains("store: updated ai_event {id=12"), out);
        // SO-2 has no voucher, so the rebuild writes hasvoucher=false for it.
        assertTrue(step(out, 4).contains("id=12, number=SO-2, eventclass=OLD_SALE, status=1, org=HQ, paging=0, hasvoucher=false"), out);
        assertTrue(step(out, 5).contains("showForm: BillShowParameter{formId=gl_voucher, status=VIEW") && step(out, 5).contains("pkId=501"), out);
        assertTrue(step(out, 6).contains("form: showErrorNotification: 凭证不存在。"), out);
        assertTrue(step(out, 7).contains("form: showTipNotification: 没有会计事件库模块许可，请先购买许可。"), out);
        assertFalse(step(out, 7).contains("showForm"), out);
        assertTrue(step(out, 9).contains("vounchernumber=记-0001"), out);
        // Action 11 opens business voucher 61 for editing in a new main tab.
        assertTrue(step(out, 11).contains("showForm: BillShowParameter{formId=ai_bizvoucher, status=EDIT, showType=MainNewTabPage, pkId=61}"), out);
    }

    @Test
    void newModelEventsFindTheirVouchersAndVoucherIdZeroIsNone() {
        // New-model events find their vouchers as well, and a voucher id of 0 counts as no
        // voucher, which gives the not-found error.
        String out = run("ai-event-list-newmodel");
        assertTrue(step(out, 2).contains("id=105, number=LOAN-1, eventclass=NEW_LOAN, status=1, org=HQ, paging=0, hasvoucher=true"), out);
        assertTrue(step(out, 3).contains("formId=gl_voucher") && step(out, 3).contains("pkId=903}"), out);
        assertTrue(step(out, 4).contains("form: showErrorNotification: 凭证不存在。"), out);
        assertTrue(step(out, 5).contains("id=105, number=LOAN-1") && step(out, 5).contains("vounchernumber=记-0903"), out);
    }
}
