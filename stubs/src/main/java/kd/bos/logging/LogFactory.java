// Stand-in for the host platform (kd.bos): makes loggers; they write to standard error.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String message, Throwable t) {
                System.err.println(level + " " + name + ": " + message + (t == null ? "" : " " + t));
            }

            @Override
            public void info(String message) {
                write("INFO", message, null);
            }

            @Override
            public void info(String message, Throwable t) {
                write("INFO", message, t);
            }

            @Override
            public void warn(String message) {
                write("WARN", message, null);
            }

            @Override
            public void warn(String message, Throwable t) {
                write("WARN", message, t);
            }

            @Override
            public void error(String message) {
                write("ERROR", message, null);
            }

            @Override
            public void error(String message, Throwable t) {
                write("ERROR", message, t);
            }

            @Override
            public void error(Throwable t) {
                write("ERROR", String.valueOf(t), t);
            }

            @Override
            public void debug(String message) {
            }

            @Override
            public boolean isInfoEnabled() {
                return true;
            }

            @Override
            public boolean isDebugEnabled() {
                return false;
            }
        };
    }
}
