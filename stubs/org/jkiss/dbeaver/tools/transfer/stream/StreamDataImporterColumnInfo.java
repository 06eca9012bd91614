/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.tools.transfer.stream;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;

/**
 * A detected column of a stream. Its kind, type and maximum length widen as values are seen.
 */
public class StreamDataImporterColumnInfo {
    private final String name;
    private String typeName;
    private int maxLength;
    private DBPDataKind dataKind;
    private boolean mappingMetadataPresent;

    public StreamDataImporterColumnInfo(StreamEntityMapping entityMapping, int ordinalPosition, String name, String typeName, int maxLength, DBPDataKind dataKind) {
        this.name = name;
        this.typeName = typeName;
        this.maxLength = maxLength;
        this.dataKind = dataKind;
    }

    public String getName() {
        return name;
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

    public void setMappingMetadataPresent(boolean mappingMetadataPresent) {
        this.mappingMetadataPresent = mappingMetadataPresent;
    }

    /**
     * An unknown column takes the first kind seen; two number types widen to numeric; any other
     * mix of kinds becomes text, and text stays text.
     */
    public void updateType(DBPDataKind kind, String type) {
        if (dataKind == DBPDataKind.UNKNOWN) {
            dataKind = kind;
            typeName = type;
        } else if (dataKind != kind) {
            dataKind = DBPDataKind.STRING;
            typeName = "varchar";
        } else if (kind == DBPDataKind.NUMERIC && !typeName.equals(type)) {
            typeName = "numeric";
        }
    }

    public void updateMaxLength(DBPDataSource dataSource, int length) {
        maxLength = Math.max(maxLength, length);
    }
}
