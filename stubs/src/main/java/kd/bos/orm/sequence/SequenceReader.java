// Stand-in for the host platform (kd.bos): reads new ids from the id sequence of a table.
package kd.bos.orm.sequence;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SequenceReader {
    private final DBRoute route;

    public SequenceReader(DBRoute route) {
        this.route = route;
    }

    /** count new ids of the table, put into the given array when it is large enough. */
    public Long[] getSequences(Long[] ids, String table, int count) {
        Long[] out = ids != null && ids.length >= count ? ids : new Long[count];
        long[] gen = DB.genLongIds(table, count);
        for (int i = 0; i < count; i++) {
            out[i] = gen[i];
        }
        return out;
    }
}
