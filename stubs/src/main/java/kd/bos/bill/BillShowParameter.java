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

    public void setBillStatus(BillOperationStatus status) {
        setBillStatus(status.name());
    }

    @Override
    protected void appendMore(StringBuilder sb) {
        if (pkId != null) {
            sb.append(", pkId=").append(pkId);
        }
    }
}
