/*
 * Maps property strings to integer ids in one key-value namespace, storing each mapping under its
 * string and recording the id as INTID metadata so reverse lookups can query by id. Lookups read
 * the store directly. Strings without a mapping go to createIntegersForStrings, which forwards the
 * request to a designated node when the RemoteExecutor requires it, and otherwise assigns new ids
 * from the cluster id generator under a lock. The store, generator and executor are injected
 * through setters and must be set first.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.resource.IPropertyStringMappingService;
import com.vmware.statsplatform.persistence.resource.PropertyStringCreationResult;
import com.vmware.statsplatform.persistence.util.RemoteExecutor;
import com.vmware.vcops.platform.common.ObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * kv implementation of property string to integer id mapping
 *
 */
public class PropertyStringMappingKVImpl implements IPropertyStringMappingService {
	static Logger logger = LoggerFactory.getLogger(PropertyStringMappingKVImpl.class);

	// This kv implementation is injected
	private IGlobalPersistence kvImpl;
	private ClusterUIDGeneratorKVImpl idGenerator;
	private RemoteExecutor remoteExecutor;
	
	/**
	 * Namespace holding the string-to-id mappings, where a mapping is fetched by passing the
	 * string itself as the key.
	 */
	private static final String KV_NAMESPACE_STRING = "PROPERTY_STRING_TO_ID_MAPPING";
	private static final String INTID_METADATA = "INTID";

	
	public void setKvImpl(IGlobalPersistence kvImpl) {
		this.kvImpl = kvImpl;
	}

	public void setIdGenerator(ClusterUIDGeneratorKVImpl idGenerator) {
		this.idGenerator = idGenerator;
	}

	public void setRemoteExecutor(RemoteExecutor remoteExecutor) {
		this.remoteExecutor = remoteExecutor;
	}

	@Override
	public Map<String, Integer> getIntegersForStrings(Set<String> strings) {	
		Map<String, Integer> retVal = new HashMap<String, Integer>();
		if (strings == null || strings.isEmpty()) {
			return retVal;
		}

		ArrayList<String> newStringList = new ArrayList<String>();
		for (String oneProp: strings) {
			Object val = kvImpl.get(KV_NAMESPACE_STRING, oneProp);
			if (val != null) {			// have an entry
				StringToIntegerMapping mapping = (StringToIntegerMapping) val;
				retVal.put(mapping.strVal, mapping.intVal);			
			} else {
				newStringList.add(oneProp);     // if no entry, add to list needing a new id
			}
		}

		if (!newStringList.isEmpty()) {   // if we found ids for all the property strings, return
			// The result's stringList and idList are parallel, so index i of one matches index i
			// of the other. Newly resolved strings are merged with those already found.
			PropertyStringCreationResult result = createIntegersForStrings(newStringList);
			// break result down into original map
			ArrayList<String> strList = result.stringList;
			ArrayList<Integer> idList = result.idList;
			for (int i=0; i<strList.size(); i++){
				retVal.put(strList.get(i), idList.get(i));
			}	
		}

		return retVal;
	}

	@Override
	public String getStringForInteger(Integer in) {
		// Finds the mapping whose INTID metadata equals the id's decimal text. If several match,
		// whichever the iterator yields first is returned.
		Map<String, IGlobalSerializable> retVal = kvImpl.queryByMetadata(KV_NAMESPACE_STRING, INTID_METADATA, in.toString());
		if (retVal == null || retVal.isEmpty()) {
		    return null;
		}
		
		StringToIntegerMapping val = (StringToIntegerMapping) retVal.values().iterator().next();
		return val.strVal;
	}

	@Override
	public Map<Integer, String> getStringIds(Integer startingFrom) {
		Map<String, Map<String, String>> keysAndMetadata = kvImpl.getAllMetadata(KV_NAMESPACE_STRING);
		if (startingFrom == null) {
			startingFrom = 0;
		}
		
		Set<String> strSet = new HashSet<String>();
		for (Map.Entry<String, Map<String, String>> entry: keysAndMetadata.entrySet()) {
			Map<String, String> metadata = entry.getValue();
			// Reads the first metadata value as the id, which is the INTID entry when that is the
			// only metadata stored, as in this class's writes. With startingFrom 5, mappings with
			// ids 3 and 5 give only the string for 5.
			int id = Integer.parseInt((String) metadata.values().iterator().next());
			if (id >= startingFrom) {
				strSet.add(entry.getKey());
			}
		}
		
		if (strSet.isEmpty()) {
			return Collections.emptyMap();
		}
		
		Map<String, IGlobalSerializable> result = kvImpl.batchGet(KV_NAMESPACE_STRING, strSet);
		if (result == null || result.isEmpty()) {
			return Collections.emptyMap();
		}
		
		Map<Integer, String> retVal = new HashMap<Integer, String> ();
		for (IGlobalSerializable one: result.values()) {
			StringToIntegerMapping oneMapping = (StringToIntegerMapping) one;
			retVal.put(oneMapping.intVal, oneMapping.strVal);			
		}
		
		return retVal;
	}

