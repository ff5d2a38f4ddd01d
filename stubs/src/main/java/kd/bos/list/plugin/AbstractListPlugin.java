// Stand-in for the host platform (kd.bos): the base of list plug-ins. The host calls setFilter before it
// queries the list's rows, and the hyperlink and operation events as the user acts.
package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /** The rows the user has selected in the list. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return ((kd.bos.list.IListView) getView()).getSelectedRows();
    }

    /** The primary key of the list row that has the focus. */
    public Object getFocusRowPkId() {
        return ((kd.bos.list.IListView) getView()).getFocusRowPkId();
    }

    /** The host is about to create the list's data provider; a plug-in may set its own. */
    public void beforeCreateListDataProvider(kd.bos.form.events.BeforeCreateListDataProviderArgs args) {
    }

    /** The host's export has queried the rows it will write out. */
    public void afterQueryOfExport(kd.bos.form.events.AfterQueryOfExportEvent e) {
    }

    /** The list's filter panel is being built. */
    public void filterContainerInit(kd.bos.form.events.FilterContainerInitArgs args) {
    }

    /** The list is about to create its columns. */
    public void beforeCreateListColumns(kd.bos.form.events.BeforeCreateListColumnsArgs args) {
    }

    /** A bill opened from the list has closed. */
    public void billClosedCallBack(kd.bos.list.events.BillClosedCallBackEvent e) {
    }

    /** The user filters a column of the list; a plug-in narrows the column's choices. */
    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    /** Queries the list's rows again. */
    public void reload() {
        ((kd.bos.list.IListView) getView()).refresh();
    }

    /** Clears the list's selection. */
    public void clearSelection() {
        ((kd.bos.list.IListView) getView()).clearSelection();
    }
}
