/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;

public final class DBObjectNameCaseTransformer {
    private DBObjectNameCaseTransformer() {
    }

    /**
     * A name that needs no quotes is put into the database's identifier case; any other stays as it is.
     */
    public static String transformName(DBPDataSource dataSource, String name) {
        return DBUtils.transformIdentifierCase(dataSource, name);
    }
}
