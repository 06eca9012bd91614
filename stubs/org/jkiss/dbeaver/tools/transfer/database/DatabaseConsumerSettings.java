/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.tools.transfer.database;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.tools.transfer.DataTransferSettings;

/**
 * The target side of a database-to-database transfer: the target container and one mapping per
 * source table.
 */
public class DatabaseConsumerSettings {
    private DBSObjectContainer container;
    private final Map<DBSDataContainer, DatabaseMappingContainer> dataMappings = new LinkedHashMap<>();

    public DBSObjectContainer getContainer() {
        return container;
    }

    public void setContainer(DBSObjectContainer container) {
        this.container = container;
    }

    public Map<DBSDataContainer, DatabaseMappingContainer> getDataMappings() {
        return dataMappings;
    }

    public void loadSettings(DBRRunnableContext runnableContext, DataTransferSettings dataTransferSettings, Map<String, Object> settings) {
    }

    public void saveSettings(Map<String, Object> settings) {
    }
}