	@Override
	public PropertyStringCreationResult createIntegersForStrings(ArrayList<String> stringList) {
		if (stringList == null || stringList.isEmpty()) {
			return null;
		}
		
		// if this is not the designated node, then call the designated node to do the integer assignment
		if (remoteExecutor.remoteNeeded()) {
			String functionName = IPropertyStringMappingService.class.getSimpleName() + 
								   ".createIntegersForStrings";
			return (PropertyStringCreationResult) remoteExecutor.executeOnDesignatedNode(functionName, 
					                                                                     new Object[] {stringList});
		}

		Map<String, Integer> stringToIdMap = new HashMap<String, Integer>();   // maps strings to ids
		
		ArrayList<String> newStringList = new ArrayList<String>(stringList);
		
		// The existence check and the write of new mappings share one lock on this instance, so
		// two calls through this object cannot both see a string as missing and give it two ids.
		synchronized (this) {  // check for strings already having ids

			// first check is strings already exist, add those that exist to output map
			Iterator<String> iter = newStringList.listIterator();
			while (iter.hasNext()) {
				String str = iter.next();
				
				Object val = kvImpl.get(KV_NAMESPACE_STRING, str);
				if (val != null) {			// have an entry
					StringToIntegerMapping mapping = (StringToIntegerMapping) val;
					stringToIdMap.put(mapping.strVal, mapping.intVal);
					// Strings that already have ids are dropped from the working copy, leaving
					// only those that need new ids; the caller's list is left unchanged.
					iter.remove();
				} 
			}			

			// strings that were already in map have been removed, add strings not already having ids
			int[] newIds = idGenerator.generateIds(ObjectType.STRINGIDMAPPING, newStringList.size());
			int pos = 0;
			
			Map<IGlobalSerializable, Map<String, String> > putValues = new HashMap<IGlobalSerializable, Map<String, String> > ();
			for (String oneStr: newStringList) {
				StringToIntegerMapping val = new StringToIntegerMapping(newIds[pos], oneStr);
				Map<String, String> idMap = new HashMap<String, String>();
				idMap.put(INTID_METADATA, val.intVal.toString());
				
				putValues.put(val, idMap);
				
				stringToIdMap.put(oneStr, newIds[pos]);
				pos++;
			}	
			
			kvImpl.batchPutDelete(KV_NAMESPACE_STRING, putValues, null, false);
			
		} //  end of synchronization block
		
		
		ArrayList<String> propertyList = new ArrayList<String>();
		ArrayList<Integer> idList = new ArrayList<Integer>();
		// Both lists are filled in one pass over the map, so their order is arbitrary but their
		// indexes line up.
		for (Map.Entry<String, Integer> oneEntry: stringToIdMap.entrySet()) {
			propertyList.add(oneEntry.getKey());
			idList.add(oneEntry.getValue());
		}						

		return new PropertyStringCreationResult(idList, propertyList);
	}

	@Override
	public void insertStringPropertiesForMigration(Map<Integer, String> values) {
		if (values == null || values.isEmpty()) {
			logger.info("no string property values to migrate");
			return;
		}
		
		Map<IGlobalSerializable, Map<String, String> > putValues = new HashMap<IGlobalSerializable, Map<String, String> > ();
		// Starting at 0 means the next starting value is at least 1 even when every migrated id is
		// zero or negative. For ids 3, 9 and 5, maxInt becomes 9 and the generator is set to start
		// from 10.
		int maxInt = 0;
		for (Map.Entry<Integer, String> oneValue : values.entrySet()) {
			StringToIntegerMapping val = new StringToIntegerMapping(oneValue.getKey(), oneValue.getValue());
			Map<String, String> idMap = new HashMap<String, String>();
			idMap.put(INTID_METADATA, val.intVal.toString());
			
			putValues.put(val, idMap);
			
			if (maxInt < oneValue.getKey()) {
				maxInt = oneValue.getKey();
			}
		}
		
		kvImpl.batchPutDelete(KV_NAMESPACE_STRING, putValues, null, false);
		// record the new starting point
		ObjectIdMapping sequenceValue = new ObjectIdMapping(ObjectType.STRINGIDMAPPING.name(), maxInt+1);
		idGenerator.putIdInDB( sequenceValue);
	}
	
	
	
}
