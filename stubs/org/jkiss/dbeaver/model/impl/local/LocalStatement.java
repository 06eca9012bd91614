/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.impl.local;

import org.jkiss.dbeaver.model.exec.DBCSession;

/**
 * A statement that runs nowhere: the rows of a local result set come from the stream, not a query.
 */
public class LocalStatement implements AutoCloseable {
    public LocalStatement(DBCSession session, String query) {
    }

    @Override
    public void close() {
    }
}
