/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.tools.transfer.database;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.utils.Pair;

public final class DatabaseTransferUtils {
    private DatabaseTransferUtils() {
    }

    /**
     * The kind and type name of a text value: true or false is a boolean, a number is numeric,
     * an empty value (an empty element) tells nothing (unknown), anything else is text.
     */
    public static Pair<DBPDataKind, String> getDataType(String value) {
        if (value == null || value.isEmpty()) {
            return new Pair<>(DBPDataKind.UNKNOWN, null);
        }
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return new Pair<>(DBPDataKind.BOOLEAN, "boolean");
        }
        if (value.matches("[+-]?\\d+")) {
            return new Pair<>(DBPDataKind.NUMERIC, "integer");
        }
        if (value.matches("[+-]?(\\d+\\.\\d*|\\.\\d+)([eE][+-]?\\d+)?|[+-]?\\d+[eE][+-]?\\d+")) {
            return new Pair<>(DBPDataKind.NUMERIC, "numeric");
        }
        return new Pair<>(DBPDataKind.STRING, "varchar");
    }

    /**
     * The name in the target database's identifier case, quoted when asked to.
     */
    public static String getTransformedName(DBPDataSource dataSource, String name, boolean quote) {
        String transformed = DBUtils.transformIdentifierCase(dataSource, name);
        return quote ? DBUtils.getQuotedIdentifier(dataSource, transformed) : transformed;
    }

    public static void executeDDL(DBCSession session, DBEPersistAction[] actions) throws DBException {
        if (!(session instanceof JDBCSession jdbcSession)) {
            throw new DBException("DDL needs a JDBC session");
        }
        try (Statement statement = jdbcSession.getOriginal().createStatement()) {
            for (DBEPersistAction action : actions) {
                statement.execute(action.getScript());
            }
        } catch (SQLException e) {
            throw new DBException("Error executing DDL: " + e.getMessage(), e);
        }
    }

    /**
     * Collects the actions of the objects created in it, for one target execution context.
     */
    public static class TargetCommandContext implements DBECommandContext {
        private final List<DBEPersistAction> persistActions = new ArrayList<>();

        public TargetCommandContext(DBCExecutionContext executionContext) {
        }

        @Override
        public List<DBEPersistAction> getPersistActions() {
            return persistActions;
        }
    }
}
