/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.utils.xml;

import org.xml.sax.Attributes;

public interface SAXListener {
    void saxStartElement(SAXReader reader, String namespaceURI, String localName, Attributes attributes) throws XMLException;

    void saxText(SAXReader reader, String data) throws XMLException;

    void saxEndElement(SAXReader reader, String namespaceURI, String localName) throws XMLException;
}
