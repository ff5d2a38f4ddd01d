// Stand-in for the host platform (kd.bos): a list about to create its columns; plug-ins may change them.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<IListColumn> listColumns = new ArrayList<>();

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
