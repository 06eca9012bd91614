/*
 * Extends the database consumer settings of a data transfer so that primary and foreign keys of
 * source tables are recreated on the target tables. Two flags, saved in their own settings
 * section, switch each kind of key migration on or off. Each table mapping keeps its constraint
 * mappings as its extra mapping state; that list is refreshed on every access and saved or loaded
 * per table, keyed by source constraint name. Primary keys become ALTER TABLE statements generated
 * together with the target table DDL. Foreign keys are created only after the data has moved: the
 * referenced target table and columns are resolved, and then either the platform's foreign key
 * manager builds the statements or plain ALTER TABLE SQL is assembled.
 */
package com.renritor.data.transfer.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBPNamedObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.edit.DBERegistry;
import org.jkiss.dbeaver.model.edit.DBEStructEditor;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.impl.DBObjectNameCaseTransformer;
import org.jkiss.dbeaver.model.impl.edit.SQLDatabasePersistAction;
import org.jkiss.dbeaver.model.impl.sql.edit.SQLObjectEditor;
import org.jkiss.dbeaver.model.impl.sql.edit.struct.SQLForeignKeyManager;
import org.jkiss.dbeaver.model.impl.struct.AbstractTableConstraint;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraintType;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSForeignKeyModifyRule;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableForeignKey;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableForeignKeyColumn;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableForeignKeyEditable;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.tools.transfer.DataTransferSettings;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseConsumerSettings;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingAttribute;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingContainer;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingObject;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingType;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseTransferUtils;
import org.jkiss.utils.BeanUtils;
import org.jkiss.utils.CommonUtils;

public class EEDatabaseConsumerSettings extends DatabaseConsumerSettings {
    private static final Log log = Log.getLog(EEDatabaseConsumerSettings.class);
    /**
     * Key of the per-table section that holds one settings map per constraint mapping, keyed by
     * the source constraint's name.
     */
    private static final String CONSTRAINTS_SECTION = "constraints";
    /**
     * Current name of the section that holds both migration flags; saveSettings writes only this
     * name, while loadSettings also accepts LEGACY_SECTION.
     */
    private static final String SECTION_CONSTRAINT_MIGRATION = "constraintMigration";
    private static final String LEGACY_SECTION = "extraSettings";
    private static final String KEY_MIGRATE_PRIMARY_KEYS = "migratePrimaryKeys";
    private static final String KEY_MIGRATE_FOREIGN_KEYS = "migrateForeignKeys";

    /**
     * Both flags start enabled, and loadSettings uses true again whenever a key is absent, so
     * migration stays on unless it is switched off explicitly.
     */
    private boolean migratePrimaryKeys = true;
    private boolean migrateForeignKeys = true;

    public boolean isMigratePrimaryKeys() {
        return migratePrimaryKeys;
    }

    public void setMigratePrimaryKeys(boolean migratePrimaryKeys) {
        this.migratePrimaryKeys = migratePrimaryKeys;
    }

    public boolean isMigrateForeignKeys() {
        return migrateForeignKeys;
    }

    public void setMigrateForeignKeys(boolean migrateForeignKeys) {
        this.migrateForeignKeys = migrateForeignKeys;
    }

    @Override
    public void loadSettings(DBRRunnableContext runnableContext, DataTransferSettings dataTransferSettings, Map<String, Object> settings) {
        super.loadSettings(runnableContext, dataTransferSettings, settings);
        // The base class reads the common consumer settings first; only the two migration flags
        // are read here.
        Map<String, Object> constraintMigrationSettings = JSONUtils.getObject(settings, SECTION_CONSTRAINT_MIGRATION);
        // An absent section and a section written with no keys both count as empty here, and
        // either case sends reading to the legacy section name. saveSettings never writes that
        // name, so it is only ever read.
        if (constraintMigrationSettings.isEmpty()) {
            // Fall back to the legacy section name.
            constraintMigrationSettings = JSONUtils.getObject(settings, LEGACY_SECTION);
        }
        // CommonUtils.getBoolean returns the given default for a missing value, so a settings map
        // that lacks these keys leaves both migrations enabled.
        migratePrimaryKeys = CommonUtils.getBoolean(constraintMigrationSettings.get(KEY_MIGRATE_PRIMARY_KEYS), true);
        migrateForeignKeys = CommonUtils.getBoolean(constraintMigrationSettings.get(KEY_MIGRATE_FOREIGN_KEYS), true);
    }

    @Override
    public void saveSettings(Map<String, Object> settings) {
        super.saveSettings(settings);
        // LinkedHashMap keeps the primary-key flag ahead of the foreign-key flag in the saved
        // output. The whole section is replaced on each save, so a legacy section in the same map
        // is left untouched.
        Map<String, Object> constraintMigrationSettings = new LinkedHashMap<>();
        constraintMigrationSettings.put(KEY_MIGRATE_PRIMARY_KEYS, migratePrimaryKeys);
        constraintMigrationSettings.put(KEY_MIGRATE_FOREIGN_KEYS, migrateForeignKeys);
        settings.put(SECTION_CONSTRAINT_MIGRATION, constraintMigrationSettings);
    }

    /**
     * Either flag means extra structure beyond the plain columns must be generated for target
     * tables.
     */
    public boolean hasExtraTargetStructure() {
        return migratePrimaryKeys || migrateForeignKeys;
    }

    /**
     * Only foreign keys need work after the data transfer. Primary keys are emitted with the
     * target table DDL, so they never need a post-transfer step.
     */
    public boolean hasPostTransferActions() {
        return migrateForeignKeys;
    }

    /**
     * Public entry that hands out the same refreshed constraint mapping list
     * getConstraintMappingList keeps in the container's extra state.
     */
    public Collection<? extends DatabaseMappingObject> getExtraMappingObjects(
            DBRProgressMonitor monitor,
            DatabaseMappingContainer container
    ) throws DBException {
        return getConstraintMappingList(monitor, container);
    }

    /**
     * The constraint mapping list lives in the container's extra mapping state. The first call
     * creates it and stores it there; later calls reuse that same list object, so changes made to
     * individual mappings (mapping type, target name, referenced table) persist between calls. Any
     * extra state that is not a List is replaced by a new empty list.
     */
    private List<DatabaseMappingConstraint> getConstraintMappingList(
            DBRProgressMonitor monitor,
            DatabaseMappingContainer container
    ) throws DBException {
        List<DatabaseMappingConstraint> list;
        if (container.getExtraMappingState() instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<DatabaseMappingConstraint> existing = (List<DatabaseMappingConstraint>) container.getExtraMappingState();
            list = existing;
        } else {
            list = new ArrayList<>();
            container.setExtraMappingState(list);
        }
        // refreshConstraintMappings updates the stored list in place on every call, so callers
        // always see mappings that match the container's current source and target.
        DatabaseMappingConstraint.refreshConstraintMappings(monitor, container, list);
        return list;
    }

    /**
     * Writes nothing when the container has no constraint mapping list yet or the list is empty.
     * Otherwise each mapping's settings go under its source constraint name, so two constraints
     * with the same name would leave only the later one's settings.
     */
    public void saveContainerExtraSettings(DatabaseMappingContainer container, Map<String, Object> settings) {
        if (container.getExtraMappingState() instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<DatabaseMappingConstraint> constraintMappings = (List<DatabaseMappingConstraint>) container.getExtraMappingState();
            if (CommonUtils.isEmpty(constraintMappings)) {
                return;
            }
            Map<String, Object> constraintsSection = new LinkedHashMap<>();
            for (DatabaseMappingConstraint constraintMapping : constraintMappings) {
                // The empty map is registered before saveSettings fills it; the section holds a
                // reference to that same map, so the filled values end up in the output.
                Map<String, Object> constraintSettings = new LinkedHashMap<>();
                constraintsSection.put(constraintMapping.getSource().getName(), constraintSettings);
                constraintMapping.saveSettings(constraintSettings);
            }
            if (!constraintsSection.isEmpty()) {
                settings.put(CONSTRAINTS_SECTION, constraintsSection);
            }
        }
    }

