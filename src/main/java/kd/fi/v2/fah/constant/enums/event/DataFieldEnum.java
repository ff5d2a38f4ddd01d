package kd.fi.v2.fah.constant.enums.event;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;

/**
 * The kind of bill field that holds values of each data type, by the data type's code.
 */
public enum DataFieldEnum {
    TEXT(DataValueTypeEnum.String, TextProp.class),
    INTEGER(DataValueTypeEnum.Int, IntegerProp.class),
    DECIMAL(DataValueTypeEnum.Decimal, DecimalProp.class),
    DATE(DataValueTypeEnum.Date, DateTimeProp.class),
    BOOLEAN(DataValueTypeEnum.Bool, BooleanProp.class),
    BASEDATA(DataValueTypeEnum.BaseProp, BasedataProp.class),
    ASSISTDATA(DataValueTypeEnum.AssistProp, BasedataProp.class),
    COMBO(DataValueTypeEnum.Combo, ComboProp.class),
    ACCT_ASSIST_DIM(DataValueTypeEnum.Kingdee_AcctAssistDim, BasedataProp.class);

    private final DataValueTypeEnum dataType;
    private final Class<?> fieldClass;

    DataFieldEnum(DataValueTypeEnum dataType, Class<?> fieldClass) {
        this.dataType = dataType;
        this.fieldClass = fieldClass;
    }

    public DataValueTypeEnum getDataValueType() {
        return dataType;
    }

    /** The field class of the data type with the code, or null for a type no bill field holds. */
    public static Class<?> getDataType(Byte code) {
        for (DataFieldEnum field : values()) {
            if (field.dataType.getCode().equals(code)) {
                return field.fieldClass;
            }
        }
        return null;
    }
}
