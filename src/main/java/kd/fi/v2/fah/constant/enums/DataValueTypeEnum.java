package kd.fi.v2.fah.constant.enums;

/**
 * Data types of the fields that the accounting integration reads and sets, with the code that is
 * stored in the "datatype" columns.
 */
public enum DataValueTypeEnum {
    String((byte) 1, "文本"),
    Int((byte) 2, "整数"),
    Decimal((byte) 3, "数值"),
    Date((byte) 4, "日期"),
    Bool((byte) 5, "布尔"),
    BaseProp((byte) 6, "基础资料"),
    AssistProp((byte) 7, "辅助资料"),
    Combo((byte) 8, "下拉列表"),
    BillNo((byte) 9, "单据编号"),
    FahValueSet((byte) 10, "值集"),
    Kingdee_AcctAssistDim((byte) 11, "核算维度"),
    Kingdee_BillDropDownList((byte) 12, "单据下拉列表");

    private final Byte code;
    private final String name;

    DataValueTypeEnum(byte code, String name) {
        this.code = code;
        this.name = name;
    }

    public Byte getCode() {
        return code;
    }

    /** The code as text, as combos and parameters hold it. */
    public String getCodeString() {
        return code.toString();
    }

    public String getName() {
        return name;
    }

    /** The type of a code given as text, as combos hold it; null when none has that code. */
    public static DataValueTypeEnum getEnum(String code) {
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        return getEnum(Byte.valueOf(code.trim()));
    }

    public static DataValueTypeEnum getEnum(Byte code) {
        for (DataValueTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The type of a bill field's data type as a field list gives it: a type code, or a word
     * ("text", "integer", "decimal", "date", "boolean", "basedata", "assistantdata", "combo",
     * "billno"); String for any other.
     */
    public static DataValueTypeEnum getEnumByNumber(String number) {
        if (number == null || number.trim().isEmpty()) {
            return String;
        }
        String word = number.trim().toLowerCase();
        if (word.matches("\\d+")) {
            DataValueTypeEnum type = getEnum(Byte.valueOf(word));
            return type == null ? String : type;
        }
        switch (word) {
            case "integer":
            case "int":
                return Int;
            case "decimal":
            case "number":
            case "amount":
                return Decimal;
            case "date":
            case "datetime":
                return Date;
            case "boolean":
                return Bool;
            case "basedata":
                return BaseProp;
            case "assistantdata":
                return AssistProp;
            case "combo":
                return Combo;
            case "billno":
                return BillNo;
            default:
                return String;
        }
    }

    /**
     * The type of a business dimension type's data type (its "datatype" combo): 1 base data, 2
     * assistant data, 3 text, 4 boolean, 5 number, 6 date; null for any other.
     */
    public static DataValueTypeEnum getEnumByAsstActType(String asstActType) {
        if (asstActType == null) {
            return null;
        }
        switch (asstActType.trim()) {
            case "1":
                return BaseProp;
            case "2":
                return AssistProp;
            case "3":
                return String;
            case "4":
                return Bool;
            case "5":
                return Decimal;
            case "6":
                return Date;
            default:
                return null;
        }
    }
}
