/* Stand-in for the host's JDBC data source: one java.sql.Connection, quoting and identifier case as its database reports them. */
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSInstance;

/**
 * The data source is also its only instance and execution context; its sessions share the
 * connection, which stays open until the caller closes it.
 */
public class JDBCDataSource implements DBPDataSource, DBSInstance, DBCExecutionContext {
    private final Connection connection;
    private final String quote;
    private final boolean upperCase;

    public JDBCDataSource(Connection connection) throws SQLException {
        this.connection = connection;
        DatabaseMetaData metaData = connection.getMetaData();
        this.quote = metaData.getIdentifierQuoteString();
        this.upperCase = metaData.storesUpperCaseIdentifiers();
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public String getIdentifierQuoteString() {
        return quote;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() {
        return upperCase;
    }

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

    /**
     * No catalog or schema switching: DDL names its schema.
     */
    @Override
    public DBCExecutionContextDefaults getContextDefaults() {
        return null;
    }

    @Override
    public JDBCSession openSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String task) {
        return new JDBCSession() {
            @Override
            public Connection getOriginal() {
                return connection;
            }

            @Override
            public DBCExecutionContext getExecutionContext() {
                return JDBCDataSource.this;
            }

            @Override
            public DBPDataSource getDataSource() {
                return JDBCDataSource.this;
            }

            @Override
            public void close() {
            }
        };
    }
}
