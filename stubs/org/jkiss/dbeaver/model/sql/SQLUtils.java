/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;

public final class SQLUtils {
    private SQLUtils() {
    }

    /**
     * Each action's script, ended with ";" and a line break (with comments: its title before it).
     */
    public static String generateScript(DBPDataSource dataSource, DBEPersistAction[] actions, boolean addComments) {
        StringBuilder script = new StringBuilder();
        for (DBEPersistAction action : actions) {
            if (addComments) {
                script.append("-- ").append(action.getTitle()).append('\n');
            }
            script.append(action.getScript()).append(";\n");
        }
        return script.toString();
    }
}
