package kd.fi.v2.fah.utils;

/**
 * Time measuring of a request on its thread.
 */
public class DateValueUtils {
    private static final ThreadLocal<Long> START = new ThreadLocal<>();

    /** Starts measuring on this thread. */
    public static void start() {
        START.set(System.currentTimeMillis());
    }

    /** Milliseconds since start on this thread, and starts again; 0 when not started. */
    public static long cost() {
        Long start = START.get();
        long now = System.currentTimeMillis();
        START.set(now);
        return start == null ? 0L : now - start;
    }

    /** The first day a dispatch rule can take effect: 1900-01-01. */
    public static java.util.Date getFirstDate() {
        return java.sql.Timestamp.valueOf("1900-01-01 00:00:00");
    }

    /** The last day a dispatch rule can stay in effect: 2999-12-31. */
    public static java.util.Date getLastDate() {
        return java.sql.Timestamp.valueOf("2999-12-31 00:00:00");
    }

    /** The date at the start of its day, or at its last second (23:59:59) when end is true. */
    public static java.util.Date appendTime(java.util.Date date, boolean end) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        c.set(java.util.Calendar.HOUR_OF_DAY, end ? 23 : 0);
        c.set(java.util.Calendar.MINUTE, end ? 59 : 0);
        c.set(java.util.Calendar.SECOND, end ? 59 : 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
