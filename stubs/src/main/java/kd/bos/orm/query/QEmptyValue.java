// Stand-in for the host platform (kd.bos): the value of a filter on an empty value (a list's
// "is empty" condition).
package kd.bos.orm.query;

import java.io.Serializable;

public class QEmptyValue implements Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "''";
    }
}
