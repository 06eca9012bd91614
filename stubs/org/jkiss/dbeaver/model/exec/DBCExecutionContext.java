/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBCExecutionContext {
    DBPDataSource getDataSource();

    DBCExecutionContextDefaults getContextDefaults();

    DBCSession openSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String task);
}
