/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model;

public enum DBPDataKind {
    BOOLEAN,
    NUMERIC,
    STRING,
    UNKNOWN
}
