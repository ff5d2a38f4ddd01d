// Stand-in for the host platform (kd.bos): a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    boolean isHyperlink();

    void setHyperlink(boolean hyperlink);
}
