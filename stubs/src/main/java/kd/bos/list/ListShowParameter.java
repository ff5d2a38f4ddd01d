// Stand-in for the host platform (kd.bos): what a list, or an F7 selection list, is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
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

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter parameter) {
        this.listFilterParameter = parameter;
    }

    @Override
    protected void appendMore(StringBuilder sb) {
        if (billFormId != null) {
            sb.append(", billFormId=").append(billFormId);
        }
        if (!listFilterParameter.getQFilters().isEmpty() || listFilterParameter.getFilter() != null) {
            sb.append(", filters=").append(listFilterParameter);
        }
    }
}