    /**
     * Does nothing unless a constraints section was saved. getConstraintMappingList builds or
     * refreshes the container's mappings first, so the saved settings are applied to mappings that
     * match the current source; a constraint with no saved entry keeps its defaults, and saved
     * names that match no current constraint are ignored.
     */
    public void loadContainerExtraSettings(
            DatabaseMappingContainer container,
            Map<String, Object> settings
    ) {
        Map<String, Object> constraintsSection = JSONUtils.getObject(settings, CONSTRAINTS_SECTION);
        if (constraintsSection.isEmpty()) {
            return;
        }
        try {
            // No progress monitor is passed into this method, so a VoidProgressMonitor is used
            // while the constraint list is refreshed.
            for (DatabaseMappingConstraint constraintMapping : getConstraintMappingList(new VoidProgressMonitor(), container)) {
                Map<String, Object> constraintSettings = JSONUtils.getObject(constraintsSection, constraintMapping.getSource().getName());
                if (!constraintSettings.isEmpty()) {
                    constraintMapping.loadSettings(constraintSettings);
                }
            }
        } catch (DBException e) {
            // A failure while reading constraints is only logged, so the rest of the transfer
            // settings still load.
            log.error(e);
        }
    }

    /**
     * Produces one ALTER TABLE ... ADD CONSTRAINT ... PRIMARY KEY statement per primary key
     * mapping in create mode. The result is empty when primary key migration is off, the table
     * mapping is skipped, or the target table cannot be named.
     */
    public DBEPersistAction[] generateExtraTargetTableDDL(
            DBRProgressMonitor monitor,
            DBCExecutionContext executionContext,
            DBSObjectContainer schema,
            DatabaseMappingContainer container
    ) throws DBException {
        // Primary keys are added to the target table with ALTER TABLE statements.
        if (!EEConstraintMigrationSettings.isMigratePrimaryKeys(this) || container.getMappingType() == DatabaseMappingType.skip) {
            return new DBEPersistAction[0];
        }
        DBPDataSource dataSource = executionContext.getDataSource();
        // The existing target entity's full DDL name is preferred; for a table that does not exist
        // yet, the name is built from the mapping's target name and the schema.
        String tableReference = getTargetTableReference(dataSource, schema, container);
        if (tableReference == null) {
            return new DBEPersistAction[0];
        }
        List<DBEPersistAction> actions = new ArrayList<>();
        for (DatabaseMappingConstraint constraintMapping : getConstraintMappingList(monitor, container)) {
            if (constraintMapping.getMappingType() != DatabaseMappingType.create || constraintMapping.getConstraintType() != DBSEntityConstraintType.PRIMARY_KEY ||
                !EEConstraintMigrationSettings.isMigratePrimaryKeys(this)) {
                continue;
            }
            List<String> targetColumns = getConstraintTargetColumns(constraintMapping);
            // A key with any target column lacking a name comes back as an empty list, so the
            // whole key is dropped rather than created with fewer columns.
            if (targetColumns.isEmpty()) {
                continue;
            }
            // Locale.ROOT keeps the uppercasing independent of the default locale; for example, a
            // Turkish locale would otherwise turn i into a dotted capital I.
            String fallbackName = container.getTargetName() + "_" + constraintMapping.getConstraintType().getId().toUpperCase(Locale.ROOT);
            String constraintName = resolveMigratedConstraintName(dataSource, constraintMapping, fallbackName);
            StringBuilder sql = new StringBuilder(100);
            // For target columns ID and REGION this builds ALTER TABLE <table> ADD CONSTRAINT
            // <name> PRIMARY KEY (ID,REGION), with the constraint and column names quoted where
            // the data source requires it.
            sql.append("ALTER TABLE ").append(tableReference).append(" ADD CONSTRAINT ").append(DBUtils.getQuotedIdentifier(dataSource, constraintName)).append(" PRIMARY KEY (");
            appendColumnNameList(sql, dataSource, targetColumns);
            sql.append(")");
            actions.add(new SQLDatabasePersistAction("Create primary key", sql.toString()));
        }
        return actions.toArray(new DBEPersistAction[0]);
    }

    /**
     * Runs the foreign key DDL after the transfer in a metadata session on the target object. It
     * returns true only when at least one action was generated and all of them executed without
     * error; an execution failure is rethrown together with the failing script.
     */
    public boolean executePostTransferActions(DBRProgressMonitor monitor, DBSObject targetObject) throws DBException {
        boolean created = false;
        try (DBCSession session = DBUtils.openMetaSession(monitor, targetObject, "Create target foreign keys")) {
            DBSCatalog oldCatalog = null;
            DBSSchema oldSchema = null;
            // Only a schema target has a parent catalog to switch to; for any other target the
            // session keeps its current defaults.
            DBSCatalog catalog = targetObject instanceof DBSSchema ? DBUtils.getParentOfType(DBSCatalog.class, targetObject) : null;
            if (catalog != null) {
                DBCExecutionContextDefaults contextDefaults = session.getExecutionContext().getContextDefaults();
                // The default catalog is switched only when it differs (compared by reference) and
                // the context supports catalog changes. The old catalog and schema are captured
                // before the attempt so the finally block can restore them.
                if (contextDefaults != null && contextDefaults.supportsCatalogChange() && contextDefaults.getDefaultCatalog() != catalog) {
                    oldCatalog = contextDefaults.getDefaultCatalog();
                    oldSchema = contextDefaults.getDefaultSchema();
                    try {
                        contextDefaults.setDefaultCatalog(monitor, catalog, (DBSSchema) targetObject);
                    } catch (DBCException e) {
                        // A failed switch is only logged at debug level, and the DDL is still
                        // generated and run in whatever defaults the session has.
                        log.debug(e);
                    }
                }
            }

            try {
                // Generation runs inside the switched context, so statements built from
                // unqualified entity script names resolve against the target catalog and schema.
                DBEPersistAction[] actions = generatePostTransferExecutionDDL(monitor, session.getExecutionContext());
                try {
                    DatabaseTransferUtils.executeDDL(session, actions);
                } catch (DBException e) {
                    // The rethrown error carries the full generated script, so the message shows
                    // which statements were being run; the original exception is kept as the
                    // cause.
                    throw new DBCException(
                        "Can't create target foreign keys:\n" + SQLUtils.generateScript(session.getDataSource(), actions, false),
                        e);
                }
                // Reached only after executeDDL succeeded, and an empty action array still yields
                // false.
                created = actions.length > 0;
            } finally {
                // oldCatalog is set before the switch is attempted, so restoring is also tried
                // after a failed switch; a failure to restore is logged and does not hide the
                // result or an earlier exception.
                if (oldCatalog != null) {
                    try {
                        session.getExecutionContext().getContextDefaults().setDefaultCatalog(monitor, oldCatalog, oldSchema);
                    } catch (DBCException e) {
                        log.debug(e);
                    }
                }
            }
        }
        return created;
    }

