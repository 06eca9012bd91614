/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.runtime;

import org.jkiss.dbeaver.DBException;

public class DBInterruptedException extends DBException {
    public DBInterruptedException(String message) {
        super(message);
    }

    public DBInterruptedException(String message, Throwable cause) {
        super(message, cause);
    }
}
