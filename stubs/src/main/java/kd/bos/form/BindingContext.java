// Stand-in for the host platform (kd.bos): the data context a control binds to.
package kd.bos.form;

public class BindingContext {
    private final Object dataEntity;
    private final int rowIndex;

    public BindingContext(Object dataEntity) {
        this(dataEntity, 0);
    }

    public BindingContext(kd.bos.dataentity.metadata.IDataEntityType type, Object dataEntity, int rowIndex) {
        this(dataEntity, rowIndex);
    }

    public BindingContext(Object dataEntity, int rowIndex) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
