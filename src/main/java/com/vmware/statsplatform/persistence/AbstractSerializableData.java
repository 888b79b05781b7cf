/*
 * Turns subclasses to and from DOM XML using the XStream instance each subclass supplies, carrying
 * an XDB document id. DocumentBuilders are kept in two static lock-free pools, one namespace-aware
 * and one plain, and each toXML call borrows one and returns it in a finally block. Reading goes
 * the other way: XStream unmarshals a new object from the element, and initFrom copies its state
 * into this instance.
 */
package com.vmware.statsplatform.persistence;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.xml.DomReader;
import com.thoughtworks.xstream.io.xml.DomWriter;
import com.vmware.statsplatform.persistence.exception.DaoException;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.Transformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractSerializableData implements IXDBSerializable, Serializable {
	
	private static final long serialVersionUID = -5810878321694946895L;
	private static Logger logger = LoggerFactory.getLogger(AbstractSerializableData.class);

	/**
	 * Pools have no size limit; they grow to the largest number of builders borrowed at once and
	 * never shrink.
	 */
	private static final ConcurrentLinkedQueue<DocumentBuilder> documentBuilderPool = new ConcurrentLinkedQueue<DocumentBuilder>();
	private static final ConcurrentLinkedQueue<DocumentBuilder> nsAwareDocumentBuilderPool = new ConcurrentLinkedQueue<DocumentBuilder>();
	
	protected abstract XStream getXStreamObject();
	protected abstract void initFrom(IXDBSerializable xDbObject);

	@XStreamAlias("id")
	protected XDBDocumentID id;
	
	public XDBDocumentID getId() {
		return this.id;
	}

	@Override
	public void setId(XDBDocumentID id) {
		this.id = id;
	}
	
	@Override
	public Element toXML() {
		return this.toXML(null, null);
	}
	
	/**
	 * When both propertyName and propertyValue are given, a deep copy of propertyValue is appended
	 * under a new propertyName element beneath the marshalled root; if either is null, nothing
	 * extra is added.
	 */
	public Element toXML(String propertyName, Element propertyValue) {
		long begin = System.currentTimeMillis();
		DocumentBuilder db = null;
		try {
			db = borrowDocumentBuilder(namespaceAwareDocumentBuilderRequired());

			Document doc = db.newDocument();
			XStream xstream = getXStreamObject();
			xstream.marshal(this, new DomWriter(doc));
	
			if ((propertyName != null) && (propertyValue != null)) {
				Element node = doc.createElement(propertyName);
				// importNode is needed because propertyValue belongs to a different document and
				// cannot be appended directly.
				node.appendChild(doc.importNode(propertyValue, true));
				doc.getDocumentElement().appendChild(node);
			}
			
			modifyDocumentAfterXStreamMarshal(db, doc);
			
			if (logger.isDebugEnabled()==true) {
				logger.debug("{} toXML takes {} msec", getClass().toString(), System.currentTimeMillis() - begin);
			}
			
			return doc.getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new DaoException("failed to create a new document", e);
		} finally {
			// Runs on every path, including the ParserConfigurationException one, where db is
			// still null and the return is skipped.
			returnDocumentBuilder(db);
		}
		
	}
	
	protected void modifyDocumentAfterXStreamMarshal(DocumentBuilder docBuilder, Document doc) {
		// sub-class can override this if they need to do something after XStream marshalling
	}

	protected boolean namespaceAwareDocumentBuilderRequired() {
		return false;
	}
	
	public void initFromXML(Element root) {
		long begin = System.currentTimeMillis();

		XStream xstream = getXStreamObject();
		// Unmarshals into a separate object rather than into this one, so initFrom must copy every
		// field that matters.
		IXDBSerializable obj = (IXDBSerializable)xstream.unmarshal(new DomReader(root));
		initFrom(obj);
		
		if (logger.isDebugEnabled()==true) {
			logger.debug("{} initFromXML takes {} msec", getClass().toString(), System.currentTimeMillis() - begin);
		}
	}

    public void initFromXML(Document doc) {
        long begin = System.currentTimeMillis();
        Element root = doc.getDocumentElement();
        
        this.initFromXML(root);
 
        logger.debug("{} initFromXML takes {} msec", getClass().toString(), System.currentTimeMillis() - begin);
    }
    
	public static Collection<String> extractUuids(Collection<XDBDocumentID> docIds) {
		
		// Returns null, not an empty collection, when docIds is null.
		Collection<String> pkgUuids = null;
		if (docIds != null) {
			pkgUuids = new ArrayList<String>(docIds.size());
			
			for (XDBDocumentID docId : docIds) {
				pkgUuids.add(docId.getUUID());
			}
		}
		
		return pkgUuids;
	}
    
	public static class DataToDocIDTransformer implements Transformer {

		@Override
		public XDBDocumentID transform(Object in) {
			if (in == null) {
				return null;
			}
			// Any non-null input that is not an AbstractSerializableData throws
			// ClassCastException.
			return (((AbstractSerializableData)in).getId());
		}
	}
		
	
	protected static DocumentBuilder borrowDocumentBuilder(boolean namespaceAware) throws ParserConfigurationException {
		DocumentBuilder db = null;
		if (namespaceAware == true) {
			db = nsAwareDocumentBuilderPool.poll();
		} else {
			db = documentBuilderPool.poll();
		}
		if (db == null) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			if (namespaceAware == true) {
				dbf.setNamespaceAware(true);
			}
			db = dbf.newDocumentBuilder();	
		} else {
			// A pooled builder is reset so state from its previous parse does not carry over.
			db.reset();
		}
		return db;
	}
	
	protected static void returnDocumentBuilder(DocumentBuilder db) {
		if (db != null) {
			// Routed by the builder's own namespace flag, so it goes back to the same pool it was
			// borrowed from.
			if (db.isNamespaceAware() == true) {
				nsAwareDocumentBuilderPool.add(db);
			} else {
				documentBuilderPool.add(db);
			}
		}
	}
}
