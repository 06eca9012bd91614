/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.struct.DBSInstance;

public interface DBPDataSource {
    DBSInstance getDefaultInstance();

    String getIdentifierQuoteString();

    boolean storesUpperCaseIdentifiers();
}
