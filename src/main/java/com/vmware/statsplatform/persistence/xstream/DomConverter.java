package com.vmware.statsplatform.persistence.xstream;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.naming.NoNameCoder;
import com.thoughtworks.xstream.io.xml.DocumentReader;
import com.thoughtworks.xstream.io.xml.DomReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Converts a DOM {@link Element} field: the element is written as the one child of the field's
 * node, text and child elements in document order, and read back into a new document. When the
 * stream is itself read from a DOM, the element is copied as it is, so mixed content and
 * namespaces survive.
 */
public class DomConverter implements Converter {

    @Override
    public boolean canConvert(Class type) {
        return type != null && Element.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        new MixedStreamCopier().copy(new DomMixedStreamReader((Element) source), writer);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        if (!reader.hasMoreChildren()) {
            return null;
        }
        Document doc = newDocument();
        reader.moveDown();
        try {
            Element element = null;
            HierarchicalStreamReader underlying = reader.underlyingReader();
            if (underlying instanceof DocumentReader) {
                Object current = ((DocumentReader) underlying).getCurrent();
                if (current instanceof Element) {
                    element = (Element) doc.importNode((Element) current, true);
                }
            }
            if (element == null) {
                element = readElement(reader, doc);
            }
            doc.appendChild(element);
            return element;
        } finally {
            reader.moveUp();
        }
    }

    /**
     * Builds the element the reader stands on from its name, attributes, text and children.
     */
    private Element readElement(HierarchicalStreamReader reader, Document doc) {
        Element element = doc.createElement(reader.getNodeName());
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            element.setAttribute(reader.getAttributeName(i), reader.getAttribute(i));
        }
        if (reader.hasMoreChildren()) {
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                element.appendChild(readElement(reader, doc));
                reader.moveUp();
            }
        } else {
            String value = reader.getValue();
            if (value != null && !value.isEmpty()) {
                element.appendChild(doc.createTextNode(value));
            }
        }
        return element;
    }

    private static Document newDocument() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new ConversionException("Cannot create a DOM document", e);
        }
    }

    /**
     * Reads a DOM element as a {@link MixedStreamReader}: its parts are its text and child
     * elements in document order. Names are passed on as they stand.
     */
    private static final class DomMixedStreamReader extends DomReader implements MixedStreamReader {

        DomMixedStreamReader(Element element) {
            super(element, new NoNameCoder());
        }

        @Override
        public Iterator<?> partIterator() {
            Element current = (Element) getCurrent();
            List<Object> parts = new ArrayList<Object>();
            NodeList children = current.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                final Node child = children.item(i);
                if (child instanceof Text) {
                    parts.add(new TextPart() {
                        @Override
                        public String contents() {
                            return child.getNodeValue();
                        }
                    });
                } else if (child instanceof Element) {
                    parts.add(new NodePart() {
                        @Override
                        public String nodeName() {
                            return child.getNodeName();
                        }
                    });
                }
            }
            return parts.iterator();
        }
    }
}
