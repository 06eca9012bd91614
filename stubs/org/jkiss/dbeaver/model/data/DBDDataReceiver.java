/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;

public interface DBDDataReceiver extends AutoCloseable {
    void fetchRow(DBCSession session, DBCResultSet resultSet) throws DBException;

    /**
     * Tells the receiver that rows of the result set follow. Closing the returned handle ends the
     * fetch and closes the receiver.
     */
    static FetchWorkflow startFetchWorkflow(DBDDataReceiver receiver, DBCSession session, DBCResultSet resultSet, long offset, long maxRows) throws DBException {
        receiver.fetchStart(session, resultSet, offset, maxRows);
        return () -> {
            try {
                receiver.fetchEnd(session, resultSet);
            } finally {
                receiver.close();
            }
        };
    }

    default void fetchStart(DBCSession session, DBCResultSet resultSet, long offset, long maxRows) throws DBException {
    }

    default void fetchEnd(DBCSession session, DBCResultSet resultSet) throws DBException {
    }

    @Override
    default void close() {
    }

    interface FetchWorkflow extends AutoCloseable {
        @Override
        void close() throws DBException;
    }
}
