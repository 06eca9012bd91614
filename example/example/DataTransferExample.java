package example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.renritor.data.transfer.database.DatabaseMappingConstraint;
import com.renritor.data.transfer.database.DatabaseMappingConstraintAttribute;
import com.renritor.data.transfer.database.EEDatabaseConsumerSettings;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCSchema;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCTable;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableForeignKeyColumn;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingAttribute;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingContainer;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingObject;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingType;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseTransferUtils;

/**
 * Does the host's part for each job of the plug-in, from the command line. The first argument
 * names the command; README lists them.
 */
public final class DataTransferExample {
    private DataTransferExample() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: DataTransferExample COMMAND [ARGS...] (see README)");
            System.exit(2);
        }
        try {
            run(args[0], Arrays.copyOfRange(args, 1, args.length));
        } catch (DBException e) {
            Throwable cause = e.getCause();
            System.err.println("Error: " + e.getMessage() + (cause == null ? "" : " (caused by: " + cause + ")"));
            System.exit(1);
        }
    }

    private static void run(String command, String[] args) throws Exception {
        switch (command) {
            case "migrate-constraints" -> migrateConstraints(args);
            default -> {
                System.err.println("Unknown command: " + command);
                System.exit(2);
            }
        }
    }

    /**
     * migrate-constraints SCRIPT [migratePrimaryKeys=false] [migrateForeignKeys=false] [rename=SRC:DST ...]
     * [settings=FILE]: SCRIPT runs in schema SRC of an in-memory H2 database; each of its tables is
     * copied into schema DST without keys, then the keys are migrated.
     */
    private static void migrateConstraints(String[] args) throws Exception {
        if (args.length == 0) {
            throw new IllegalArgumentException("Usage: migrate-constraints SCRIPT [migratePrimaryKeys=false] [migrateForeignKeys=false] [rename=SRC:DST ...] [settings=FILE]");
        }
        DBRProgressMonitor monitor = new VoidProgressMonitor();
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE SCHEMA SRC");
                statement.execute("SET SCHEMA SRC");
                statement.execute(Files.readString(Path.of(args[0])));
                statement.execute("CREATE SCHEMA DST");
            }
            JDBCDataSource dataSource = new JDBCDataSource(connection);
            JDBCSchema sourceSchema = new JDBCSchema(dataSource, "SRC");
            JDBCSchema targetSchema = new JDBCSchema(dataSource, "DST");
            Map<String, Object> flags = new LinkedHashMap<>();
            Map<String, String> renames = new HashMap<>();
            Map<String, Object> savedSettings = null;
            for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
                String[] pair = arg.split("=", 2);
                switch (pair[0]) {
                    case "migratePrimaryKeys", "migrateForeignKeys" -> flags.put(pair[0], Boolean.parseBoolean(pair[1]));
                    case "rename" -> renames.put(DatabaseTransferUtils.getTransformedName(dataSource, pair[1].split(":")[0], false), pair[1].split(":")[1]);
                    case "settings" -> savedSettings = JSONUtils.GSON.fromJson(Files.readString(Path.of(pair[1])), JSONUtils.MAP_TYPE_TOKEN);
                    default -> throw new IllegalArgumentException("Unknown argument: " + arg);
                }
            }
            System.out.println("Source keys:");
            printKeys(monitor, sourceSchema);

            EEDatabaseConsumerSettings settings = new EEDatabaseConsumerSettings();
            settings.setContainer(targetSchema);
            for (JDBCTable table : sourceSchema.getTables()) {
                String targetName = DatabaseTransferUtils.getTransformedName(dataSource, renames.getOrDefault(table.getName(), table.getName()), false);
                settings.getDataMappings().put(table, new DatabaseMappingContainer(settings, table, targetName, DatabaseMappingType.create));
            }
            if (savedSettings != null) {
                settings.loadSettings(null, null, savedSettings);
            }
            flags.putIfAbsent("migratePrimaryKeys", settings.isMigratePrimaryKeys());
            flags.putIfAbsent("migrateForeignKeys", settings.isMigrateForeignKeys());
            settings.loadSettings(null, null, Map.of("constraintMigration", flags));
            for (DatabaseMappingContainer mapping : settings.getDataMappings().values()) {
                if (savedSettings != null) {
                    Map<String, Object> tables = JSONUtils.getObject(savedSettings, "tables");
                    settings.loadContainerExtraSettings(mapping, JSONUtils.getObject(tables, mapping.getSource().getName()));
                }
            }

            System.out.println("\nConstraint mappings:");
            for (DatabaseMappingContainer mapping : settings.getDataMappings().values()) {
                System.out.println("  " + mapping.getSource().getName() + " -> " + mapping.getTargetName());
                for (DatabaseMappingObject object : settings.getExtraMappingObjects(monitor, mapping)) {
                    DatabaseMappingConstraint constraint = (DatabaseMappingConstraint) object;
                    List<String> columns = new ArrayList<>();
                    for (DatabaseMappingConstraintAttribute attribute : constraint.getAttributeMappings()) {
                        columns.add(attribute.getSourceAttribute().getName() + ":" + attribute.getTargetAttributeMapping().getTargetName());
                    }
                    System.out.println("    " + constraint.getConstraintType().getId() + " " + constraint.getSource().getName() + " " + columns
                        + " -> " + constraint.getMappingType() + " " + constraint.getTargetName());
                }
            }

            try (Statement statement = connection.createStatement(); DBCSession session = dataSource.openSession(monitor, DBCExecutionPurpose.UTIL, "Create target tables")) {
                System.out.println("\nPrimary key DDL:");
                for (DatabaseMappingContainer mapping : settings.getDataMappings().values()) {
                    String target = DBUtils.getFullyQualifiedName(dataSource, targetSchema.getName(), mapping.getTargetName());
                    List<String> columns = new ArrayList<>();
                    for (DatabaseMappingAttribute attribute : mapping.getAttributeMappings(monitor)) {
                        columns.add(DBUtils.getQuotedIdentifier(dataSource, attribute.getSource().getName()) + " AS " + DBUtils.getQuotedIdentifier(dataSource, attribute.getTargetName()));
                    }
                    statement.execute("CREATE TABLE " + target + " AS SELECT " + String.join(", ", columns) + " FROM "
                        + DBUtils.getObjectFullName(mapping.getSource(), DBPEvaluationContext.DDL));
                    for (DatabaseMappingAttribute attribute : mapping.getAttributeMappings(monitor)) {
                        if (((JDBCTable.Column) attribute.getSource()).isRequired()) {
                            statement.execute("ALTER TABLE " + target + " ALTER COLUMN " + DBUtils.getQuotedIdentifier(dataSource, attribute.getTargetName()) + " SET NOT NULL");
                        }
                    }
                    DBEPersistAction[] actions = settings.generateExtraTargetTableDDL(monitor, dataSource, targetSchema, mapping);
                    System.out.print(SQLUtils.generateScript(dataSource, actions, false));
                    DatabaseTransferUtils.executeDDL(session, actions);
                }
            }
            System.out.println("\nForeign key preview:");
            System.out.print(SQLUtils.generateScript(dataSource, settings.generatePostTransferDDL(monitor, dataSource, null), false));
            System.out.println("\nForeign keys created: " + settings.executePostTransferActions(monitor, targetSchema));
            System.out.println("\nTarget keys:");
            printKeys(monitor, targetSchema);

            Map<String, Object> saved = new LinkedHashMap<>();
            settings.saveSettings(saved);
            Map<String, Object> tables = new LinkedHashMap<>();
            for (DatabaseMappingContainer mapping : settings.getDataMappings().values()) {
                Map<String, Object> tableSettings = new LinkedHashMap<>();
                settings.saveContainerExtraSettings(mapping, tableSettings);
                tables.put(mapping.getSource().getName(), tableSettings);
            }
            saved.put("tables", tables);
            System.out.println("\nSettings:");
            System.out.println(JSONUtils.PRETTY_GSON.toJson(saved));
        }
    }

    private static void printKeys(DBRProgressMonitor monitor, JDBCSchema schema) throws DBException {
        for (JDBCTable table : schema.getTables()) {
            List<DBSEntityReferrer> keys = new ArrayList<>(table.getConstraints(monitor));
            keys.addAll(table.getAssociations(monitor));
            for (DBSEntityReferrer key : keys) {
                List<String> columns = new ArrayList<>();
                List<String> referenced = new ArrayList<>();
                for (DBSEntityAttributeRef ref : key.getAttributeReferences(monitor)) {
                    columns.add(ref.getAttribute().getName());
                    if (ref instanceof DBSTableForeignKeyColumn fkColumn) {
                        referenced.add(fkColumn.getReferencedColumn().getName());
                    }
                }
                String line = "  " + table.getName() + " " + key.getConstraintType().getId() + " " + key.getName() + " " + columns;
                if (key instanceof JDBCTable.ForeignKey fk) {
                    line += " -> " + fk.getAssociatedEntity().getName() + " " + referenced + " ON DELETE " + fk.getDeleteRule().getClause()
                        + " ON UPDATE " + fk.getUpdateRule().getClause();
                }
                System.out.println(line);
            }
        }
    }
}
