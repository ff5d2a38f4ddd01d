// Stand-in for the host platform (kd.bos): a data entity with its place in a batch (index, row)
// and its bill number, as operations and checks hand it around.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final Object billNo;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex, Object billNo) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.billNo = billNo;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getBillNo() {
        return billNo;
    }
}
