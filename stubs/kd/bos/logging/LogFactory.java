package kd.bos.logging;

/** Stand-in for the host platform's log factory: lines on standard error, each {} filled in. */
public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            private void write(String level, String message, Object... args) {
                StringBuilder line = new StringBuilder(message);
                for (Object arg : args) {
                    int at = line.indexOf("{}");
                    if (at < 0) {
                        break;
                    }
                    line.replace(at, at + 2, String.valueOf(arg));
                }
                System.err.println(level + " " + owner.getSimpleName() + " - " + line);
            }
        };
    }
}
