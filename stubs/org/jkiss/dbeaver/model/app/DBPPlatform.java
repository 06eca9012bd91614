/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.app;

import java.nio.file.Path;

import org.jkiss.dbeaver.model.edit.DBERegistry;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

public class DBPPlatform {
    private final Path workspaceFolder;

    public DBPPlatform(Path workspaceFolder) {
        this.workspaceFolder = workspaceFolder;
    }

    public Path getWorkspaceFolder() {
        return workspaceFolder;
    }

    public DBConfigurationController getConfigurationController() {
        return new DBConfigurationController(workspaceFolder.resolve("config"));
    }

    public DBPPreferenceStore getPreferenceStore() {
        return new DBPPreferenceStore(workspaceFolder.resolve("preferences.properties"));
    }

    public DBPWorkspace getWorkspace() {
        return DBPWorkspace.INSTANCE;
    }

    public DBERegistry getEditorsRegistry() {
        // A new, empty registry on each call, whereas the host's registry holds the object
        // managers its plug-ins register.
        return new DBERegistry();
    }
}
