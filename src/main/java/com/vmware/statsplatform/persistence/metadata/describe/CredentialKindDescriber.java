/*
 * Reconciles the credential kinds of a stored adapter kind with a newly described adapter kind,
 * matching kinds by key regardless of case. Kinds only in the description are appended to the
 * stored list. Kinds in both get the described name key and a field-level merge through
 * CredKindFieldDescriber. Kinds only in the stored list are removed along with the credentials of
 * those kinds. The stored adapter kind is changed in place.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.CredentialKind;
import com.vmware.statsplatform.persistence.resource.Credential;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialKindDescriber {

	static Logger logger = LoggerFactory.getLogger(CredentialKindDescriber.class);

	private AdapterKind exAdapterDescribe;
	private AdapterKind newAdapterDescribe;

	/**
	 * Null kind lists on both adapter kinds are replaced with empty lists so the loops in
	 * updateCredentialKinds can iterate without checks.
	 */
	public CredentialKindDescriber(AdapterKind exAdapterDescribe, AdapterKind newAdapterDescribe) {
		assert exAdapterDescribe != null && newAdapterDescribe != null;

		if (exAdapterDescribe.getCredentialKinds() == null) {
			exAdapterDescribe.setCredentialKinds(new ArrayList<CredentialKind>());
		}
		this.exAdapterDescribe = exAdapterDescribe;
		if (newAdapterDescribe.getCredentialKinds() == null) {
			newAdapterDescribe.setCredentialKinds(new ArrayList<CredentialKind>());
		}
		this.newAdapterDescribe = newAdapterDescribe;
	}

	public void updateCredentialKinds() {

		Map<String, CredentialKind> describeItems = new TreeMap<String, CredentialKind>(String.CASE_INSENSITIVE_ORDER);
		Map<String, CredentialKind> newItems = new TreeMap<String, CredentialKind>(String.CASE_INSENSITIVE_ORDER);

		Map<String, CredentialKind> existingItems = new TreeMap<String, CredentialKind>(String.CASE_INSENSITIVE_ORDER);
		Map<String, CredentialKind> removedItems = new TreeMap<String, CredentialKind>(String.CASE_INSENSITIVE_ORDER);

		for (CredentialKind credentialKind : exAdapterDescribe.getCredentialKinds()) {
			existingItems.put(credentialKind.getKey(), credentialKind);
		}

		for (CredentialKind credentialKindDescribe : newAdapterDescribe.getCredentialKinds()) {

			describeItems.put(credentialKindDescribe.getKey(), credentialKindDescribe);

			if (!existingItems.containsKey(credentialKindDescribe.getKey())) {
				newItems.put(credentialKindDescribe.getKey(), credentialKindDescribe);
			}
		}
		for (String key : existingItems.keySet()) {
			CredentialKind credentialKind = existingItems.get(key);
			if (!describeItems.containsKey(key)) {
				removedItems.put(key, credentialKind);
			}
		}
		// After this, existingItems holds only kinds present in both versions, so the
		// describeItems lookup in the update loop always finds a match.
		existingItems.keySet().removeAll(removedItems.keySet());

		// Added kinds go in whole with their own field lists; no field merge or credential
		// handling runs for them.
		addNewCredentialKinds(newItems.values());

		for (CredentialKind credentialKind : existingItems.values()) {
			CredentialKind credentialKindDescribe = describeItems.get(credentialKind.getKey());

			credentialKind.setNameKey(credentialKindDescribe.getNameKey());

			// The stored adapter kind's key scopes the credential lookups and field deletions the
			// field describer makes.
			CredKindFieldDescriber credKindFieldDescriber = new CredKindFieldDescriber(exAdapterDescribe.getKey(),
			        credentialKind, credentialKindDescribe);

			credKindFieldDescriber.updateCredentialKindFields();
		}

		// Removal runs last, after the surviving kinds have been merged.
		removeCredentialKinds(removedItems.values());

	}

	private void addNewCredentialKinds(Collection<CredentialKind> addedCredKinds) {
		exAdapterDescribe.getCredentialKinds().addAll(addedCredKinds);
	}

	/**
	 * Drops the kinds from the stored list, then fetches the credentials of all removed kind keys
	 * under this adapter in one call, maps each to its document ID and deletes them in one batch.
	 */
	private void removeCredentialKinds(Collection<CredentialKind> credKindToRemove) {
		if (credKindToRemove.size() > 0) {
			IResourceDataService svc = SpringService.getInstance().getBean("resourceDataService",
			        IResourceDataService.class);
			Set<XDBDocumentID> credIds = new HashSet<XDBDocumentID>();

			// A set, so kind keys that are equal collapse to one in the lookup.
			Collection<String> credKndKeys = new HashSet<String>(credKindToRemove.size());

			for (CredentialKind credentialKind : credKindToRemove) {
				credKndKeys.add(credentialKind.getKey());
				// List.remove matches by equals, and these kind objects came from this same list.
				exAdapterDescribe.getCredentialKinds().remove(credentialKind);
			}
			Map<String, Collection<String>> adapterCredKndKeys = Collections.singletonMap(
			        exAdapterDescribe.getKey(), credKndKeys);
			Collection<Credential> credentials = svc.getCredentials(adapterCredKndKeys, null);
			if (credentials != null && !credentials.isEmpty()) {

				credIds.addAll(CollectionUtils.collect(credentials,
				        new AbstractSerializableData.DataToDocIDTransformer()));

				if (!credIds.isEmpty()) {
					svc.deleteCredentials(credIds, true);
				}
			}

		}
	}

}
