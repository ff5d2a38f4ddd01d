// Stand-in for the host platform (kd.bos): functions of the host's SQL dialect that H2 lacks,
// registered on the stand-in database.
package kd.bos.db;

import java.sql.Timestamp;

public class KSqlFunctions {
    /** to_date('yyyy-MM-dd') or to_date('yyyy-MM-dd HH:mm:ss'). */
    public static Timestamp toDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        return Timestamp.valueOf(t.length() == 10 ? t + " 00:00:00" : t);
    }
}
