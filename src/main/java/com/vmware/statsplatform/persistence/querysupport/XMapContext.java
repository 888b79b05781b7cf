/*
 * Collects key-value pairs in a map sorted by key and renders them as DOM elements in a document
 * owned by the instance: a RootNode element holding one entry element per pair, each with a key
 * child and a value child. It also builds XPath strings that select entries, keys or values by key
 * under a variable named varName, plus the XQuery clause that declares that variable as an
 * external element. Subclasses change how one value is rendered by overriding getValueNode; the
 * key and entry layout stays fixed. Static helpers create an empty document, build elements with
 * text, child elements or attributes, and print an element as indented XML text.
 */
package com.vmware.statsplatform.persistence.querysupport;

import java.io.StringWriter;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMapContext<K, V> {
    
    /**
     * Content for a new element: exactly one field is non-null after construction, so
     * constructNode either sets text or appends child elements, never both.
     */
    public static class NodeValue {
        public final String textContext;
        public final List<Element> elementsContext;
        public NodeValue(String textContext) {
            this(textContext, null);
        }
        public NodeValue(List<Element> elementsContext) {
            this(null, elementsContext);
        }
        private NodeValue(String textContext, List<Element> elementsContext) {
            // Text is checked first. An empty string or an empty list is treated like null, so for
            // example new NodeValue("") throws and no node can be built without content.
            if ((textContext != null && !textContext.isEmpty())) {
                this.textContext = textContext;
                this.elementsContext = null;
            } else if ((elementsContext != null && !elementsContext.isEmpty())) {
                this.elementsContext = elementsContext;
                this.textContext = null;
            } else {
                throw new RuntimeException("textContext and elementContexts should not be null or empty in the same time.");
            }
        }
    }
    
    public final String varName;
    public final String entryNodeName;
    public final String keyNodeName;
    public final String valueNodeName;
    /**
     * A TreeMap orders entries by the keys' natural order, so keys must be mutually comparable; a
     * key type that is not Comparable fails on the first put.
     */
    private final Map<K, V> targetKeyValueNodeMap;
    /**
     * Every element this instance creates belongs to this document. Under DOM rules, appending an
     * element created by another document raises an error unless it is imported first.
     */
    protected final Document targetDocument;

    public XMapContext(String varName) {
        this(varName, null, null, null);
    }
    
    public XMapContext(String varName, String entryNodeName, String keyNodeName, String valueNodeName) {
        // Only varName is required because it becomes the XPath variable. The three node names
        // fall back to defaults below when passed as null.
        this.validateName(varName);
        this.varName = varName;
        
        this.entryNodeName = (entryNodeName != null) ? entryNodeName : "MapEntry";
        this.keyNodeName = (keyNodeName != null) ? keyNodeName : "Key";
        this.valueNodeName = (valueNodeName != null) ? valueNodeName : "Value"; 
        
        // ordered map, entrySet() is in natural order -- sorted by keys
        this.targetKeyValueNodeMap = (Map<K, V>) new TreeMap<K, V>();
        this.targetDocument = XMapContext.createRootDocument();
    }
    
    /**
     * Builds a new RootNode on every call, so later addElement calls show up in the next call's
     * result. Entries follow ascending key order: adding 2->"b" and then 1->"a" yields
     * MapEntry(Key 1, Value a) followed by MapEntry(Key 2, Value b). The returned element is
     * created by targetDocument but is not attached to it.
     */
    public Element getMapXContext() {
        Element rootNode = targetDocument.createElement("RootNode");
        for (Map.Entry<K, V> targetEntry : this.targetKeyValueNodeMap.entrySet()) { 
            Element entryNode = targetDocument.createElement(entryNodeName);
            Element keyNode = getKeyNode(targetEntry.getKey());
            entryNode.appendChild(keyNode);

            Element valueNode = getValueNode(targetEntry.getValue());
            entryNode.appendChild(valueNode);

            rootNode.appendChild(entryNode);
        }
        return rootNode;
    }

    private Element getKeyNode(K key) {
        Element element = createNodeTemplate(keyNodeName);
        element.setTextContent(key.toString());
        return element;
    }
    
    /**
     * Writes value.toString() as text. Subclasses override this to give a value its own child
     * structure.
     */
    protected Element getValueNode(V value) {
        Element element = createNodeTemplate(valueNodeName);
        element.setTextContent(value.toString());
        return element;
    }
    
    protected Element createNodeTemplate(String nodeName) {
        return XMapContext.createNodeTemplate(targetDocument, nodeName);
    }
    
    public static Element createNodeTemplate(Document doc, String nodeName) {
        if (nodeName == null || nodeName.isEmpty()) {
            throw new RuntimeException("node name cannot be null or empty");
        }
        return doc.createElement(nodeName);
    }
    
    public static Element constructNodeWithValue(Document doc, String nodeName, NodeValue nodeValue) {
        return constructNode(doc, nodeName, nodeValue, null);
    }
    
    public static Element constructNodeWithAttributes(Document doc, String nodeName, Map<String, String> nodeAttributes) {
        return constructNode(doc, nodeName, null, nodeAttributes);
    }
    
    protected Element constructNodeWithValue(String nodeName, NodeValue nodeValue) {
        return constructNode(targetDocument, nodeName, nodeValue, null);
    }
    
    protected Element constructNodeWithAttributes(String nodeName, Map<String, String> nodeAttributes) {
        return constructNode(targetDocument, nodeName, null, nodeAttributes);
    }
    
    /**
     * Child elements are appended in list order. Under DOM rules, appending an element that
     * already has a parent moves it out of that parent. Each attribute is checked as it is set, so
     * a null or empty name or value throws after earlier attributes have already been set on the
     * element.
     */
    public static Element constructNode(Document doc, String nodeName, NodeValue nodeValue, Map<String, String> nodeAttributes) {
        Element node = createNodeTemplate(doc, nodeName);
        if (nodeValue != null) {
            if (nodeValue.textContext != null) {
                node.setTextContent(nodeValue.textContext);
            } else {
                assert nodeValue.elementsContext != null;
                for (Element elementContext : nodeValue.elementsContext) {
                    node.appendChild(elementContext);
                }
            } 
        }
        if (nodeAttributes != null && !nodeAttributes.isEmpty()) {
            for (Map.Entry<String, String> nodeAttribute : nodeAttributes.entrySet()) {
                String attrName = nodeAttribute.getKey(); 
                String attrValue = nodeAttribute.getValue();
                if (attrName == null || attrName.isEmpty()) {
                    throw new RuntimeException("node attribute name cannot be null or empty");
                }
                if (attrValue == null || attrValue.isEmpty()) {
                    throw new RuntimeException("node attribute value cannot be null or empty");
                }
                node.setAttribute(attrName, attrValue);
            }
        }
        return node;
    }
    
    public final String getXPathToKeyNodeWithThisKey(K key) {
        // The key text is inserted as a string literal. With varName "m" and key 5 the result is
        // "$m/MapEntry[Key = "5"]/Key[. = "5"]".
        return getXPathToEntryNodeWithThisKey(key) + "/" + keyNodeName + ((key != null) ? "[. = " + toStringLiteral(key) + "]" : "");
    }
    
    /**
     * Not final, so a subclass can extend the path, as the collection subclass does to reach
     * single items.
     */
    public String getXPathToValueNodeWithThisKey(K key) {
        return getXPathToEntryNodeWithThisKey(key) + "/" + valueNodeName;
    }

    /**
     * A null key drops the predicate and selects every entry, for example "$m/MapEntry".
     */
    public final String getXPathToEntryNodeWithThisKey(K key) {
        return "$" + varName + "/" + entryNodeName + ((key != null) ? "[" + keyNodeName + " = " + toStringLiteral(key) + "]" : "");
    }

    /**
     * Produces an XQuery string literal. Embedded double quotes are doubled and & is written as an
     * entity reference, so the key a"b&c becomes "a""b&amp;c".
     */
    private static String toStringLiteral(Object key) {
        return "\"" + key.toString().replace("&", "&amp;").replace("\"", "\"\"") + "\"";
    }
            
    /**
     * Selects every child of the variable's element, which are the entry nodes in the layout
     * getMapXContext produces.
     */
    public final String getXPathToEntryNodes() {
        return "$" + varName + "/*";
    }
    
    /**
     * Declares the variable that all the XPath strings above start from, typed as an untyped
     * element and supplied from outside the query.
     */
    public final String getVarDeclarationClause() {
        return "\ndeclare variable $" + varName + " as element(*, xs:untyped) external; \n" ; 
    }
            
    /**
     * A pair with a null key or value is dropped without error. A repeated key replaces the
     * earlier value.
     */
    public void addElement(K key, V value) {
        if (key == null || value == null) { return; }
        this.targetKeyValueNodeMap.put(key, value);
    }
    
    public void addElements(Map<K, V> map) {
        if (map == null) { return; }
        for(Map.Entry<K, V> mapEntry : map.entrySet()) {
            this.addElement(mapEntry.getKey(), mapEntry.getValue());
        }
    }
    
    /**
     * Returns the map's live views in key order, so later additions appear in them and removals
     * through them change the map.
     */
    public Set<K> getKeys() {
        return this.targetKeyValueNodeMap.keySet();
    }
    
    public Collection<V> getValues() {
        return this.targetKeyValueNodeMap.values();
    }

    private void validateName(String name) {
        if (name == null || name.isEmpty()) { throw new RuntimeException("node or attribute name is null."); }
    }
 
    public static Document createRootDocument() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            assert false;
        }
        return db.newDocument();
    }
    
    /**
     * Serializes without an XML declaration and indents by four spaces; the indent-amount key is
     * an output property of the Apache Xalan transformer. If the transform fails, the error
     * message is appended to whatever text was already written and returned instead of thrown.
     */
    public static String elementToString(Element element)
    {
        StringWriter buffer = new StringWriter();
        final TransformerFactory transFactory = TransformerFactory.newInstance();
        try {
			final Transformer transformer = transFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			transformer.transform(new DOMSource(element), new StreamResult(buffer));
		} catch (TransformerException ex) {
			buffer.append("could not transform Element: " + ex.getMessage());
		}
        return buffer.toString();
    }
}
