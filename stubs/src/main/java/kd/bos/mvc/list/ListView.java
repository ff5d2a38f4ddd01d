// Stand-in for the host platform (kd.bos): the view of a list page (the host runner's page is one).
package kd.bos.mvc.list;

import kd.bos.list.IListView;

public interface ListView extends IListView {
}
