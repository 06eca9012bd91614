/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.tools.transfer.stream;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSInstance;

/**
 * The data source of a stream import: its own single instance and execution context, which has
 * no catalogs or schemas (no context defaults) and opens sessions that hold no connection.
 */
public class StreamDataSource implements DBPDataSource, DBSInstance, DBCExecutionContext {
    @Override
    public DBSInstance getDefaultInstance() {
        return this;
    }

    @Override
    public DBCExecutionContext getDefaultContext(DBRProgressMonitor monitor, boolean meta) {
        return this;
    }

    @Override
    public DBPDataSource getDataSource() {
        return this;
    }

    @Override
    public DBCExecutionContextDefaults getContextDefaults() {
        return null;
    }

    @Override
    public DBCSession openSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String task) {
        return new DBCSession() {
            @Override
            public DBCExecutionContext getExecutionContext() {
                return StreamDataSource.this;
            }

            @Override
            public DBPDataSource getDataSource() {
                return StreamDataSource.this;
            }

            @Override
            public void close() {
            }
        };
    }
}
