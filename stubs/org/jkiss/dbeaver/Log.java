/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver;

/**
 * Writes to standard error: errors always, debug messages when the system property log.debug is true.
 */
public class Log {
    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }

    public void error(Object message) {
        write("ERROR", message, null);
    }

    public void error(Object message, Throwable error) {
        write("ERROR", message, error);
    }

    public void debug(Object message) {
        debug(message, null);
    }

    public void debug(Object message, Throwable error) {
        if (Boolean.getBoolean("log.debug")) {
            write("DEBUG", message, error);
        }
    }

    private void write(String level, Object message, Throwable error) {
        System.err.println("[" + level + "] " + name + ": " + message + (error == null ? "" : " (" + error + ")"));
    }
}
