/* Stand-in for the host's JDBC schema: its tables read from the live JDBC metadata on each call. */
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;

public class JDBCSchema implements DBSSchema {
    private final JDBCDataSource dataSource;
    private final String name;

    public JDBCSchema(JDBCDataSource dataSource, String name) {
        this.dataSource = dataSource;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DBSObject getParentObject() {
        return null;
    }

    @Override
    public JDBCDataSource getDataSource() {
        return dataSource;
    }

    public List<JDBCTable> getTables() throws DBException {
        List<JDBCTable> tables = new ArrayList<>();
        try (ResultSet rs = dataSource.getConnection().getMetaData().getTables(null, name, null, null)) {
            while (rs.next()) {
                if (name.equals(rs.getString("TABLE_SCHEM"))) {
                    tables.add(new JDBCTable(this, rs.getString("TABLE_NAME")));
                }
            }
        } catch (SQLException e) {
            throw new DBException("Can't read the tables of " + name + ": " + e.getMessage(), e);
        }
        return tables;
    }

    /**
     * The table of exactly this name, or null.
     */
    @Override
    public JDBCTable getChild(DBRProgressMonitor monitor, String childName) throws DBException {
        // The monitor is ignored here, so this search cannot be cancelled and reports no progress.
        for (JDBCTable table : getTables()) {
            if (table.getName().equals(childName)) {
                return table;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JDBCSchema schema && schema.dataSource == dataSource && schema.name.equals(name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataSource, name);
    }
}
