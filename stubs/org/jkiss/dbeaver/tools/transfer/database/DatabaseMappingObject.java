/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.tools.transfer.database;

import org.jkiss.dbeaver.model.DBPNamedObject;

public interface DatabaseMappingObject {
    DBPNamedObject getSource();

    DBPNamedObject getTarget();

    String getTargetName();

    DatabaseMappingType getMappingType();
}
