/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.exec.jdbc;

import java.sql.Connection;

import org.jkiss.dbeaver.model.exec.DBCSession;

/**
 * A session over a JDBC connection.
 */
public interface JDBCSession extends DBCSession {
    Connection getOriginal();
}
