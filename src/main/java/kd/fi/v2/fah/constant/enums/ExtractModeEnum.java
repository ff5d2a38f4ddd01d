package kd.fi.v2.fah.constant.enums;

import kd.bos.dataentity.entity.MultiLangEnumBridge;

/**
 * The ways a dynamic extract field may offer for getting its value; a field's configuration
 * enables some of them. The codes run from 0 without gaps: the configuration page lists the modes
 * as rows in code order.
 */
public enum ExtractModeEnum {
    SOURCE_FIELD(0, new MultiLangEnumBridge("单据字段", "ExtractModeEnum_0", "fi-ai-common")),
    CONSTANT_VALUE(1, new MultiLangEnumBridge("固定值", "ExtractModeEnum_1", "fi-ai-common")),
    EXPRESSION(2, new MultiLangEnumBridge("表达式", "ExtractModeEnum_2", "fi-ai-common")),
    MAPPING(3, new MultiLangEnumBridge("值映射", "ExtractModeEnum_3", "fi-ai-common")),
    REFERENCE_FIELD(4, new MultiLangEnumBridge("参考字段", "ExtractModeEnum_4", "fi-ai-common")),
    RELATION(5, new MultiLangEnumBridge("关联事件规则", "ExtractModeEnum_5", "fi-ai-common")),
    CUST_RULE(6, new MultiLangEnumBridge("自定义规则", "ExtractModeEnum_6", "fi-ai-common")),
    PRESET_FILED(7, new MultiLangEnumBridge("预置字段", "ExtractModeEnum_7", "fi-ai-common")),
    PRESET_SYS_FIELD(8, new MultiLangEnumBridge("系统预置字段", "ExtractModeEnum_8", "fi-ai-common"));

    private final int code;
    private final MultiLangEnumBridge name;

    ExtractModeEnum(int code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public static ExtractModeEnum getEnumByCode(int code) {
        for (ExtractModeEnum mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        return null;
    }
}
