/*
 * Turns an XML document into table rows by parsing the stream with SAX, once in readColumnsInfo to
 * build the column list and once in runImport to send each row to the transfer consumer. Both
 * parses use BaseSaxListener, which keeps a stack of open elements and marks each element as a
 * row, a column or neither. Both methods call initFromParameters first, because the listener reads
 * the strictFormat, itemElement and columnReadMethod fields that it sets. Column values come from
 * row attributes, from the text of child elements, or from both, depending on the read method.
 */
package com.renritor.data.transfer.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.local.LocalStatement;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.tools.transfer.IDataTransferConsumer;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseTransferUtils;
import org.jkiss.dbeaver.tools.transfer.stream.StreamDataImporterColumnInfo;
import org.jkiss.dbeaver.tools.transfer.stream.StreamEntityMapping;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferResultSet;
import org.jkiss.dbeaver.tools.transfer.stream.importer.StreamImporterAbstract;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.Pair;
import org.jkiss.utils.xml.SAXListener;
import org.jkiss.utils.xml.SAXReader;
import org.jkiss.utils.xml.XMLException;
import org.xml.sax.Attributes;

/**
 * XML importer
 */
public class DataImporterXML extends StreamImporterAbstract {
    /**
     * Starting maximum length for every column created here; string-valued element columns can
     * raise it through updateMaxLength.
     */
    private static final int MAX_COLUMN_LENGTH = 1024;

    /**
     * Stack depths, with the root at depth 1, that mark rows and columns when no item element is
     * set: in <rows><row><id>1</id></row></rows> the row element is at depth 2 and id is at depth
     * 3.
     */
    private static final int ROW_ELEMENT = 2;
    private static final int COLUMN_ELEMENT = 3;

    public static final String PROP_STRICT_FORMAT = "strictFormat";
    public static final String PROP_COLUMN_READ_METHOD = "columnReadMethod";
    /**
     * When set, any element with this name is a row at whatever depth it appears, and its direct
     * children are columns.
     */
    private static final String PROP_ITEM_ELEMENT = "itemElement";

    /**
     * Chooses where column values come from: child element text, row element attributes, or both.
     */
    public enum ColumnReadMethod {
        ELEMENTS(true, false),
        ATTRIBUTES(false, true),
        BOTH(true, true);

        private final boolean elements;
        private final boolean attributes;

        ColumnReadMethod(boolean elements, boolean attributes) {
            this.elements = elements;
            this.attributes = attributes;
        }

        public boolean isElements() {
            return elements;
        }

        public boolean isAttributes() {
            return attributes;
        }
    }

    private boolean strictFormat;
    private ColumnReadMethod columnReadMethod;
    private String itemElement;

    /**
     * Column that records whether its value comes from a row attribute, so runImport reads
     * attributes only for these columns.
     */
    private static class XMLAttributeColumn extends StreamDataImporterColumnInfo {
        private final boolean xmlAttribute;

        public XMLAttributeColumn(StreamEntityMapping entity, int columnIndex, String columnName, String typeName, int maxLength, DBPDataKind dataKind, boolean isXmlAttribute) {
            super(entity, columnIndex, columnName, typeName, maxLength, dataKind);
            xmlAttribute = isXmlAttribute;
        }

        public boolean isXmlAttribute() {
            return xmlAttribute;
        }
    }

