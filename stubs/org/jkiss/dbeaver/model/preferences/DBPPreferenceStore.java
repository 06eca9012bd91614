/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.preferences;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Preferences as a Java properties file (key=value lines); a missing key reads as 0 or "".
 */
public class DBPPreferenceStore {
    private final Path file;
    private final Properties properties = new Properties();

    public DBPPreferenceStore(Path file) {
        this.file = file;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("Error reading preferences " + file, e);
            }
        }
    }

    public String getString(String name) {
        return properties.getProperty(name, "");
    }

    public int getInt(String name) {
        try {
            return Integer.parseInt(getString(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setToDefault(String name) {
        properties.remove(name);
    }

    public void save() throws IOException {
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file)) {
            properties.store(writer, null);
        }
    }
}
