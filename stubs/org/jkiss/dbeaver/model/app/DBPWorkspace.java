/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.app;

public class DBPWorkspace {
    static final DBPWorkspace INSTANCE = new DBPWorkspace();

    public Object getWorkspaceSession() {
        return null;
    }
}
