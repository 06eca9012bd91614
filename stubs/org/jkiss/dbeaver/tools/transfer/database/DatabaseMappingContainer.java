/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.tools.transfer.database;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;

/**
 * The mapping of one source table onto its target table.
 */
public class DatabaseMappingContainer implements DatabaseMappingObject {
    private final DatabaseConsumerSettings consumerSettings;
    private final DBSDataContainer source;
    private DBSDataManipulator target;
    private String targetName;
    private DatabaseMappingType mappingType;
    private Object extraMappingState;
    private final List<DatabaseMappingAttribute> attributeMappings = new ArrayList<>();

    public DatabaseMappingContainer(DatabaseConsumerSettings consumerSettings, DBSDataContainer source, String targetName, DatabaseMappingType mappingType) {
        this.consumerSettings = consumerSettings;
        this.source = source;
        this.targetName = targetName;
        this.mappingType = mappingType;
    }

    @Override
    public DBSDataContainer getSource() {
        return source;
    }

    @Override
    public DBSDataManipulator getTarget() {
        return target;
    }

    public void setTarget(DBSDataManipulator target) {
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

    public Object getExtraMappingState() {
        return extraMappingState;
    }

    public void setExtraMappingState(Object extraMappingState) {
        this.extraMappingState = extraMappingState;
    }

    public List<DatabaseMappingAttribute> getAttributeMappings(DBRProgressMonitor monitor) {
        return attributeMappings;
    }

    public DatabaseMappingAttribute getAttributeMapping(DBSEntityAttribute sourceAttribute) {
        for (DatabaseMappingAttribute attributeMapping : attributeMappings) {
            if (attributeMapping.getSource().equals(sourceAttribute)) {
                return attributeMapping;
            }
        }
        return null;
    }
}
