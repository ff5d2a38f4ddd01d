package kd.fi.v2.fah.constant.enums.event;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;

/**
 * Voucher head fields whose value a merge rule can reset. The merge rule's entry holds one row per
 * field in this order, so the index is the row.
 */
public enum VchValueSetFieldEnum {
    BOOKDATE(0, "bookeddate", "记账日期", DataValueTypeEnum.Date),
    BIZDATE(1, "bizdate", "业务日期", DataValueTypeEnum.Date),
    CREATOR(2, "creator", "制单人", DataValueTypeEnum.BaseProp),
    ATTACHMENT(3, "attachment", "附件数", DataValueTypeEnum.Int);

    private final int index;
    private final String code;
    private final String name;
    private final DataValueTypeEnum dataValueType;

    VchValueSetFieldEnum(int index, String code, String name, DataValueTypeEnum dataValueType) {
        this.index = index;
        this.code = code;
        this.name = name;
        this.dataValueType = dataValueType;
    }

    public int getIndex() {
        return index;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public DataValueTypeEnum getDataValueType() {
        return dataValueType;
    }

    public static VchValueSetFieldEnum getEnum(String code) {
        for (VchValueSetFieldEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
