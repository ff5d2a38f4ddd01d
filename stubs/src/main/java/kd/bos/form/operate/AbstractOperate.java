// Stand-in for the host platform (kd.bos): an operation a form runs, known by its key.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private String operateKey;
    private String operateName;
    private String entityId;
    private IFormView view;
    private OperateOption option = OperateOption.create();
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateName() {
        return operateName == null ? operateKey : operateName;
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection rows) {
        this.listSelectedData = rows;
    }
}
