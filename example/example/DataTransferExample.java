/*
 * Runs one command-line job per invocation. main checks that a command is given, and run picks a
 * handler by the first argument. Each handler parses the remaining arguments itself. The Slack and
 * SMTP handlers read the stored profiles and resolve their secrets, then replace one profile by id
 * and save the whole list back. The XML import detects columns in a first pass over the file and
 * then streams the rows to a consumer that prints them. The constraint migration works on an
 * in-memory H2 database, and the send commands hand a simulated finished export to a mail or Slack
 * event processor. A DBException from any handler ends the process with status 1, and a missing or
 * unknown command ends it with status 2.
 */
package example;

import com.renritor.data.transfer.database.DatabaseMappingConstraint;
import com.renritor.data.transfer.database.DatabaseMappingConstraintAttribute;
import com.renritor.data.transfer.database.EEDatabaseConsumerSettings;
import com.renritor.data.transfer.mail.SMTPAuthentication;
import com.renritor.data.transfer.mail.SMTPProfile;
import com.renritor.data.transfer.mail.SMTPProfileManager;
import com.renritor.data.transfer.mail.SendMailEventProcessor;
import com.renritor.data.transfer.slack.SendSlackEventProcessor;
import com.renritor.data.transfer.slack.SlackScope;
import com.renritor.data.transfer.slack.profile.SlackOAuthProfile;
import com.renritor.data.transfer.slack.profile.SlackProfile;
import com.renritor.data.transfer.slack.profile.SlackProfileManager;
import com.renritor.data.transfer.slack.profile.SlackTokenProfile;
import com.renritor.data.transfer.xml.DataImporterXML;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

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
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.model.task.DBTTaskType;
import org.jkiss.dbeaver.tools.transfer.IDataTransferBatchEventProcessor;
import org.jkiss.dbeaver.tools.transfer.IDataTransferConsumer;
import org.jkiss.dbeaver.tools.transfer.IDataTransferEventProcessor;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingAttribute;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingContainer;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingObject;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingType;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseTransferUtils;
import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataImporterSite;
import org.jkiss.dbeaver.tools.transfer.stream.StreamDataImporterColumnInfo;
import org.jkiss.dbeaver.tools.transfer.stream.StreamDataSource;
import org.jkiss.dbeaver.tools.transfer.stream.StreamEntityMapping;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferConsumer;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferResultSet;

/**
 * Does the host's part for each job of the plug-in, from the command line. The first argument
 * names the command; README lists them.
 */
public final class DataTransferExample {
    private DataTransferExample() {
    }

