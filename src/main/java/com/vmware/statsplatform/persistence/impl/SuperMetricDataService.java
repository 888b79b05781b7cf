/*
 * Stores super metrics in the global persistence namespace "supermetric" and keeps a name and UUID
 * metadata entry beside each one, so lookups can filter on metadata before loading full objects.
 * createNamespace registers the namespace and both metadata keys, and has to run before inserts or
 * searches rely on them. Writes go through putWithMetadata and deletions through
 * batchPutDeleteKeys. Reads either scan getAllMetadata and then batchGet the matching keys, or
 * load every key to match resource kinds.
 */
package com.vmware.statsplatform.persistence.impl;

import com.google.common.collect.Sets;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.globaldata.SuperMetric;
import com.vmware.statsplatform.persistence.userData.ISuperMetricDataService;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SuperMetricDataService implements ISuperMetricDataService {

	/**
	 * Metadata field names are written by insertOnly and update and read back by the scanning
	 * methods; NAMESPACE is the key space for every store call.
	 */
	private static final String NAMESPACE = "supermetric";
	private static final String UU_ID = "uuid";
	private static final String NAME = "name";

	private IGlobalPersistence globalPersistence = null;

	public SuperMetricDataService(IGlobalPersistence globalPersistence) {
		this.globalPersistence = globalPersistence;
	}

	/**
	 * @see com.vmware.statsplatform.persistence.userData.ISuperMetricDataService
	 * #searchSuperMetrics(String, Collection, Set)
	 */
	@Override
	public List<SuperMetric> searchSuperMetrics(String searchKey, Collection<UUID> smUuids,
																							Set<String> names) {

		// A non-null but empty UUID or name filter can match nothing, so an empty list is returned
		// without touching the store; a null filter means no restriction on that field.
		if (smUuids != null && smUuids.isEmpty()  || (names != null && names.isEmpty())) {
			return Collections.emptyList();
		}
		// Filtering runs over metadata only, and full objects are fetched afterward for the
		// surviving UUIDs in a single batchGet.
		Map<String, Map<String, String>> metaData = globalPersistence.getAllMetadata(NAMESPACE);
		Set<String> resultKeys = new HashSet<String>();
		Set<String> uuids = null;
		// UUIDs are turned into strings because the metadata holds the uuid field as text.
		if (smUuids != null) {
			uuids = new HashSet<String>();
			for(UUID uuid : smUuids) {
				uuids.add(uuid.toString());
			}
		}
		for (Map<String, String> metric : metaData.values() ) {
			String name = metric.get(NAME);
			String uuid = metric.get(UU_ID);
			if (uuids != null) {
				if (!uuids.contains(uuid)) {
					continue;
				}			
			}
			if (names != null) {
				if (!names.contains(name)) {
					continue;
				}
			}
			// The search key matches case-insensitively as a substring of either the name or the
			// UUID, so key "CPU" keeps a metric named "Total cpu".
			if (searchKey != null && !searchKey.isEmpty()) {
				if ((!name.toLowerCase().contains(searchKey.toLowerCase())) && 
				(!uuid.toLowerCase().contains(searchKey.toLowerCase()))) {
					continue;
				}
			}
			// The uuid metadata value becomes the batchGet key for the object.
			resultKeys.add(uuid);
		}
		Map<String, IGlobalSerializable> superMetricResult = globalPersistence.batchGet(NAMESPACE, resultKeys);
		List<SuperMetric> result = new ArrayList<SuperMetric>();
		for(IGlobalSerializable iGlobalSerializable:superMetricResult.values()) {
			result.add((SuperMetric)iGlobalSerializable);
		}
		return result;
	}

	@Override
	public XDBDocumentID insertOnly(SuperMetric data) {
		Map<String, String> metadataMap = new HashMap<String, String>();
		metadataMap.put(NAME, data.getName());
		// A metric without an id gets a fresh random UUID typed SUPER_METRIC, set on the passed
		// object so the caller sees it as well as the returned id.
		if(data.getId() == null) {
			XDBDocumentID xdbDocumentID = new XDBDocumentID();
			xdbDocumentID.setUUID(UUID.randomUUID().toString());
			xdbDocumentID.setType(ObjectType.SUPER_METRIC);
			data.setId(xdbDocumentID);
		}
		metadataMap.put(UU_ID, data.getId().getUUID());
		globalPersistence.putWithMetadata(NAMESPACE, data, metadataMap, true);
		return data.getId();
	}

	@Override
	public void update(SuperMetric obj) {
		// No id is generated here; the uuid metadata comes from obj.getUuid(), which must be
		// non-null.
		Map<String, String> metadataMap = new HashMap<String, String>();
		metadataMap.put(NAME, obj.getName());
		metadataMap.put(UU_ID, obj.getUuid().toString());
		globalPersistence.putWithMetadata(NAMESPACE, obj, metadataMap, true);
	}

	@Override
	public boolean delete(XDBDocumentID id) {
		// Passes null for puts and the UUID string as the one key to remove; the result is true in
		// every case, without checking that the key existed.
		Set<String> deleteKeys = new HashSet<String>();
		deleteKeys.add(id.getUUID());
		globalPersistence.batchPutDeleteKeys(NAMESPACE, null, deleteKeys, true);
		return true;
	}

	@Override
	public void createNamespace() {
		globalPersistence.createNamespace(NAMESPACE);
		// Registering name and uuid as metadata keys lets getAllMetadata return them for the scans
		// in searchSuperMetrics and getSuperMetricNameUuids.
		Set<String> metadataKeys = Sets.newHashSet(NAME, UU_ID);
		globalPersistence.addMetadata(NAMESPACE, metadataKeys);
	}

	/**
	 * @see com.vmware.statsplatform.persistence.userData.ISuperMetricDataService
	 * #getSuperMetricNameUuids(Collection)
	 */
	@Override
	public Map<String, UUID> getSuperMetricNameUuids(Collection<String> superMetricNames) {
		// Null input gives null, while an empty collection gives an empty map, so callers can tell
		// the two apart.
		if (superMetricNames == null) {
			return null;
		}
		if (superMetricNames.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, UUID> result = new HashMap<String, UUID>();
		Map<String, Map<String, String>> metaData = globalPersistence.getAllMetadata(NAMESPACE);
		for (Map.Entry<String, Map<String, String>> metric : metaData.entrySet()) {
			Map<String, String> meta = metric.getValue();
			String name = meta.get(NAME);
			String uuid = meta.get(UU_ID);
			// If several stored metrics share a name, the one seen last in the metadata iteration
			// is the one kept in the result.
			if (superMetricNames.contains(name)) {
				result.put(name, UUID.fromString(uuid) );
			}
		}
		return result;
	}

	/**
	 * @see com.vmware.statsplatform.persistence.userData.ISuperMetricDataService
	 * #getSuperMetricForResourceKind(Set)
	 */
	@Override
	public Map<ResourceKindKey, Set<UUID>> getSuperMetricForResourceKind(Set<ResourceKindKey> resourceKindKeys) {
		if (resourceKindKeys == null) {
			return null;
		}
		if (resourceKindKeys.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<ResourceKindKey, Set<UUID>> result = new HashMap<ResourceKindKey, Set<UUID>>();
		// Resource kinds are held only in the full objects, not in metadata, so every stored super
		// metric is loaded and checked.
		Set<String> allKeys = globalPersistence.getAllKeys(NAMESPACE);
		Map<String, IGlobalSerializable> superMetrics = globalPersistence.batchGet(NAMESPACE, allKeys);
		for (IGlobalSerializable metric : superMetrics.values()) {
			SuperMetric superMetric = (SuperMetric) metric;
			if (superMetric.getResourceKindKeys() != null) {
				for(ResourceKindKey resourceKind : superMetric.getResourceKindKeys()) {
					if(resourceKindKeys.contains(resourceKind)) {
						// Each requested kind maps to the UUIDs of the metrics that list it; kinds
						// that no metric lists are absent rather than mapped to an empty set.
						if (!result.containsKey(resourceKind)) {
							result.put(resourceKind, new HashSet<UUID>() );
						}
						result.get(resourceKind).add(superMetric.getUuid());
					}
				}
			}
		}
		return result;
	}

	/**
	 * @see com.vmware.statsplatform.persistence.userData.ISuperMetricDataService
	 * #delete(UUID)
	 */
	@Override
	public void delete(UUID superMetricUuid) {
		// Same removal as delete(XDBDocumentID), keyed by the UUID string, with no result.
		Set<String> deleteKeys = new HashSet<String>();
		deleteKeys.add(superMetricUuid.toString());
		globalPersistence.batchPutDeleteKeys(NAMESPACE, null, deleteKeys, true);
	}

}