    @Override
    public List<StreamDataImporterColumnInfo> readColumnsInfo(StreamEntityMapping entityMapping, InputStream inputStream) throws DBException {
        // Keyed by attribute or element name; with columns.size() as the index, each column's
        // position is the order in which it first appears. An attribute and an element with the
        // same name share one column, created by whichever appears first.
        Map<String, XMLAttributeColumn> columns = new LinkedHashMap<>();

        initFromParameters();

        try {
            new SAXReader(inputStream).parse(new BaseSaxListener() {
                @Override
                public void saxStartElement(SAXReader reader, String ns, String name, Attributes attributes) throws XMLException {
                    super.saxStartElement(reader, ns, name, attributes);
                    // Each attribute of each row element becomes a string column, including
                    // attributes that first appear on later rows.
                    if (isRowElement && columnReadMethod.isAttributes()) {
                        for (int i = 0; i < attributes.getLength(); i++) {
                            String attrName = attributes.getLocalName(i);
                            columns.computeIfAbsent(attrName, s -> new XMLAttributeColumn(
                                entityMapping, columns.size(), attrName, "String", MAX_COLUMN_LENGTH, DBPDataKind.STRING, true));
                        }
                    }
                }

                @Override
                public void saxEndElement(SAXReader reader, String ns, String name) throws XMLException {
                    // Classification runs before super.saxEndElement pops the stack, so the depth
                    // and parent match what was seen when the element opened.
                    detectElementType(name);
                    if (isColumnElement) {
                        String data = buffer.toString();
                        // The kind is updated from every occurrence of the column, not only the
                        // first; string values also raise the max length to their length. Kinds
                        // other than STRING, NUMERIC and BOOLEAN leave the column unchanged.
                        Pair<DBPDataKind, String> dataType = DatabaseTransferUtils.getDataType(data);
                        StreamDataImporterColumnInfo columnInfo = columns.computeIfAbsent(name, s -> {
                            // Element columns start as UNKNOWN and are flagged as having mapping
                            // metadata; the switch below then assigns their kind.
                            XMLAttributeColumn info = new XMLAttributeColumn(
                                entityMapping, columns.size(), s, "String", MAX_COLUMN_LENGTH, DBPDataKind.UNKNOWN, false);
                            info.setMappingMetadataPresent(true);
                            return info;
                        });
                        switch (dataType.getFirst()) {
                            case STRING:
                                columnInfo.updateMaxLength(entityMapping.getDataSource(), data.length());
                                columnInfo.updateType(dataType.getFirst(), dataType.getSecond());
                                break;
                            case NUMERIC:
                            case BOOLEAN:
                                columnInfo.updateType(dataType.getFirst(), dataType.getSecond());
                                break;
                        }
                    }
                    super.saxEndElement(reader, ns, name);
                }
            });
        } catch (IOException | XMLException e) {
            // Parse failures, including the strict-format XMLException, reach the caller as
            // DBException.
            throw new DBException("Error parsing XML file", e);
        }

        return new ArrayList<>(columns.values());
    }

    /**
     * Reloads the processor properties into fields before each parse, because the shared listener
     * reads them from inside its callbacks.
     */
    private void initFromParameters() {
        Map<String, Object> properties = getSite().getProcessorProperties();
        strictFormat = CommonUtils.toBoolean(properties.get(PROP_STRICT_FORMAT));

        itemElement = CommonUtils.toString(properties.get(PROP_ITEM_ELEMENT), null);
        // An empty item element is stored as null, so rows and columns are found by depth instead.
        if (CommonUtils.isEmpty(itemElement)) {
            itemElement = null;
        }

        // The property value is uppercased to match the enum constant names, so "attributes"
        // selects ATTRIBUTES; ELEMENTS is passed as the fallback.
        columnReadMethod = CommonUtils.valueOf(ColumnReadMethod.class,
            CommonUtils.toString(properties.get(PROP_COLUMN_READ_METHOD)).toUpperCase(),
            ColumnReadMethod.ELEMENTS);
    }

