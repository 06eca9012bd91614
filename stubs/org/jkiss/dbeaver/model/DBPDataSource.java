/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.struct.DBSInstance;

public interface DBPDataSource {
    DBSInstance getDefaultInstance();

    default String getIdentifierQuoteString() {
        return "\"";
    }

    /**
     * Whether unquoted identifiers are stored in upper case (else in lower case).
     */
    default boolean storesUpperCaseIdentifiers() {
        return false;
    }
}
