/*
 * Opens one general ledger voucher read-only in a new tab of the main page. showVoucher fills a
 * bill show parameter with the voucher id, view status and org, then asks the calling view to show
 * it.
 */
package kd.fi.ai.util;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Traces one voucher: opens the general ledger voucher read-only in a new tab of the main page.
 */
public class TraceSingleVoucherUtil {
    private static final String GL_VOUCHER = "gl_voucher";

    public static void showVoucher(long voucherId, long orgId, IFormView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(GL_VOUCHER);
        parameter.setPkId(voucherId);
        // Both the form status and the bill status are set to view, so the voucher opens with no
        // editing.
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.setCustomParam("org", orgId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        view.showForm(parameter);
    }
}
