/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.impl.local;

import org.jkiss.dbeaver.model.exec.DBCSession;

/**
 * A statement that runs nowhere: it only names the query that a local result set stands for.
 */
public class LocalStatement implements AutoCloseable {
    private final DBCSession session;
    private final String query;

    public LocalStatement(DBCSession session, String query) {
        this.session = session;
        this.query = query;
    }

    @Override
    public void close() {
    }
}
