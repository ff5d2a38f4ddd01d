package kd.fi.ai.builder;

/**
 * What a generation run builds for a book: business and general ledger vouchers, only business
 * vouchers, only general ledger vouchers, or business vouchers from the bills and then general
 * ledger vouchers from them. The wizard stores the ordinal.
 */
public enum BuildVoucherType {
    BizAndGLVoucher,
    OnlyBizVoucher,
    OnlyGLVoucher,
    BillToBizAndGLVoucher
}