    /**
     * Builds preview foreign key statements from the mapping names alone, so it works before any
     * target table exists. It covers one container, or every mapping in the transfer when
     * container is null.
     */
    public DBEPersistAction[] generatePostTransferDDL(
            DBRProgressMonitor monitor,
            DBCExecutionContext executionContext,
            DatabaseMappingContainer container
    ) throws DBException {
        if (!EEConstraintMigrationSettings.isMigrateForeignKeys(this)) {
            return new DBEPersistAction[0];
        }
        Collection<DatabaseMappingContainer> containerMappings = container != null
            ? List.of(container)
            : getDataMappings().values();
        DBPDataSource dataSource = executionContext.getDataSource();
        List<DBEPersistAction> actions = new ArrayList<>();
        for (DatabaseMappingContainer containerMapping : containerMappings) {
            // Mappings whose type is not valid are left out entirely, together with all their
            // constraints.
            if (!containerMapping.getMappingType().isValid()) {
                continue;
            }
            for (DatabaseMappingConstraint constraintMapping : getConstraintMappingList(monitor, containerMapping)) {
                if (constraintMapping.getMappingType() == DatabaseMappingType.create &&
                    constraintMapping.getConstraintType() == DBSEntityConstraintType.FOREIGN_KEY) {
                    // A foreign key that cannot be resolved into complete SQL yields null and is
                    // simply absent from the preview; unlike the execution path, its mapping type
                    // is not changed here.
                    DBEPersistAction action = generateForeignKeyPreviewSQL(monitor, dataSource, containerMapping, constraintMapping);
                    if (action != null) {
                        actions.add(action);
                    }
                }
            }
        }
        return actions.toArray(DBEPersistAction[]::new);
    }

    /**
     * Preview SQL of a mapped foreign key, emitted as a plain
     * {@code ALTER TABLE ... ADD CONSTRAINT ... FOREIGN KEY} statement built
     * from the target names of the mappings.
     */
    private DBEPersistAction generateForeignKeyPreviewSQL(
            DBRProgressMonitor monitor,
            DBPDataSource dataSource,
            DatabaseMappingContainer containerMapping,
            DatabaseMappingConstraint constraintMapping
    ) throws DBException {
        // Only associations carry a referenced table, so any other constraint source produces no
        // statement.
        if (!(constraintMapping.getSource() instanceof DBSEntityAssociation sourceAssociation)) {
            return null;
        }
        // The owner table is qualified with the consumer's target container, since getContainer()
        // is the place the target tables go.
        String ownTableReference = getTargetTableReference(dataSource, getContainer(), containerMapping);
        if (ownTableReference == null) {
            return null;
        }
        List<String> ownColumns = getConstraintTargetColumns(constraintMapping);
        if (ownColumns.isEmpty()) {
            return null;
        }
        // The referenced source entity is only used for name-based lookups and the fallback
        // constraint name below.
        DBSEntity referencedSourceEntity = getReferencedSourceEntity(sourceAssociation);
        if (referencedSourceEntity == null) {
            return null;
        }
        String referencedTableReference = null;
        DatabaseMappingContainer referencedMapping = null;
        // A manually chosen referenced table overrides the source one — match by name only.
        String manualName = constraintMapping.getReferencedTargetName();
        if (!CommonUtils.isEmpty(manualName)) {
            for (DatabaseMappingContainer mapping : getDataMappings().values()) {
                if (mapping.getMappingType().isValid() && manualName.equals(mapping.getTargetName())) {
                    referencedMapping = mapping;
                    break;
                }
            }
            referencedTableReference = referencedMapping != null
                ? getTargetTableReference(dataSource, getContainer(), referencedMapping)
                : getTableReferenceByName(dataSource, getContainer(), manualName);
        } else {
            // Without a manual choice the mapping of the referenced source table is used when it
            // is valid; otherwise an existing target table found by the transformed source name is
            // used, referenced by its full DDL name.
            referencedMapping = findMappingBySourceEntity(this, referencedSourceEntity);
            if (referencedMapping != null && referencedMapping.getMappingType().isValid()) {
                referencedTableReference = getTargetTableReference(dataSource, getContainer(), referencedMapping);
            } else {
                // Clearing an invalid mapping makes the column loop below derive referenced column
                // names from the source columns instead of reading that mapping.
                referencedMapping = null;
                DBSEntity existingEntity = findTargetEntityBySourceName(monitor, this, referencedSourceEntity);
                if (existingEntity != null) {
                    referencedTableReference = DBUtils.getObjectFullName(existingEntity, DBPEvaluationContext.DDL);
                }
            }
        }
        if (referencedTableReference == null) {
            return null; // cannot locate the referenced target table
        }
        List<DBSEntityAttribute> referencedSourceAttributes = getSourceReferencedAttributes(monitor, sourceAssociation);
        // The referenced columns pair up with the owner's columns by position, so a count mismatch
        // (for example two own columns against one referenced column) drops the statement.
        if (referencedSourceAttributes.isEmpty() || referencedSourceAttributes.size() != ownColumns.size()) {
            return null;
        }
        List<String> referencedColumns = new ArrayList<>(referencedSourceAttributes.size());
        for (DBSEntityAttribute sourceAttribute : referencedSourceAttributes) {
            String columnName = null;
            if (referencedMapping != null) {
                // The result is discarded; the call makes the mapping read its attribute mappings
                // before getAttributeMapping looks one up.
                referencedMapping.getAttributeMappings(monitor);
                DatabaseMappingAttribute attributeMapping = referencedMapping.getAttributeMapping(sourceAttribute);
                // A referenced column that is unmapped or skipped leaves columnName empty, and the
                // check below then drops the whole foreign key.
                if (attributeMapping != null && attributeMapping.getMappingType() != DatabaseMappingType.skip) {
                    columnName = attributeMapping.getTargetName();
                }
            } else {
                // Referenced table is not in the transfer: use the transformed source column name.
                columnName = DatabaseTransferUtils.getTransformedName(dataSource, sourceAttribute.getName(), false);
            }
            if (CommonUtils.isEmpty(columnName)) {
                return null;
            }
            referencedColumns.add(columnName);
        }
        // The fallback constraint name joins the owner and referenced table names: owner target
        // ORDERS referencing CUSTOMERS gives ORDERS_CUSTOMERS_FK before case transformation.
        String referencedName = referencedMapping != null
            ? referencedMapping.getTargetName()
            : referencedSourceEntity.getName();
        String constraintName = resolveMigratedConstraintName(
            dataSource,
            constraintMapping,
            containerMapping.getTargetName() + "_" + referencedName + "_FK");
        // Rules default to NO ACTION and are copied only when the source association is a table
        // foreign key, which is the only type exposing them.
        DBSForeignKeyModifyRule deleteRule = DBSForeignKeyModifyRule.NO_ACTION;
        DBSForeignKeyModifyRule updateRule = DBSForeignKeyModifyRule.NO_ACTION;
        if (sourceAssociation instanceof DBSTableForeignKey foreignKey) {
            deleteRule = foreignKey.getDeleteRule();
            updateRule = foreignKey.getUpdateRule();
        }
        return buildForeignKeyAction(
            dataSource,
            ownTableReference,
            constraintName,
            ownColumns,
            referencedTableReference,
            referencedColumns,
            deleteRule,
            updateRule);
    }

    /**
     * Returns the mapped target column names of the constraint in constraint order. If any column
     * has no target name the result is empty, which every caller treats as "cannot migrate this
     * constraint".
     */
    private static List<String> getConstraintTargetColumns(DatabaseMappingConstraint constraintMapping) {
        List<String> columns = new ArrayList<>(constraintMapping.getAttributeMappings().size());
        for (DatabaseMappingConstraintAttribute attributeMapping : constraintMapping.getAttributeMappings()) {
            String columnName = attributeMapping.getTargetAttributeMapping().getTargetName();
            if (CommonUtils.isEmpty(columnName)) {
                return Collections.emptyList();
            }
            columns.add(columnName);
        }
        return columns;
    }

    /**
     * An existing target entity gives its full DDL name; a table not yet created is named from the
     * mapping's target name inside the given schema.
     */
    private static String getTargetTableReference(DBPDataSource dataSource, DBSObjectContainer schema, DatabaseMappingContainer container) {
        if (container.getTarget() instanceof DBSEntity targetEntity) {
            return DBUtils.getObjectFullName(targetEntity, DBPEvaluationContext.DDL);
        }
        return getTableReferenceByName(dataSource, schema, container.getTargetName());
    }

