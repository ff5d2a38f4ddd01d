package kd.fi.v2.fah.constant.enums.event;

import kd.bos.dataentity.entity.MultiLangEnumBridge;

/**
 * Why a bill of a generation request ended without a full result. The skipped categories stop
 * before any event is made; the failed ones have gone through a dispatch rule and may have made
 * events.
 */
public enum BillDataProcessErrorCategoryEnum {
    BILL_STATUS_ERROR("BILL_STATUS_ERROR", true,
        new MultiLangEnumBridge("单据状态不满足生成条件", "BillDataProcessErrorCategoryEnum_0", "fi-ai-common")),
    UNMATCHED_GEN_RULE("UNMATCHED_GEN_RULE", true,
        new MultiLangEnumBridge("未匹配到事件生成规则", "BillDataProcessErrorCategoryEnum_1", "fi-ai-common")),
    UNMATCHED_DISPATCH_RULE("UNMATCHED_DISPATCH_RULE", true,
        new MultiLangEnumBridge("未匹配到事件分配规则", "BillDataProcessErrorCategoryEnum_2", "fi-ai-common")),
    EVT_HEAD_HAS_FAILED("EVT_HEAD_HAS_FAILED", false,
        new MultiLangEnumBridge("事件生成失败", "BillDataProcessErrorCategoryEnum_3", "fi-ai-common")),
    EVT_LINE_HAS_FAILED("EVT_LINE_HAS_FAILED", false,
        new MultiLangEnumBridge("事件分录生成失败", "BillDataProcessErrorCategoryEnum_4", "fi-ai-common"));

    private final String code;
    private final boolean skip;
    private final MultiLangEnumBridge desc;

    BillDataProcessErrorCategoryEnum(String code, boolean skip, MultiLangEnumBridge desc) {
        this.code = code;
        this.skip = skip;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    /** The category of the code, or null for a code that is none. */
    public static BillDataProcessErrorCategoryEnum getBillStatusErrorByCode(String code) {
        for (BillDataProcessErrorCategoryEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /** Whether the code is of a category that skips the bill before any event is made. */
    public static boolean isSkip(String code) {
        BillDataProcessErrorCategoryEnum e = getBillStatusErrorByCode(code);
        return e != null && e.skip;
    }
}
