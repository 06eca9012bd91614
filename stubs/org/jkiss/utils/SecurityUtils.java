/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.utils;

import java.util.UUID;

public final class SecurityUtils {
    private SecurityUtils() {
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }
}
