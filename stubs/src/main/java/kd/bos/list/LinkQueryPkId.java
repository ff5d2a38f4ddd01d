// Stand-in for the host platform (kd.bos): one primary key of a linked query.
package kd.bos.list;

import java.io.Serializable;

public class LinkQueryPkId implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object pkId;

    public LinkQueryPkId() {
    }

    public LinkQueryPkId(Object pkId) {
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    public String toString() {
        return String.valueOf(pkId);
    }
}
