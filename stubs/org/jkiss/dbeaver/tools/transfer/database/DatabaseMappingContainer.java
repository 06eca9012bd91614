/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.tools.transfer.database;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;

/**
 * The mapping of one source table onto its target table.
 */
public class DatabaseMappingContainer implements DatabaseMappingObject {
    private static final Log log = Log.getLog(DatabaseMappingContainer.class);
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

    public DatabaseConsumerSettings getSettings() {
        return consumerSettings;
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

    /**
     * Built on the first call from the source entity's columns: target names in the target
     * database's case; skip in a skip mapping, else existing when the target table (of an existing
     * mapping, found by name) has the column, else create. A metadata error is logged.
     */
    public List<DatabaseMappingAttribute> getAttributeMappings(DBRProgressMonitor monitor) {
        // A source that is not an entity, such as a query, gets no column mappings in this stub,
        // while the real class reads such a source's columns from its result set metadata.
        if (attributeMappings.isEmpty() && source instanceof DBSEntity sourceEntity) {
            try {
                DBPDataSource targetDataSource = consumerSettings.getContainer().getDataSource();
                if (target == null && mappingType == DatabaseMappingType.existing &&
                    consumerSettings.getContainer().getChild(monitor, targetName) instanceof DBSDataManipulator table) {
                    target = table;
                }
                for (DBSEntityAttribute attribute : sourceEntity.getAttributes(monitor)) {
                    String attributeName = DatabaseTransferUtils.getTransformedName(targetDataSource, attribute.getName(), false);
                    DBSEntityAttribute targetAttribute = target instanceof DBSEntity targetEntity ? targetEntity.getAttribute(monitor, attributeName) : null;
                    DatabaseMappingAttribute attributeMapping = new DatabaseMappingAttribute(this, attribute, attributeName,
                        mappingType == DatabaseMappingType.skip ? DatabaseMappingType.skip
                            : targetAttribute != null ? DatabaseMappingType.existing : DatabaseMappingType.create);
                    attributeMapping.setTarget(targetAttribute);
                    attributeMappings.add(attributeMapping);
                }
            } catch (DBException e) {
                log.error("Can't map the columns of " + source.getName(), e);
            }
        }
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
