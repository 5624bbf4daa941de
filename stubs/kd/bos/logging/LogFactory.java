// Stand-in for the Kingdee platform's LogFactory: logs to stderr (warnings and errors; info when -Dkd.log=info).
package kd.bos.logging;

public class LogFactory {

    private static final boolean INFO = "info".equals(System.getProperty("kd.log"));

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void out(String level, String msg, Throwable t) {
                System.err.println("[" + level + "] " + name + ": " + msg);
                if (t != null) {
                    System.err.println("    " + t);
                }
            }

            public void info(String msg) {
                if (INFO) {
                    out("INFO", msg, null);
                }
            }

            public void info(String msg, Object... args) {
                info(msg + (args.length > 0 ? " " + java.util.Arrays.toString(args) : ""));
            }

            // Debug output is always dropped in this stub and isDebugEnabled always returns false,
            // whereas the platform's log writes debug messages when its configuration enables that
            // level.
            public void debug(String msg) {
            }

            public void debug(String msg, Object... args) {
            }

            public void warn(String msg) {
                out("WARN", msg, null);
            }

            public void warn(String msg, Throwable t) {
                out("WARN", msg, t);
            }

            public void warn(String msg, Object... args) {
                out("WARN", msg + " " + java.util.Arrays.toString(args), null);
            }

            public void error(String msg) {
                out("ERROR", msg, null);
            }

            public void error(Throwable t) {
                out("ERROR", String.valueOf(t.getMessage()), t);
            }

            public void error(String msg, Throwable t) {
                out("ERROR", msg, t);
            }

            public void error(String msg, Object... args) {
                out("ERROR", msg + " " + java.util.Arrays.toString(args), null);
            }

            public boolean isInfoEnabled() {
                return INFO;
            }

            public boolean isDebugEnabled() {
                return false;
            }
        };
    }
}
