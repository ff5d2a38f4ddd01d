package kd.fi.ai.mservice.builder.buildresult;

/**
 * An entry of a built voucher, as far as its account and assist group may be replaced.
 */
public interface IVoucherEntry {
    long getAccountId();

    void setAccountId(long accountId);

    long getAssgrpId();

    void setAssgrpId(long assgrpId);
}
