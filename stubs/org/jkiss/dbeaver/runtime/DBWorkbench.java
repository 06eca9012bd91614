/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.runtime;

import java.nio.file.Path;

import org.jkiss.dbeaver.model.app.DBPPlatform;

/**
 * The platform keeps its files in one workspace folder: the system property dt.workspace, by default
 * .data-transfer-workspace in the user's home. Nothing is cached, so every call reads the files anew.
 */
public final class DBWorkbench {
    private DBWorkbench() {
    }

    public static DBPPlatform getPlatform() {
        return new DBPPlatform(Path.of(System.getProperty("dt.workspace", System.getProperty("user.home") + "/.data-transfer-workspace")));
    }

    public static boolean isDistributed() {
        return Boolean.getBoolean("dt.distributed");
    }
}
