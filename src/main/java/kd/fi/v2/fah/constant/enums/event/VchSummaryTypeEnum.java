package kd.fi.v2.fah.constant.enums.event;

/**
 * How a merge rule gathers voucher lines into vouchers: one voucher per event, everything of one
 * or many bills into one voucher, or only the lines whose grouping fields match.
 */
public enum VchSummaryTypeEnum {
    ONE_FOR_ONE("1", "一对一"),
    SINGLE_ALL_SUMMARY("2", "单据全部汇总"),
    MULTI_ALL_SUMMARY("3", "多单据全部汇总"),
    SINGLE_MATCH_SUMMARY("4", "单据匹配汇总"),
    MULTI_MATCH_SUMMARY("5", "多单据匹配汇总");

    private final String code;
    private final String name;

    VchSummaryTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static VchSummaryTypeEnum getEnum(String code) {
        for (VchSummaryTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
