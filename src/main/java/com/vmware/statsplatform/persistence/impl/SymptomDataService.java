/*
 * Persists symptom records in the global persistence namespace "symptom" and keeps a process-local
 * cache, keyMap, from id string to record. Ids are built from a symptom's type, resource kind
 * attribute key and attribute key, plus target metric fields for comparison symptoms. Because of
 * this, findSymptom and findComparisonSymptom can rebuild an id and get or create the record
 * through insert. insert checks the cache, then the store, and writes with up to three attempts
 * when neither has the id. findSymptomById reads through the cache to the store.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.symptom.ComparisonSymptomData;
import com.vmware.statsplatform.persistence.symptom.ISymptomDataService;
import com.vmware.statsplatform.persistence.symptom.SymptomData;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SymptomDataService implements ISymptomDataService {

	static Logger logger = LoggerFactory.getLogger(SymptomDataService.class);

	private static final String SYMPTOM_DATA_NAME_SPACE = "symptom";

	private IGlobalPersistence globalPersistence;

	/**
	 * Entries are only added with putIfAbsent, so the first object cached for an id stays until
	 * invalidate clears everything.
	 */
	private ConcurrentHashMap<String, SymptomData> keyMap;

	@Override
	@Deprecated
	public void invalidate() {
		// Empties both the stored namespace and the cache, so later find calls miss and recreate
		// records.
		globalPersistence.deleteAllEntries(SYMPTOM_DATA_NAME_SPACE);
		keyMap.clear();
	}

	public SymptomDataService(IGlobalPersistence globalPersistence) {
		this.globalPersistence = globalPersistence;
		keyMap = new ConcurrentHashMap<String, SymptomData>();
	}

	/**
	 * Retries a failed put for a given number of attempts
	 */
	@Override
	public XDBDocumentID insert(SymptomData sd) {
		if (sd == null) {
			return null;
		}
		// An id is derived only when missing; an id already set by the caller is kept as is.
		if (sd.getId() == null) {
			XDBDocumentID symId = null;
			// Overloads are chosen by static type, so the cast is what selects the comparison form
			// of generateId.
			if (sd instanceof ComparisonSymptomData) {
				symId = generateId((ComparisonSymptomData) sd);
			} else {
				symId = generateId(sd);
			}
			sd.setId(symId);
		}
		// A cache hit returns at once without writing, so inserting the same id twice stores it
		// once.
		if (keyMap.containsKey(sd.getId().getUUID())) {
			logger.debug("Found " + sd.getId() + " in the cache");
			return sd.getId();
		}
		SymptomData sd1 = loadSymptomToCache(sd.getId().getUUID());
		// The store is written only when it has no entry for this id, so an existing stored record
		// is not overwritten.
		if (sd1 == null) {
			// Three attempts in total: failures on attempts 1 and 2 log a warning and retry, and a
			// failure on attempt 3 logs an error and rethrows, leaving the cache unchanged.
			int trial = 1;
			while (trial <= 3) {
				try {
					globalPersistence.put(SYMPTOM_DATA_NAME_SPACE, sd, false);
					break;
				} catch (Exception ex) {
					if (trial < 3) {
						logger.warn("Caught an XhiveException for: " + sd.getId() + " : " + ex + " .... trying put again");
						trial++;
					} else {
						logger.error("Put to KV store failed: Caught an XhiveException for: " + sd.getId() + " : " + ex);
						throw ex;
					}
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Adding " + sd.getId() + " to the cache");
		}
		// The passed object is what gets cached, even when a stored copy was found, unless another
		// thread cached this id first.
		keyMap.putIfAbsent(sd.getId().getUUID(), sd);
		return sd.getId();
	}

	@Override
	public List<SymptomData> getAll() {
		Set<String> stdList = globalPersistence.getAllKeys(SYMPTOM_DATA_NAME_SPACE);
		// An empty key set returns early, so batchGet is not called with no keys.
		if (stdList.isEmpty()) {
			return Collections.emptyList();
		}

		List<SymptomData> data = new ArrayList<SymptomData>();
		Map<String, IGlobalSerializable> result = globalPersistence.batchGet(SYMPTOM_DATA_NAME_SPACE, stdList);
		if (result == null || result.isEmpty()) {
			return data;
		}

		for (IGlobalSerializable value : result.values()) {
			data.add((SymptomData) value);
		}
		return data;
	}

	/**
	 * Joins the type UUID, the resource kind key with '/' and '#' turned into '_', a literal null,
	 * and the attribute key id with '|'. For example, type "t1", key "A/B#C" and id 7 give
	 * "t1|A_B_C|null|7", and a null key is written as "null".
	 */
	private XDBDocumentID generateId(SymptomData sd) {
		StringBuilder builder = new StringBuilder(sd.getSymptomTypeID().getUUID().toString());
		// Replace '/' and '#' in the resource kind key before building the id
		String rk = sd.getResourceKindAttributeKey();
		if (rk != null) {
			rk = rk.replace('/', '_');
			rk = rk.replace('#', '_');
		}
		builder.append("|").append(rk);
		builder.append("|null|").append(sd.getAttributeKeyID());
		XDBDocumentID id = new XDBDocumentID();
		id.setType(ObjectType.SYMPTOM);
		id.setUUID(builder.toString());
		return id;
	}

	/**
	 * Extends the plain form with the target metric key and id, so "t1|A_B_C|null|7" with target
	 * "m" and id 5 becomes "t1|A_B_C|null|7|m|null|5".
	 */
	private XDBDocumentID generateId(ComparisonSymptomData sd) {
		StringBuilder builder = new StringBuilder(sd.getSymptomTypeID().getUUID().toString());
		// Replace '/' and '#' in the resource kind key before building the id
		String rk = sd.getResourceKindAttributeKey();
		if (rk != null) {
			rk = rk.replace('/', '_');
			rk = rk.replace('#', '_');
		}
		builder.append("|").append(rk);
		builder.append("|null|").append(sd.getAttributeKeyID());
		builder.append("|").append(sd.getTargetMetricKey());
		builder.append("|null|").append(sd.getTargetMetricKeyId());
		XDBDocumentID id = new XDBDocumentID();
		id.setType(ObjectType.SYMPTOM);
		id.setUUID(builder.toString());
		return id;
	}

	@Override
	public SymptomData findSymptom(XDBDocumentID symptomTypeID, String rkaFullpath, Integer attributeKeyID) {
		SymptomData sd = new SymptomData();
		sd.setSymptomTypeID(symptomTypeID);
		sd.setResourceKindAttributeKey(rkaFullpath);
		sd.setAttributeKeyID(attributeKeyID);
		// The probe carries only the fields the id is built from; the method returns whatever
		// insert cached under that id, which is this probe when nothing was cached yet.
		sd.setId(generateId(sd));
		if (!keyMap.containsKey(sd.getId().getUUID())) {
			logger.debug("Cache did not contain symptom, attempting to insert, id: " + sd.getId());
			insert(sd);
		}
		return keyMap.get(sd.getId().getUUID());
	}

	@Override
	public ComparisonSymptomData findComparisonSymptom(XDBDocumentID symptomTypeID, String rkaFullpath, Integer attributeKeyID, String targetMetricKey,
	    Integer targetMetricId) {
		ComparisonSymptomData comparisonSD = new ComparisonSymptomData();
		comparisonSD.setSymptomTypeID(symptomTypeID);
		comparisonSD.setResourceKindAttributeKey(rkaFullpath);
		comparisonSD.setAttributeKeyID(attributeKeyID);
		comparisonSD.setTargetMetricKey(targetMetricKey);
		comparisonSD.setTargetMetricKeyId(targetMetricId);
		// The comparison flag is set before insert, so a newly created record is stored and cached
		// with it.
		comparisonSD.setIsComparisonSymptom(true);
		comparisonSD.setId(generateId(comparisonSD));
		if (!keyMap.containsKey(comparisonSD.getId().getUUID())) {
			logger.debug("Cache did not contain symptom, attempting to insert, id: " + comparisonSD.getId());
			insert(comparisonSD);
		}
		return (ComparisonSymptomData) keyMap.get(comparisonSD.getId().getUUID());
	}

	@Override
	public SymptomData findSymptomById(String symptomId) {
		// On a miss the store is consulted; an id with no stored record leaves the cache untouched
		// and null is returned.
		if (!keyMap.containsKey(symptomId)) {
			logger.debug("Cache did not contain symptom, get from db, id: " + symptomId);
			SymptomData data = loadSymptomToCache(symptomId);
			if (data != null) {
				keyMap.putIfAbsent(data.getId().getUUID(), data);
			}
		}
		return keyMap.get(symptomId);
	}

	@Override
	public SymptomData fetchById(XDBDocumentID uuid) {
		return findSymptomById(uuid.getUUID());
	}

	/**
	 * Only reads from the store and does not touch keyMap; when nothing is stored, the instanceof
	 * test fails and the null is cast through, so null is returned.
	 */
	private SymptomData loadSymptomToCache(String symptomId) {
		IGlobalSerializable object = globalPersistence.get(SYMPTOM_DATA_NAME_SPACE, symptomId);
		SymptomData symptom;
		if (object instanceof ComparisonSymptomData) {
			symptom = (ComparisonSymptomData) object;
		} else {
			symptom = (SymptomData) object;
		}
		return symptom;
	}
}
