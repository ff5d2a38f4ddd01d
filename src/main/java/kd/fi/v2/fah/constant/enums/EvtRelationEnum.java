package kd.fi.v2.fah.constant.enums;

/**
 * How an event rule is related to another event rule: by the bill conversion (BOTP) links, by a
 * field of the two bills, or by a plugin.
 */
public enum EvtRelationEnum {
    BOTP("1", "单据转换关系"),
    BILL_FIELD("2", "单据字段关系"),
    PLUGIN("3", "插件");

    private final String code;
    private final String name;

    EvtRelationEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static EvtRelationEnum getEnum(String code) {
        for (EvtRelationEnum relation : values()) {
            if (relation.code.equals(code)) {
                return relation;
            }
        }
        return null;
    }
}
