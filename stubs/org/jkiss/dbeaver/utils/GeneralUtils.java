/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.utils;

public final class GeneralUtils {
    private GeneralUtils() {
    }

    public static String getProductName() {
        return "Data Transfer Example";
    }
}
