/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.struct.rdb;

import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;

public interface DBSTableForeignKeyColumn extends DBSEntityAttributeRef {
    DBSEntityAttribute getReferencedColumn();
}
