/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.tools.transfer.stream;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;

/**
 * A detected column of a stream. Its kind widens as values are seen: unknown, then boolean or
 * numeric, and text once a value is neither.
 */
public class StreamDataImporterColumnInfo {
    private final StreamEntityMapping entityMapping;
    private final int ordinalPosition;
    private final String name;
    private String typeName;
    private int maxLength;
    private DBPDataKind dataKind;
    private boolean mappingMetadataPresent;

    public StreamDataImporterColumnInfo(StreamEntityMapping entityMapping, int ordinalPosition, String name, String typeName, int maxLength, DBPDataKind dataKind) {
        this.entityMapping = entityMapping;
        this.ordinalPosition = ordinalPosition;
        this.name = name;
        this.typeName = typeName;
        this.maxLength = maxLength;
        this.dataKind = dataKind;
    }

    public String getName() {
        return name;
    }

    public int getOrdinalPosition() {
        return ordinalPosition;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public DBPDataKind getDataKind() {
        return dataKind;
    }

    public boolean isMappingMetadataPresent() {
        return mappingMetadataPresent;
    }

    public void setMappingMetadataPresent(boolean mappingMetadataPresent) {
        this.mappingMetadataPresent = mappingMetadataPresent;
    }

    /**
     * Text stays text; a column that saw a numeric and a boolean value becomes text.
     */
    public void updateType(DBPDataKind kind, String type) {
        if (dataKind == kind || dataKind == DBPDataKind.STRING) {
            return;
        }
        if (dataKind == DBPDataKind.UNKNOWN) {
            dataKind = kind;
            typeName = type;
        } else {
            dataKind = DBPDataKind.STRING;
            typeName = "varchar";
        }
    }

    public void updateMaxLength(DBPDataSource dataSource, int length) {
        maxLength = Math.max(maxLength, length);
    }
}
