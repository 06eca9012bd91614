/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.DBPDataSource;

public interface DBCSession extends AutoCloseable {
    DBCExecutionContext getExecutionContext();

    DBPDataSource getDataSource();

    @Override
    void close();
}
