/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.tools.transfer.stream;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.tools.transfer.IDataTransferConsumer;
import org.jkiss.utils.IOUtils;

/**
 * A finished export to files: its output files, whether it wrote a row, and its settings.
 */
public class StreamTransferConsumer implements IDataTransferConsumer<StreamConsumerSettings, Object> {
    private final StreamConsumerSettings settings = new StreamConsumerSettings();
    private final List<Path> outputFiles;
    private final LocalDateTime startTime = LocalDateTime.now();
    private boolean beforeFirstRow;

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

    /**
     * Fills in ${date} (yyyyMMdd) and ${timestamp} (yyyyMMddHHmm) from the time the export started,
     * and ${table} from the first output file's name without extension (the file is named after it).
     */
    public String translatePattern(String pattern) {
        return pattern
            .replace("${date}", startTime.format(DateTimeFormatter.ofPattern("yyyyMMdd")))
            .replace("${timestamp}", startTime.format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")))
            .replace("${table}", outputFiles.isEmpty() ? "" : IOUtils.getFileNameWithoutExtension(outputFiles.getFirst()));
    }

    /**
     * A received row means the export is past its first row.
     */
    @Override
    public void fetchRow(DBCSession session, DBCResultSet resultSet) {
        beforeFirstRow = false;
    }
}