    /**
     * Returns null for an empty name. When the container is neither a schema nor a catalog the
     * bare quoted name is used; otherwise the container's own name is the only qualifier, for
     * example schema sales and table orders give the fully qualified form of sales.orders.
     */
    private static String getTableReferenceByName(DBPDataSource dataSource, DBSObjectContainer schema, String tableName) {
        if (CommonUtils.isEmpty(tableName)) {
            return null;
        }
        if (!(schema instanceof DBSSchema) && !(schema instanceof DBSCatalog)) {
            return DBUtils.getQuotedIdentifier(dataSource, tableName);
        }
        return DBUtils.getFullyQualifiedName(
            dataSource,
            new String[]{schema.getName(), tableName});
    }

    /**
     * Column names are separated by a comma without a space and each is quoted as the data source
     * requires, so [ID, REGION] becomes ID,REGION.
     */
    private static void appendColumnNameList(StringBuilder sql, DBPDataSource dataSource, List<String> columnNames) {
        for (int i = 0; i < columnNames.size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append(DBUtils.getQuotedIdentifier(dataSource, columnNames.get(i)));
        }
    }

    /**
     * Both table references must already be formatted for DDL; only the constraint and column
     * names are quoted here. The result reads ALTER TABLE own ADD CONSTRAINT name FOREIGN KEY
     * (a,b) REFERENCES ref(x,y), followed by the ON DELETE and ON UPDATE clauses when the rules
     * provide one.
     */
    private static DBEPersistAction buildForeignKeyAction(
            DBPDataSource dataSource,
            String ownTableReference,
            String constraintName,
            List<String> ownColumns,
            String referencedTableReference,
            List<String> referencedColumns,
            DBSForeignKeyModifyRule deleteRule,
            DBSForeignKeyModifyRule updateRule
    ) {
        StringBuilder sql = new StringBuilder(150);
        sql.append("ALTER TABLE ").append(ownTableReference)
            .append(" ADD CONSTRAINT ").append(DBUtils.getQuotedIdentifier(dataSource, constraintName))
            .append(" FOREIGN KEY (");
        appendColumnNameList(sql, dataSource, ownColumns);
        sql.append(") REFERENCES ").append(referencedTableReference).append("(");
        appendColumnNameList(sql, dataSource, referencedColumns);
        sql.append(")");
        // Rules without clause text add nothing, so the database's default behaviour applies for
        // them.
        appendForeignKeyRule(sql, " ON DELETE ", deleteRule);
        appendForeignKeyRule(sql, " ON UPDATE ", updateRule);
        return new SQLDatabasePersistAction("Create foreign key", sql.toString());
    }

    /**
     * Builds the DDL that actually creates foreign keys once target tables exist. Each foreign key
     * mapping in create mode on a non-skipped table whose target table can be found is resolved to
     * concrete target entities and columns; unresolvable ones are switched to skip. The platform's
     * foreign key manager is tried first, and plain SQL is the fallback.
     */
    private DBEPersistAction[] generatePostTransferExecutionDDL(
        DBRProgressMonitor monitor,
        DBCExecutionContext executionContext
    ) throws DBException {
        if (!EEConstraintMigrationSettings.isMigrateForeignKeys(this)) {
            return new DBEPersistAction[0];
        }
        List<DBEPersistAction> actions = new ArrayList<>();
        for (DatabaseMappingContainer containerMapping : getDataMappings().values()) {
            // The target entity is looked up before the skip check, so the lookup (and its caching
            // onto the mapping) also runs for skipped mappings.
            DBSEntity targetEntity = getTargetEntityForMapping(monitor, this, containerMapping);
            if (containerMapping.getMappingType() == DatabaseMappingType.skip || targetEntity == null) {
                continue;
            }
            for (DatabaseMappingConstraint constraintMapping : getConstraintMappingList(monitor, containerMapping)) {
                if (!(EEConstraintMigrationSettings.isMigrateForeignKeys(this) &&
                        constraintMapping.getMappingType() == DatabaseMappingType.create &&
                        constraintMapping.getConstraintType() == DBSEntityConstraintType.FOREIGN_KEY)) {
                    continue;
                }
                ForeignKeyMigrationInfo migrationInfo = resolveForeignKeyMigrationInfo(
                    monitor,
                    this,
                    containerMapping,
                    constraintMapping,
                    targetEntity);
                if (migrationInfo == null) {
                    // The skip sticks because the mapping belongs to the list kept in the
                    // container's extra state, so later previews and saved settings also see this
                    // key as skipped.
                    constraintMapping.setMappingType(DatabaseMappingType.skip);
                    continue;
                }
                List<DBEPersistAction> managerActions = generateForeignKeyWithManager(monitor, executionContext, migrationInfo);
                // A null result means no foreign key manager applies or the manager produced no
                // columns, so plain SQL is built instead; an empty list means the manager declined
                // and has already marked the mapping as skipped.
                if (managerActions == null) {
                    // Entity script names are used with no options, and attribute names are passed
                    // unquoted because buildForeignKeyAction quotes them.
                    actions.add(buildForeignKeyAction(
                        executionContext.getDataSource(),
                        DBUtils.getEntityScriptName(migrationInfo.targetEntity, Collections.emptyMap()),
                        migrationInfo.constraintName,
                        migrationInfo.ownAttributes.stream().map(DBPNamedObject::getName).toList(),
                        DBUtils.getEntityScriptName(migrationInfo.referencedEntity, Collections.emptyMap()),
                        migrationInfo.referencedAttributes.stream().map(DBPNamedObject::getName).toList(),
                        migrationInfo.deleteRule,
                        migrationInfo.updateRule));
                } else {
                    actions.addAll(managerActions);
                }
            }
        }
        return actions.toArray(DBEPersistAction[]::new);
    }

