// Stand-in for the host platform (kd.bos): what a list, or an F7 selection list, is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private Object[] selectedRows;
    private boolean showFilter;
    private boolean showUsed;
    private boolean isolationOrg = true;
    private boolean showQuickFilter;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    private int pageMode;
    private boolean sqlQuery;

    public int getPageMode() {
        return pageMode;
    }

    public void setPageMode(int pageMode) {
        this.pageMode = pageMode;
    }

    public boolean isSqlQuery() {
        return sqlQuery;
    }

    public void setSqlQuery(boolean sqlQuery) {
        this.sqlQuery = sqlQuery;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The rows shown as already selected when the list opens. */
    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter parameter) {
        this.listFilterParameter = parameter;
    }

    private long useOrgId;

    /** The organisation whose base data the list offers. */
    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public long getUseOrgId() {
        return useOrgId;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    @Override
    protected void appendMore(StringBuilder sb) {
        if (billFormId != null) {
            sb.append(", billFormId=").append(billFormId);
        }
        if (!listFilterParameter.getQFilters().isEmpty() || listFilterParameter.getFilter() != null) {
            sb.append(", filters=").append(listFilterParameter);
        }
        if (linkQueryPkIdCollection != null && !linkQueryPkIdCollection.isEmpty()) {
            sb.append(", linkQueryPkIds=").append(linkQueryPkIdCollection);
        }
    }

    private LinkQueryPkIdCollection linkQueryPkIdCollection;

    /** The primary keys of a linked query the list shows. */
    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection ids) {
        this.linkQueryPkIdCollection = ids;
    }

    public void addLinkQueryPkId(Object pkId) {
        if (linkQueryPkIdCollection == null) {
            linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        }
        linkQueryPkIdCollection.addLinkQueryPkId(pkId);
    }

    private ListFilterParameter treeFilterParameter = new ListFilterParameter();

    /** The filters of the list's group tree. */
    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }
}
