/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.task;

public class DBTTaskType {
    private final String name;

    public DBTTaskType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