    /**
     * Status 2 means no command was given. A DBException from the handler is printed with its
     * cause appended and with newlines replaced by spaces, so the message stays on one line, and
     * the process exits with status 1. Other exceptions propagate out of main unchanged.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: DataTransferExample COMMAND [ARGS...] (see README)");
            System.exit(2);
        }
        try {
            // The command name is stripped off, so each handler sees its own arguments from index
            // 0. With only a command, the handler gets an empty array.
            run(args[0], Arrays.copyOfRange(args, 1, args.length));
        } catch (DBException e) {
            Throwable cause = e.getCause();
            System.err.println(("Error: " + e.getMessage() + (cause == null ? "" : " (caused by: " + cause + ")")).replace('\n', ' '));
            System.exit(1);
        }
    }

    private static void run(String command, String[] args) throws Exception {
        // Matching is by exact, case-sensitive command name. send-slack and send-mail share one
        // handler and differ only in the processor instance passed to it.
        switch (command) {
            case "xml-import" -> xmlImport(args);
            case "slack-profile-add-token" -> slackProfileAddToken(args);
            case "slack-profiles" -> slackProfiles();
            case "slack-check" -> slackCheck(args);
            case "send-slack" -> sendAfterTransfer(new SendSlackEventProcessor(), args);
            case "slack-profile-add-oauth" -> slackProfileAddOAuth(args);
            case "slack-authorize" -> slackAuthorize(args);
            case "migrate-constraints" -> migrateConstraints(args);
            case "smtp-profile-add" -> smtpProfileAdd(args);
            case "smtp-profiles" -> smtpProfiles();
            case "smtp-test" -> smtpTest(args);
            case "send-mail" -> sendAfterTransfer(new SendMailEventProcessor(), args);
            // An unknown command exits with status 2, the same status as a missing one.
            default -> {
                System.err.println("Unknown command: " + command);
                System.exit(2);
            }
        }
    }

    /**
     * xml-import FILE [columnReadMethod=...] [itemElement=...] [strictFormat=true]: detects the
     * columns, then imports the rows into a consumer that prints them.
     */
    private static void xmlImport(String[] args) throws Exception {
        Path file = Path.of(args[0]);
        Map<String, Object> properties = new HashMap<>();
        // Each option after FILE is split at the first '=' only, so a value may itself contain
        // '='. For example, itemElement=a=b gives key itemElement and value a=b. An option without
        // '=' is stored with an empty string value.
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            String[] pair = arg.split("=", 2);
            properties.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        // The entity is named after the file name without its directory. It is the source object
        // the importer sees through the site below.
        StreamEntityMapping entity = new StreamEntityMapping(file.getFileName().toString(), new StreamDataSource());
        DataImporterXML importer = new DataImporterXML();
        // The site is the importer's only view of the options and the entity, so init must run
        // before readColumnsInfo and runImport.
        importer.init(new IStreamDataImporterSite() {
            @Override
            public Map<String, Object> getProcessorProperties() {
                return properties;
            }

            @Override
            public StreamEntityMapping getSourceObject() {
                return entity;
            }
        });
        List<StreamDataImporterColumnInfo> columns;
        // The file is opened twice, once for column detection and once for the import, because the
        // first pass consumes its stream.
        try (InputStream in = Files.newInputStream(file)) {
            columns = importer.readColumnsInfo(entity, in);
        }
        for (StreamDataImporterColumnInfo column : columns) {
            System.out.println("column " + column.getName() + ": " + column.getDataKind() + " "
                + column.getTypeName() + " max " + column.getMaxLength());
        }
        // The detected columns are set on the entity before the import, so the second pass reads
        // rows with that column layout.
        entity.setStreamColumns(columns);
        // A one-element array lets the lambda below increment the count, since a captured local
        // variable must be effectively final.
        int[] count = {0};
        // Each call reads every detected column of the current row by index, from a result set
        // cast to StreamTransferResultSet, and prints the values with a 1-based row number.
        IDataTransferConsumer<Object, Object> consumer = (session, resultSet) -> {
            List<Object> row = new ArrayList<>();
            for (int i = 0; i < columns.size(); i++) {
                row.add(((StreamTransferResultSet) resultSet).getAttributeValue(i));
            }
            System.out.println("row " + ++count[0] + ": " + row);
        };
        try (InputStream in = Files.newInputStream(file)) {
            importer.runImport(new VoidProgressMonitor(), entity.getDataSource(), in, consumer);
        }
        System.out.println(count[0] + " rows");
    }

    private static void slackProfileAddToken(String[] args) throws DBException {
        // Starts from the stored profiles with their secrets resolved. Any profile with the same
        // id is removed before the new one is appended, so repeating the command replaces that
        // profile instead of adding a duplicate. Expects ID plus two more values in args[0..2].
        List<SlackProfile> profiles = slackProfilesWithSecrets();
        profiles.removeIf(profile -> profile.getId().equals(args[0]));
        profiles.add(new SlackTokenProfile(args[0], args[1], args[2]));
        SlackProfileManager.getInstance().setProfiles(profiles);
        System.out.println("Saved Slack profile " + args[0]);
    }

    /**
     * Secrets are not resolved here. Any profile that is not a SlackTokenProfile is reported as
     * oauth.
     */
    private static void slackProfiles() {
        for (SlackProfile profile : SlackProfileManager.getInstance().getProfiles()) {
            System.out.println(profile.getId() + "\t" + profile.getName() + "\t"
                + (profile instanceof SlackTokenProfile ? "token" : "oauth"));
        }
    }

    // The existing profiles with their secrets, as the host's preference page holds them to save.
    private static List<SlackProfile> slackProfilesWithSecrets() throws DBException {
        List<SlackProfile> profiles = SlackProfileManager.getInstance().getProfiles();
        for (SlackProfile profile : profiles) {
            // A failure to resolve one profile throws DBException, which aborts the calling
            // command before anything is saved.
            profile.resolveSecrets();
        }
        return profiles;
    }

