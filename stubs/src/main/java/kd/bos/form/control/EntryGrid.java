// Stand-in for the host platform (kd.bos): the grid of an entry on a form.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
    /** Sets a property of a column on the client (e.g. "isFixed"). */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        record("setColumnProperty(" + fieldKey + ", " + property + ", " + value + ")");
    }

    private final java.util.List<kd.bos.form.events.HyperLinkClickListener> hyperListeners = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.form.control.events.EntryGridBindDataListener> dataBindListeners = new java.util.ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public java.util.List<kd.bos.form.events.HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public java.util.List<kd.bos.form.control.events.EntryGridBindDataListener> getDataBindListeners() {
        return dataBindListeners;
    }

    /** The values of the context's row, in the order of its type's properties. */
    public java.util.List<Object> getRowBindValue(kd.bos.form.BindingContext context) {
        java.util.List<Object> out = new java.util.ArrayList<>();
        kd.bos.dataentity.entity.DynamicObject row = (kd.bos.dataentity.entity.DynamicObject) context.getDataEntity();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            out.add(row.get(p.getName()));
        }
        return out;
    }

    private String entryKey;
    private final java.util.List<Control> items = new java.util.ArrayList<>();

    /** The entry the grid shows; its key when not set. */
    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setRuleCount(int ruleCount) {
    }

    public void setSplitPage(boolean splitPage) {
    }

    /** The grid's columns. */
    public java.util.List<Control> getItems() {
        return items;
    }

    /** The page size the client shows. */
    public int getPageRow() {
        return getEntryState().getPageRows() > 0 ? getEntryState().getPageRows() : 20;
    }

    /** The user changes the page size. */
    public void setPageRows(int rows) {
        getEntryState().setPageRows(rows);
        record("setPageRows(" + rows + ")");
    }

    /**
     * The host asks for a page of a paged entry; a grid that loads its own pages does so and
     * returns true. The plain grid has the rows already.
     */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    /** The user moves to a page: the grid's state shows it and the grid is asked for it. */
    public boolean showPage(int pageIndex, int pageRows) {
        getEntryState().setCurrentPageIndex(pageIndex);
        getEntryState().setPageRows(pageRows);
        return onFetchPageData(pageIndex, pageRows);
    }

    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        record("setCellStyle(" + styles + ")");
    }
}
