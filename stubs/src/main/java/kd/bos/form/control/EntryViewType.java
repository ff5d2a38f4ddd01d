// Stand-in for the host platform (kd.bos): how an entry grid shows its rows.
package kd.bos.form.control;

public enum EntryViewType {
    ListView,
    TiledView
}
