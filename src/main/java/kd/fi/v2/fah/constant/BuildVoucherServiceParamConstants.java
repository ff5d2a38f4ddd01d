package kd.fi.v2.fah.constant;

/**
 * Values of the parameters of the build voucher service.
 */
public class BuildVoucherServiceParamConstants {
    /** Task group: from source bills to general ledger vouchers. */
    public static final String TaskGrps_Bill_To_GL = "bill_to_gl";
    /** Task group: from source bills to accounting events (XLA). */
    public static final String TaskGrps_Bill_To_XLA = "bill_to_xla";
}
