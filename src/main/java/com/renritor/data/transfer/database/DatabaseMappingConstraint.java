package com.renritor.data.transfer.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraintType;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseConsumerSettings;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingContainer;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingObject;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingType;

/**
 * The mapping of one source constraint (primary or foreign key) of a transferred table.
 */
public class DatabaseMappingConstraint implements DatabaseMappingObject {
    private final DatabaseMappingContainer parent;
    private final DBSEntityConstraint source;
    private DBSEntityConstraint target;
    private String targetName;
    private String referencedTargetName;
    private DatabaseMappingType mappingType;
    private final List<DatabaseMappingConstraintAttribute> attributeMappings = new ArrayList<>();

    DatabaseMappingConstraint(DatabaseMappingContainer parent, DBSEntityConstraint source) {
        this.parent = parent;
        this.source = source;
        this.targetName = source.getName();
    }

    public static void refreshConstraintMappings(DBRProgressMonitor monitor, DatabaseMappingContainer container, List<DatabaseMappingConstraint> constraintMappings) throws DBException {
    }

    public static boolean isSameConstraintAttributes(DBRProgressMonitor monitor, DBSEntityReferrer referrer, List<DBSEntityAttribute> attributes) throws DBException {
        return false;
    }

    public static DatabaseMappingContainer findContainerBySourceEntity(DatabaseConsumerSettings consumerSettings, DBSEntity sourceEntity) {
        return null;
    }

    public DatabaseMappingContainer getParent() {
        return parent;
    }

    @Override
    public DBSEntityConstraint getSource() {
        return source;
    }

    @Override
    public DBSEntityConstraint getTarget() {
        return target;
    }

    public void setTarget(DBSEntityConstraint target) {
        this.target = target;
    }

    public DBSEntityConstraintType getConstraintType() {
        return source.getConstraintType();
    }

    @Override
    public String getTargetName() {
        return targetName;
    }

    public String getReferencedTargetName() {
        return referencedTargetName;
    }

    @Override
    public DatabaseMappingType getMappingType() {
        return mappingType;
    }

    public void setMappingType(DatabaseMappingType mappingType) {
        this.mappingType = mappingType;
    }

    public List<DatabaseMappingConstraintAttribute> getAttributeMappings() {
        return attributeMappings;
    }

    public void saveSettings(Map<String, Object> settings) {
    }

    public void loadSettings(Map<String, Object> settings) {
    }
}
