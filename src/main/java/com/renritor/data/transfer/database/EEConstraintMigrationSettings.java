/*
 * Static helpers that read and write the primary-key and foreign-key migration flags, but only
 * when the consumer settings are the EE subtype. For null or any other settings type, reads return
 * true and writes are ignored.
 */
package com.renritor.data.transfer.database;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseConsumerSettings;

public final class EEConstraintMigrationSettings {

    private EEConstraintMigrationSettings() {
    }

    public static boolean isMigratePrimaryKeys(@Nullable DatabaseConsumerSettings consumerSettings) {
        // The negated instanceof makes null or non-EE settings short-circuit to true, so key
        // migration stays enabled unless EE settings switch it off.
        return !(consumerSettings instanceof EEDatabaseConsumerSettings eeConsumerSettings) || eeConsumerSettings.isMigratePrimaryKeys();
    }

    public static void setMigratePrimaryKeys(@Nullable DatabaseConsumerSettings consumerSettings, boolean migratePrimaryKeys) {
        if (consumerSettings instanceof EEDatabaseConsumerSettings eeConsumerSettings) {
            eeConsumerSettings.setMigratePrimaryKeys(migratePrimaryKeys);
        }
    }

    public static boolean isMigrateForeignKeys(@Nullable DatabaseConsumerSettings consumerSettings) {
        return !(consumerSettings instanceof EEDatabaseConsumerSettings eeConsumerSettings) || eeConsumerSettings.isMigrateForeignKeys();
    }

    public static void setMigrateForeignKeys(@Nullable DatabaseConsumerSettings consumerSettings, boolean migrateForeignKeys) {
        if (consumerSettings instanceof EEDatabaseConsumerSettings eeConsumerSettings) {
            eeConsumerSettings.setMigrateForeignKeys(migrateForeignKeys);
        }
    }
}
