/*
 * Holds the properties and relationships recorded for a resource as serializable data of the
 * RESOURCEPROPERTIES type. It extends the shared serializable-data base, giving it an XStream
 * taken from the Spring context and an initFrom that copies state from another instance. The
 * static getXStream builds an XStream straight from the class annotations.
 */
package com.vmware.statsplatform.persistence.resource;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.vcops.platform.common.ObjectType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("ResourceProperties")
public class ResourceProperties extends AbstractSerializableData {

	static Logger logger = LoggerFactory.getLogger(ResourceData.class);

	static final ObjectType thisObjectType = ObjectType.RESOURCEPROPERTIES;


	/**
	 * Implicit collection: each entry is written as a repeated ResourceProperty element with no
	 * wrapping list element.
	 */
	@XStreamImplicit(itemFieldName = "ResourceProperty")
	List<ResourceProperty> resourceProperties;

	@XStreamImplicit(itemFieldName = "Relationship")
	List<RelationResourceId> relationResourceIds;


	/**
	 * Builds a new StaxDriver-based XStream on each call, reading the class annotations and adding
	 * the document-ID converter.
	 */
	public static XStream getXStream() {
		XStream xstream = new XStream(new StaxDriver());
		xstream.processAnnotations(ResourceProperties.class);
		xstream.registerConverter(new XDBDocumentIDConverter());
		return xstream;
	}



	@Override
	public ObjectType getObjectType() {
		return thisObjectType;
	}

	@Override
	protected XStream getXStreamObject(){
		return SpringService.getInstance().getBean("resourcePropertiesXStream", XStream.class);
	}

	@Override
	protected void initFrom(IXDBSerializable data) {
		// The cast throws ClassCastException for any other type, and both lists are shared with
		// the source rather than copied.
		ResourceProperties obj = (ResourceProperties) data;
		setId(obj.getId());
		setRelationResourceIds(obj.getRelationResourceIds());
		setResourceProperties(obj.getResourceProperties());

	}

	public List<ResourceProperty> getResourceProperties() {
		return resourceProperties;
	}

	public void setResourceProperties(List<ResourceProperty> resourceProperties) {
		this.resourceProperties = resourceProperties;
	}

	public List<RelationResourceId> getRelationResourceIds() {
		return relationResourceIds;
	}

	public void setRelationResourceIds(List<RelationResourceId> relationResourceIds) {
		this.relationResourceIds = relationResourceIds;
	}



}
