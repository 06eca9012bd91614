/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.tools.transfer.database;

import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;

/**
 * The mapping of one source column onto its target column.
 */
public class DatabaseMappingAttribute implements DatabaseMappingObject {
    private final DBSEntityAttribute source;
    private DBSEntityAttribute target;
    private String targetName;
    private DatabaseMappingType mappingType;

    /**
     * The parent argument is ignored in this stub and not kept, while the real class keeps it as
     * the mapping's parent.
     */
    public DatabaseMappingAttribute(DatabaseMappingContainer parent, DBSEntityAttribute source, String targetName, DatabaseMappingType mappingType) {
        this.source = source;
        this.targetName = targetName;
        this.mappingType = mappingType;
    }

    @Override
    public DBSEntityAttribute getSource() {
        return source;
    }

    @Override
    public DBSEntityAttribute getTarget() {
        return target;
    }

    public void setTarget(DBSEntityAttribute target) {
        this.target = target;
    }

    @Override
    public String getTargetName() {
        return targetName;
    }

    @Override
    public DatabaseMappingType getMappingType() {
        return mappingType;
    }

    public void setMappingType(DatabaseMappingType mappingType) {
        this.mappingType = mappingType;
    }
}
