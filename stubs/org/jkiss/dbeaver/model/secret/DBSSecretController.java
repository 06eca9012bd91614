/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.secret;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * The global secret store: secrets.properties in the workspace folder, secret id = value. Values
 * set here reach the file at flushChanges; a null value removes the secret.
 */
public class DBSSecretController {
    private final Path file;
    private final Properties secrets = new Properties();

    private DBSSecretController(Path file) throws DBException {
        this.file = file;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                secrets.load(reader);
            } catch (IOException e) {
                throw new DBException("Error reading secrets " + file, e);
            }
        }
    }

    public static DBSSecretController getGlobalSecretController() throws DBException {
        return new DBSSecretController(DBWorkbench.getPlatform().getWorkspaceFolder().resolve("secrets.properties"));
    }

    public String getPrivateSecretValue(String id) throws DBException {
        return secrets.getProperty(id);
    }

    public void setPrivateSecretValue(String id, String value) throws DBException {
        if (value == null) {
            secrets.remove(id);
        } else {
            secrets.setProperty(id, value);
        }
    }

    public void flushChanges() throws DBException {
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                secrets.store(writer, null);
            }
        } catch (IOException e) {
            throw new DBException("Error writing secrets " + file, e);
        }
    }
}
