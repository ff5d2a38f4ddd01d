// Stand-in for the host platform (kd.bos): what a list plug-in asks of the list page it runs in.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentSelectedRowInfo();

    Object getFocusRowPkId();

    ListSelectedRow getCurrentSelectedRow();

    String getBillFormId();

    void refresh();

    void clearSelection();

    ListShowParameter getListShowParameter();
}
