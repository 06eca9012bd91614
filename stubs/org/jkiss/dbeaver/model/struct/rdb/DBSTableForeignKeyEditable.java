/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.struct.rdb;

import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;

public interface DBSTableForeignKeyEditable extends DBSTableForeignKey {
    void setReferencedConstraint(DBSEntityConstraint referencedConstraint);

    void setDeleteRule(DBSForeignKeyModifyRule deleteRule);

    void setUpdateRule(DBSForeignKeyModifyRule updateRule);
}
