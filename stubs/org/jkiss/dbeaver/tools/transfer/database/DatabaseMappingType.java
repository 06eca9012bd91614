/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.tools.transfer.database;

public enum DatabaseMappingType {
    unspecified,
    existing,
    create,
    skip;

    public boolean isValid() {
        return this != unspecified;
    }
}
