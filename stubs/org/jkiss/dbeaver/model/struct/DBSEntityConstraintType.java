/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.struct;

public enum DBSEntityConstraintType {
    PRIMARY_KEY("pk"),
    UNIQUE_KEY("unique"),
    FOREIGN_KEY("fk");

    private final String id;

    DBSEntityConstraintType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
