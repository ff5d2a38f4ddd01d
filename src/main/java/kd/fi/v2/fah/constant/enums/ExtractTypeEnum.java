package kd.fi.v2.fah.constant.enums;

/**
 * How the value of a dynamic extract field is got: from a field of the source bill, a constant,
 * an expression, a value mapping, a reference field of the rule, or a related rule.
 */
public enum ExtractTypeEnum {
    SOURCE_FIELD(1),
    CONSTANT_VALUE(2),
    EXPRESSION(3),
    MAPPING(4),
    REFERENCE_FIELD(5),
    RELATION(6),
    /** A value the system presets (the current user...). */
    PRESET_SYS_FIELD(7),
    /** A field of the rule preset for the page. */
    PRESET_FILED(8);

    private final Integer code;

    ExtractTypeEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    /** The type of the code given as text; null for a blank or unknown code. */
    public static ExtractTypeEnum getEnumByCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        for (ExtractTypeEnum type : values()) {
            if (type.code.toString().equals(code.trim())) {
                return type;
            }
        }
        return null;
    }

    /** The caption of the type. */
    public kd.bos.dataentity.entity.MultiLangEnumBridge getDesc() {
        switch (this) {
            case SOURCE_FIELD:
                return new kd.bos.dataentity.entity.MultiLangEnumBridge("源单字段", "ExtractTypeEnum_0", "fi-ai-common");
            case CONSTANT_VALUE:
                return new kd.bos.dataentity.entity.MultiLangEnumBridge("固定值", "ExtractTypeEnum_1", "fi-ai-common");
            case EXPRESSION:
                return new kd.bos.dataentity.entity.MultiLangEnumBridge("表达式", "ExtractTypeEnum_2", "fi-ai-common");
            case MAPPING:
                return new kd.bos.dataentity.entity.MultiLangEnumBridge("值映射", "ExtractTypeEnum_3", "fi-ai-common");
            case REFERENCE_FIELD:
                return new kd.bos.dataentity.entity.MultiLangEnumBridge("引用字段", "ExtractTypeEnum_4", "fi-ai-common");
            case PRESET_SYS_FIELD:
                return new kd.bos.dataentity.entity.MultiLangEnumBridge("系统预置", "ExtractTypeEnum_6", "fi-ai-common");
            case PRESET_FILED:
                return new kd.bos.dataentity.entity.MultiLangEnumBridge("预置字段", "ExtractTypeEnum_7", "fi-ai-common");
            default:
                return new kd.bos.dataentity.entity.MultiLangEnumBridge("分录关联", "ExtractTypeEnum_5", "fi-ai-common");
        }
    }

    /** The type of the values a mode gives; null for a mode that is no way of getting a value (a custom rule). */
    public static ExtractTypeEnum getEnumByExtractModeEnum(ExtractModeEnum mode) {
        if (mode == null) {
            return null;
        }
        switch (mode) {
            case SOURCE_FIELD:
                return SOURCE_FIELD;
            case CONSTANT_VALUE:
                return CONSTANT_VALUE;
            case EXPRESSION:
                return EXPRESSION;
            case MAPPING:
                return MAPPING;
            case REFERENCE_FIELD:
                return REFERENCE_FIELD;
            case RELATION:
                return RELATION;
            case PRESET_FILED:
                return PRESET_FILED;
            case PRESET_SYS_FIELD:
                return PRESET_SYS_FIELD;
            default:
                return null;
        }
    }
}