    @Override
    public void runImport(DBRProgressMonitor monitor, DBPDataSource streamDataSource, InputStream inputStream, IDataTransferConsumer<?, ?> consumer) throws DBException {
        initFromParameters();

        // The session, local statement, result set and fetch workflow are opened together and
        // closed in reverse order when parsing ends or fails.
        DBCExecutionContext context = streamDataSource.getDefaultInstance().getDefaultContext(monitor, false);
        StreamEntityMapping entityMapping = getSite().getSourceObject();
        try (DBCSession producerSession = context.openSession(monitor, DBCExecutionPurpose.UTIL, "Transfer stream data");
             LocalStatement localStatement = new LocalStatement(producerSession, "SELECT * FROM " + getSite().getSourceObject().getEntityName());
             StreamTransferResultSet resultSet = new StreamTransferResultSet(producerSession, localStatement, entityMapping);
             // Fetch all rows; closing the workflow ends the fetch, so the consumer flushes and is closed
             var fetchWorkflow = DBDDataReceiver.startFetchWorkflow(consumer, producerSession, resultSet, -1, -1))
        {
            try {
                new SAXReader(inputStream).parse(new BaseSaxListener() {
                    // Values of the current row keyed by column name, filled in advance with the
                    // mapping's stream columns, so toArray returns them in mapping order with null
                    // for anything the row did not supply.
                    private final Map<String, String> values = new LinkedHashMap<>();
                    private final List<XMLAttributeColumn> attrColumns = new ArrayList<>();

                    {
                        // Runs once when the listener is created: every stream column gets a null
                        // entry, and attribute columns are collected separately for lookup at each
                        // row start.
                        for (StreamDataImporterColumnInfo column : entityMapping.getStreamColumns()) {
                            values.put(column.getName(), null);
                            if (column instanceof XMLAttributeColumn xmlAttr && xmlAttr.isXmlAttribute()) {
                                attrColumns.add(xmlAttr);
                            }
                        }
                    }

                    @Override
                    public void saxStartElement(SAXReader reader, String ns, String name, Attributes attributes) throws XMLException {
                        super.saxStartElement(reader, ns, name, attributes);
                        if (isRowElement && columnReadMethod.isAttributes() && !attrColumns.isEmpty()) {
                            for (XMLAttributeColumn xmlAttr : attrColumns) {
                                // Attributes are looked up by local name with no namespace; a
                                // missing attribute keeps the null left by the previous row's
                                // reset.
                                String value = attributes.getValue("", xmlAttr.getName());
                                if (value != null) {
                                    values.put(xmlAttr.getName(), value.trim());
                                }
                            }
                        }
                    }

                    @Override
                    public void saxEndElement(SAXReader reader, String ns, String name) throws XMLException {
                        detectElementType(name);
                        if (isColumnElement) {
                            values.put(name, buffer.toString().trim());
                        } else if (isRowElement) {
                            // toArray copies the values, so resetting them to null afterwards
                            // readies the next row without changing the one passed to the
                            // consumer; the keys stay, so the column order is fixed.
                            resultSet.setStreamRow(values.values().toArray());
                            values.replaceAll((k, v) -> null);
                            try {
                                consumer.fetchRow(producerSession, resultSet);
                            } catch (DBException e) {
                                // SAX callbacks can only throw XMLException, so consumer errors
                                // are wrapped here and wrapped again as DBException by the outer
                                // catch.
                                throw new XMLException("Error fetching row", e);
                            }
                        }
                        super.saxEndElement(reader, ns, name);
                    }
                });
            } catch (IOException | XMLException e) {
                throw new DBException("Error importing date from XML file", e);
            }
        }
    }

    /**
     * Shared parse state: the stack of open element names, the text of the current column element
     * and the row and column flags for the element being opened or closed.
     */
    private class BaseSaxListener implements SAXListener {
        protected final StringBuilder buffer = new StringBuilder();
        protected String firstRowElemName;
        protected final List<String> elementStack = new ArrayList<>();
        protected boolean isRowElement, isColumnElement;

        /**
         * Name of the element that encloses the top of the stack, or null when the stack holds
         * fewer than two elements.
         */
        private String getParentElement() {
            return elementStack.size() < 2 ? null : elementStack.get(elementStack.size() - 2);
        }

        /**
         * With itemElement "item", in <data><item><name>x</name></item></data> the item element is
         * a row because of its name and name is a column because its parent is item; a column is
         * never also a row, and columns need ELEMENTS or BOTH.
         */
        protected void detectElementType(String name) {
            isRowElement = (elementStack.size() == ROW_ELEMENT && itemElement == null) ||
                ((itemElement != null) && Objects.equals(itemElement, name));
            isColumnElement = !isRowElement && columnReadMethod.isElements() &&
                (
                    (elementStack.size() == COLUMN_ELEMENT && itemElement == null) ||
                        ((itemElement != null) && Objects.equals(itemElement, getParentElement()))
                );
        }

        public void saxStartElement(SAXReader reader, String ns, String name, Attributes attributes) throws XMLException {
            elementStack.add(name);
            detectElementType(name);

            // The first row's element name becomes the reference; in strict mode, a later row with
            // another name stops the parse.
            if (isRowElement) {
                if (firstRowElemName != null) {
                    if (strictFormat && !firstRowElemName.equals(name)) {
                        throw new XMLException("Inconsistent XML format. Row elements must have the same element name.\n'" +
                            name + "' encountered while '" + firstRowElemName + "' was expected");
                    }
                } else {
                    firstRowElemName = name;
                }
            }
        }

        public void saxEndElement(SAXReader reader, String ns, String name) throws XMLException {
            // Each end tag clears the buffer and flags, so every column element starts with an
            // empty buffer.
            elementStack.removeLast();
            buffer.setLength(0);
            isColumnElement = false;
            isRowElement = false;
        }

        public void saxText(SAXReader reader, String data) {
            // Only text inside a column element is kept, so whitespace between rows and columns
            // never reaches the buffer.
            if (isColumnElement) {
                buffer.append(data);
            }
        }
    }

}
