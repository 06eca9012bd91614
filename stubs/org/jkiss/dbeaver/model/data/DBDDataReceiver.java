/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;

public interface DBDDataReceiver {
    void fetchRow(DBCSession session, DBCResultSet resultSet) throws DBException;

    /**
     * Tells the receiver that rows of the result set follow.
     */
    static void startFetchWorkflow(DBDDataReceiver receiver, DBCSession session, DBCResultSet resultSet, long offset, long maxRows) throws DBException {
        receiver.fetchStart(session, resultSet, offset, maxRows);
    }

    default void fetchStart(DBCSession session, DBCResultSet resultSet, long offset, long maxRows) throws DBException {
    }
}
