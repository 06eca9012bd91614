/*
 * Tests the constraint migration settings of the database transfer consumer against in-memory H2.
 * Each test gets a fresh database with source schema SRC built from SCRIPT and an empty target
 * schema DST. Helpers build create mappings per source table and read back the constraint mappings
 * the settings derive for a table. They also copy tables into DST with the generated primary key
 * DDL and list the keys H2 reports. The tests cover how the migration flags load and save, how
 * each constraint's mapping type is chosen, the primary and foreign key DDL produced, and what
 * ends up created in the live target.
 */
package com.renritor.data.transfer.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingContainer;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingType;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseTransferUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EEDatabaseConsumerSettingsTest {
    /**
     * The script gives a plain primary key, a named key referenced by a cascading foreign key, a
     * two-column key with a foreign key that has no delete rule, and a self-reference. H2 stores
     * these unquoted names in upper case, which is why the tests use upper-case names.
     */
    private static final String SCRIPT = """
        CREATE TABLE customers (id INT PRIMARY KEY, name VARCHAR(20));
        CREATE TABLE orders (id INT NOT NULL, customer_id INT, CONSTRAINT pk_orders PRIMARY KEY (id),
            CONSTRAINT fk_orders_customer FOREIGN KEY (customer_id) REFERENCES customers (id) ON DELETE CASCADE);
        CREATE TABLE order_items (order_id INT, line_no INT, CONSTRAINT pk_items PRIMARY KEY (order_id, line_no),
            CONSTRAINT fk_items_order FOREIGN KEY (order_id) REFERENCES orders (id));
        CREATE TABLE employees (id INT PRIMARY KEY, manager_id INT, CONSTRAINT fk_manager FOREIGN KEY (manager_id) REFERENCES employees (id));
        INSERT INTO customers VALUES (1, 'Ann');
        INSERT INTO orders VALUES (10, 1);
        INSERT INTO order_items VALUES (10, 1), (10, 2);
        INSERT INTO employees VALUES (1, NULL), (2, 1);
        """;

    private final DBRProgressMonitor monitor = new VoidProgressMonitor();
    private Connection connection;
    private JDBCDataSource dataSource;
    private JDBCSchema source;
    private JDBCSchema target;

    @BeforeEach
    void setUp() throws Exception {
        // An unnamed in-memory H2 database belongs to this connection alone and disappears when it
        // closes, so each test starts empty.
        connection = DriverManager.getConnection("jdbc:h2:mem:");
        // SET SCHEMA SRC makes the script's unqualified tables land in SRC; DST is created
        // afterwards, so it has no tables.
        sql("CREATE SCHEMA SRC; SET SCHEMA SRC; " + SCRIPT + " CREATE SCHEMA DST");
        // The data source and both schemas share this one connection, so tables and constraints
        // changed through sql() are what the settings read.
        dataSource = new JDBCDataSource(connection);
        source = new JDBCSchema(dataSource, "SRC");
        target = new JDBCSchema(dataSource, "DST");
    }

    @AfterEach
    void tearDown() throws Exception {
        // Closing the only connection discards the in-memory database.
        connection.close();
    }

    private void sql(String script) throws Exception {
        try (Statement statement = connection.createStatement()) {
            statement.execute(script);
        }
    }

    /**
     * One create mapping per table, "TABLE" or "TABLE:TARGET".
     */
    private EEDatabaseConsumerSettings settings(String... tables) throws Exception {
        EEDatabaseConsumerSettings settings = new EEDatabaseConsumerSettings();
        settings.setContainer(target);
        for (String table : tables) {
            // Appending the name again means names[1] is always present: "ORDERS" gives [ORDERS,
            // ORDERS], and "ORDERS:ORDERS_ARCHIVE" gives ORDERS as source and ORDERS_ARCHIVE as
            // target.
            String[] names = (table + ":" + table).split(":");
            // Mappings are keyed by source table, and the create type marks each target table as
            // new.
            settings.getDataMappings().put(source.getChild(monitor, names[0]),
                new DatabaseMappingContainer(settings, source.getChild(monitor, names[0]), names[1], DatabaseMappingType.create));
        }
        return settings;
    }

    private static DatabaseMappingContainer mapping(EEDatabaseConsumerSettings settings, String table) {
        // Matches on the source table name exactly; orElseThrow fails the test when no mapping has
        // that source.
        return settings.getDataMappings().values().stream().filter(m -> m.getSource().getName().equals(table)).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private List<DatabaseMappingConstraint> constraints(EEDatabaseConsumerSettings settings, String table) throws Exception {
        // Tests compare the returned list by identity, since refreshing is expected to hand back
        // the same list object.
        return (List<DatabaseMappingConstraint>) settings.getExtraMappingObjects(monitor, mapping(settings, table));
    }

    private static String describe(List<DatabaseMappingConstraint> constraints) {
        List<String> result = new ArrayList<>();
        for (DatabaseMappingConstraint constraint : constraints) {
            List<String> columns = new ArrayList<>();
            for (DatabaseMappingConstraintAttribute attribute : constraint.getAttributeMappings()) {
                columns.add(attribute.getSourceAttribute().getName() + ":" + attribute.getTargetAttributeMapping().getTargetName());
            }
            // Example entry: "PK_ITEMS[ORDER_ID:ORDER_ID, LINE_NO:LINE_NO] create PK_ITEMS",
            // meaning source name, source:target column pairs, mapping type, then target name;
            // entries are joined with "; ".
            result.add(constraint.getSource().getName() + columns + " " + constraint.getMappingType() + " " + constraint.getTargetName());
        }
        return String.join("; ", result);
    }

    /**
     * Copies each source table into DST without keys, as the transfer does, then runs the primary
     * key DDL; returns that DDL.
     */
    private String copyTables(EEDatabaseConsumerSettings settings) throws Exception {
        StringBuilder script = new StringBuilder();
        try (DBCSession session = dataSource.openSession(monitor, DBCExecutionPurpose.UTIL, "copy")) {
            // The expected scripts list tables in the order their mappings were added.
            for (DatabaseMappingContainer mapping : settings.getDataMappings().values()) {
                String table = "DST." + mapping.getTargetName();
                // CREATE TABLE AS SELECT copies columns and rows but no keys, which leaves the key
                // DDL to the settings.
                sql("CREATE TABLE " + table + " AS SELECT * FROM SRC." + mapping.getSource().getName());
                for (JDBCTable.Column column : ((JDBCTable) mapping.getSource()).getAttributes(monitor)) {
                    // Primary key columns must be non-null, so required source columns get NOT
                    // NULL before the key DDL runs.
                    if (column.isRequired()) {
                        sql("ALTER TABLE " + table + " ALTER COLUMN " + column.getName() + " SET NOT NULL");
                    }
                }
                // The same actions are rendered into the returned script and executed, so the text
                // returned is what ran against DST.
                var actions = settings.generateExtraTargetTableDDL(monitor, dataSource, target, mapping);
                script.append(SQLUtils.generateScript(dataSource, actions, false));
                DatabaseTransferUtils.executeDDL(session, actions);
            }
        }
        return script.toString();
    }

    /**
     * The keys of a schema as read back from H2, one line each.
     */
    private String keys(JDBCSchema schema) throws Exception {
        List<String> lines = new ArrayList<>();
        for (JDBCTable table : schema.getTables()) {
            // Primary keys come before foreign keys for each table, which gives lines such as
            // "ORDERS FK_ORDERS_CUSTOMER[CUSTOMER_ID] -> CUSTOMERS CASCADE".
            List<DBSEntityReferrer> keys = new ArrayList<>(table.getConstraints(monitor));
            keys.addAll(table.getAssociations(monitor));
            for (DBSEntityReferrer key : keys) {
                String line = table.getName() + " " + key.getName() + key.getAttributeReferences(monitor).stream().map(DBSEntityAttributeRef::getAttribute).map(a -> a.getName()).toList();
                if (key instanceof JDBCTable.ForeignKey fk) {
                    line += " -> " + fk.getAssociatedEntity().getName() + " " + fk.getDeleteRule();
                }
                lines.add(line);
            }
        }
        return String.join("\n", lines);
    }

    @Test
    void flagsLoadFromConstraintMigrationAndSaveThere() {
        EEDatabaseConsumerSettings settings = new EEDatabaseConsumerSettings();
        // A flag missing from the section defaults to true, as migrateForeignKeys shows.
        settings.loadSettings(null, null, Map.of("constraintMigration", Map.of("migratePrimaryKeys", false)));
        assertFalse(settings.isMigratePrimaryKeys());
        assertTrue(settings.isMigrateForeignKeys());
        Map<String, Object> saved = new LinkedHashMap<>(Map.of("extraSettings", Map.of("migrateForeignKeys", false)));
        // Both flags are written under "constraintMigration", and the existing "extraSettings"
        // entry is left exactly as it was.
        settings.saveSettings(saved);
        assertEquals(Map.of("migratePrimaryKeys", false, "migrateForeignKeys", true), saved.get("constraintMigration"));
        assertEquals(Map.of("migrateForeignKeys", false), saved.get("extraSettings"));
    }

    @Test
    void legacySectionReadOnlyWhenCurrentAbsentOrEmpty() {
        EEDatabaseConsumerSettings settings = new EEDatabaseConsumerSettings();
        // With "constraintMigration" absent, the flags are read from "extraSettings".
        settings.loadSettings(null, null, Map.of("extraSettings", Map.of("migrateForeignKeys", false)));
        assertFalse(settings.isMigrateForeignKeys());
        // An empty current section also falls back to the legacy one, where the string "false"
        // counts as false. Foreign keys reset to true here, so each load starts from defaults
        // rather than keeping the previous load's flags.
        settings.loadSettings(null, null, Map.of("constraintMigration", Map.of(), "extraSettings", Map.of("migratePrimaryKeys", "false")));
        assertFalse(settings.isMigratePrimaryKeys());
        assertTrue(settings.isMigrateForeignKeys());
        // A non-empty current section wins outright: the legacy values are ignored even for
        // migrateForeignKeys, which the current section does not set.
        settings.loadSettings(null, null, Map.of("constraintMigration", Map.of("migratePrimaryKeys", true),
            "extraSettings", Map.of("migratePrimaryKeys", false, "migrateForeignKeys", false)));
        assertTrue(settings.isMigratePrimaryKeys());
        assertTrue(settings.isMigrateForeignKeys());
    }

    @Test
    void constraintMappingsPerTableAndTheirSettingsPerTable() throws Exception {
        EEDatabaseConsumerSettings settings = settings("CUSTOMERS", "ORDERS", "ORDER_ITEMS");
        List<DatabaseMappingConstraint> items = constraints(settings, "ORDER_ITEMS");
        assertEquals("PK_ITEMS[ORDER_ID:ORDER_ID, LINE_NO:LINE_NO] create PK_ITEMS; FK_ITEMS_ORDER[ORDER_ID:ORDER_ID] create FK_ITEMS_ORDER", describe(items));
        // Index 1 holds the foreign key because each table lists its primary key first.
        DatabaseMappingConstraint foreignKey = items.get(1);
        assertEquals("ID", foreignKey.getAttributeMappings().get(0).getReferencedSourceAttribute().getName());
        // These keys are the per-constraint settings; the same three come back from
        // saveContainerExtraSettings.
        foreignKey.loadSettings(Map.of("targetName", "FK_MINE", "mappingType", "skip", "referencedTargetName", "CUSTOMERS"));
        // Refreshing keeps the list and the elements with what was loaded into them.
        assertSame(items, constraints(settings, "ORDER_ITEMS"));
        assertSame(foreignKey, items.get(1));
        Map<String, Object> saved = new LinkedHashMap<>();
        // Per-table settings are stored under "constraints", keyed by the source constraint name.
        settings.saveContainerExtraSettings(mapping(settings, "ORDER_ITEMS"), saved);
        assertEquals(Map.of("targetName", "FK_MINE", "mappingType", "skip", "referencedTargetName", "CUSTOMERS"),
            ((Map<?, ?>) saved.get("constraints")).get("FK_ITEMS_ORDER"));

        EEDatabaseConsumerSettings reloaded = settings("CUSTOMERS", "ORDERS", "ORDER_ITEMS");
        // Loading into fresh settings before the constraints are first read still reaches them
        // once they are built.
        reloaded.loadContainerExtraSettings(mapping(reloaded, "ORDER_ITEMS"), saved);
        DatabaseMappingConstraint loaded = constraints(reloaded, "ORDER_ITEMS").get(1);
        assertEquals("FK_MINE skip CUSTOMERS", loaded.getTargetName() + " " + loaded.getMappingType() + " " + loaded.getReferencedTargetName());

        // A vanished source key is dropped on refresh; the one still there is the same element.
        DatabaseMappingConstraint primaryKey = items.get(0);
        // The source change is seen without rebuilding the settings.
        sql("ALTER TABLE SRC.ORDER_ITEMS DROP CONSTRAINT FK_ITEMS_ORDER");
        assertEquals(List.of(primaryKey), constraints(settings, "ORDER_ITEMS"));
        assertSame(primaryKey, items.get(0));
    }

    @Test
    void newMappingTypeIsSkipOrExisting() throws Exception {
        EEDatabaseConsumerSettings settings = settings("CUSTOMERS", "ORDERS");
        // A skipped table mapping gives every one of its constraints the skip type.
        settings.getDataMappings().put(source.getChild(monitor, "ORDER_ITEMS"),
            new DatabaseMappingContainer(settings, source.getChild(monitor, "ORDER_ITEMS"), "ORDER_ITEMS", DatabaseMappingType.skip));
        assertEquals("PK_ITEMS[ORDER_ID:ORDER_ID, LINE_NO:LINE_NO] skip PK_ITEMS; FK_ITEMS_ORDER[ORDER_ID:ORDER_ID] skip FK_ITEMS_ORDER",
            describe(constraints(settings, "ORDER_ITEMS")));

        DatabaseMappingContainer orders = mapping(settings, "ORDERS");
        // Index 1 of ORDERS is CUSTOMER_ID; skipping that column skips the foreign key built on
        // it, while the key on ID stays create.
        orders.getAttributeMappings(monitor).get(1).setMappingType(DatabaseMappingType.skip);
        assertEquals("PK_ORDERS[ID:ID] create PK_ORDERS; FK_ORDERS_CUSTOMER[CUSTOMER_ID:CUSTOMER_ID] skip FK_ORDERS_CUSTOMER",
            describe(constraints(settings, "ORDERS")));

        // The referenced key is made only by primary key migration.
        EEDatabaseConsumerSettings noPrimaryKeys = settings("CUSTOMERS", "ORDERS");
        noPrimaryKeys.setMigratePrimaryKeys(false);
        // Index 1 is the foreign key to CUSTOMERS, and with primary keys off nothing would create
        // the CUSTOMERS key it references.
        assertEquals(DatabaseMappingType.skip, constraints(noPrimaryKeys, "ORDERS").get(1).getMappingType());

        // The target already has the key, its columns in another order.
        sql("CREATE TABLE DST.ORDER_ITEMS (ORDER_ID INT NOT NULL, LINE_NO INT NOT NULL, PRIMARY KEY (LINE_NO, ORDER_ID))");
        // With no table names, the settings have only the target container.
        EEDatabaseConsumerSettings existing = settings();
        JDBCTable items = source.getChild(monitor, "ORDER_ITEMS");
        existing.getDataMappings().put(items, new DatabaseMappingContainer(existing, items, "ORDER_ITEMS", DatabaseMappingType.existing));
        // The target key lists the same columns as PK_ITEMS in a different order and is still
        // matched, so the key mapping becomes existing.
        assertEquals(DatabaseMappingType.existing, constraints(existing, "ORDER_ITEMS").get(0).getMappingType());
    }

    @Test
    void primaryKeyDDLForNewTargetTables() throws Exception {
        EEDatabaseConsumerSettings settings = settings("ORDERS", "ORDER_ITEMS");
        // The identifiers come out quoted and schema-qualified, with one statement per table and
        // composite key columns in source order.
        assertEquals("""
            ALTER TABLE "DST"."ORDERS" ADD CONSTRAINT "PK_ORDERS" PRIMARY KEY ("ID");
            ALTER TABLE "DST"."ORDER_ITEMS" ADD CONSTRAINT "PK_ITEMS" PRIMARY KEY ("ORDER_ID","LINE_NO");
            """, copyTables(settings));
        assertEquals("ORDERS PK_ORDERS[ID]\nORDER_ITEMS PK_ITEMS[ORDER_ID, LINE_NO]", keys(target));

        settings.setMigratePrimaryKeys(false);
        // With primary key migration off, no table-level DDL is generated at all.
        assertEquals(0, settings.generateExtraTargetTableDDL(monitor, dataSource, target, mapping(settings, "ORDERS")).length);
    }

    @Test
    void foreignKeyPreview() throws Exception {
        EEDatabaseConsumerSettings settings = settings("CUSTOMERS", "ORDERS", "ORDER_ITEMS");
        assertEquals("""
            ALTER TABLE "DST"."ORDERS" ADD CONSTRAINT "FK_ORDERS_CUSTOMER" FOREIGN KEY ("CUSTOMER_ID") REFERENCES "DST"."CUSTOMERS"("ID") ON DELETE CASCADE ON UPDATE NO ACTION;
            ALTER TABLE "DST"."ORDER_ITEMS" ADD CONSTRAINT "FK_ITEMS_ORDER" FOREIGN KEY ("ORDER_ID") REFERENCES "DST"."ORDERS"("ID") ON DELETE NO ACTION ON UPDATE NO ACTION;
            """, SQLUtils.generateScript(dataSource, settings.generatePostTransferDDL(monitor, dataSource, null), false));
        // Passing a mapping limits the DDL to that table's foreign keys, whereas null covers every
        // mapping.
        assertEquals(1, settings.generatePostTransferDDL(monitor, dataSource, mapping(settings, "ORDERS")).length);
        settings.setMigrateForeignKeys(false);
        // The foreign key flag alone turns off all post-transfer DDL.
        assertEquals(0, settings.generatePostTransferDDL(monitor, dataSource, null).length);
    }

    @Test
    void foreignKeysCreatedInLiveTargetWithTheirRules() throws Exception {
        EEDatabaseConsumerSettings settings = settings("CUSTOMERS", "ORDERS", "ORDER_ITEMS");
        copyTables(settings);
        assertTrue(settings.executePostTransferActions(monitor, target));
        // Apart from EMPLOYEES, which is not migrated, the target's keys and delete rules match
        // the source's.
        assertEquals(keys(source).replaceAll("EMPLOYEES .*\n", ""), keys(target));
        assertTrue(keys(target).contains("ORDERS FK_ORDERS_CUSTOMER[CUSTOMER_ID] -> CUSTOMERS CASCADE"));
    }

    @Test
    void foreignKeyWithoutLiveReferencedKeyIsMarkedSkip() throws Exception {
        EEDatabaseConsumerSettings settings = settings("CUSTOMERS", "ORDERS", "ORDER_ITEMS");
        // Index 0 of CUSTOMERS is its primary key, so CUSTOMERS reaches the target without the key
        // that FK_ORDERS_CUSTOMER references.
        constraints(settings, "CUSTOMERS").get(0).setMappingType(DatabaseMappingType.skip);
        copyTables(settings);
        assertTrue(settings.executePostTransferActions(monitor, target));
        // The live target lacks the referenced key, so running the actions sets this foreign key
        // to skip. The call still returns true because FK_ITEMS_ORDER was created.
        assertEquals(DatabaseMappingType.skip, constraints(settings, "ORDERS").get(1).getMappingType());
        assertFalse(keys(target).contains("FK_ORDERS_CUSTOMER"));
        assertTrue(keys(target).contains("ORDER_ITEMS FK_ITEMS_ORDER[ORDER_ID] -> ORDERS"));
    }

    @Test
    void fallbackConstraintNames() throws Exception {
        EEDatabaseConsumerSettings renamed = settings("CUSTOMERS", "ORDERS:ORDERS_ARCHIVE");
        copyTables(renamed);
        renamed.executePostTransferActions(monitor, target);
        // A renamed target table gets generated names: target table + "_PK", and target table +
        // "_" + referenced table + "_FK".
        assertTrue(keys(target).contains("ORDERS_ARCHIVE ORDERS_ARCHIVE_PK[ID]\nORDERS_ARCHIVE ORDERS_ARCHIVE_CUSTOMERS_FK[CUSTOMER_ID] -> CUSTOMERS"), keys(target));

        EEDatabaseConsumerSettings emptyName = settings("CUSTOMERS", "ORDERS");
        // An empty loaded target name also falls back to a generated name, here
        // ORDERS_CUSTOMERS_FK.
        emptyName.loadContainerExtraSettings(mapping(emptyName, "ORDERS"), Map.of("constraints", Map.of("FK_ORDERS_CUSTOMER", Map.of("targetName", ""))));
        assertTrue(SQLUtils.generateScript(dataSource, emptyName.generatePostTransferDDL(monitor, dataSource, null), false)
            .contains("ADD CONSTRAINT \"ORDERS_CUSTOMERS_FK\""));
    }

    @Test
    void foreignKeyToTableNeitherMigratedNorInTargetIsSkipped() throws Exception {
        EEDatabaseConsumerSettings settings = settings("ORDERS");
        // CUSTOMERS is neither mapped nor present in DST yet, so the foreign key starts as skip.
        assertEquals(DatabaseMappingType.skip, constraints(settings, "ORDERS").get(1).getMappingType());
        copyTables(settings);
        // false here goes with no foreign key being created, while in the other tests a created
        // key goes with true.
        assertFalse(settings.executePostTransferActions(monitor, target));
        assertEquals("ORDERS PK_ORDERS[ID]", keys(target));

        // Once the table is in the target with its key, the foreign key references it.
        sql("CREATE TABLE DST.CUSTOMERS (ID INT PRIMARY KEY); INSERT INTO DST.CUSTOMERS VALUES (1)");
        EEDatabaseConsumerSettings again = settings("ORDERS");
        // The mapping type is decided when the settings are built, so new settings are needed to
        // see the table added to DST.
        assertEquals(DatabaseMappingType.create, constraints(again, "ORDERS").get(1).getMappingType());
        assertTrue(again.executePostTransferActions(monitor, target));
        assertTrue(keys(target).contains("ORDERS FK_ORDERS_CUSTOMER[CUSTOMER_ID] -> CUSTOMERS CASCADE"));
    }

    @Test
    void selfReference() throws Exception {
        EEDatabaseConsumerSettings settings = settings("EMPLOYEES");
        // The foreign key references its own table, whose primary key comes from the same mapping.
        assertEquals(DatabaseMappingType.create, constraints(settings, "EMPLOYEES").get(1).getMappingType());
        copyTables(settings);
        assertTrue(settings.executePostTransferActions(monitor, target));
        // No delete rule in the source comes back from H2 as NO_ACTION.
        assertTrue(keys(target).endsWith("EMPLOYEES FK_MANAGER[MANAGER_ID] -> EMPLOYEES NO_ACTION"), keys(target));
    }
}
