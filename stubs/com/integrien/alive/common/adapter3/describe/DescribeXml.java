// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** DOM helpers with which the describe objects write themselves as XML elements. */
final class DescribeXml {

    private DescribeXml() {
    }

    /** Creates a new document whose root element has the given name, and returns that element. */
    static Element newRoot(String name) throws ParserConfigurationException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement(name);
        doc.appendChild(root);
        return root;
    }

    static Element child(Element parent, String name) {
        Element e = parent.getOwnerDocument().createElement(name);
        parent.appendChild(e);
        return e;
    }

    /** Sets the attribute to the value's text; a null value leaves the attribute out. */
    static void attr(Element e, String name, Object value) {
        if (value != null) {
            e.setAttribute(name, value.toString());
        }
    }

    /** Adds a child element holding the text; a null text adds nothing. */
    static void text(Element parent, String name, String text) {
        if (text != null) {
            child(parent, name).setTextContent(text);
        }
    }
}
