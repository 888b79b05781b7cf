/*
 * Holds a map from integer resource ids to lists of shard states as serializable data of the
 * RESOURCESHARD type. The base class is handed a Spring-managed XStream bean. The static
 * getXStream builds one that reads the annotations, writes no object references and aliases the
 * element names.
 */
package com.vmware.statsplatform.persistence.resource;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.ResourceShardState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@XStreamAlias("ResourceShardNames")
public class ResourceShardNames extends AbstractSerializableData {

	@XStreamAlias("IdToShardNames")
	Map<Integer, List<ResourceShardState>> idToShardStates;
	
	/**
	 * Starts with an empty map, so getIdToShardStates is non-null until a setter or initFrom
	 * replaces it.
	 */
	public ResourceShardNames(){
		idToShardStates = new HashMap<Integer, List<ResourceShardState>>();
	}

	@Override
	public ObjectType getObjectType() {
		return ObjectType.RESOURCESHARD;
	}

	@Override
	protected XStream getXStreamObject() {
		return SpringService.getInstance().getBean("resourceShardNamesXStream", XStream.class);
	}

	@Override
	protected void initFrom(IXDBSerializable obj) {
		ResourceShardNames that = (ResourceShardNames) obj;
		setId(that.getId());
		// Takes the source map by reference, so later changes made through either object show in
		// both.
		this.idToShardStates = that.idToShardStates;
	}

	/**
	 * Get XStream responsible for deserialization
	 * 
	 * @return
	 */
	public static XStream getXStream() {
		XStream xstream = new XStream(new StaxDriver());
		// NO_REFERENCES writes a repeated object in full each time instead of as a reference path.
		xstream.setMode(XStream.NO_REFERENCES);
		xstream.processAnnotations(ResourceShardNames.class);
		xstream.alias("ResourceShardState", ResourceShardState.class);
		xstream.alias("ResourceId", int.class);
		// Lets a list element deserialize into an ArrayList, since the declared type is the List
		// interface.
		xstream.alias("list", java.util.List.class, ArrayList.class);
		xstream.registerConverter(new XDBDocumentIDConverter());
		return xstream;
	}

	public Map<Integer, List<ResourceShardState>> getIdToShardStates() {
		return idToShardStates;
	}

	public void setIdToShardStates(Map<Integer, List<ResourceShardState>> idToShardStates) {
		this.idToShardStates = idToShardStates;
	}

	

}
