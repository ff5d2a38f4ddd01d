// Stand-in for the host platform (kd.bos): the primary keys a linked query opens a list with.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<LinkQueryPkId> {
    private static final long serialVersionUID = 1L;

    public void addLinkQueryPkId(Object pkId) {
        add(new LinkQueryPkId(pkId));
    }
}
