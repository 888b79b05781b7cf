/*
 * Brings the traversal spec types stored through the object authorization service in line with the
 * given traversal spec kinds for one adapter kind. updateTraversalSpecTypes fetches every stored
 * type and keeps those whose source adapter kind matches akKey, ignoring case. It then converts
 * each supplied kind and sets that adapter kind on it. Converted types whose unique key is already
 * stored are updated and the rest are added. Stored types that were not supplied are deleted
 * unless they carry a solution id, and the service calls run add, then update, then delete.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.TraversalSpecKind;
import com.vmware.statsplatform.persistence.util.AuthorizationUtils;
import com.vmware.vcops.auth.bean.TraversalSpecType;
import com.vmware.vcops.auth.exception.AuthException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraversalSpecKindDescriber {

	private static Logger logger = LoggerFactory.getLogger(TraversalSpecKindDescriber.class);

	private final AuthorizationUtils authorizationUtils = AuthorizationUtils
			.getSpringInstance();

	private Collection<TraversalSpecKind> tsKinds;
	private String akKey;

	public TraversalSpecKindDescriber(Collection<TraversalSpecKind> tsKinds,
			String akKey) {
		assert akKey != null : "Null adapter kind key provided";
		// A null collection is treated as empty, so an update then deletes every stored type of
		// this adapter kind that has no solution id.
		this.tsKinds = tsKinds == null ? new ArrayList<>() : tsKinds;
		this.akKey = akKey;
	}

	public void updateTraversalSpecTypes() throws AuthException {
		Map<String, TraversalSpecType> travsSpecs = authorizationUtils
				.getObjectAuthorization().getAllTraversalSpecTypes(false, false);

		Map<String, TraversalSpecType> exTravSpecTypesMap = new HashMap<>();

		// Copy is required to be able to delete entries from this map
		if (travsSpecs != null) {
			exTravSpecTypesMap.putAll(travsSpecs);
		}

		// Filter current set of TraversalSpecs. We are only interested in
		// TraversalSpecs that are of a particular adapter type.

		Iterator<Map.Entry<String, TraversalSpecType>> exTsSpecTypeIterator = exTravSpecTypesMap
				.entrySet().iterator();
		while (exTsSpecTypeIterator.hasNext()) {
			Map.Entry<String, TraversalSpecType> en = exTsSpecTypeIterator.next();
			// Stored types with no source adapter kind are dropped here too, since
			// equalsIgnoreCase returns false for null.
			if (!akKey.equalsIgnoreCase(en.getValue().getSourceAdapterKind())) {
				exTsSpecTypeIterator.remove();
			}
		}
		Set<TraversalSpecType> travSpecsToAdd = new HashSet<>(5);
		Set<TraversalSpecType> travSpecsToUpdate = new HashSet<>(5);
		Set<TraversalSpecType> travSpecsToDelete = new HashSet<>(
				exTravSpecTypesMap.values());

		for (TraversalSpecKind travSpecKind : tsKinds) {
			TraversalSpecType tSpecType = AuthorizationUtils
					.convertToTraversalSpecType(travSpecKind);
			tSpecType.setSourceAdapterKind(akKey);
			// Presence is decided by unique key, but removal from the delete set goes through
			// TraversalSpecType equality and hashing, so a stored type stays queued for deletion
			// unless the converted object equals it.
			if (exTravSpecTypesMap.containsKey(tSpecType.getUniqueKey())) {
				travSpecsToDelete.remove(tSpecType);
				travSpecsToUpdate.add(tSpecType);
			} else {
				travSpecsToAdd.add(tSpecType);
			}
		}

		authorizationUtils.getObjectAuthorization().addTraversalSpecTypes(
				travSpecsToAdd);
		authorizationUtils.getObjectAuthorization().updateTraversalSpecTypes(
				travSpecsToUpdate);

		//retain solution created traversal spec
		travSpecsToDelete.removeIf(new Predicate<TraversalSpecType>()
		{
			@Override
			public boolean test(TraversalSpecType tSpecType)
			{
				// Types tied to a solution are kept even when the adapter no longer lists them.
				return tSpecType.getSolutionId() != null;
			}
		});
		authorizationUtils.getObjectAuthorization().deleteTraversalSpecTypes(
				travSpecsToDelete);
	}
}
