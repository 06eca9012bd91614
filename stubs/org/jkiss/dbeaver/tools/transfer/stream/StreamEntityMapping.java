/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.tools.transfer.stream;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSource;

/**
 * The source entity of a stream import: its name, its stream data source and its columns.
 */
public class StreamEntityMapping {
    private final String entityName;
    private final DBPDataSource dataSource;
    private final List<StreamDataImporterColumnInfo> streamColumns = new ArrayList<>();

    public StreamEntityMapping(String entityName, DBPDataSource dataSource) {
        this.entityName = entityName;
        this.dataSource = dataSource;
    }

    public String getEntityName() {
        return entityName;
    }

    public DBPDataSource getDataSource() {
        return dataSource;
    }

    public List<StreamDataImporterColumnInfo> getStreamColumns() {
        return streamColumns;
    }

    public void setStreamColumns(List<StreamDataImporterColumnInfo> columns) {
        streamColumns.clear();
        streamColumns.addAll(columns);
    }
}