    /**
     * Resolves everything needed to create one foreign key: the referenced target table, the
     * owner's target columns, the referenced target columns and the key they reference, the
     * constraint name and the rules. Each failed step is logged at debug level with the
     * constraint's source name and returns null.
     */
    private ForeignKeyMigrationInfo resolveForeignKeyMigrationInfo(
            DBRProgressMonitor monitor,
            DatabaseConsumerSettings consumerSettings,
            DatabaseMappingContainer containerMapping,
            DatabaseMappingConstraint constraintMapping,
            DBSEntity targetEntity
    ) throws DBException {
        // The name is read before the type check so every skip message can identify the
        // constraint.
        final String fkName = constraintMapping.getSource().getName();
        if (!(constraintMapping.getSource() instanceof DBSEntityAssociation sourceAssociation)) {
            return null;
        }
        DBSEntity referencedSourceEntity = getReferencedSourceEntity(sourceAssociation);
        if (referencedSourceEntity == null) {
            log.debug("FK migration [" + fkName + "]: skip - cannot resolve referenced source entity");
            return null;
        }
        ReferencedTargetResolution referencedTarget = resolveReferencedTarget(
            monitor,
            consumerSettings,
            containerMapping,
            constraintMapping,
            referencedSourceEntity);
        if (referencedTarget == null) {
            log.debug("FK migration [" + fkName + "]: skip - referenced target table for " + referencedSourceEntity.getName() + " not found");
            return null;
        }
        DBSEntity referencedTargetEntity = referencedTarget.entity();
        // Own columns are resolved against the actual target table rather than just the mapping
        // names, because the foreign key manager needs attribute objects.
        List<DBSEntityAttribute> ownTargetAttributes = getOwnTargetAttributes(monitor, targetEntity, constraintMapping);
        if (ownTargetAttributes.isEmpty()) {
            log.debug("FK migration [" + fkName + "]: skip - cannot resolve the foreign key's own target columns");
            return null;
        }
        DBSEntityConstraint referencedPrimaryKey;
        List<DBSEntityAttribute> referencedTargetAttributes;
        if (constraintMapping.getReferencedTargetName() != null) {
            // The user picked the referenced table manually: reference its primary key or,
            // failing that, a unique key with the same number of columns.
            referencedPrimaryKey = findReferenceableKey(monitor, referencedTargetEntity, ownTargetAttributes.size());
            if (referencedPrimaryKey == null) {
                log.debug("FK migration [" + fkName + "]: skip - chosen referenced table " + referencedTargetEntity.getName() + " has no primary/unique key of " + ownTargetAttributes.size() + " column(s)");
                return null;
            }
            // The cast holds because findKeyOfType only returns constraints that are referrers.
            referencedTargetAttributes = DBUtils.getEntityAttributes(monitor, (DBSEntityReferrer) referencedPrimaryKey);
        } else {
            // Without a manual choice the referenced source columns are mapped onto the target
            // table, and a primary key with exactly those columns must exist there; a unique key
            // is not accepted on this path.
            List<DBSEntityAttribute> referencedSourceAttributes = getSourceReferencedAttributes(monitor, sourceAssociation);
            if (referencedSourceAttributes.isEmpty() || ownTargetAttributes.size() != referencedSourceAttributes.size()) {
                log.debug("FK migration [" + fkName + "]: skip - column resolution mismatch (own=" + ownTargetAttributes.size() + ", referenced=" + referencedSourceAttributes.size() + ")");
                return null;
            }
            referencedTargetAttributes = getReferencedTargetAttributes(
                monitor,
                referencedTarget.mapping(),
                referencedTargetEntity,
                referencedSourceAttributes);
            // getReferencedTargetAttributes returns an empty list when any column cannot be
            // mapped, so this size comparison also catches a partial mapping.
            if (referencedTargetAttributes.size() != referencedSourceAttributes.size()) {
                log.debug("FK migration [" + fkName + "]: skip - cannot map referenced columns onto target table " + referencedTargetEntity.getName());
                return null;
            }
            referencedPrimaryKey = findPrimaryKey(monitor, referencedTargetEntity, referencedTargetAttributes);
            if (referencedPrimaryKey == null) {
                log.debug("FK migration [" + fkName + "]: skip - target table " + referencedTargetEntity.getName() + " has no primary key matching the referenced columns");
                return null;
            }
        }
        String constraintName = getForeignKeyConstraintName(targetEntity, constraintMapping, referencedTargetEntity);
        DBSForeignKeyModifyRule deleteRule = DBSForeignKeyModifyRule.NO_ACTION;
        DBSForeignKeyModifyRule updateRule = DBSForeignKeyModifyRule.NO_ACTION;
        if (sourceAssociation instanceof DBSTableForeignKey foreignKey) {
            deleteRule = foreignKey.getDeleteRule();
            updateRule = foreignKey.getUpdateRule();
        }
        // All fields are filled at this point, so users of the record do not check for null
        // references.
        return new ForeignKeyMigrationInfo(
            constraintMapping,
            targetEntity,
            ownTargetAttributes,
            referencedTargetEntity,
            referencedTargetAttributes,
            referencedPrimaryKey,
            constraintName,
            deleteRule,
            updateRule);
    }

    /**
     * The referenced table is taken from the referenced key's parent when the association exposes
     * that key, and otherwise from the associated entity; the result may be null.
     */
    private static DBSEntity getReferencedSourceEntity(DBSEntityAssociation association) {
        DBSEntityConstraint referencedConstraint = association.getReferencedConstraint();
        if (referencedConstraint != null) {
            return referencedConstraint.getParentObject();
        }
        return association.getAssociatedEntity();
    }

    /**
     * Resolves each constraint column to an attribute of the actual target table. The column
     * mapping's own target is used first; otherwise the target name is looked up unquoted and then
     * exactly as written. One unresolved column empties the whole result.
     */
    private static List<DBSEntityAttribute> getOwnTargetAttributes(
            DBRProgressMonitor monitor,
            DBSEntity targetEntity,
            DatabaseMappingConstraint constraintMapping
    ) throws DBException {
        List<DBSEntityAttribute> result = new ArrayList<>(constraintMapping.getAttributeMappings().size());
        for (DatabaseMappingConstraintAttribute attributeMapping : constraintMapping.getAttributeMappings()) {
            DatabaseMappingAttribute targetAttributeMapping = attributeMapping.getTargetAttributeMapping();
            DBSEntityAttribute targetAttribute = targetAttributeMapping.getTarget();
            if (targetAttribute == null) {
                String targetName = targetAttributeMapping.getTargetName();
                if (!CommonUtils.isEmpty(targetName)) {
                    // A quoted target name such as "Id" is first looked up as Id, and the raw form
                    // is tried only when unquoting changed it.
                    String unquoted = DBUtils.getUnQuotedIdentifier(targetEntity.getDataSource(), targetName);
                    targetAttribute = targetEntity.getAttribute(monitor, unquoted);
                    if (targetAttribute == null && !CommonUtils.equalObjects(unquoted, targetName)) {
                        targetAttribute = targetEntity.getAttribute(monitor, targetName);
                    }
                }
            }
            if (targetAttribute == null) {
                return Collections.emptyList();
            }
            result.add(targetAttribute);
        }
        return result;
    }

