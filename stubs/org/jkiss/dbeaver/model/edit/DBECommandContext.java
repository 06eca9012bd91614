/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.edit;

import java.util.List;

public interface DBECommandContext {
    List<DBEPersistAction> getPersistActions();
}
