/*
 * Keeps three kinds of per-resource computation timestamps in a KvStore, one namespace each. The
 * constructor makes sure every namespace has the CIQTimeStampMapping class type before any read or
 * write. Setters wrap the uuid and time in a CIQTimeStampMapping and PUT it as a string value.
 * Getters query that single key and parse the string back to a Long. Writes throw on store
 * failure, but reads return null on failure or when nothing is stored, so callers cannot tell
 * these cases apart.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.ICIQTimeStampsStorage;
import com.vmware.statsplatform.persistence.exception.GlobalDataPersistenceException;
import com.vmware.vcops.kvstore.KvStore;
import com.vmware.vcops.kvstore.model.BatchActionRequest;
import com.vmware.vcops.kvstore.model.BatchActionResult;
import com.vmware.vcops.kvstore.model.NamespaceInfoRequest;
import com.vmware.vcops.kvstore.model.NamespaceInfoResult;
import com.vmware.vcops.kvstore.model.NamespaceRequest;
import com.vmware.vcops.kvstore.model.NamespaceResult;
import com.vmware.vcops.kvstore.model.QueryByKeysRequest;
import com.vmware.vcops.kvstore.model.QueryResult;
import com.vmware.vcops.kvstore.model.StringValue;
import com.vmware.vcops.kvstore.model.ValueType;
import com.vmware.vcops.kvstore.model.data.Action;
import com.vmware.vcops.kvstore.model.data.ActionItem;
import com.vmware.vcops.kvstore.model.data.Item;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CIQTimeStampsKVImpl implements ICIQTimeStampsStorage {
	
	static Logger logger = LoggerFactory.getLogger(CIQTimeStampsKVImpl.class);

	private KvStore kvImpl;
	private static final String CIQ_LAST_COMPUTE_TIME = "CIQ_LAST_COMPUTE_TIME";
	private static final String CIQ_PRE_COMPUTE_TIME = "CIQ_PRE_COMPUTE_TIME";
	private static final String CIQ_BG_COMPUTE_TIME = "CIQ_BG_COMPUTE_TIME";

	
	/**
	 * Queries the namespace without metadata. If the query fails it throws; if the class type is
	 * missing it creates or updates the namespace with that class type, and throws when that
	 * fails.
	 */
	private void checkAndCreateNameSpaces(String namespace){
    	NamespaceInfoRequest queryNamespaceRequest = new NamespaceInfoRequest.Builder()
				.setNamespace(namespace)
				.setIncludeMetadataInfo(false)
				.build();

    	NamespaceInfoResult queryNamespaceResult = kvImpl.getNamespaceInfo(queryNamespaceRequest);
		if (queryNamespaceResult.anyFailure()) {
			throw new GlobalDataPersistenceException(
					"Unable to check for existence of namespace: " + namespace + " " + queryNamespaceResult.getErrorString());
		}
		
		// What is tested is whether the class type is registered, not just whether the namespace
		// exists, so a namespace that lacks the type gets the type added.
		boolean namespaceExists = queryNamespaceResult.checkIfClassTypeExists(CIQTimeStampMapping.ClassTypeName);
		
		if (!namespaceExists) {
			
		    // create namespace
			NamespaceRequest request = new NamespaceRequest.Builder()
					.setNamespace( namespace )
					.addClassType( CIQTimeStampMapping.CIQTimeStampMappingClassType )
					.build();
					
					NamespaceResult result = kvImpl.createOrUpdateNamespace(request);
			if( result.anyFailure() ) {
			    logger.error(result.getErrorString( ));
			     throw new RuntimeException(result.getErrorString( ));
			}
		}
		
	}
	
	
	/**
	 * All three namespaces are checked here, so construction fails with a RuntimeException if the
	 * store cannot be reached or updated.
	 */
	public CIQTimeStampsKVImpl(KvStore kv) {
		this.kvImpl = kv;
		checkAndCreateNameSpaces(CIQ_LAST_COMPUTE_TIME);
		checkAndCreateNameSpaces(CIQ_PRE_COMPUTE_TIME);
		checkAndCreateNameSpaces(CIQ_BG_COMPUTE_TIME);

	}
	
	/**
	 * A single PUT item in a batch, with version checking off, overwrites any earlier timestamp
	 * for the same key. A failed batch throws with the store's error text.
	 */
	private void putCIQTimeStamp(String namespace, CIQTimeStampMapping value){
		BatchActionRequest batchRequest = new BatchActionRequest.Builder()
				.setNamespace(namespace)
				.addActionItem(new ActionItem.Builder()
						.setClassType(CIQTimeStampMapping.ClassTypeName)
						.setAction(Action.PUT)
						.setKey(value.getUniqueKey())
						.setValue(new StringValue(value.getTimeStampInString()))
						.setVersionCheck(false)
						.build())
				.build();
		
		BatchActionResult result = kvImpl.batchAction(batchRequest);
		if( result.anyFailure()) {
			throw new RuntimeException(result.getErrorString( ) ); 
		}
	}

	/**
	 * Builds a query for the one key that asks for the value as a STRING and no metadata.
	 */
	private Long getCIQTimeStamp(String namespace, String key){
		Set<String> keySet = new HashSet<String>();
		keySet.add(key);
		QueryByKeysRequest queryRequest = new QueryByKeysRequest.Builder()
				.setNamespace(namespace)
				.setClassType(CIQTimeStampMapping.ClassTypeName)
				.setKeys(keySet)
				.setValueType(ValueType.STRING)
				.setReturnValue(true)
				.setReturnMetadata(false)
				.build();
		QueryResult queryResult = kvImpl.query(queryRequest);
		if(queryResult.anyFailure()){
			// A failed query reads as "no timestamp" rather than as an error.
			return null;
		}

		Set<Item> items = queryResult.getResults();
		if(items == null || items.isEmpty()){
			return null;
		}

		// Only the first item is read; since one key was queried, at most one item is expected.
		Item val = items.iterator().next();
		StringValue timeStamp = (StringValue) val.getValue();
		String timeStampInStr = timeStamp.getValue();
		// The value was written by setters as the decimal text of a long, for example "12345"
		// parses back to 12345L. Other text would make parseLong throw NumberFormatException.
		Long retVal = Long.parseLong(timeStampInStr);
		return retVal;
	}

	@Override
	public Long getLastCapacityComputationTime(String uuid) {
		return getCIQTimeStamp(CIQ_LAST_COMPUTE_TIME, uuid);
	}

	@Override
	public void setLastCapacityComputationTime(String uuid, long timeStamp) {
		CIQTimeStampMapping val = new CIQTimeStampMapping(uuid, timeStamp);
		putCIQTimeStamp(CIQ_LAST_COMPUTE_TIME, val);
	}

	@Override
	public Long getLastBackgroundCapacityComputationTime(String uuid) {
		return getCIQTimeStamp(CIQ_BG_COMPUTE_TIME, uuid);
	}

	@Override
	public void setLastBackgroundCapacityComputationTime(String uuid,
			long timeStamp) {
		CIQTimeStampMapping val = new CIQTimeStampMapping(uuid, timeStamp);
		putCIQTimeStamp(CIQ_BG_COMPUTE_TIME, val);
		
	}

	@Override
	public Long getLastCapacityPreComputationTrueTime(String uuid) {
		return getCIQTimeStamp(CIQ_PRE_COMPUTE_TIME, uuid);
	}


	@Override
	public void setLastCapacityPreComputationTrueTime(String uuid, long timeStamp) {
		CIQTimeStampMapping val = new CIQTimeStampMapping(uuid, timeStamp);
		putCIQTimeStamp(CIQ_PRE_COMPUTE_TIME, val);
		
	}

}
