/*
 * Stores symptom types, each a classification and sub-classification pair with a document id, in
 * one namespace of the global key-value store. Every write goes through createMetaData, which
 * copies the two numbers into the entry's "type" and "subtype" metadata. fetchByClassSubclass
 * finds entries through that metadata with an AND query, while getAll and fetchById go by key.
 * createNamespace registers those metadata keys when it creates the namespace, and init seeds a
 * fixed list of types unless all of them are already present.
 */
package com.vmware.statsplatform.persistence.impl;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.global.GlobalKvStore;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.symptom.ISymptomTypeDataService;
import com.vmware.statsplatform.persistence.symptom.SymptomTypeData;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class SymptomTypeDataService  implements ISymptomTypeDataService{

	Logger logger = Logger.getLogger(SymptomTypeData.class);
	private static final String SYMPTOM_TYPE_NAME_SPACE = "symptomType";
	/**
	 * All reads and writes in this class go to the symptom-type namespace of this store.
	 */
	private IGlobalPersistence globalPersistence;
	/**
	 * Metadata key holding the classification as a decimal string; createMetaData writes it,
	 * fetchByClassSubclass queries it and createNamespace registers it.
	 */
	private static final String TYPE_METADATA_KEY = "type";
	private static final String SUBTYPE_METADATA_KEY = "subtype";

	public SymptomTypeDataService(IGlobalPersistence globalPersistence) {
		this.globalPersistence = globalPersistence;
	}

	/**
	 * get all symptom types
	 */
	@Override
	public List<SymptomTypeData> getAll() {
		// Takes two store calls: first all keys in the namespace, then a batch fetch of those
		// keys. With no keys it returns the immutable empty list from Collections, otherwise a new
		// mutable list.
		Set<String> stdList = globalPersistence
				.getAllKeys(SYMPTOM_TYPE_NAME_SPACE);
		if (stdList.isEmpty()) {
			return Collections.emptyList();
		}

		List<SymptomTypeData> data = new ArrayList<SymptomTypeData>();

		Map<String, IGlobalSerializable> result = globalPersistence.batchGet(
				SYMPTOM_TYPE_NAME_SPACE, stdList);
		// A null or empty batch result yields an empty list; every value is cast to
		// SymptomTypeData, so any other type stored in this namespace fails with
		// ClassCastException.
		if ((result != null) && !result.isEmpty()) {
			for (IGlobalSerializable value : result.values()) {
				data.add((SymptomTypeData) value);
			}
		}
		return data;
	}

	/**
	 * Finds a type by both numbers: class 14 and subclass 2 become metadata type "14" and subtype
	 * "2", and the AND operator requires both to match. If several entries match, the first in the
	 * result map's iteration order is returned; if none do, an info line is logged and null is
	 * returned.
	 */
	@Override
	public SymptomTypeData fetchByClassSubclass(int eventClass, int eventSubclass) {
		Map<String, String> meta = new HashMap<String, String>();
		meta.put(TYPE_METADATA_KEY, Integer.toString(eventClass));
		meta.put(SUBTYPE_METADATA_KEY, Integer.toString(eventSubclass));
		Map<String, IGlobalSerializable> queryResults = globalPersistence.queryByMetadata(
				SYMPTOM_TYPE_NAME_SPACE, meta, GlobalKvStore.MetadataQueryOperator.AND);
		if (queryResults != null && !queryResults.isEmpty()) {
			Collection<IGlobalSerializable> values = queryResults.values();
			return (SymptomTypeData) Iterables.getFirst(values, null);
		} else {
			logger.info("symptom type with the given type:"
					+ eventClass
					+ ", subtype:"
					+ eventSubclass + " not found");
			return null;
		}
	}

	/**
	 * Seeds the fixed symptom types and is synchronized so that concurrent init calls on this
	 * instance run one at a time. The seed set is written only when at least one of its ids is
	 * missing from the namespace, and then every pair is written again in one batch, not just the
	 * missing ones.
	 */
	@Override
	public synchronized void init() {
		logger.info("SymptomType Initialization");

		// pairs of classification / sub-classification, one pair per id below
		int[] num = new int[] { 1, 1, 2, 1, 2, 2, 1, 2, 3, 3, 3, 9, 5, 10, 3, 4, 6, 1, 6,
				2, 1, 11, 7, 1, 8, 12, 5, 3, 5, 13, 9, 3, 10, 14, 2, 15, 2, 16,
				5, 17, 11, 5, 12, 5, 14, 18, 14, 19, 14, 20, 14, 21, 14, 1, 14,
				2, 14, 15, 14, 16, 13, 15, 13, 16, 13, 1, 13, 2, 14, 22, 14,
				23, 14, 24, 14, 25, 5, 4, 15, 1, 15, 2, 15, 15, 15, 16, 15, 18,
				15, 19, 15, 20, 15, 21, 15, 22, 15, 23, 15, 24, 15, 25 };

		// Each id belongs to the pair at the same position in num: id j takes num[2j] and
		// num[2j+1], so num must hold exactly twice as many entries as ids (here 102 and 51).
		String[] ids = new String[] { "802ec49c-6f39-4720-9cbd-1923ff62b543",
				"bb330abc-9e56-4ab5-bc49-7a5b2a545561",
				"035e6d28-6c92-40cc-b904-58118006230d",
				"7e3012e9-fd69-4af7-9bc8-bd0ca7e3d874",
				"1fcd192d-a651-4e15-bb99-43cfcaaf0084",
				"5e22bb26-7552-436e-896f-284967df6207",
				"071178b8-8e9e-48c6-81d1-ae77013d1f6d",
				"dc47f0ee-18c5-407d-beb1-1d21964fd0ed",
				"6d548ec4-f4ef-49b6-98bc-8706cf4707fe",
				"097ba62a-9e46-405c-8fce-0b0fc872e5be",
				"dccb6900-ef69-4a91-9ed7-d431eca8e611",
				"4e8b868e-2e4f-414a-931f-5e2ce167d2c3",
				"92bb952f-bd1c-4dd1-b2fc-6e0529d20e6b",
				"b1b76214-5311-48ad-acd6-1c41acc9c3f3",
				"a01a7b9a-5b13-4607-8008-d1fb2805afe6",
				"c7ba3e8e-2bb3-4c62-8fba-721c9358dcce",
				"c79bfd3f-787d-4126-9ef6-17bc4eb80a26",
				"cfbdd9ac-21fb-47d3-b3f1-91bc7c2e6837",
				"bf3db780-890e-4e8e-9e47-046c34b1206f",
				"5280b756-9502-446f-bd40-b80646f54d12",
				"b37a323b-f9ab-4475-a6d4-4a9d2caf77ad",
				"7a6a1cde-0452-4a5f-96ce-102641feeb9f",
				"61f652d0-5de1-4750-82e5-1c77f4d612e8",
				"2341937a-92e4-4ff9-8c3b-318b172b9cbe",
				"29a27bed-2d7e-410e-83ee-f8000aa81af8",
				"bcc08257-cbcf-449f-aa80-0797bf3aba96",
				"5093d8fe-b12c-11e2-8af4-f23c91aec05e",
				"3a57d0b0-a68f-49f1-9bee-f5494808ea98",
				"0a96d8f8-6820-4bb5-b2e0-48cb6824ab21",
				"5f2ead26-b12c-11e2-8af4-f23c91aec05e",
				"200cbe00-be91-11e2-9e96-0800200c9a66",
				"9230cbe0-be91-11e2-9e96-0800200c9a66",
				"8875b850-be91-11e2-9e96-0800200c9a66",
				"11e28875-5d90-4923-a986-e437923051eb",
				"0d1a27d8-e383-402e-b44d-e89855969165",
				"4a455882-931f-457c-adae-335d665ea507",
				"28f37d2c-1c32-4a5e-8fc9-95a24fd7d3c7",
				"41a18180-a978-11e3-a5e2-0800200c9a66",
				"41a18180-a978-11e3-a5e2-0800200c9a67",
				"39213849-1509-49fd-abea-10167a193773",
				"314a67a6-17b7-431a-9595-c2bc89977202",
				"5b20e504-0306-46f2-ace1-e26ef0963ffb",
				"548711bd-39f6-48b7-9e63-0af88d6245e1",
				"8992537d-5758-4fe1-969c-dc8bf8145c2c",
				"2465afbb-89d5-4cda-b668-5d029a3e6a0f",
				"583701ab-be7d-4152-807b-e05013f95452",
				"7c2a2433-5360-4e1d-a20c-c0dfbc3e69f6",
				"d44a7011-09f1-46fc-a1f3-b07acf91cbb8",
				"7aa13c63-f258-4779-b5f3-58bd955a00ef",
				"447bb424-229d-4c3c-a96d-eddf0d0aecde",
				"c09284a6-5698-4934-bd1f-e2be9be71274"
		};

		// get Symptoms already in globalPersistence
		Set<String> stdList = globalPersistence
				.getAllKeys(SYMPTOM_TYPE_NAME_SPACE);

		// check if symptoms already exist
		if (stdList.containsAll(Arrays.asList(ids))) {
			// Reached only when every seed id is present; the logged count covers the whole
			// namespace, which can include types added through insert.
			logger.debug("Found existing SymptomTypes (" + stdList.size() + ")");
		}
		else { // symptoms don't exist -> create
			// add new symptoms
			Map<IGlobalSerializable, Map<String, String>> putValues = new HashMap<IGlobalSerializable, Map<String, String>>();

			// i steps through num two at a time while j steps through ids once: the first round
			// (i=0, j=0) gives classification 1 and subclassification 1 with the first id, and the
			// next (i=2, j=1) gives 2 and 1 with the second id.
			for (int i = 0, j = 0; i < num.length; ) {
				SymptomTypeData std = new SymptomTypeData();
				std.setClassification(num[i]);
				std.setSubClassification(num[i + 1]);
				std.setId(PersistenceService.createXDBDocumentID(ObjectType.SYMPTOM_TYPE,
						ids[j]));

				// Each seeded object is paired with its own metadata so fetchByClassSubclass can
				// find it like any inserted entry.
				putValues.put(std, createMetaData(std));

				logger.info("Inserted Symptom... "+num[i]+" / "+num[i+1]);

				// increment loop condition
				i += 2;
				j++;
			}

			// One batch call writes all seeded entries instead of one store call per type.
			globalPersistence.batchPutDelete(SYMPTOM_TYPE_NAME_SPACE, putValues, null, false);
		}
	}

	/**
	 * Builds the metadata written with every entry, storing both numbers as decimal strings so
	 * they equal the strings fetchByClassSubclass queries with.
	 */
	private Map<String, String> createMetaData(SymptomTypeData std) {
		Map<String, String> metadata = new HashMap<String, String>();
		metadata.put(TYPE_METADATA_KEY, Integer.toString(std.getClassification()));
		metadata.put(SUBTYPE_METADATA_KEY, Integer.toString(std.getSubClassification()));
		return metadata;
	}

	@Override
	public SymptomTypeData fetchById(XDBDocumentID uuid) {
		// Looks up by the UUID part of the document id within the symptom-type namespace; the cast
		// assumes only SymptomTypeData is stored there.
		return (SymptomTypeData) globalPersistence.get(SYMPTOM_TYPE_NAME_SPACE, uuid.getUUID());
	}

	/**
	 * delete all from symptom type collection
	 */
	@Override
	public void invalidate() {
		globalPersistence.deleteAllEntries(SYMPTOM_TYPE_NAME_SPACE);
	}

	/**
	 * insert into symptom type collection
	 */
	@Override
	public XDBDocumentID insert(SymptomTypeData sd) {
		// An entry without an id gets a random UUID wrapped as a symptom-type document id; the
		// caller's object is changed in place and that id is returned.
		if (sd.getId() == null) {
			sd.setId(PersistenceService.createXDBDocumentID(ObjectType.SYMPTOM_TYPE, UUID.randomUUID().toString()));
		}
		// Stored with the same type and subtype metadata as seeded entries, so it can be found by
		// classification.
		globalPersistence.putWithMetadata(SYMPTOM_TYPE_NAME_SPACE, sd, createMetaData(sd), false);
		return sd.getId();
	}
	
	public void createNamespace() {
		// Does nothing when the namespace already exists, so the metadata keys are registered only
		// together with the namespace's creation and repeated calls do no harm.
		if (!globalPersistence.checkIfNamespaceExists(SYMPTOM_TYPE_NAME_SPACE)) {
			globalPersistence.createNamespace(SYMPTOM_TYPE_NAME_SPACE);
			Set<String> metadataKeys = Sets.newHashSet(TYPE_METADATA_KEY, SUBTYPE_METADATA_KEY);
			globalPersistence.addMetadata(SYMPTOM_TYPE_NAME_SPACE, metadataKeys);
		}
	}
}
