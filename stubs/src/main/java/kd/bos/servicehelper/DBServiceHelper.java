// Stand-in for the host platform (kd.bos): ids from the host's database.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DB.genLongId("global");
    }

    public static String genStringId() {
        return String.valueOf(DB.genLongId("global"));
    }

    public static long[] genLongIds(String table, int count) {
        return DB.genLongIds(table, count);
    }
}
