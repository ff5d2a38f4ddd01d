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
}
