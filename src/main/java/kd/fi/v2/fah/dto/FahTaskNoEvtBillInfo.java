package kd.fi.v2.fah.dto;

/**
 * A bill (or bill entry) of a generation request that made no event: the bill and the dispatch
 * scheme it went through.
 */
public class FahTaskNoEvtBillInfo {
    private String billType;
    private Long srcBillId;
    private Long dispatchId;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public Long getDispatchId() {
        return dispatchId;
    }

    public void setDispatchId(Long dispatchId) {
        this.dispatchId = dispatchId;
    }
}
