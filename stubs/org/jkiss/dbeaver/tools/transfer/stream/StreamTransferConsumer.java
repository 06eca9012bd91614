/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.tools.transfer.stream;

import java.nio.file.Path;
import java.util.List;

import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.tools.transfer.IDataTransferConsumer;

/**
 * A finished export to files: its output files, whether it wrote a row, and its settings.
 */
public class StreamTransferConsumer implements IDataTransferConsumer<StreamConsumerSettings, Object> {
    private final StreamConsumerSettings settings = new StreamConsumerSettings();
    private final List<Path> outputFiles;
    private final boolean beforeFirstRow;

    public StreamTransferConsumer(List<Path> outputFiles, boolean beforeFirstRow) {
        this.outputFiles = List.copyOf(outputFiles);
        this.beforeFirstRow = beforeFirstRow;
    }

    public StreamConsumerSettings getSettings() {
        return settings;
    }

    public List<Path> getOutputFiles() {
        return outputFiles;
    }

    public boolean isBeforeFirstRow() {
        return beforeFirstRow;
    }

    public String translatePattern(String pattern) {
        return pattern;
    }

    @Override
    public void fetchRow(DBCSession session, DBCResultSet resultSet) {
    }
}
