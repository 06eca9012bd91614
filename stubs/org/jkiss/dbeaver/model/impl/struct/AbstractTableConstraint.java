/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.impl.struct;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraintType;

public abstract class AbstractTableConstraint<TABLE extends DBSEntity> implements DBSEntityConstraint {
    private final TABLE table;
    private String name;
    private DBSEntityConstraintType constraintType;

    protected AbstractTableConstraint(TABLE table, String name, DBSEntityConstraintType constraintType) {
        this.table = table;
        this.name = name;
        this.constraintType = constraintType;
    }

    @Override
    public TABLE getParentObject() {
        return table;
    }

    @Override
    public DBPDataSource getDataSource() {
        return table.getDataSource();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DBSEntityConstraintType getConstraintType() {
        return constraintType;
    }

    public void setConstraintType(DBSEntityConstraintType constraintType) {
        this.constraintType = constraintType;
    }
}
