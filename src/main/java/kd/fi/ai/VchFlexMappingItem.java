/*
 * Wraps the ordered list of mapping inputs for one dimension setting; addDataCol appends to the
 * end of it.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * 核算维度设置中各业财映射输入字段的取值
 */
public class VchFlexMappingItem {
    private List<VchSingleFlexMapping> dataCol = new ArrayList<>();

    public List<VchSingleFlexMapping> getDataCol() {
        return dataCol;
    }

    public void setDataCol(List<VchSingleFlexMapping> dataCol) {
        // Stores the given list itself, so after a null argument every later addDataCol call
        // throws NullPointerException.
        this.dataCol = dataCol;
    }

    public void addDataCol(VchSingleFlexMapping data) {
        dataCol.add(data);
    }
}