    /**
     * Finds the source columns a foreign key points at. The columns of the referenced key are used
     * first; otherwise the referenced column of each foreign key column, skipping entries without
     * one. A read error or nothing found yields an empty list, which callers treat as
     * unresolvable.
     */
    private static List<DBSEntityAttribute> getSourceReferencedAttributes(DBRProgressMonitor monitor, DBSEntityAssociation association) {
        DBSEntityConstraint referencedConstraint = association.getReferencedConstraint();
        if (referencedConstraint instanceof DBSEntityReferrer referencedReferrer) {
            List<DBSEntityAttribute> attributes = DBUtils.getEntityAttributes(monitor, referencedReferrer);
            if (!attributes.isEmpty()) {
                return attributes;
            }
        }
        if (association instanceof DBSEntityReferrer associationReferrer) {
            List<DBSEntityAttribute> attributes = new ArrayList<>();
            try {
                for (DBSEntityAttributeRef attributeRef : CommonUtils.safeCollection(associationReferrer.getAttributeReferences(monitor))) {
                    if (attributeRef instanceof DBSTableForeignKeyColumn foreignKeyColumn && foreignKeyColumn.getReferencedColumn() != null) {
                        attributes.add(foreignKeyColumn.getReferencedColumn());
                    }
                }
            } catch (DBException e) {
                log.debug("Error reading referenced foreign key attributes", e);
                return Collections.emptyList();
            }
            if (!attributes.isEmpty()) {
                return attributes;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Pairs the referenced target table with the mapping that produces it. The mapping is null
     * when the table already exists outside the transfer, which makes column lookup fall back to
     * names.
     */
    private record ReferencedTargetResolution(DBSEntity entity, DatabaseMappingContainer mapping) {
    }

    /**
     * Finds the referenced target table in priority order: a manually chosen name, the mapping of
     * the referenced source table, the owner table itself for a self-reference, and finally an
     * existing table in the target container found by the transformed source name. Null means no
     * candidate was found.
     */
    private static ReferencedTargetResolution resolveReferencedTarget(
            DBRProgressMonitor monitor,
            DatabaseConsumerSettings consumerSettings,
            DatabaseMappingContainer ownerMapping,
            DatabaseMappingConstraint constraintMapping,
            DBSEntity referencedSourceEntity
    ) throws DBException {
        // The user picked the referenced table explicitly: it overrides any resolution
        // based on the source foreign key.
        String manualName = constraintMapping.getReferencedTargetName();
        if (!CommonUtils.isEmpty(manualName)) {
            // A transferring table with that target name takes priority over an existing one;
            // otherwise fall back to resolving the name inside the target container.
            for (DatabaseMappingContainer mapping : consumerSettings.getDataMappings().values()) {
                // Only mappings that are valid and not skipped can supply the referenced table,
                // and the target name must match exactly, including case.
                if (mapping.getMappingType().isValid() && mapping.getMappingType() != DatabaseMappingType.skip &&
                    manualName.equals(mapping.getTargetName())) {
                    DBSEntity entity = getTargetEntityForMapping(monitor, consumerSettings, mapping);
                    if (entity != null) {
                        return new ReferencedTargetResolution(entity, mapping);
                    }
                }
            }
            DBSEntity existing = resolveTargetEntityByName(monitor, consumerSettings, manualName);
            // A manual name that matches nothing gives null without falling back to the
            // source-based resolution below.
            return existing == null ? null : new ReferencedTargetResolution(existing, null);
        }

        DatabaseMappingContainer referencedMapping = findMappingBySourceEntity(consumerSettings, referencedSourceEntity);
        if (referencedMapping != null && referencedMapping.getMappingType().isValid() &&
            referencedMapping.getMappingType() != DatabaseMappingType.skip) {
            DBSEntity entity = getTargetEntityForMapping(monitor, consumerSettings, referencedMapping);
            // A referenced mapping that is valid but has no resolvable target table ends the
            // search with null instead of looking the table up in the container.
            return entity == null ? null : new ReferencedTargetResolution(entity, referencedMapping);
        }
        // Self-reference: the FK points at the owner table itself, so the owner's
        // target entity is used before looking in the target container.
        if (CommonUtils.equalObjects(ownerMapping.getSource(), referencedSourceEntity) &&
            ownerMapping.getMappingType().isValid() &&
            ownerMapping.getMappingType() != DatabaseMappingType.skip) {
            DBSEntity entity = getTargetEntityForMapping(monitor, consumerSettings, ownerMapping);
            return entity == null ? null : new ReferencedTargetResolution(entity, ownerMapping);
        }
        DBSEntity existing = findTargetEntityBySourceName(monitor, consumerSettings, referencedSourceEntity);
        return existing == null ? null : new ReferencedTargetResolution(existing, null);
    }

    /**
     * Looks a name up among the target container's children, first unquoted and then as written,
     * and accepts only entities; without a target container or with an empty name it returns null.
     */
    private static DBSEntity resolveTargetEntityByName(
            DBRProgressMonitor monitor,
            DatabaseConsumerSettings consumerSettings,
            String name
    ) throws DBException {
        DBSObjectContainer container = consumerSettings.getContainer();
        if (container == null || CommonUtils.isEmpty(name)) {
            return null;
        }
        DBPDataSource dataSource = container.getDataSource();
        String unquoted = DBUtils.getUnQuotedIdentifier(dataSource, name);
        DBSObject child = container.getChild(monitor, unquoted);
        if (child == null && !CommonUtils.equalObjects(unquoted, name)) {
            child = container.getChild(monitor, name);
        }
        return child instanceof DBSEntity entity ? entity : null;
    }

    /**
     * Returns the mapping's target entity if it already has one; otherwise looks the target name
     * up in the target container. A found table that is both an entity and a data manipulator is
     * stored as the mapping's target, so tables created during the transfer are found directly
     * next time; any other object yields null and is not stored.
     */
    private static DBSEntity getTargetEntityForMapping(
            DBRProgressMonitor monitor,
            DatabaseConsumerSettings consumerSettings,
            DatabaseMappingContainer mapping
    ) throws DBException {
        if (mapping.getTarget() instanceof DBSEntity targetEntity) {
            return targetEntity;
        }
        DBSObjectContainer container = consumerSettings.getContainer();
        if (container == null || CommonUtils.isEmpty(mapping.getTargetName())) {
            return null;
        }
        DBPDataSource dataSource = container.getDataSource();
        String targetName = DBUtils.getUnQuotedIdentifier(dataSource, mapping.getTargetName());
        DBSObject targetObject = container.getChild(monitor, targetName);
        if (targetObject == null && !CommonUtils.equalObjects(targetName, mapping.getTargetName())) {
            targetObject = container.getChild(monitor, mapping.getTargetName());
        }
        if (targetObject instanceof DBSEntity entity && targetObject instanceof DBSDataManipulator dataManipulator) {
            mapping.setTarget(dataManipulator);
            return entity;
        }
        return null;
    }

    /**
     * Maps each referenced source column to a column of the referenced target table, by position.
     * The referenced mapping's attribute target is preferred, and otherwise a column is looked up
     * by the transformed source name; one miss empties the whole result.
     */
    private static List<DBSEntityAttribute> getReferencedTargetAttributes(
            DBRProgressMonitor monitor,
            DatabaseMappingContainer referencedMapping,
            DBSEntity referencedTargetEntity,
            List<DBSEntityAttribute> referencedSourceAttributes
    ) throws DBException {
        if (referencedMapping != null) {
            // The result is discarded; the call makes the mapping read its attribute mappings
            // before the per-column lookups.
            referencedMapping.getAttributeMappings(monitor);
        }
        List<DBSEntityAttribute> result = new ArrayList<>(referencedSourceAttributes.size());
        for (DBSEntityAttribute referencedSourceAttribute : referencedSourceAttributes) {
            DBSEntityAttribute referencedTargetAttribute = null;
            if (referencedMapping != null) {
                DatabaseMappingAttribute attributeMapping = referencedMapping.getAttributeMapping(referencedSourceAttribute);
                // An attribute mapping's target can be null, for instance for a column that did
                // not exist when mappings were built; the name lookup below then finds the column
                // in the target table.
                referencedTargetAttribute = attributeMapping == null ? null : attributeMapping.getTarget();
            }
            if (referencedTargetAttribute == null) {
                referencedTargetAttribute = findTargetAttributeBySourceName(monitor, referencedTargetEntity, referencedSourceAttribute);
            }
            if (referencedTargetAttribute == null) {
                return Collections.emptyList();
            }
            result.add(referencedTargetAttribute);
        }
        return result;
    }

    /**
     * Returns the first primary key of the entity whose columns are the given ones as judged by
     * isSameConstraintAttributes, or null. Constraints that are not referrers cannot expose their
     * columns and are skipped.
     */
    private static DBSEntityConstraint findPrimaryKey(
            DBRProgressMonitor monitor,
            DBSEntity entity,
            List<DBSEntityAttribute> attributes
    ) throws DBException {
        for (DBSEntityConstraint constraint : CommonUtils.safeCollection(entity.getConstraints(monitor))) {
            if (constraint.getConstraintType() == DBSEntityConstraintType.PRIMARY_KEY &&
                constraint instanceof DBSEntityReferrer referrer &&
                DatabaseMappingConstraint.isSameConstraintAttributes(monitor, referrer, attributes)) {
                return constraint;
            }
        }
        return null;
    }

    /**
     * Finds a constraint that can be the target of a FK reference when the
     * referenced table was chosen manually: the table's PRIMARY KEY of the
     * requested column count, falling back to a UNIQUE KEY of the same size.
     */
    private static DBSEntityConstraint findReferenceableKey(
            DBRProgressMonitor monitor,
            DBSEntity entity,
            int columnCount
    ) throws DBException {
        DBSEntityConstraint primaryKey = findKeyOfType(monitor, entity, DBSEntityConstraintType.PRIMARY_KEY, columnCount);
        if (primaryKey != null) {
            return primaryKey;
        }
        return findKeyOfType(monitor, entity, DBSEntityConstraintType.UNIQUE_KEY, columnCount);
    }

    /**
     * Returns the first constraint of the given type that exposes exactly columnCount columns.
     * When several match, the order from getConstraints decides, and the column names play no
     * part.
     */
    private static DBSEntityConstraint findKeyOfType(
            DBRProgressMonitor monitor,
            DBSEntity entity,
            DBSEntityConstraintType type,
            int columnCount
    ) throws DBException {
        for (DBSEntityConstraint constraint : CommonUtils.safeCollection(entity.getConstraints(monitor))) {
            if (constraint.getConstraintType() == type && constraint instanceof DBSEntityReferrer referrer &&
                DBUtils.getEntityAttributes(monitor, referrer).size() == columnCount) {
                return constraint;
            }
        }
        return null;
    }

    /**
     * Checks whether the referenced columns of a foreign key can be resolved to
     * a primary key of the referenced target table, without building the
     * persist actions.
     */
    static boolean canResolveForeignKeyReferencedPrimaryKey(
            DBRProgressMonitor monitor,
            DatabaseConsumerSettings consumerSettings,
            DatabaseMappingContainer ownerMapping,
            DBSEntityAssociation association
    ) throws DBException {
        // Used when the table mapping is evaluated, before any foreign key SQL exists; each
        // negative answer is logged at debug level with the reason.
        final String fkName = association.getName();
        DBSEntity referencedSourceEntity = getReferencedSourceEntity(association);
        if (referencedSourceEntity == null) {
            log.debug("FK migration [" + fkName + "]: skip - cannot resolve referenced source entity");
            return false;
        }
        List<DBSEntityAttribute> referencedSourceAttributes = getSourceReferencedAttributes(monitor, association);
        if (referencedSourceAttributes.isEmpty()) {
            log.debug("FK migration [" + fkName + "]: skip - cannot resolve referenced source columns of " + referencedSourceEntity.getName());
            return false;
        }
        // When the referenced table is part of the transfer, its current target table is checked
        // first, which covers a table that already exists with a matching primary key.
        DatabaseMappingContainer referencedMapping = findMappingBySourceEntity(consumerSettings, referencedSourceEntity);
        if (referencedMapping != null && referencedMapping.getMappingType().isValid() &&
            referencedMapping.getMappingType() != DatabaseMappingType.skip) {
            DBSEntity targetEntity = getTargetEntityForMapping(monitor, consumerSettings, referencedMapping);
            if (targetEntity != null) {
                List<DBSEntityAttribute> targetAttributes = getReferencedTargetAttributes(
                    monitor,
                    referencedMapping,
                    targetEntity,
                    referencedSourceAttributes);
                if (!targetAttributes.isEmpty() &&
                    findPrimaryKey(monitor, targetEntity, targetAttributes) != null) {
                    return true;
                }
            }
            // The referenced table is in the transfer: it is resolvable if its primary key
            // is migrated, matches the referenced columns and those columns are mapped.
            boolean migratePk = EEConstraintMigrationSettings.isMigratePrimaryKeys(consumerSettings);
            // The evaluation short-circuits: pkMatches is only computed when primary key migration
            // is on, and attrsMapped only when the primary key matches, so the log message names
            // the first failing condition.
            boolean pkMatches = migratePk && sourcePrimaryKeyMatches(monitor, referencedSourceEntity, referencedSourceAttributes);
            boolean attrsMapped = pkMatches
                && referencedAttributesAreMapped(monitor, referencedMapping, referencedSourceAttributes);
            if (!attrsMapped) {
                log.debug("FK migration [" + fkName + "]: skip - referenced table " + referencedSourceEntity.getName() +
                    " is in transfer but " + (!migratePk ? "primary key migration is disabled" :
                    !pkMatches ? "its source primary key does not match the referenced columns" :
                        "some referenced columns are not mapped"));
            }
            return attrsMapped;
        }
        // A referenced table outside the transfer must already exist in the target container and
        // must have a primary key on the mapped referenced columns.
        DBSEntity targetEntity = findTargetEntityBySourceName(monitor, consumerSettings, referencedSourceEntity);
        if (targetEntity == null) {
            log.debug("FK migration [" + fkName + "]: skip - referenced table " + referencedSourceEntity.getName() + " is neither in the transfer nor found in the target container");
            return false;
        }
        List<DBSEntityAttribute> targetAttributes = getReferencedTargetAttributes(
            monitor,
            null,
            targetEntity,
            referencedSourceAttributes);
        if (targetAttributes.isEmpty()) {
            log.debug("FK migration [" + fkName + "]: skip - cannot map referenced columns onto existing target table " + targetEntity.getName());
            return false;
        }
        if (findPrimaryKey(monitor, targetEntity, targetAttributes) == null) {
            log.debug("FK migration [" + fkName + "]: skip - existing target table " + targetEntity.getName() + " has no primary key matching the referenced columns");
            return false;
        }
        return true;
    }

    /**
     * Does the source primary key of the referenced table match the foreign
     * key's referenced columns?
     */
    private static boolean sourcePrimaryKeyMatches(
            DBRProgressMonitor monitor,
            DBSEntity referencedSourceEntity,
            List<DBSEntityAttribute> referencedSourceAttributes
    ) throws DBException {
        // Compares against the source table's primary key, because the primary key the transfer
        // will create is derived from it.
        for (DBSEntityConstraint constraint : CommonUtils.safeCollection(referencedSourceEntity.getConstraints(monitor))) {
            if (constraint.getConstraintType() == DBSEntityConstraintType.PRIMARY_KEY &&
                constraint instanceof DBSEntityReferrer referrer &&
                DatabaseMappingConstraint.isSameConstraintAttributes(monitor, referrer, referencedSourceAttributes)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when every referenced source column has an attribute mapping that is not skipped;
     * an empty column list returns true.
     */
    private static boolean referencedAttributesAreMapped(
            DBRProgressMonitor monitor,
            DatabaseMappingContainer referencedMapping,
            List<DBSEntityAttribute> referencedSourceAttributes
    ) {
        referencedMapping.getAttributeMappings(monitor);
        for (DBSEntityAttribute sourceAttribute : referencedSourceAttributes) {
            DatabaseMappingAttribute attributeMapping = referencedMapping.getAttributeMapping(sourceAttribute);
            if (attributeMapping == null || attributeMapping.getMappingType() == DatabaseMappingType.skip) {
                return false;
            }
        }
        return true;
    }

    /**
     * Delegates to the shared lookup used by the constraint mappings, so both resolve a source
     * table to the same container.
     */
    private static DatabaseMappingContainer findMappingBySourceEntity(
            DatabaseConsumerSettings consumerSettings,
            DBSEntity sourceEntity
    ) {
        return DatabaseMappingConstraint.findContainerBySourceEntity(consumerSettings, sourceEntity);
    }

    /**
     * Asks the platform's editors for the manager of the target table's class, takes the foreign
     * key type among its child types and gets that type's manager. Returns null when no manager is
     * found or the new key ends up with no columns, so the caller builds plain SQL; returns an
     * empty list after marking the mapping skipped when the manager cannot create the key or
     * produces an object of an unexpected type.
     */
    private static List<DBEPersistAction> generateForeignKeyWithManager(
            DBRProgressMonitor monitor,
            DBCExecutionContext executionContext,
            ForeignKeyMigrationInfo migrationInfo
    ) throws DBException {
        SQLForeignKeyManager foreignKeyManager = null;
        DBERegistry editorsRegistry = DBWorkbench.getPlatform().getEditorsRegistry();
        SQLObjectEditor tableManager = editorsRegistry.getObjectManager(migrationInfo.targetEntity.getClass(), SQLObjectEditor.class);
        if (tableManager instanceof DBEStructEditor<?> structEditor) {
            Class<? extends DBSTableForeignKey> foreignKeyClass = BeanUtils.findAssignableType(
                structEditor.getChildTypes(),
                DBSTableForeignKey.class);
            if (foreignKeyClass != null) {
                foreignKeyManager = (SQLForeignKeyManager) editorsRegistry.getObjectManager(foreignKeyClass, SQLForeignKeyManager.class);
            }
        }
        if (foreignKeyManager == null) {
            return null;
        }
        if (!foreignKeyManager.canCreateObject(migrationInfo.targetEntity)) {
            migrationInfo.constraintMapping.setMappingType(DatabaseMappingType.skip);
            return Collections.emptyList();
        }

        // These options go to createNewObject and again to the action extraction at the end; the
        // ref* and ownAttributes entries hand over the already-resolved tables, key and columns.
        Map<String, Object> options = new HashMap<>();
        options.put("skip.object.configuration", true);
        options.put("refTable", migrationInfo.referencedEntity);
        options.put("refConstraint", migrationInfo.referencedPrimaryKey);
        options.put("refAttributes", migrationInfo.referencedAttributes);
        options.put("ownAttributes", migrationInfo.ownAttributes);
        // The command context only collects the commands; nothing runs against the database until
        // the returned actions are executed by the caller.
        DBECommandContext commandContext = new DatabaseTransferUtils.TargetCommandContext(executionContext);
        DBSObject foreignKeyObject = foreignKeyManager.createNewObject(monitor, commandContext, migrationInfo.targetEntity, null, options);
        if (foreignKeyObject instanceof AbstractTableConstraint targetConstraint && foreignKeyObject instanceof DBSTableForeignKeyEditable targetForeignKey) {
            // Name, type, referenced key and rules are set after creation so they replace whatever
            // defaults the manager chose.
            targetConstraint.setName(migrationInfo.constraintName);
            targetConstraint.setConstraintType(DBSEntityConstraintType.FOREIGN_KEY);
            targetForeignKey.setReferencedConstraint(migrationInfo.referencedPrimaryKey);
            targetForeignKey.setDeleteRule(migrationInfo.deleteRule);
            targetForeignKey.setUpdateRule(migrationInfo.updateRule);
            // Without column references the key would be incomplete, so this falls back to plain
            // SQL; the commands collected so far are discarded with the context.
            if (CommonUtils.isEmpty(targetForeignKey.getAttributeReferences(monitor))) {
                return null;
            }
            // Links the constraint mapping to the new key object before the statements are
            // extracted.
            migrationInfo.constraintMapping.setTarget(targetConstraint);
            return DBExecUtils.getActionsListFromCommandContext(monitor, commandContext, executionContext, options, null);
        }
        migrationInfo.constraintMapping.setMappingType(DatabaseMappingType.skip);
        return Collections.emptyList();
    }

    /**
     * Nothing is appended for a null rule or one whose clause text is empty.
     */
    private static void appendForeignKeyRule(StringBuilder sql, String prefix, DBSForeignKeyModifyRule rule) {
        if (rule != null && CommonUtils.isNotEmpty(rule.getClause())) {
            sql.append(prefix).append(rule.getClause());
        }
    }

    /**
     * Builds the fallback name from the actual target table names: ORDERS referencing CUSTOMERS
     * gives ORDERS_CUSTOMERS_FK, then case-transformed for the data source.
     */
    private static String getForeignKeyConstraintName(
        DBSEntity targetEntity,
        DatabaseMappingConstraint constraintMapping,
        DBSEntity referencedTargetEntity
    ) {
        String fallbackName = targetEntity.getName() + "_" + referencedTargetEntity.getName() + "_FK";
        return resolveMigratedConstraintName(targetEntity.getDataSource(), constraintMapping, fallbackName);
    }

    /**
     * Uses the mapping's own target name unless it is empty, equals the literal [skip], or the
     * owning table was renamed on the target; the fallback replaces it in those cases. The final
     * name is case-transformed for the data source, so for a data source that stores names in
     * upper case a fallback like orders_customers_FK would come out upper-cased.
     */
    private static String resolveMigratedConstraintName(
        DBPDataSource dataSource,
        DatabaseMappingConstraint constraintMapping,
        String fallbackName
    ) {
        String targetName = constraintMapping.getTargetName();
        if (CommonUtils.isEmpty(targetName) || targetName.equals("[skip]")) {
            targetName = fallbackName;
        } else if (isTargetTableRenamed(dataSource, constraintMapping.getParent())) {
            // The target table was renamed: use the name built from the target table instead.
            targetName = fallbackName;
        }
        return DBObjectNameCaseTransformer.transformName(dataSource, targetName);
    }

    /**
     * A table counts as renamed when its target name differs from the transformed source name,
     * ignoring quotes and case: source orders with target ORDERS is not renamed, while target
     * orders_archive is. Without a source or a target name it is not treated as renamed.
     */
    private static boolean isTargetTableRenamed(DBPDataSource dataSource, DatabaseMappingContainer container) {
        DBSDataContainer source = container.getSource();
        String targetName = container.getTargetName();
        if (source == null || CommonUtils.isEmpty(targetName)) {
            return false;
        }
        String defaultTargetName = DatabaseTransferUtils.getTransformedName(dataSource, source.getName(), false);
        return !DBUtils.getUnQuotedIdentifier(dataSource, targetName).equalsIgnoreCase(DBUtils.getUnQuotedIdentifier(dataSource, defaultTargetName));
    }

    /**
     * Finds an existing target table by the name the transfer would give the source table: the
     * transformed, unquoted name first, then the raw source name if that differs; only entities
     * are returned.
     */
    static DBSEntity findTargetEntityBySourceName(
            DBRProgressMonitor monitor,
            DatabaseConsumerSettings consumerSettings,
            DBSEntity sourceEntity
    ) throws DBException {
        DBSObjectContainer container = consumerSettings.getContainer();
        if (container == null) {
            return null;
        }
        DBPDataSource dataSource = container.getDataSource();
        String transformedName = DBUtils.getUnQuotedIdentifier(
            dataSource,
            DatabaseTransferUtils.getTransformedName(dataSource, sourceEntity.getName(), false));
        DBSObject child = container.getChild(monitor, transformedName);
        if (child == null && !CommonUtils.equalObjects(transformedName, sourceEntity.getName())) {
            child = container.getChild(monitor, sourceEntity.getName());
        }
        return child instanceof DBSEntity entity ? entity : null;
    }

    /**
     * Same lookup for a column of a target table: the transformed, unquoted source column name
     * first, then the raw source name when it differs; null when neither exists.
     */
    static DBSEntityAttribute findTargetAttributeBySourceName(
            DBRProgressMonitor monitor,
            DBSEntity targetEntity,
            DBSEntityAttribute sourceAttribute
    ) throws DBException {
        DBPDataSource dataSource = targetEntity.getDataSource();
        String transformedName = DBUtils.getUnQuotedIdentifier(
            dataSource,
            DatabaseTransferUtils.getTransformedName(dataSource, sourceAttribute.getName(), false));
        DBSEntityAttribute targetAttribute = targetEntity.getAttribute(monitor, transformedName);
        if (targetAttribute == null && !CommonUtils.equalObjects(transformedName, sourceAttribute.getName())) {
            targetAttribute = targetEntity.getAttribute(monitor, sourceAttribute.getName());
        }
        return targetAttribute;
    }

    /**
     * Holds one fully resolved foreign key, shared by the manager path and the plain SQL path.
     * ownAttributes and referencedAttributes have equal length and pair by position, and
     * referencedPrimaryKey is the key of referencedEntity that the new foreign key points at.
     */
    private record ForeignKeyMigrationInfo(
        DatabaseMappingConstraint constraintMapping,
        DBSEntity targetEntity,
        List<DBSEntityAttribute> ownAttributes,
        DBSEntity referencedEntity,
        List<DBSEntityAttribute> referencedAttributes,
        DBSEntityConstraint referencedPrimaryKey,
        String constraintName,
        DBSForeignKeyModifyRule deleteRule,
        DBSForeignKeyModifyRule updateRule
    ) {
    }
}
