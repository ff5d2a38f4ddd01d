// Stand-in for the host platform (kd.bos): a column of a list, showing a field.
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private boolean hyperlink;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public boolean isHyperlink() {
        return hyperlink;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
