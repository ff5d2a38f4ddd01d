package kd.fi.ai.constant;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Accounting dimension types (bd_asstacttype): where their values come from.
 */
public class AsstDimConstant {
    private static final String ASSISTANT_GROUP = "bos_assistantdatagroup";
    private static final String ASSISTANT_DETAIL = "bos_assistantdata_detail";

    /**
     * The entity the dimension type's values are rows of: its value source, where an assistant
     * data group stands for the group's detail rows; null without a value source.
     */
    public static String getAsstactTypeEntityNumber(DynamicObject asstacttype) {
        DynamicObject valueSource = asstacttype.getDynamicObject("valuesource");
        if (valueSource == null) {
            return null;
        }
        String number = valueSource.getString("number");
        return ASSISTANT_GROUP.equals(number) ? ASSISTANT_DETAIL : number;
    }
}
