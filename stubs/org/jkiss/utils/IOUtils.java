/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.utils;

import java.nio.file.Path;

public final class IOUtils {
    private IOUtils() {
    }

    /**
     * report.csv gives report; a name without a dot, or starting with its only dot, stays as it is.
     */
    public static String getFileNameWithoutExtension(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
