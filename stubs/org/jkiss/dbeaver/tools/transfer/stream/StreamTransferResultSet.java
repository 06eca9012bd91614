/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.tools.transfer.stream;

import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.local.LocalStatement;

/**
 * The current row of a stream import, as values in the order of the entity's stream columns.
 */
public class StreamTransferResultSet implements DBCResultSet, AutoCloseable {
    private Object[] streamRow;

    public StreamTransferResultSet(DBCSession session, LocalStatement statement, StreamEntityMapping entityMapping) {
    }

    public void setStreamRow(Object[] streamRow) {
        this.streamRow = streamRow;
    }

    public Object getAttributeValue(int index) {
        return streamRow[index];
    }

    @Override
    public void close() {
        streamRow = null;
    }
}
