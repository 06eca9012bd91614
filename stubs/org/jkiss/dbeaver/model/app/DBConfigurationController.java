/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.app;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jkiss.dbeaver.DBException;

/**
 * Each configuration file is a plain file of that name in the config folder.
 */
public class DBConfigurationController {
    private final Path folder;

    public DBConfigurationController(Path folder) {
        this.folder = folder;
    }

    /**
     * Null when the file does not exist.
     */
    public String loadConfigurationFile(String name) throws DBException {
        Path file = folder.resolve(name);
        try {
            return Files.exists(file) ? Files.readString(file) : null;
        } catch (IOException e) {
            throw new DBException("Error reading configuration file " + file, e);
        }
    }

    public void saveConfigurationFile(String name, String data) throws DBException {
        try {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve(name), data);
        } catch (IOException e) {
            throw new DBException("Error writing configuration file " + name, e);
        }
    }
}
