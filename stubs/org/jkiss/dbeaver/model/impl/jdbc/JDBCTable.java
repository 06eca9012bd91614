/* Stand-in for the host's JDBC table: columns and primary, unique and foreign keys read from the live JDBC metadata on each call. */
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.impl.struct.AbstractTableConstraint;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraintType;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.rdb.DBSForeignKeyModifyRule;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableForeignKey;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableForeignKeyColumn;

/**
 * Tables, columns and keys are equal by owner and name, so objects read at different times match.
 */
public class JDBCTable implements DBSEntity, DBSDataManipulator {
    private static final String KEYS_SQL = "SELECT tc.CONSTRAINT_NAME, tc.CONSTRAINT_TYPE, k.COLUMN_NAME"
        + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k"
        + " ON k.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = tc.CONSTRAINT_NAME"
        + " WHERE tc.TABLE_SCHEMA = ? AND tc.TABLE_NAME = ? AND tc.CONSTRAINT_TYPE IN ('PRIMARY KEY', 'UNIQUE')"
        + " ORDER BY tc.CONSTRAINT_TYPE, tc.CONSTRAINT_NAME, k.ORDINAL_POSITION";

    private final JDBCSchema schema;
    private final String name;

    public JDBCTable(JDBCSchema schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public JDBCSchema getParentObject() {
        return schema;
    }

    @Override
    public JDBCDataSource getDataSource() {
        return schema.getDataSource();
    }

    private DatabaseMetaData metaData() throws SQLException {
        return getDataSource().getConnection().getMetaData();
    }

    private DBException error(SQLException e) {
        return new DBException("Can't read the metadata of " + schema.getName() + "." + name + ": " + e.getMessage(), e);
    }

    @Override
    public List<Column> getAttributes(DBRProgressMonitor monitor) throws DBException {
        List<Column> columns = new ArrayList<>();
        // This stub ignores the monitor, as do the other reads here, so none of them can be
        // cancelled or report progress.
        try (ResultSet rs = metaData().getColumns(null, schema.getName(), name, null)) {
            while (rs.next()) {
                if (schema.getName().equals(rs.getString("TABLE_SCHEM")) && name.equals(rs.getString("TABLE_NAME"))) {
                    columns.add(new Column(this, rs.getString("COLUMN_NAME"), rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls));
                }
            }
        } catch (SQLException e) {
            throw error(e);
        }
        return columns;
    }

    @Override
    public Column getAttribute(DBRProgressMonitor monitor, String attributeName) throws DBException {
        for (Column column : getAttributes(monitor)) {
            if (column.getName().equals(attributeName)) {
                return column;
            }
        }
        return null;
    }

    /**
     * The primary key, then the unique keys by name.
     */
    @Override
    public List<Key> getConstraints(DBRProgressMonitor monitor) throws DBException {
        Map<String, Key> keys = new LinkedHashMap<>();
        try (PreparedStatement statement = getDataSource().getConnection().prepareStatement(KEYS_SQL)) {
            statement.setString(1, schema.getName());
            statement.setString(2, name);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    DBSEntityConstraintType type = "PRIMARY KEY".equals(rs.getString(2)) ? DBSEntityConstraintType.PRIMARY_KEY : DBSEntityConstraintType.UNIQUE_KEY;
                    Key key = keys.computeIfAbsent(rs.getString(1), keyName -> new Key(this, keyName, type));
                    key.columns.add(new KeyColumn(getAttribute(monitor, rs.getString(3))));
                }
            }
        } catch (SQLException e) {
            throw error(e);
        }
        return new ArrayList<>(keys.values());
    }

    /**
     * The foreign keys, each with its rules and the key it references.
     */
    @Override
    public List<ForeignKey> getAssociations(DBRProgressMonitor monitor) throws DBException {
        List<String[]> rows = new ArrayList<>();
        try (ResultSet rs = metaData().getImportedKeys(null, schema.getName(), name)) {
            while (rs.next()) {
                rows.add(new String[]{rs.getString("FK_NAME"), rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_SCHEM"),
                    rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME"), rs.getString("PK_NAME"),
                    rs.getString("DELETE_RULE"), rs.getString("UPDATE_RULE")});
            }
        } catch (SQLException e) {
            throw error(e);
        }
        Map<String, ForeignKey> keys = new LinkedHashMap<>();
        for (String[] row : rows) {
            ForeignKey key = keys.get(row[0]);
            if (key == null) {
                // This stub builds a fresh referenced table for each key instead of handing back
                // an existing table object. Equality by schema and name lets it still match one
                // read elsewhere.
                JDBCTable referencedTable = new JDBCTable(new JDBCSchema(getDataSource(), row[2]), row[3]);
                Key referencedKey = null;
                for (Key candidate : referencedTable.getConstraints(monitor)) {
                    if (candidate.getName().equals(row[5])) {
                        referencedKey = candidate;
                    }
                }
                key = new ForeignKey(this, row[0], referencedTable, referencedKey, rule(row[6]), rule(row[7]));
                keys.put(row[0], key);
            }
            key.columns.add(new ForeignKeyColumn(getAttribute(monitor, row[1]), key.referencedTable.getAttribute(monitor, row[4])));
        }
        return new ArrayList<>(keys.values());
    }

    private static DBSForeignKeyModifyRule rule(String rule) {
        return switch (Integer.parseInt(rule)) {
            case DatabaseMetaData.importedKeyCascade -> DBSForeignKeyModifyRule.CASCADE;
            case DatabaseMetaData.importedKeyRestrict -> DBSForeignKeyModifyRule.RESTRICT;
            case DatabaseMetaData.importedKeySetNull -> DBSForeignKeyModifyRule.SET_NULL;
            case DatabaseMetaData.importedKeySetDefault -> DBSForeignKeyModifyRule.SET_DEFAULT;
            default -> DBSForeignKeyModifyRule.NO_ACTION;
        };
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JDBCTable table && table.schema.equals(schema) && table.name.equals(name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema, name);
    }

    public static class Column implements DBSEntityAttribute {
        private final JDBCTable table;
        private final String name;
        private final boolean required;

        Column(JDBCTable table, String name, boolean required) {
            this.table = table;
            this.name = name;
            this.required = required;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public JDBCTable getParentObject() {
            return table;
        }

        @Override
        public JDBCDataSource getDataSource() {
            return table.getDataSource();
        }

        /**
         * NOT NULL.
         */
        public boolean isRequired() {
            return required;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Column column && column.table.equals(table) && column.name.equals(name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(table, name);
        }
    }

    public static class Key extends AbstractTableConstraint<JDBCTable> implements DBSEntityReferrer {
        final List<DBSEntityAttributeRef> columns = new ArrayList<>();

        Key(JDBCTable table, String name, DBSEntityConstraintType type) {
            super(table, name, type);
        }

        @Override
        public List<DBSEntityAttributeRef> getAttributeReferences(DBRProgressMonitor monitor) {
            return columns;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.getClass() == getClass() && key.getParentObject().equals(getParentObject())
                && key.getName().equals(getName());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getParentObject(), getName());
        }
    }

    public static class ForeignKey extends Key implements DBSTableForeignKey {
        private final JDBCTable referencedTable;
        private final Key referencedKey;
        private final DBSForeignKeyModifyRule deleteRule;
        private final DBSForeignKeyModifyRule updateRule;

        ForeignKey(JDBCTable table, String name, JDBCTable referencedTable, Key referencedKey,
                   DBSForeignKeyModifyRule deleteRule, DBSForeignKeyModifyRule updateRule) {
            super(table, name, DBSEntityConstraintType.FOREIGN_KEY);
            this.referencedTable = referencedTable;
            this.referencedKey = referencedKey;
            this.deleteRule = deleteRule;
            this.updateRule = updateRule;
        }

        @Override
        public Key getReferencedConstraint() {
            return referencedKey;
        }

        @Override
        public JDBCTable getAssociatedEntity() {
            return referencedTable;
        }

        @Override
        public DBSForeignKeyModifyRule getDeleteRule() {
            return deleteRule;
        }

        @Override
        public DBSForeignKeyModifyRule getUpdateRule() {
            return updateRule;
        }
    }

    record KeyColumn(Column column) implements DBSEntityAttributeRef {
        @Override
        public Column getAttribute() {
            return column;
        }
    }

    record ForeignKeyColumn(Column column, Column referencedColumn) implements DBSTableForeignKeyColumn {
        @Override
        public Column getAttribute() {
            return column;
        }

        @Override
        public Column getReferencedColumn() {
            return referencedColumn;
        }
    }
}