    private static void slackProfileAddOAuth(String[] args) throws DBException {
        // Needs at least eight arguments: the six fixed values, the scope type, and then one or
        // more scopes.
        if (args.length < 8) {
            throw new DBException("Usage: slack-profile-add-oauth ID NAME CLIENT_ID CLIENT_SECRET PORT ENDPOINT user|bot SCOPE...");
        }
        // Scopes are collected into a set, so a scope given twice is stored once. An unknown scope
        // name aborts before the profile list is read or changed.
        Set<SlackScope> scopes = new HashSet<>();
        for (String scope : Arrays.copyOfRange(args, 7, args.length)) {
            if (SlackScope.fromScope(scope) == null) {
                throw new DBException("Unknown Slack scope: " + scope);
            }
            scopes.add(SlackScope.fromScope(scope));
        }
        // The argument order differs from the parameter order. ENDPOINT (args[5]) comes first,
        // then PORT (args[4]) parsed as an int, then the scope type from args[6] upper-cased with
        // the root locale, so user becomes USER. A non-numeric port or an unknown type throws an
        // unchecked exception, which main does not catch.
        var parameters = new SlackOAuthProfile.AuthorizationParameters(args[5], Integer.parseInt(args[4]),
            SlackOAuthProfile.AuthorizationParameters.ScopeType.valueOf(args[6].toUpperCase(Locale.ROOT)), scopes);
        List<SlackProfile> profiles = slackProfilesWithSecrets();
        profiles.removeIf(profile -> profile.getId().equals(args[0]));
        // The new profile is saved without being authorized; slack-authorize does that as a
        // separate step.
        profiles.add(new SlackOAuthProfile(args[0], args[1], args[2], args[3], parameters, null));
        SlackProfileManager.getInstance().setProfiles(profiles);
        System.out.println("Slack OAuth profile " + args[0] + " saved");
    }

    private static void slackAuthorize(String[] args) throws DBException {
        // The flag is read only as the second argument. It sets the system property before the
        // profiles are loaded and authorized.
        if (args.length > 1 && args[1].equals("--distributed")) {
            System.setProperty("dt.distributed", "true");
        }
        List<SlackProfile> profiles = slackProfilesWithSecrets();
        // A profile must match the id and also be an OAuth profile, so a token profile with that
        // id gives the same "No Slack OAuth profile" error.
        SlackOAuthProfile profile = profiles.stream()
            .filter(candidate -> candidate.getId().equals(args[0]) && candidate instanceof SlackOAuthProfile)
            .map(SlackOAuthProfile.class::cast)
            .findFirst()
            .orElseThrow(() -> new DBException("No Slack OAuth profile " + args[0]));
        // authorize works on the instance held in profiles, so saving that same list afterwards
        // stores the new state together with the other profiles.
        profile.authorize(new VoidProgressMonitor());
        SlackProfileManager.getInstance().setProfiles(profiles);
        System.out.println("Authorized " + profile.getName() + ", tokens saved (expire at " + profile.getTokens().expiresAt() + ")");
    }

    private static void slackCheck(String[] args) throws DBException {
        // Looks the profile up without resolving secrets in this method, refreshes its state, and
        // prints its capability scopes as strings sorted alphabetically.
        SlackProfile profile = SlackProfileManager.getInstance().getProfile(args[0]);
        if (profile == null) {
            throw new DBException("No Slack profile " + args[0]);
        }
        profile.refreshState(new VoidProgressMonitor());
        System.out.println("Capabilities: " + profile.getCapabilities().stream().map(SlackScope::getScope).sorted().toList());
    }

