/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.exec;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public final class DBExecUtils {
    private DBExecUtils() {
    }

    public static List<DBEPersistAction> getActionsListFromCommandContext(
        DBRProgressMonitor monitor,
        DBECommandContext commandContext,
        DBCExecutionContext executionContext,
        Map<String, Object> options,
        List<DBEPersistAction> actions
    ) throws DBException {
        // This stub ignores the monitor, execution context, options and the actions list, and
        // returns an unmodifiable copy.
        return List.copyOf(commandContext.getPersistActions());
    }
}
