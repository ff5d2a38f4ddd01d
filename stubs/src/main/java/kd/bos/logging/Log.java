// Stand-in for the host platform (kd.bos): the host's logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);

    /** The message with each "{}" replaced by the next argument. */
    default void error(String format, Object... args) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            out.append(format, from, at).append(arg);
            from = at + 2;
        }
        error(out.append(format.substring(from)).toString());
    }

    void debug(String message);

    boolean isInfoEnabled();

    boolean isDebugEnabled();
}
