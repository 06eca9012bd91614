/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.struct.rdb;

import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;

public interface DBSTableForeignKey extends DBSEntityAssociation, DBSEntityReferrer {
    DBSForeignKeyModifyRule getDeleteRule();

    DBSForeignKeyModifyRule getUpdateRule();
}
