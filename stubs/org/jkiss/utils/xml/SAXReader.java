/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.utils.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Hands the events of the JDK's namespace-aware SAX parser to a listener.
 */
public class SAXReader {
    private final InputStream stream;

    public SAXReader(InputStream stream) {
        this.stream = stream;
    }

    public void parse(SAXListener listener) throws IOException, XMLException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(stream, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    try {
                        listener.saxStartElement(SAXReader.this, uri, localName, attributes);
                    } catch (XMLException e) {
                        throw new SAXException(e);
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    try {
                        listener.saxText(SAXReader.this, new String(ch, start, length));
                    } catch (XMLException e) {
                        throw new SAXException(e);
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    try {
                        listener.saxEndElement(SAXReader.this, uri, localName);
                    } catch (XMLException e) {
                        throw new SAXException(e);
                    }
                }
            });
        } catch (SAXException e) {
            if (e.getException() instanceof XMLException xmlException) {
                throw xmlException;
            }
            throw new XMLException("XML parse error: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new XMLException("XML parser is not available", e);
        }
    }
}