    /**
     * migrate-constraints SCRIPT [migratePrimaryKeys=false] [migrateForeignKeys=false] [rename=SRC:DST ...]
     * [settings=FILE]: SCRIPT runs in schema SRC of an in-memory H2 database; each of its tables is
     * copied into schema DST without keys, then the keys are migrated.
     */
    private static void migrateConstraints(String[] args) throws Exception {
        // This IllegalArgumentException, like the one for an unknown option, is not a DBException,
        // so main lets it propagate instead of exiting with status 1.
        if (args.length == 0) {
            throw new IllegalArgumentException("Usage: migrate-constraints SCRIPT [migratePrimaryKeys=false] [migrateForeignKeys=false] [rename=SRC:DST ...] [settings=FILE]");
        }
        DBRProgressMonitor monitor = new VoidProgressMonitor();
        // An unnamed jdbc:h2:mem: database is private to this connection and exists only while it
        // stays open, so all of the work happens inside this block.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            try (Statement statement = connection.createStatement()) {
                // The script runs with SRC as the current schema, so its unqualified tables are
                // created there. DST starts empty and receives the copies.
                statement.execute("CREATE SCHEMA SRC");
                statement.execute("SET SCHEMA SRC");
                statement.execute(Files.readString(Path.of(args[0])));
                statement.execute("CREATE SCHEMA DST");
            }
            JDBCDataSource dataSource = new JDBCDataSource(connection);
            JDBCSchema sourceSchema = new JDBCSchema(dataSource, "SRC");
            JDBCSchema targetSchema = new JDBCSchema(dataSource, "DST");
            // flags keeps insertion order and ends up holding both constraint-migration flags,
            // which are reloaded below.
            Map<String, Object> flags = new LinkedHashMap<>();
            Map<String, String> renames = new HashMap<>();
            Map<String, Object> savedSettings = null;
            for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
                String[] pair = arg.split("=", 2);
                switch (pair[0]) {
                    // Boolean.parseBoolean treats anything other than "true", in any case, as
                    // false.
                    case "migratePrimaryKeys", "migrateForeignKeys" -> flags.put(pair[0], Boolean.parseBoolean(pair[1]));
                    // In rename=SRC:DST only the first two ':' parts are used. The source part
                    // goes through getTransformedName before becoming the key, because the map is
                    // later looked up by table.getName(). The target part is transformed when the
                    // mapping is built.
                    case "rename" -> renames.put(DatabaseTransferUtils.getTransformedName(dataSource, pair[1].split(":")[0], false), pair[1].split(":")[1]);
                    // The settings file is parsed as a JSON object into a map, in the shape this
                    // command prints at the end.
                    case "settings" -> savedSettings = JSONUtils.GSON.fromJson(Files.readString(Path.of(pair[1])), JSONUtils.MAP_TYPE_TOKEN);
                    default -> throw new IllegalArgumentException("Unknown argument: " + arg);
                }
            }
            System.out.println("Source keys:");
            printKeys(monitor, sourceSchema);

            // Creates one mapping of type create per table of SRC, targeting DST. The target uses
            // the renamed or the original name, transformed for the data source. For example,
            // rename=ORDERS:archive gives ORDERS a target named from archive, and the other tables
            // keep their own names.
            EEDatabaseConsumerSettings settings = new EEDatabaseConsumerSettings();
            settings.setContainer(targetSchema);
            for (JDBCTable table : sourceSchema.getTables()) {
                String targetName = DatabaseTransferUtils.getTransformedName(dataSource, renames.getOrDefault(table.getName(), table.getName()), false);
                settings.getDataMappings().put(table, new DatabaseMappingContainer(settings, table, targetName, DatabaseMappingType.create));
            }
            // Saved settings are applied only after the table mappings exist. The command-line
            // flags are then merged on top: a flag not given takes the value the loaded settings
            // produced. So an explicit flag wins over the file, and the file wins over the
            // defaults.
            if (savedSettings != null) {
                settings.loadSettings(null, null, savedSettings);
            }
            flags.putIfAbsent("migratePrimaryKeys", settings.isMigratePrimaryKeys());
            flags.putIfAbsent("migrateForeignKeys", settings.isMigrateForeignKeys());
            // Reloaded under constraintMigration with both flags always present, so the settings
            // end with the merged values.
            settings.loadSettings(null, null, Map.of("constraintMigration", flags));
            for (DatabaseMappingContainer mapping : settings.getDataMappings().values()) {
                if (savedSettings != null) {
                    // Per-table extra settings come from the tables object of the saved file,
                    // keyed by source table name. This is the same shape that is written at the
                    // end of this method.
                    Map<String, Object> tables = JSONUtils.getObject(savedSettings, "tables");
                    settings.loadContainerExtraSettings(mapping, JSONUtils.getObject(tables, mapping.getSource().getName()));
                }
            }

            System.out.println("\nConstraint mappings:");
            for (DatabaseMappingContainer mapping : settings.getDataMappings().values()) {
                System.out.println("  " + mapping.getSource().getName() + " -> " + mapping.getTargetName());
                // Every extra mapping object here is a constraint mapping, which is why the cast
                // is made.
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

            // Each target table is built with CREATE TABLE ... AS SELECT, which copies the columns
            // and data but not the keys, so the generated extra DDL can add them. Columns required
            // in the source are set NOT NULL again before that DDL runs.
            try (Statement statement = connection.createStatement(); DBCSession session = dataSource.openSession(monitor, DBCExecutionPurpose.UTIL, "Create target tables")) {
                System.out.println("\nPrimary key DDL:");
                for (DatabaseMappingContainer mapping : settings.getDataMappings().values()) {
                    String target = DBUtils.getFullyQualifiedName(dataSource, targetSchema.getName(), mapping.getTargetName());
                    List<String> columns = new ArrayList<>();
                    for (DatabaseMappingAttribute attribute : mapping.getAttributeMappings(monitor)) {
                        // Each column is selected under its quoted source name and aliased to its
                        // quoted target name.
                        columns.add(DBUtils.getQuotedIdentifier(dataSource, attribute.getSource().getName()) + " AS " + DBUtils.getQuotedIdentifier(dataSource, attribute.getTargetName()));
                    }
                    statement.execute("CREATE TABLE " + target + " AS SELECT " + String.join(", ", columns) + " FROM "
                        + DBUtils.getObjectFullName(mapping.getSource(), DBPEvaluationContext.DDL));
                    for (DatabaseMappingAttribute attribute : mapping.getAttributeMappings(monitor)) {
                        if (((JDBCTable.Column) attribute.getSource()).isRequired()) {
                            statement.execute("ALTER TABLE " + target + " ALTER COLUMN " + DBUtils.getQuotedIdentifier(dataSource, attribute.getTargetName()) + " SET NOT NULL");
                        }
                    }
                    // The extra DDL is printed and then executed table by table in one session, so
                    // every target table has its keys before the foreign key DDL is generated.
                    DBEPersistAction[] actions = settings.generateExtraTargetTableDDL(monitor, dataSource, targetSchema, mapping);
                    System.out.print(SQLUtils.generateScript(dataSource, actions, false));
                    DatabaseTransferUtils.executeDDL(session, actions);
                }
            }
            System.out.println("\nForeign key preview:");
            // The foreign key script is only printed here. executePostTransferActions then creates
            // the keys in DST, and its result is printed.
            System.out.print(SQLUtils.generateScript(dataSource, settings.generatePostTransferDDL(monitor, dataSource, null), false));
            System.out.println("\nForeign keys created: " + settings.executePostTransferActions(monitor, targetSchema));
            System.out.println("\nTarget keys:");
            printKeys(monitor, targetSchema);

            // The output has the shape the settings= option reads: the general settings plus a
            // tables object keyed by source table name. It can therefore be fed back into a later
            // run.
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
            // Constraints and associations are listed together, so primary keys and foreign keys
            // both print.
            List<DBSEntityReferrer> keys = new ArrayList<>(table.getConstraints(monitor));
            keys.addAll(table.getAssociations(monitor));
            for (DBSEntityReferrer key : keys) {
                List<String> columns = new ArrayList<>();
                List<String> referenced = new ArrayList<>();
                for (DBSEntityAttributeRef ref : key.getAttributeReferences(monitor)) {
                    columns.add(ref.getAttribute().getName());
                    // referenced is filled only for foreign key column references, in the same
                    // order as columns.
                    if (ref instanceof DBSTableForeignKeyColumn fkColumn) {
                        referenced.add(fkColumn.getReferencedColumn().getName());
                    }
                }
                String line = "  " + table.getName() + " " + key.getConstraintType().getId() + " " + key.getName() + " " + columns;
                // For a foreign key, the line also shows the referenced table and columns and its
                // delete and update rules.
                if (key instanceof JDBCTable.ForeignKey fk) {
                    line += " -> " + fk.getAssociatedEntity().getName() + " " + referenced + " ON DELETE " + fk.getDeleteRule().getClause()
                        + " ON UPDATE " + fk.getUpdateRule().getClause();
                }
                System.out.println(line);
            }
        }
    }

    private static void smtpProfileAdd(String[] args) throws DBException {
        // Three arguments give a profile without authentication, and five add a user and a
        // password. Any other count is rejected before the stored profiles are read.
        if (args.length != 3 && args.length != 5) {
            throw new DBException("Usage: smtp-profile-add ID HOST PORT [USER PASSWORD]");
        }
        List<SMTPProfile> profiles = new ArrayList<>();
        for (SMTPProfile profile : SMTPProfileManager.getProfiles()) {
            // the save writes the credentials held in memory, so load the stored ones first
            profile.resolveSecrets();
            // The profile with the same id is left out, so the new one replaces it and goes to the
            // end of the list.
            if (!profile.getId().equals(args[0])) {
                profiles.add(profile);
            }
        }
        profiles.add(new SMTPProfile(args[0], args[1], Integer.parseInt(args[2]),
            args.length == 5 ? new SMTPAuthentication(args[3], args[4]) : null));
        SMTPProfileManager.setProfiles(profiles);
        System.out.println("Saved SMTP profile " + args[0] + " (" + profiles.size() + " profile(s) in total)");
    }

    private static void smtpProfiles() throws DBException {
        for (SMTPProfile profile : SMTPProfileManager.getProfiles()) {
            // Only whether authentication is found is reported, not the credentials themselves.
            boolean credentials = profile.getOrResolveAuthentication() != null;
            System.out.println(profile.getId() + ": " + profile + (credentials ? ", credentials stored" : ", no credentials"));
        }
    }

    private static void smtpTest(String[] args) throws DBException {
        // With no id, or with extra arguments, the profile stays null and the usage message is
        // thrown. An unknown id gives "No SMTP profile" instead.
        SMTPProfile profile = args.length == 1 ? SMTPProfileManager.getProfile(args[0]) : null;
        if (profile == null) {
            throw new DBException(args.length == 1 ? "No SMTP profile " + args[0] : "Usage: smtp-test ID");
        }
        // Secrets are resolved before the test, so the connection attempt can use the stored
        // credentials.
        profile.resolveSecrets();
        profile.testConnection(new VoidProgressMonitor());
        System.out.println("Connected to " + profile);
    }

    /**
     * send-mail|send-slack [--error] [--batch] [key=value ...] FILE...: the processor's settings and
     * a finished export of the files (one export a file with --batch), handed to the processor as
     * the host does after a transfer.
     */
    private static <P extends IDataTransferEventProcessor<IDataTransferConsumer<?, ?>> & IDataTransferBatchEventProcessor<StreamTransferConsumer>>
        void sendAfterTransfer(P processor, String[] args) throws DBException {
        // P must be both a single-event processor and a batch processor. --error and --batch are
        // matched exactly. Any other argument with '=' after its first character becomes a setting
        // split at the first '='. Everything else, including an argument starting with '=', is
        // taken as a file path.
        boolean error = false, batch = false;
        Map<String, Object> settings = new HashMap<>();
        List<Path> files = new ArrayList<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            switch (arg) {
                case "--error" -> error = true;
                case "--batch" -> batch = true;
                default -> {
                    if (eq > 0) {
                        settings.put(arg.substring(0, eq), arg.substring(eq + 1));
                    } else {
                        files.add(Path.of(arg));
                    }
                }
            }
        }
        VoidProgressMonitor monitor = new VoidProgressMonitor();
        DBTTask task = new DBTTask("example", new DBTTaskType("Data export"));
        // The failure is a fixed DBException built only with --error, and it is null otherwise.
        DBException failure = error ? new DBException("Export failed: the target table is locked") : null;
        // --batch takes precedence: each file becomes its own finished export, and the batch also
        // gets the failure when --error is given. Without --batch, one export holding all the
        // files goes to processError, or on success to processEvent with FINISH.
        if (batch) {
            processor.processBatch(monitor, files.stream().map(f -> consumer(List.of(f))).toList(), failure, task, settings);
        } else if (error) {
            processor.processError(monitor, failure, consumer(files), task, settings);
        } else {
            processor.processEvent(monitor, IDataTransferEventProcessor.Event.FINISH, consumer(files), task, settings);
        }
        System.out.println(processor.getClass().getSimpleName() + " done: " + (batch ? "batch" : error ? "error" : "event") + ", " + files.size() + " file(s)");
    }

    /**
     * A finished export of these files; it wrote a row if a file is not empty.
     */
    private static StreamTransferConsumer consumer(List<Path> files) {
        // The flag is true only when no file has content. A missing file has length 0, so it
        // counts as empty. For example, one empty file and one file of 10 bytes give false.
        return new StreamTransferConsumer(files, files.stream().noneMatch(f -> f.toFile().length() > 0));
    }
}
