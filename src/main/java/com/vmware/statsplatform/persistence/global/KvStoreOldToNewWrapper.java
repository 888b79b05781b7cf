/*
 * Adapts the IGlobalPersistence and GlobalKvStore calls onto a GlobalPersistenceCassandraImpl
 * key-value store, where each logical namespace becomes a store namespace plus one class type with
 * the same mapped name. Each public operation that touches the store first runs the namespace
 * through toNewNamespace, builds a request with the builders, sends it to kvStore, and turns a
 * failed result into GlobalDataPersistenceException or, for version conflicts,
 * GlobalDataVersionMismatchException. Objects are serialized by XStreamUtil in the format held in
 * the type field and stored as string values, while raw bytes are stored as blob values. Metadata
 * keys are escaped on the way in and unescaped on the way out. Successful batch writes copy the
 * store's new versions back into the written objects, so later version-checked writes send the
 * current version.
 */
package com.vmware.statsplatform.persistence.global;

import com.vmware.statsplatform.persistence.exception.GlobalDataPersistenceException;
import com.vmware.statsplatform.persistence.exception.GlobalDataVersionMismatchException;
import com.vmware.statsplatform.persistence.globaldata.XStreamUtil;
import com.vmware.statsplatform.persistence.util.LockUtils;
import com.vmware.vcops.kvstore.model.ActionResult;
import com.vmware.vcops.kvstore.model.ActionResultItem;
import com.vmware.vcops.kvstore.model.BatchActionRequest;
import com.vmware.vcops.kvstore.model.BatchActionResult;
import com.vmware.vcops.kvstore.model.BlobValue;
import com.vmware.vcops.kvstore.model.ClassType;
import com.vmware.vcops.kvstore.model.ComparisonOperator;
import com.vmware.vcops.kvstore.model.Condition;
import com.vmware.vcops.kvstore.model.ConditionalOperator;
import com.vmware.vcops.kvstore.model.DeleteNamespaceRequest;
import com.vmware.vcops.kvstore.model.DeleteNamespaceResult;
import com.vmware.vcops.kvstore.model.NamespaceInfoRequest;
import com.vmware.vcops.kvstore.model.NamespaceInfoResult;
import com.vmware.vcops.kvstore.model.NamespaceRequest;
import com.vmware.vcops.kvstore.model.NamespaceResult;
import com.vmware.vcops.kvstore.model.QueryByKeysRequest;
import com.vmware.vcops.kvstore.model.QueryByMetadataRequest;
import com.vmware.vcops.kvstore.model.QueryRequest;
import com.vmware.vcops.kvstore.model.QueryResult;
import com.vmware.vcops.kvstore.model.StringValue;
import com.vmware.vcops.kvstore.model.ValueType;
import com.vmware.vcops.kvstore.model.data.Action;
import com.vmware.vcops.kvstore.model.data.ActionItem;
import com.vmware.vcops.kvstore.model.data.Item;
import com.vmware.vcops.kvstore.model.data.MetadataValue;
import com.vmware.vcops.kvstore.model.data.MetadataValueType;
import com.vmware.vcops.kvstore.model.data.StringMetadataValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class KvStoreOldToNewWrapper implements IGlobalPersistence, GlobalKvStore {
	/**
	 * Backing store that receives every request; notification listeners are also registered
	 * directly on it.
	 */
	private final GlobalPersistenceCassandraImpl kvStore;
	private static final Logger logger = org.apache.log4j.Logger
			.getLogger(KvStoreOldToNewWrapper.class);
	/**
	 * Upper bound for mapped namespace names; toNewNamespace keeps only the last 42 characters of
	 * longer names.
	 */
	private static final int MAX_NAMESPACE_LENGTH = 42;
	/**
	 * Markers that replace '.' and '-' inside metadata keys; fromDBMetadataKey turns them back on
	 * every key read, whether or not that key was escaped on write, so these markers are reserved
	 * in metadata key names.
	 */
	private static final String DOT = "_d_";
	private static final String HYPHEN = "_h_";
	/**
	 * Matches names made only of letters, digits and underscores, at least one character long;
	 * such names skip all character replacement.
	 */
	private static final Pattern alphaNumeric = Pattern.compile("[A-Z_a-z0-9]+");
	/**
	 * Serialization format shared by toString and fromString; stored text is parsed with whatever
	 * format is set at read time, so changing it through setType affects how values already stored
	 * are read back.
	 */
	private XStreamUtil.XStreamType type = XStreamUtil.XStreamType.XML;

	public KvStoreOldToNewWrapper(GlobalPersistenceCassandraImpl kvStore) {
		this.kvStore = kvStore;
	}

	public void setType(XStreamUtil.XStreamType type) {
		this.type = type;
	}

	/**
	 * Delegates with a null namespace, which toNewNamespace returns unchanged, so the request
	 * carries a null namespace name.
	 */
	public void deleteAllEntries() {
		deleteAllEntries(null);
	}

	/**
	 * Truncates the mapped namespace in a single delete request; a version conflict reported by
	 * the store is raised as GlobalDataVersionMismatchException, and any other failure as
	 * GlobalDataPersistenceException carrying the store's error text.
	 */
	@Override
	public void deleteAllEntries(String namespace) {
		namespace = toNewNamespace(namespace);

		DeleteNamespaceRequest request = new DeleteNamespaceRequest.Builder()
				.setNamespace(namespace).setTruncate(true).build();
		DeleteNamespaceResult result = kvStore.deleteNamespace(request);
		if (result.anyFailure()) {
			if (result.isVersionMismatch()) {
				throw new GlobalDataVersionMismatchException(
						"Version mismatch while peforming batch operation");
			}
			throw new GlobalDataPersistenceException(
					"Unable to delete all entries of namespace: " + namespace
							+ " " + result.getErrorString());
		}
	}

	/**
	 * Creates the mapped namespace with one class type of the same name and version checking on,
	 * so version-checked puts into it can be rejected on conflict. The existence check takes the
	 * raw name because checkIfNamespaceExists maps it itself.
	 */
	@Override
	public void createNamespace(String namespace) {
		if(checkIfNamespaceExists(namespace)) {
			logger.debug("Namespace: "+namespace+" already exists, so no need to create it again");
			return;
		}

		namespace = toNewNamespace(namespace);
		// The class type reuses the mapped namespace name; the methods that address a class type
		// all look it up under this same name.
		String classType = namespace;

		NamespaceRequest request = new NamespaceRequest.Builder()
				.setNamespace(namespace).addClassType(
						new ClassType.Builder().setName(classType)
								.setNeedVersionCheck(true).build()).build();

		NamespaceResult result = kvStore.createOrUpdateNamespace(request);
		if (result.anyFailure()) {
			throw new GlobalDataPersistenceException(
					"Unable to create namespace: " + namespace + " "
							+ result.getErrorString());
		}
	}

	/**
	 * Returns false for a null name without a store call; otherwise asks for namespace info
	 * without metadata definitions and answers whether the class type named after the namespace
	 * exists, so a namespace present without that class type counts as absent.
	 */
	@Override
	public boolean checkIfNamespaceExists(String namespace) {
		if(namespace == null) {
			return false;
		}

		namespace = toNewNamespace(namespace);
		String classType = namespace;

		NamespaceInfoRequest queryNamespaceRequest = new NamespaceInfoRequest.Builder().setNamespace(namespace).setClassType(classType).setIncludeMetadataInfo(false).build();
		NamespaceInfoResult queryNamespaceResult = kvStore.getNamespaceInfo(queryNamespaceRequest);

		if(queryNamespaceResult.anyFailure()) {
			throw new GlobalDataPersistenceException(
					"Unable to check for existence of namespace: " + namespace
							+ " " + queryNamespaceResult.getErrorString());
		}

		return queryNamespaceResult.checkIfClassTypeExists(classType);
	}

	/**
	 * Registers extra TEXT metadata keys on the namespace's class type by reading the current
	 * namespace definition, adding the escaped keys and writing the whole definition back. A null
	 * namespace, a missing class type or an empty key set returns without change, while a
	 * namespace the store does not know throws. Keys already defined are set to TEXT again.
	 */
	@Override
	public void addMetadata(String namespace, Set<String> keys) {

		if(namespace == null) {
			return;
		}

		namespace = toNewNamespace(namespace);
		String classType = namespace;

		NamespaceInfoRequest queryNamespaceRequest = new NamespaceInfoRequest.Builder().setNamespace(namespace).setClassType(classType).setIncludeMetadataInfo(false).build();
		NamespaceInfoResult queryNamespaceResult = kvStore.getNamespaceInfo(queryNamespaceRequest);

		if(queryNamespaceResult.anyFailure()) {
			throw new GlobalDataPersistenceException(
					"Unable to check for existence of namespace: " + namespace
							+ " " + queryNamespaceResult.getErrorString());
		}

		boolean namespaceExists = queryNamespaceResult.isNamespaceExists();
		if(!namespaceExists) {
			throw new GlobalDataPersistenceException(
					"No namespace exists with name: " + namespace);
		}
		Map<String, ClassType> infos = queryNamespaceResult.getClassTypesMap();
		// No class type map, or no class type named after the namespace, ends the call quietly
		// because there is nothing to attach keys to.
		if(infos == null || infos.isEmpty()) {
			return;
		}
		if(!infos.containsKey(classType)) {
			return;
		}
		if(keys == null || keys.isEmpty()) {
			return;
		}
		ClassType type = infos.get(classType);
		// Definitions may come back null when the class type has none yet; a fresh map lets the
		// loop below add to it.
		if(type.getMetadataDefinitions() == null) {
			type.setMetadataDefinitions(new HashMap<String, MetadataValueType>());
		}
		for(String key:keys) {
			key = toDBMetadataKey(key);
			logger.debug("Adding metadata key: "+key+" to namesapce: "+namespace);
			type.getMetadataDefinitions().put(key, MetadataValueType.TEXT);
		}

		// The request is rebuilt from the fetched info, which now holds the added definitions, so
		// the update sends the complete class type rather than only the new keys.
		NamespaceRequest namespaceRequest = queryNamespaceResult.toNamespaceRequest();
		NamespaceResult namespaceResult =kvStore.createOrUpdateNamespace(namespaceRequest);

		// Any failure of this update, not only a version conflict, is raised as
		// GlobalDataVersionMismatchException.
		if(namespaceResult.anyFailure()) {
			throw new GlobalDataVersionMismatchException(
					"Unable to add metadata to namespace:  " + namespaceResult.getErrorString());
		}

	}

	/**
	 * Wraps one value and its metadata into a single-entry batch with no deletes; non-empty
	 * metadata replaces the stored metadata, while null or empty metadata leaves it as it was.
	 */
	@Override
	public void putWithMetadata(String namespace, IGlobalSerializable value, Map<String, String> metadataMap, boolean versionCheck) {

		Map<IGlobalSerializable, Map<String, String>> putWithMetadataValues = new HashMap<IGlobalSerializable, Map<String,String>>();

		putWithMetadataValues.put(value, metadataMap);

		batchPutDeleteKeys(namespace, putWithMetadataValues, null, versionCheck);

	}

	/**
	 * Same single-entry batch as putWithMetadata but with null metadata, so an existing key keeps
	 * its stored metadata and only its serialized value is replaced.
	 */
	@Override
	public void put(String namespace, IGlobalSerializable value,
			boolean versionCheck) {

		Map<IGlobalSerializable, Map<String, String>> putWithMetadataValues = new HashMap<IGlobalSerializable, Map<String,String>>();

		putWithMetadataValues.put(value, null);

		batchPutDeleteKeys(namespace, putWithMetadataValues, null, versionCheck);
	}


	/**
	 * Returns null for a null key, for a key not found, or when the store gives no item set;
	 * otherwise the single value batchGet found for the key, with its stored version set.
	 */
	@Override
	public IGlobalSerializable get(String namespace, String key) {
		if (key == null) {
			return null;
		}

		Set<String> keys = new HashSet<String>();
		keys.add(key);

		Map<String, IGlobalSerializable> ret = batchGet(namespace, keys);
		if (ret == null || ret.isEmpty()) {
			return null;
		}

		IGlobalSerializable val = null;
		for (IGlobalSerializable value : ret.values()) {
			val = value;
			break;
		}

		return val;
	}


	/**
	 * Reads the metadata of a string-valued entry; getBlobMetadata reads the same for blob
	 * entries.
	 */
	public Map<String, String> getMetadata(String namespace, String key) {
		return getMetadata(namespace, key, ValueType.STRING);
	}

	/**
	 * Fetches only the metadata of one key and returns it with keys unescaped, keeping string
	 * metadata values only. An empty immutable map comes back when no item has that exact key or
	 * the item has no metadata; for example stored key host_d_name with value x is returned as
	 * host.name=x.
	 */
	private Map<String, String> getMetadata(String namespace, String key, ValueType valueType) {
		namespace = toNewNamespace(namespace);
		String classType = namespace;

		QueryByKeysRequest req = new QueryByKeysRequest.Builder().setNamespace(namespace).setClassType(classType).addKey(key).setValueType(valueType).setReturnMetadata(true).setReturnValue(false).build();

		QueryResult result = kvStore.query(req);

		if(result.anyFailure()) {
			throw new GlobalDataPersistenceException(
					"Unable to get metadata for key: " +key+" namespace: "+namespace+" "
							+ result.getErrorString());
		}

		Set<Item> items = result.getResults();
		if(items == null || items.isEmpty()) {
			return Collections.emptyMap();
		}

		for(Item item:items) {
			if(item.getKey().equals(key)) {
				Map<String, MetadataValue> metadata = item.getMetadata();
				if(metadata == null) {
					return Collections.emptyMap();
				}
				Map<String, String> ret = new HashMap<String, String>();
				for(Entry<String, MetadataValue> entry:metadata.entrySet()) {
					if(!(entry.getValue() instanceof StringMetadataValue)) {
						continue;
					}
					String mKey = fromDBMetadataKey(entry.getKey());
					StringMetadataValue sMValue = (StringMetadataValue) entry.getValue();
					String mValue = sMValue.getStringValue();
					ret.put(mKey, mValue);
				}
				return ret;
			}
		}

		return Collections.emptyMap();
	}

	public Map<String, String> getBlobMetadata(String namespace, String key) {
		return getMetadata(namespace, key, ValueType.BLOB);
	}

	/**
	 * Reads metadata for every item of the namespace's class type without values and maps each
	 * item key to its unescaped string metadata; items without metadata still appear with an empty
	 * map, and an empty namespace gives an empty immutable map.
	 */
	@Override
	public Map<String, Map<String, String>> getAllMetadata(String namespace) {
		namespace = toNewNamespace(namespace);
		String classType = namespace;

		QueryRequest req = new QueryRequest.Builder().setNamespace(namespace).setClassType(classType).setReturnMetadata(true).setReturnValue(false).build();

		QueryResult result = kvStore.query(req);

		if(result.anyFailure()) {
			throw new GlobalDataPersistenceException(
					"Unable to get metadata for namespace: " + namespace+" "
							+ result.getErrorString());
		}

		Set<Item> items = result.getResults();
		if(items == null || items.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<String, Map<String, String>> ret = new HashMap<String, Map<String,String>>();
		for(Item item:items) {
			Map<String, MetadataValue> metadata = item.getMetadata();

			Map<String, String> metadataRet = new HashMap<String, String>();

			if(metadata != null) {
				for(Entry<String, MetadataValue> entry:metadata.entrySet()) {
					if(!(entry.getValue() instanceof StringMetadataValue)) {
						continue;
					}
					String mKey = fromDBMetadataKey(entry.getKey());
					StringMetadataValue sMValue = (StringMetadataValue) entry.getValue();
					String mValue = sMValue.getStringValue();
					metadataRet.put(mKey, mValue);
				}
			}

			ret.put(item.getKey(), metadataRet);
		}

		return ret;
	}

	/**
	 * Single-pair form of the map-based query below.
	 */
	@Override
	public Map<String, IGlobalSerializable> queryByMetadata(String namespace,
			String metadataKey, String metadataValue) {
		Map<String, String> metadata = new HashMap<String, String>();
		metadata.put(metadataKey, metadataValue);
		return queryByMetadata(namespace, metadata, MetadataQueryOperator.AND);
	}

	/**
	 * Finds string-valued entries whose metadata equals every given pair and returns them
	 * deserialized by key, each carrying its stored version.
	 */
	@Override
	public Map<String, IGlobalSerializable> queryByMetadata(String namespace,
			Map<String, String> metadata, MetadataQueryOperator relation) {
		namespace = toNewNamespace(namespace);
		String classType = namespace;
		QueryByMetadataRequest request = new QueryByMetadataRequest.Builder().setNamespace(namespace).setClassType(classType).setValueType(ValueType.STRING).build();

		// Every branch, including a null relation, sets AND, so all conditions must hold.
		if(relation == null) {
			request.setOperator(ConditionalOperator.AND);
		} else {
			switch (relation) {
			case AND:
				request.setOperator(ConditionalOperator.AND);
				break;
			default:
				request.setOperator(ConditionalOperator.AND);
				break;
			}
		}

		// A null or empty metadata map sends the request with no conditions.
		if(metadata != null && !metadata.isEmpty()) {
			if(request.getConditions() == null) {
				request.setConditions(new HashSet<Condition>());
			}
			for(Entry<String, String> entry:metadata.entrySet()) {
				// Keys are lower-cased before escaping, whereas the put paths escape the caller's
				// key as given; a condition on Host.Name therefore targets host_d_name.
				String mKey = toDBMetadataKey(entry.getKey().toLowerCase());
				String mValue = entry.getValue();
				StringMetadataValue mSMV = new StringMetadataValue(mValue);
				Condition condition = new Condition.Builder().setComparisonOperator(ComparisonOperator.EQ).setMetadataKey(mKey).setMetadataValue(mSMV).build();
				request.getConditions().add(condition);
			}
		}

		QueryResult result = kvStore.query(request);

		if (result.anyFailure()) {
			throw new GlobalDataPersistenceException(
					"Unable to perform get request " + result.getErrorString());
		}

		Set<Item> results = result.getResults();
		Map<String, IGlobalSerializable> ret = new HashMap<String, IGlobalSerializable>();
		// A null item set yields null rather than an empty map, while an empty set yields the
		// empty map, so callers must check both.
		if (results == null) {
			return null;
		}

		if (results.isEmpty()) {
			return ret;
		}

		for (Item item : results) {
			// The cast relies on the STRING value type set in the request; each value is parsed
			// with the current format and given the item's stored version so it can be written
			// back with version checking.
			StringValue value = (StringValue) item.getValue();
			IGlobalSerializable igsVal = fromString(value.getValue());
			igsVal.setVersion(item.getVersion());
			ret.put(item.getKey(), igsVal);
		}

		return ret;
	}

	/**
	 * Ignores the ordering and index arguments and returns the whole AND-matched result of
	 * queryByMetadata.
	 */
	@Deprecated
	public
	Map<String, IGlobalSerializable> queryByMetadataPaginate(String namespace,
			Map<String, String> metadataToSearchFor, String orderBy,
			PaginateOrderBySortingOrder sortOrder, int startIndex, int endIndex) {
		return queryByMetadata(namespace, metadataToSearchFor, MetadataQueryOperator.AND);
	}


	/**
	 * Fetches the string values of the given keys in one query; keys with no entry are simply
	 * absent from the returned map, and a null item set from the store returns null.
	 */
	@Override
	public Map<String, IGlobalSerializable> batchGet(String namespace,
			Set<String> keys) {

		namespace = toNewNamespace(namespace);
		String classType = namespace;
		QueryByKeysRequest queryRequest =  new QueryByKeysRequest.Builder()
		.setNamespace(namespace).setClassType(classType).setKeys(keys).setValueType(ValueType.STRING).setReturnMetadata(false).setReturnValue(true).build();

		QueryResult result = kvStore.query(queryRequest);
		if (result.anyFailure()) {
			throw new GlobalDataPersistenceException(
					"Unable to perform get request " + result.getErrorString());
		}
		Set<Item> results = result.getResults();
		Map<String, IGlobalSerializable> ret = new HashMap<String, IGlobalSerializable>();
		if (results == null) {
			return null;
		}

		if (results.isEmpty()) {
			return ret;
		}
		for (Item item : results) {
			StringValue value = (StringValue) item.getValue();
			IGlobalSerializable igsVal = fromString(value.getValue());
			igsVal.setVersion(item.getVersion());
			ret.put(item.getKey(), igsVal);
		}

		return ret;
	}


	/**
	 * Serializes with the format in type; fromString must later be given text written in that same
	 * format.
	 */
	private String toString(IGlobalSerializable value) {
		return XStreamUtil.serialize(value, type);
	}

	private IGlobalSerializable fromString(String value) {
		return XStreamUtil.deserialize(value, type);
	}

	/**
	 * Puts every value with the same metadata map and deletes by key through batchPutDeleteKeys,
	 * so deletes here skip version checking. Values serve as map keys, so two values equal under
	 * their equals method collapse into one put.
	 */
	@Override
	public void batchAction(String namespace,
			Set<IGlobalSerializable> putValues, Map<String, String> metadataForPut, Set<String> deleteKeys, boolean versionCheck) {
		Map<IGlobalSerializable, Map<String, String>> putWithMetadataValues = new HashMap<IGlobalSerializable, Map<String,String>>();
		if(putValues != null) {
			for(IGlobalSerializable value:putValues) {
				putWithMetadataValues.put(value, metadataForPut);
			}
		}

		batchPutDeleteKeys(namespace, putWithMetadataValues, deleteKeys, versionCheck);
	}

	/**
	 * Same shape as batchAction but deletes by object, so each delete carries the object's version
	 * and follows versionCheck.
	 */
	@Override
	public void batchPutDelete(String namespace,
			Set<IGlobalSerializable> putValues,
                               Map<String, String> metadataForPut, Set<IGlobalSerializable> deleteValues, boolean versionCheck) {
		Map<IGlobalSerializable, Map<String, String>> putWithMetadataValues = new HashMap<IGlobalSerializable, Map<String,String>>();
		if(putValues != null) {
			for(IGlobalSerializable value : putValues) {
				putWithMetadataValues.put(value, metadataForPut);
			}
		}

		batchPutDelete(namespace, putWithMetadataValues, deleteValues, versionCheck);
	}

	/**
	 * Sends all puts and deletes as one batch request and, on success, copies the versions the
	 * store assigned back into the put objects. Puts enter the ordered item set before deletes, in
	 * map iteration order. A version conflict raises GlobalDataVersionMismatchException and any
	 * other failure GlobalDataPersistenceException; in either case no versions are updated.
	 */
	@Override
	public void batchPutDelete(String namespace, Map<IGlobalSerializable, Map<String, String>> putWithMetadataValues, Set<IGlobalSerializable> deleteValues, boolean versionCheck) {
		namespace = toNewNamespace(namespace);
		String classType = namespace;
		BatchActionRequest request = new BatchActionRequest.Builder().setNamespace(namespace).build();
		// Covers the builder leaving the item set unset; a LinkedHashSet keeps items in the order
		// they are added.
		if(request.getActionItems() == null) {
			request.setActionItems(new LinkedHashSet<ActionItem>());
		}
		if(putWithMetadataValues != null && !putWithMetadataValues.isEmpty()) {
			for(Entry<IGlobalSerializable, Map<String, String>> entry:putWithMetadataValues.entrySet()){
				IGlobalSerializable value = entry.getKey();
				Map<String, String> metadata = entry.getValue();
				ActionItem putItem = new ActionItem();
				putItem.setClassType(classType);
				putItem.setKey(value.getUniqueKey());
				// The object's current version is sent so that, with versionCheck on, the store
				// can reject the put if the stored entry has changed since.
				putItem.setVersion(value.getVersion());
				putItem.setAction(Action.PUT);
				StringValue stringValue = new StringValue(toString(value));
				putItem.setValue(stringValue);
				putItem.setReplaceValue(true);
				// Metadata is replaced only when non-empty metadata is supplied; otherwise an
				// existing key keeps its stored metadata.
				putItem.setReplaceMetadata(false);
				putItem.setVersionCheck(versionCheck);
				if(metadata != null && !metadata.isEmpty()) {
					if(putItem.getMetadata() == null) {
						putItem.setMetadata(new HashMap<String, MetadataValue>());
					}
					putItem.setReplaceMetadata(true);
					for(Entry<String, String> metadataEntry:metadata.entrySet()) {
						// Keys are escaped so '.' and '-' become the reserved markers; values are
						// stored as string metadata.
						String metadataKey = toDBMetadataKey(metadataEntry.getKey());
						putItem.getMetadata().put(metadataKey, MetadataValue.withString(metadataEntry.getValue()));
					}
				}

				request.getActionItems().add(putItem);
			}
		}

		if(deleteValues != null && !deleteValues.isEmpty()) {
			for(IGlobalSerializable deleteValue:deleteValues) {
				ActionItem deleteItem = new ActionItem();
				deleteItem.setKey(deleteValue.getUniqueKey());
				deleteItem.setClassType(classType);
				// Deletes carry the object's version so a version-checked delete can be rejected
				// if the stored entry changed after the object was read.
				deleteItem.setVersion(deleteValue.getVersion());
				deleteItem.setAction(Action.DELETE);
				deleteItem.setVersionCheck(versionCheck);
				request.getActionItems().add(deleteItem);
			}
		}

		BatchActionResult result = kvStore.batchAction(request);
		if (result.anyFailure()) {
			if(result.isVersionMismatch()) {
				throw new GlobalDataVersionMismatchException("Version mismatch while peforming batch operation");
			}
			throw new GlobalDataPersistenceException(
					"Unable to perform batch action  " + result.getErrorString());
		}
		// Only put objects get new versions; deleted objects keep theirs.
		if(putWithMetadataValues != null && putWithMetadataValues.keySet() != null && !putWithMetadataValues.keySet().isEmpty()) {
			setVersions(result, putWithMetadataValues.keySet());
		}

	}

	/**
	 * Copies versions from ADDED or UPDATED result items onto the matching values by unique key;
	 * other outcomes such as deletes are ignored, and values with no match keep their version. For
	 * example a value with key k and version 3 whose result item says UPDATED with version 4 now
	 * holds 4. Null or empty inputs return without change.
	 */
	private void setVersions(BatchActionResult result,
			Set<IGlobalSerializable> values) {
		if(result == null || result.getActionResultItems() == null || result.getActionResultItems().isEmpty()) {
			return;
		}

		if(values == null || values.isEmpty()) {
			return;
		}

		Map<String, Long> versionMap = new HashMap<String, Long>();
		for(ActionResultItem resultItem : result.getActionResultItems()) {
			if(ActionResult.ADDED.equals(resultItem.getAction()) || ActionResult.UPDATED.equals(resultItem.getAction())) {
				versionMap.put(resultItem.getKey(), resultItem.getVersion());
			}
		}

		for(IGlobalSerializable value:values) {
			if(versionMap.containsKey(value.getUniqueKey())) {
				value.setVersion(versionMap.get(value.getUniqueKey()));
			}
		}
	}


	/**
	 * Same batch as batchPutDelete except that deletes are given as bare keys, so they are sent
	 * without a version and with version checking off regardless of versionCheck.
	 */
	@Override
	public void batchPutDeleteKeys(String namespace, Map<IGlobalSerializable, Map<String, String>> putWithMetadataValues, Set<String> deleteKeys, boolean versionCheck) {
		namespace = toNewNamespace(namespace);
		String classType = namespace;
		BatchActionRequest request = new BatchActionRequest.Builder().setNamespace(namespace).build();
		if(request.getActionItems() == null) {
			request.setActionItems(new LinkedHashSet<ActionItem>());
		}
		if(putWithMetadataValues != null && !putWithMetadataValues.isEmpty()) {
			for(Entry<IGlobalSerializable, Map<String, String>> entry:putWithMetadataValues.entrySet()){
				IGlobalSerializable value = entry.getKey();
				Map<String, String> metadata = entry.getValue();
				ActionItem putItem = new ActionItem();
				putItem.setClassType(classType);
				putItem.setKey(value.getUniqueKey());
				putItem.setVersion(value.getVersion());
				putItem.setAction(Action.PUT);
				StringValue stringValue = new StringValue(toString(value));
				putItem.setValue(stringValue);
				putItem.setReplaceValue(true);
				putItem.setVersionCheck(versionCheck);
				putItem.setReplaceMetadata(false);
				if(metadata != null && !metadata.isEmpty()) {
					if(putItem.getMetadata() == null) {
						putItem.setMetadata(new HashMap<String, MetadataValue>());
					}
					putItem.setReplaceMetadata(true);
					for(Entry<String, String> metadataEntry:metadata.entrySet()) {
						String metadataKey = toDBMetadataKey(metadataEntry.getKey());
						putItem.getMetadata().put(metadataKey, MetadataValue.withString(metadataEntry.getValue()));
					}
				}

				request.getActionItems().add(putItem);
			}
		}

		if(deleteKeys != null && !deleteKeys.isEmpty()) {
			for(String key:deleteKeys) {
				ActionItem deleteItem = new ActionItem();
				deleteItem.setKey(key);
				deleteItem.setClassType(classType);
				deleteItem.setAction(Action.DELETE);
				deleteItem.setVersionCheck(false);
				request.getActionItems().add(deleteItem);
			}
		}

		BatchActionResult result = kvStore.batchAction(request);
		if (result.anyFailure()) {
			if(result.isVersionMismatch()) {
				throw new GlobalDataVersionMismatchException("Version mismatch while peforming batch operation");
			}
			throw new GlobalDataPersistenceException(
					"Unable to perform batch action  " + result.getErrorString());
		}

		if(putWithMetadataValues != null && putWithMetadataValues.keySet() != null && !putWithMetadataValues.keySet().isEmpty()) {
			//get version from return and set to src values.
			setVersions(result, putWithMetadataValues.keySet());
		}

	}


	/**
	 * Returns deserialized values whose key starts with the prefix, compared without regard to
	 * case. A blank prefix returns an empty immutable map without querying. Otherwise every string
	 * entry of the namespace is fetched with its value and filtered here, so cost grows with the
	 * namespace size rather than the match count; for example prefix Host matches host1 and HOST2
	 * but not myhost.
	 */
	@Override
	public Map<String, IGlobalSerializable> queryStartsWith(String namespace,
			String scope, String startsWith) {
		if(StringUtils.isBlank(startsWith)) {
			return Collections.emptyMap();
		}

		namespace = toNewNamespace(namespace);
		String classType = namespace;
		QueryRequest queryRequest =  new QueryRequest.Builder()
		.setNamespace(namespace).setClassType(classType).setReturnMetadata(false).setValueType(ValueType.STRING).setReturnValue(true).build();

		QueryResult result = kvStore.query(queryRequest);
		if (result.anyFailure()) {
			throw new GlobalDataPersistenceException(
					"Unable to perform get request " + result.getErrorString());
		}
		Set<Item> results = result.getResults();
		Map<String, IGlobalSerializable> ret = new HashMap<String, IGlobalSerializable>();
		if (results == null) {
			return null;
		}

		if (results.isEmpty()) {
			return ret;
		}
		for (Item item : results) {
			// Null or empty keys are skipped before lower-casing, so they never match and never
			// throw.
			if(item.getKey() == null || item.getKey().isEmpty()) {
				continue;
			}
			if(!item.getKey().toLowerCase().startsWith(startsWith.toLowerCase())) {
				continue;
			}
			StringValue value = (StringValue) item.getValue();
			IGlobalSerializable igsVal = fromString(value.getValue());
			igsVal.setVersion(item.getVersion());
			ret.put(item.getKey(), igsVal);
		}

		return ret;
	}

	/**
	 * Narrows all keys of the namespace to those the regex matches in full, since Matcher.matches
	 * anchors at both ends; for example host.* keeps host1 but drops myhost. An empty or missing
	 * key set returns null, not an empty set. The pattern is compiled on each call.
	 */
	public Set<String> queryForKeysRegex(String namespace, String scope,
			String keyRegex) {
		Set<String> allKeys = getAllKeys(namespace);
		if(allKeys == null || allKeys.isEmpty()) {
			return null;
		}

		Pattern pattern = Pattern.compile(keyRegex);

		Iterator<String> it = allKeys.iterator();
		while(it.hasNext()) {
			String key = it.next();
			Matcher matcher = pattern.matcher(key);
			if(!matcher.matches()) {
				it.remove();
			}
		}

		return allKeys;
	}

	/**
	 * Keeps keys that start with the prefix, compared case-sensitively, unlike queryStartsWith; an
	 * empty or missing key set returns null.
	 */
	public Set<String> queryForKeysStartsWith(String namespace,
			String scope, String startsWith) {
		Set<String> allKeys = getAllKeys(namespace);
		if(allKeys == null || allKeys.isEmpty()) {
			return null;
		}

		Iterator<String> it = allKeys.iterator();
		while(it.hasNext()) {
			String key = it.next();
			if(!key.startsWith(startsWith)) {
				it.remove();
			}
		}

		return allKeys;
	}

	/**
	 * Lists keys of the namespace's class type without fetching values or metadata; no value type
	 * is set, unlike getAllBlobKeys, which asks only for blob entries.
	 */
	@Override
	public Set<String> getAllKeys(String namespace) {
		namespace = toNewNamespace(namespace);
		String classType = namespace;
		QueryRequest request = new QueryRequest.Builder()
		.setNamespace(namespace).setReturnMetadata(false).setReturnValue(false).setClassType(classType).build();
		QueryResult result = kvStore.query(request);
		if (result.anyFailure()) {
			throw new GlobalDataPersistenceException(
					"Unable to get all keys of namespace: " + namespace +" "
							+ result.getErrorString());
		}
		return result.getKeys();
	}

	public Set<String> getAllBlobKeys(String namespace) {

		namespace = toNewNamespace(namespace);
		String classType = namespace;
		QueryRequest request = new QueryRequest.Builder()
		.setNamespace(namespace).setClassType(classType).setValueType(ValueType.BLOB).setReturnMetadata(false).setReturnValue(false).build();
		QueryResult result = kvStore.query(request);
		if (result.anyFailure()) {
			throw new GlobalDataPersistenceException(
					"Unable to get all keys of namespace: " + namespace +" "
					+ result.getErrorString());
		}
		return result.getKeys();
	}

	public void handleDeleteSlice(String sliceId) throws Exception {
	}

	/**
	 * Stores content under key with no metadata, so an existing key keeps its metadata.
	 */
	@Override
	public void storeBlob(String namespace, String key, byte[] content) throws GlobalDataPersistenceException {
		storeBlobWithMetadata(namespace, key, null, content);
	}

	/**
	 * Runs storeBlob inside LockUtils.executeWithLock under lockName, passing the wait and lease
	 * times through; the arguments are final because the anonymous Callable captures them.
	 */
	public void storeBlobWithLock(final String namespace, final String key, final byte[] content,
			String lockName, int waitTimeMsec,
			int leaseTimeMsec) throws GlobalDataPersistenceException {
		Callable<Object> stmt = new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				storeBlob(namespace, key, content);
				return null;
			}
		};

		LockUtils.executeWithLock(stmt, lockName, waitTimeMsec, leaseTimeMsec);
	}

	/**
	 * Writes one blob entry as a single-item batch that sets neither a version nor a version check
	 * flag. Non-empty metadata is escaped and replaces the stored metadata; null or empty metadata
	 * leaves it.
	 */
	public void storeBlobWithMetadata(String namespace, String key,
			Map<String, String> metadata, byte[] content)
			throws GlobalDataPersistenceException {
		namespace = toNewNamespace(namespace);
		String classType = namespace;
		BatchActionRequest request = new BatchActionRequest.Builder().setNamespace(namespace).build();
		ActionItem putItem = new ActionItem();
		putItem.setClassType(classType);
		putItem.setKey(key);
		putItem.setAction(Action.PUT);
		BlobValue byteValue = new BlobValue(content);
		putItem.setValue(byteValue);
		putItem.setReplaceValue(true);
		putItem.setReplaceMetadata(false);

		request.getActionItems().add(putItem);
		if(metadata != null && !metadata.isEmpty()) {
			if(putItem.getMetadata() == null) {
				putItem.setMetadata(new HashMap<String, MetadataValue>());
			}
			putItem.setReplaceMetadata(true);
			for(Entry<String, String> metadataEntry:metadata.entrySet()) {
				String metadataKey = toDBMetadataKey(metadataEntry.getKey());
				putItem.getMetadata().put(metadataKey, MetadataValue.withString(metadataEntry.getValue()));
			}
		}
		BatchActionResult result = kvStore.batchAction(request);
		if (result.anyFailure()) {
			if (result.isVersionMismatch()) {
				throw new GlobalDataVersionMismatchException(
						"Version mismatch while peforming store blob operation");
			}
			throw new GlobalDataPersistenceException(
					"Unable to store blob  " + result.getErrorString());
		}
	}

	/**
	 * Queries the blob value of one key and returns its bytes, or null when the store returns no
	 * item set or no items.
	 */
	@Override
	public byte[] getBlob(String namespace, String key) {
		namespace = toNewNamespace(namespace);
		String classType = namespace;
		QueryByKeysRequest queryRequest =  new QueryByKeysRequest.Builder()
		.setNamespace(namespace).setClassType(classType).setValueType(ValueType.BLOB).addKey(key).setReturnMetadata(false).setReturnValue(true).build();

		QueryResult result = kvStore.query(queryRequest);
		if (result.anyFailure()) {
			throw new GlobalDataPersistenceException(
					"Unable to perform get blob request  " + result.getErrorString());
		}
		Set<Item> results = result.getResults();
		if (results == null) {
			return null;
		}

		if (results.isEmpty()) {
			return null;
		}

		byte[] ret = null;
		for (Item item : results) {
			// Only one key was requested, so the first item is taken and the loop stops.
			BlobValue value = (BlobValue) item.getValue();
			ret = value.getValue();
			break;
		}

		return ret;
	}

	/**
	 * Deletes one blob entry in a single-item batch without a version; a reported version conflict
	 * still maps to GlobalDataVersionMismatchException.
	 */
	@Override
	public void deleteBlob(String namespace, String key) throws GlobalDataPersistenceException {
		namespace = toNewNamespace(namespace);
		String classType = namespace;
		BatchActionRequest request = new BatchActionRequest.Builder().setNamespace(namespace).build();
		ActionItem putItem = new ActionItem();
		putItem.setClassType(classType);
		putItem.setKey(key);
		putItem.setAction(Action.DELETE);
		if(request.getActionItems() == null) {
			request.setActionItems(new LinkedHashSet<ActionItem>());
		}
		request.getActionItems().add(putItem);
		BatchActionResult result = kvStore.batchAction(request);
		if (result.anyFailure()) {
			if (result.isVersionMismatch()) {
				throw new GlobalDataVersionMismatchException(
						"Version mismatch while peforming delete blob operation");
			}
			throw new GlobalDataPersistenceException(
					"Unable to delete blob  " + result.getErrorString());
		}
	}

	public void sync() throws Exception {
	}

	public void recover() throws Exception {
	}

	/**
	 * Reads and deserializes the whole value through get only to return its version; null when the
	 * key is absent.
	 */
	public Long getVersion(String namespace, String key) {
		IGlobalSerializable value = get(namespace, key);
		if(value == null) {
			return null;
		}
		return value.getVersion();
	}

	/**
	 * Runs stmt under the named lock through LockUtils and returns its result.
	 */
	public <T> T executeWithLock(Callable<T> stmt, Object lockName, Integer timeOutInMsec, Integer leaseInMsec) {
		return LockUtils.executeWithLock(stmt, lockName, timeOutInMsec, leaseInMsec);
	}

	/**
	 * Listeners are registered on the wrapped store itself, so notifications come from it.
	 */
	@Override
	public void registerNotificationListener(IGlobalPersistenceLisenter listener) {
		kvStore.registerNotificationListener(listener);
	}

	@Override
	public void removeNotificationListener(IGlobalPersistenceLisenter listener) {
		kvStore.removeNotificationListener(listener);
	}
	@Override
	public void shutDown() {
	}

	/**
	 * Escapes '.' as _d_ and '-' as _h_ only when the key has characters outside letters, digits
	 * and underscore; other characters pass unchanged. For example host.name becomes host_d_name,
	 * while host_name stays as it is.
	 */
	private String toDBMetadataKey(String metadataKey) {
		if(metadataKey == null) {
			return null;
		}
		if(!alphaNumeric.matcher(metadataKey).matches()) {
			metadataKey = metadataKey.replace(".", DOT);
			metadataKey = metadataKey.replace("-", HYPHEN);
		}
		return metadataKey;
	}

	/**
	 * Undoes the escaping on every key read back, so a key stored as a_d_b is returned as a.b.
	 */
	private String fromDBMetadataKey(String metadataKeyFromDB) {
		if(metadataKeyFromDB == null) {
			return null;
		}
		metadataKeyFromDB = metadataKeyFromDB.replace(DOT, ".");
		metadataKeyFromDB = metadataKeyFromDB.replace(HYPHEN, "-");
		return metadataKeyFromDB;
	}

	/**
	 * Maps a caller's namespace to a store name: '.' and '-' become '_', names over 42 characters
	 * keep only their last 42, and then one leading underscore is removed. For example
	 * com.vmware.stats becomes com_vmware_stats; different names such as a.b and a-b map to the
	 * same store namespace, and null stays null.
	 */
	private String toNewNamespace(String namespace) {
		if(namespace == null) {
			return null;
		}

		if(!alphaNumeric.matcher(namespace).matches()) {
			namespace = namespace.replace(".", "_");
			namespace = namespace.replace("-", "_");
		}
		// Truncation keeps the tail, so a 50-character name loses its first 8 characters; removing
		// a leading underscore afterwards can leave 41.
		if(namespace.length() > MAX_NAMESPACE_LENGTH) {
			namespace = namespace.substring(namespace.length() - MAX_NAMESPACE_LENGTH, namespace.length());
		}
		namespace = StringUtils.removeStart(namespace, "_");

		return namespace;
	}

	public List<String> getAllNamespace() {
		return null;
	}

	/**
	 * Returns the unescaped metadata keys defined on the namespace's class type, throwing when the
	 * store fails or the class type does not exist. With no definitions an immutable empty set is
	 * returned, otherwise a new mutable set.
	 */
	public Set<String> getMetadataKeys(String namespace) {
		NamespaceInfoRequest request = new NamespaceInfoRequest();
		namespace = toNewNamespace(namespace);
		String classType = namespace;

		request.setNamespace(namespace);
		request.setClassType(classType);
		request.setIncludeMetadataInfo(true);
		NamespaceInfoResult result = kvStore.getNamespaceInfo(request);
		if(result.anyFailure()) {
			throw new GlobalDataPersistenceException(
					"Unable to get info of namespace: " + namespace + " "
							+ result.getErrorString());
		}

		if(!result.checkIfClassTypeExists(classType)) {
			throw new GlobalDataPersistenceException(
					"No namespace exists with name: " + namespace + " "
							+ result.getErrorString());
		}

		// The class type is known to exist here, but its definitions may still be null when no
		// metadata keys have been added.
		ClassType ct = result.getClassTypesMap().get(classType);
		if(ct == null || ct.getMetadataDefinitions() == null) {
			return Collections.EMPTY_SET;
		}
		Set<String> mKeys = ct.getMetadataDefinitions().keySet();

		Set<String> ret = new HashSet<String>();
		if(mKeys == null || mKeys.isEmpty()) {
			return ret;
		}

		for(String mKey: mKeys) {
			ret.add(fromDBMetadataKey(mKey));
		}

		return ret;
	}

	/**
	 * Same metadata matching as queryByMetadata but over blob entries, fetching and returning only
	 * the matching keys. A null item set returns null, an empty one an empty set.
	 */
	public Set<String> queryByMetadataForBlobKeys(String namespace,
			Map<String, String> metadata, MetadataQueryOperator relation) {
		namespace = toNewNamespace(namespace);
		String classType = namespace;
		QueryByMetadataRequest request = new QueryByMetadataRequest.Builder().setNamespace(namespace).setClassType(classType).setValueType(ValueType.BLOB).setReturnValue(false).setReturnMetadata(false).build();

		if(relation == null) {
			request.setOperator(ConditionalOperator.AND);
		} else {
			switch (relation) {
			case AND:
				request.setOperator(ConditionalOperator.AND);
				break;
			default:
				request.setOperator(ConditionalOperator.AND);
				break;
			}
		}

		if(metadata != null && !metadata.isEmpty()) {
			if(request.getConditions() == null) {
				request.setConditions(new HashSet<Condition>());
			}
			for(Entry<String, String> entry:metadata.entrySet()) {
				// As in queryByMetadata, keys are lower-cased before escaping.
				String mKey = toDBMetadataKey(entry.getKey().toLowerCase());
				String mValue = entry.getValue();
				StringMetadataValue mSMV = new StringMetadataValue(mValue);
				Condition condition = new Condition.Builder().setComparisonOperator(ComparisonOperator.EQ).setMetadataKey(mKey).setMetadataValue(mSMV).build();
				request.getConditions().add(condition);
			}
		}

		QueryResult result = kvStore.query(request);

		if (result.anyFailure()) {
			throw new GlobalDataPersistenceException(
					"Unable to perform get request " + result.getErrorString());
		}

		Set<Item> results = result.getResults();
		Set<String> ret = new HashSet<String>();
		if (results == null) {
			return null;
		}

		if (results.isEmpty()) {
			return ret;
		}

		for (Item item : results) {
			ret.add(item.getKey());
		}

		return ret;
	}
}
