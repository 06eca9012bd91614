/*
 * Runs DataImporterXML the way the host does, through importXml. The importer is initialised with
 * a site that supplies the properties and the entity. readColumnsInfo then reads one stream of the
 * text, the columns are set on the entity, and runImport reads a second stream of the same text.
 * Each fetched row is collected into rows. The tests cover element columns, attribute and mixed
 * reading (columnReadMethod), itemElement at any depth, strictFormat, and how column types widen.
 */
package com.renritor.data.transfer.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.tools.transfer.IDataTransferConsumer;
import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataImporterSite;
import org.jkiss.dbeaver.tools.transfer.stream.StreamDataImporterColumnInfo;
import org.jkiss.dbeaver.tools.transfer.stream.StreamDataSource;
import org.jkiss.dbeaver.tools.transfer.stream.StreamEntityMapping;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferResultSet;
import org.junit.jupiter.api.Test;

class DataImporterXMLTest {
    /**
     * Each entry has the form "name KIND type", so a test can check name, data kind and type name
     * in one assertion.
     */
    private List<String> columns;
    /**
     * Rows from every import in one test pile up here, so a test that imports twice clears it in
     * between (attributesAndBoth).
     */
    private final List<List<Object>> rows = new ArrayList<>();
    private boolean fetchEnded;

    /** Detects the columns as "name KIND type", then imports the rows, as the host does. */
    private void importXml(String xml, String... properties) throws DBException {
        Map<String, Object> props = new HashMap<>();
        for (String property : properties) {
            // Each argument is split at '=' into a property name and its string value, for example
            // "itemElement=item".
            String[] pair = property.split("=");
            props.put(pair[0], pair[1]);
        }
        StreamEntityMapping entity = new StreamEntityMapping("t", new StreamDataSource());
        DataImporterXML importer = new DataImporterXML();
        importer.init(new IStreamDataImporterSite() {
            @Override
            public Map<String, Object> getProcessorProperties() {
                return props;
            }

            @Override
            public StreamEntityMapping getSourceObject() {
                return entity;
            }
        });
        List<StreamDataImporterColumnInfo> infos = importer.readColumnsInfo(entity, stream(xml));
        columns = infos.stream().map(c -> c.getName() + " " + c.getDataKind() + " " + c.getTypeName()).toList();
        // The detected columns are set on the entity before the import, and fetchRow reads values
        // back by the indexes of this same list.
        entity.setStreamColumns(infos);
        IDataTransferConsumer<Object, Object> consumer = new IDataTransferConsumer<>() {
            @Override
            public void fetchRow(DBCSession session, DBCResultSet resultSet) {
                List<Object> row = new ArrayList<>();
                for (int i = 0; i < infos.size(); i++) {
                    // Values come out by column index; a column that a row lacks gives null.
                    row.add(((StreamTransferResultSet) resultSet).getAttributeValue(i));
                }
                rows.add(row);
            }

            @Override
            public void fetchEnd(DBCSession session, DBCResultSet resultSet) {
                fetchEnded = true;
            }
        };
        // A fresh stream of the same text is needed because readColumnsInfo has already consumed
        // the first one.
        importer.runImport(new VoidProgressMonitor(), entity.getDataSource(), stream(xml), consumer);
    }

    private static ByteArrayInputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void twoRowsGiveTheirColumnsAndRows() throws DBException {
        importXml("<people>\n <p><name>Ann</name><age>31</age></p>\n <p><name>Bob</name><age>40</age></p>\n</people>");
        // Every age is all digits, so that column is detected as NUMERIC integer, yet the imported
        // values stay the strings "31" and "40".
        assertEquals(List.of("name STRING varchar", "age NUMERIC integer"), columns);
        assertEquals(List.of(List.of("Ann", "31"), List.of("Bob", "40")), rows);
        assertTrue(fetchEnded);
    }

    @Test
    void attributesAndBoth() throws DBException {
        String xml = "<r><p id='1' ok='true'><n>a</n></p><p id='2'><n>b</n></p></r>";
        importXml(xml, "columnReadMethod=attributes");
        // Attribute columns come out as STRING String without type detection. The second p has no
        // ok attribute, so that cell is null.
        assertEquals(List.of("id STRING String", "ok STRING String"), columns);
        assertEquals(List.of(List.of("1", "true"), Arrays.asList("2", null)), rows);
        rows.clear();
        importXml(xml, "columnReadMethod=both");
        // In both mode the attribute columns come first and the child element n follows, typed
        // like any element column.
        assertEquals(List.of("id STRING String", "ok STRING String", "n STRING varchar"), columns);
        assertEquals(List.of(List.of("1", "true", "a"), Arrays.asList("2", null, "b")), rows);
    }

    @Test
    void itemElementAtAnyDepth() throws DBException {
        importXml("<a><b><head><x>0</x></head><item><sku>A</sku></item>"
            + "<g><item><sku>B</sku><qty>5</qty></item></g></b></a>", "itemElement=item");
        // Only item elements are rows, whatever their depth, and head/x is ignored. qty appears
        // only in the second item, so it becomes a column and the first row gets null there.
        assertEquals(List.of("sku STRING varchar", "qty NUMERIC integer"), columns);
        assertEquals(List.of(Arrays.asList("A", null), List.of("B", "5")), rows);
    }

    @Test
    void strictFormatRefusesASecondRowName() throws DBException {
        String xml = "<r><row><a>1</a></row><other><a>2</a></other></r>";
        DBException e = assertThrows(DBException.class, () -> importXml(xml, "strictFormat=true"));
        // With strictFormat, a second row element with another name fails the import. Without it,
        // both elements are rows, and the exactly-two-rows assertion shows that the failed strict
        // run added none.
        assertTrue(e.getCause().getMessage().contains("'other' encountered while 'row' was expected"), e.getCause().getMessage());
        importXml(xml);
        assertEquals(List.of(List.of("1"), List.of("2")), rows);
    }

    @Test
    void columnTypesWidenAsValuesAreSeen() throws DBException {
        importXml("<r><p><a>1</a><b>2</b><c>true</c><d/></p>"
            + "<p><a>x</a><b>2.5</b><c/><d>7</d></p><p><a>3</a><b>4</b><c>1</c></p></r>");
        // a sees "x", so it falls back to varchar. b sees 2, 2.5 and 4, so it widens from integer
        // to numeric. c mixes true with 1, so it becomes varchar. d only sees 7, because an empty
        // element gives no type, so it stays integer.
        assertEquals(List.of("a STRING varchar", "b NUMERIC numeric", "c STRING varchar", "d NUMERIC integer"), columns);
        // The empty element d gives an empty string, not null.
        assertEquals(Arrays.asList("1", "2", "true", ""), rows.get(0));
    }
}
