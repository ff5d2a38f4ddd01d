// Stand-in for the host platform (kd.bos): what a bill form is opened with.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The bill's status; the form opens in it (a submitted or audited bill for viewing). */
    public void setBillStatus(BillOperationStatus status) {
        setBillStatus(status.name());
        setStatus(status == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW
            : status == BillOperationStatus.EDIT ? OperationStatus.EDIT : OperationStatus.VIEW);
    }

    @Override
    protected void appendMore(StringBuilder sb) {
        if (pkId != null) {
            sb.append(", pkId=").append(pkId);
        }
    }
}
