// Stand-in for the host platform (kd.bos): the list page; here the stand-in page is one.
package kd.bos.mvc.list;

import kd.bos.list.IListView;

public interface AbstractListView extends IListView {
}
