// Stand-in for the host platform (kd.bos): the grid of a list page; its selection is the page's.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : new ListSelectedRowCollection();
    }

    public Object getFocusRowPkId() {
        return view instanceof IListView ? ((IListView) view).getFocusRowPkId() : null;
    }

    /** The row that has the focus. */
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        return view instanceof IListView ? ((IListView) view).getCurrentSelectedRow() : null;
    }

    public void refresh() {
        record("refresh");
    }

    /** The rows the list shows, in their order: those of its last query (the stored rows of its entity before one). */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getCurrentListAllRowCollection() {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        String entity = getBillFormId();
        if (view instanceof kd.bos.standin.StandinFormView && ((kd.bos.standin.StandinFormView) view).getListRows() != null) {
            for (Object pk : ((kd.bos.standin.StandinFormView) view).getListRows()) {
                rows.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
            }
        } else if (entity != null) {
            for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.standin.Store.get().rows(entity)) {
                rows.add(new kd.bos.entity.datamodel.ListSelectedRow(row.getPkValue()));
            }
        }
        return rows;
    }

    /** Shows a value in a cell of the list (not stored). */
    public void setCellFieldValue(String fieldKey, int row, Object value) {
        record("setCellFieldValue(" + fieldKey + ", " + row + ", " + value + ")");
    }

    public String getBillFormId() {
        return view instanceof IListView ? ((IListView) view).getBillFormId() : null;
    }
}
