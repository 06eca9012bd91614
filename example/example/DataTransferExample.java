package example;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.renritor.data.transfer.xml.DataImporterXML;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.tools.transfer.IDataTransferConsumer;
import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataImporterSite;
import org.jkiss.dbeaver.tools.transfer.stream.StreamDataImporterColumnInfo;
import org.jkiss.dbeaver.tools.transfer.stream.StreamDataSource;
import org.jkiss.dbeaver.tools.transfer.stream.StreamEntityMapping;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferResultSet;

/**
 * Does the host's part for each job of the plug-in, from the command line. The first argument
 * names the command; README lists them.
 */
public final class DataTransferExample {
    private DataTransferExample() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: DataTransferExample COMMAND [ARGS...] (see README)");
            System.exit(2);
        }
        try {
            run(args[0], Arrays.copyOfRange(args, 1, args.length));
        } catch (DBException e) {
            Throwable cause = e.getCause();
            System.err.println(("Error: " + e.getMessage() + (cause == null ? "" : " (caused by: " + cause + ")")).replace('\n', ' '));
            System.exit(1);
        }
    }

    private static void run(String command, String[] args) throws Exception {
        switch (command) {
            case "xml-import" -> xmlImport(args);
            default -> {
                System.err.println("Unknown command: " + command);
                System.exit(2);
            }
        }
    }

    /**
     * xml-import FILE [columnReadMethod=...] [itemElement=...] [strictFormat=true]: detects the
     * columns, then imports the rows into a consumer that prints them.
     */
    private static void xmlImport(String[] args) throws Exception {
        Path file = Path.of(args[0]);
        Map<String, Object> properties = new HashMap<>();
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            String[] pair = arg.split("=", 2);
            properties.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        StreamEntityMapping entity = new StreamEntityMapping(file.getFileName().toString(), new StreamDataSource());
        DataImporterXML importer = new DataImporterXML();
        importer.init(new IStreamDataImporterSite() {
            @Override
            public Map<String, Object> getProcessorProperties() {
                return properties;
            }

            @Override
            public StreamEntityMapping getSourceObject() {
                return entity;
            }
        });
        List<StreamDataImporterColumnInfo> columns;
        try (InputStream in = Files.newInputStream(file)) {
            columns = importer.readColumnsInfo(entity, in);
        }
        for (StreamDataImporterColumnInfo column : columns) {
            System.out.println("column " + column.getName() + ": " + column.getDataKind() + " "
                + column.getTypeName() + " max " + column.getMaxLength());
        }
        entity.setStreamColumns(columns);
        int[] count = {0};
        IDataTransferConsumer<Object, Object> consumer = (session, resultSet) -> {
            List<Object> row = new ArrayList<>();
            for (int i = 0; i < columns.size(); i++) {
                row.add(((StreamTransferResultSet) resultSet).getAttributeValue(i));
            }
            System.out.println("row " + ++count[0] + ": " + row);
        };
        try (InputStream in = Files.newInputStream(file)) {
            importer.runImport(new VoidProgressMonitor(), entity.getDataSource(), in, consumer);
        }
        System.out.println(count[0] + " rows");
    }
}
