/*
 * Reconciles the field list of a stored credential kind with a newly described version of the same
 * kind, matching fields by key regardless of case. Fields only in the description are appended.
 * Fields only in the stored kind are dropped from its list and deleted through the resource data
 * service. Fields in both get their properties overwritten from the description. When a surviving
 * field becomes required, credentials with an empty value for it have their resources invalidated;
 * when its passworded flag flips, the stored credentials of the kind have that field re-encrypted
 * or decrypted and are saved.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.security.Crypt;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.CredentialKind;
import com.vmware.statsplatform.persistence.metadata.CredentialKindField;
import com.vmware.statsplatform.persistence.resource.Credential;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.vcops.platform.common.CredentialField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CredKindFieldDescriber {

	private String exAdapterKey;

	/**
	 * Stored kind that is changed in place; its field list is the one added to and removed from.
	 */
	private CredentialKind credKindToUpdate;
	/**
	 * Described kind, read only as the source of field properties apart from getting a non-null
	 * field list.
	 */
	private CredentialKind newCredKind;

	public CredKindFieldDescriber(String adapterKindKey, CredentialKind exCredentialKind, CredentialKind credKindDescribe) {
		assert adapterKindKey != null && exCredentialKind != null && credKindDescribe != null;

		exAdapterKey = adapterKindKey;

		// Null field lists on either kind are replaced with empty lists, changing the passed
		// objects, so the diff loops need no null checks.
		if (exCredentialKind.getCredentialFields() == null) {
			exCredentialKind.setCredentialFields(new ArrayList<CredentialKindField>());
		}
		credKindToUpdate = exCredentialKind;
		if (credKindDescribe.getCredentialFields() == null) {

			credKindDescribe.setCredentialFields(new ArrayList<CredentialKindField>());
		}
		newCredKind = credKindDescribe;
	}

	public void updateCredentialKindFields() {

		// All four maps compare keys ignoring case, so a stored field "UserName" and a described
		// field "username" count as one field and are updated rather than removed and re-added.
		Map<String, CredentialKindField> describeItems = new TreeMap<String, CredentialKindField>(
		        String.CASE_INSENSITIVE_ORDER);
		Map<String, CredentialKindField> newItems = new TreeMap<String, CredentialKindField>(
		        String.CASE_INSENSITIVE_ORDER);

		Map<String, CredentialKindField> existingItems = new TreeMap<String, CredentialKindField>(
		        String.CASE_INSENSITIVE_ORDER);
		Map<String, CredentialKindField> removedItems = new TreeMap<String, CredentialKindField>(
		        String.CASE_INSENSITIVE_ORDER);

		for (CredentialKindField credentialKindField : credKindToUpdate.getCredentialFields()) {
			existingItems.put(credentialKindField.getKey(), credentialKindField);
		}

		for (CredentialKindField credentialFieldDescribe : newCredKind.getCredentialFields()) {

			// If the description holds two fields whose keys differ only in case, the later one
			// overwrites the earlier here.
			describeItems.put(credentialFieldDescribe.getKey(), credentialFieldDescribe);

			if (!existingItems.containsKey(credentialFieldDescribe.getKey())) {
				newItems.put(credentialFieldDescribe.getKey(), credentialFieldDescribe);
			}
		}
		for (String key : existingItems.keySet()) {
			CredentialKindField credentialKindField = existingItems.get(key);
			if (!describeItems.containsKey(key)) {
				removedItems.put(key, credentialKindField);
			}
		}

		// Removing keys through keySet drops those entries from existingItems itself, leaving only
		// fields present in both versions, so the describeItems lookup in the update step always
		// finds a match.
		existingItems.keySet().removeAll(removedItems.keySet());

		// New fields are appended as they are and are not passed to the update step, so no
		// required or password handling runs for them.
		addNewCredentialKindFields(newItems.values());

		updateCredentialKindFields(existingItems, describeItems);

		List<String> removedCredFields = new ArrayList<String>();

		// List.remove matches by equals, and these objects were taken from the stored list itself.
		for (CredentialKindField credentialKindField : removedItems.values()) {
			removedCredFields.add(credentialKindField.getKey());
			credKindToUpdate.getCredentialFields().remove(credentialKindField);

		}

		IResourceDataService service = SpringService.getInstance().getBean(
		        "resourceDataService", IResourceDataService.class);
		// Called even when removedCredFields is empty; the service gets the adapter key, the kind
		// key and the plain field keys.
		service.deleteCredentialFields(exAdapterKey, credKindToUpdate.getKey(), removedCredFields);

	}

	private void addNewCredentialKindFields(Collection<CredentialKindField> credentialFields) {
		if (credentialFields.size() > 0) {
			credKindToUpdate.getCredentialFields().addAll(credentialFields);

			boolean containsRequiredFields = false;

			for (CredentialKindField credentialField : credentialFields) {
				if (credentialField.isRequired() != null && credentialField.isRequired()) {
					containsRequiredFields = credentialField.isRequired();
					break;
				}
			}
		}
	}

	/**
	 * Overwrites each surviving stored field from its described counterpart and collects the keys
	 * whose passworded flag changed, then rewrites the stored credentials once for all of them.
	 */
	private void updateCredentialKindFields(Map<String, CredentialKindField> existingItems,
	        Map<String, CredentialKindField> newItems) {
		CredentialKindField newCredFieldDescribe;

		Map<String, Boolean> pswdFldKeysToUpdate = new HashMap<String, Boolean>();

		for (CredentialKindField oldCredFieldDescribe : existingItems.values()) {

			newCredFieldDescribe = newItems.get(oldCredFieldDescribe.getKey());

			boolean shouldUpdatePswdFld = updateCredentialKindField(newCredFieldDescribe, oldCredFieldDescribe);
			if (shouldUpdatePswdFld) {
				// isPassworded() is read after updateCredentialKindField has set it, so the map
				// holds the new flag: a field going from false to true maps to true, which makes
				// updateCredentials encrypt its values.
				pswdFldKeysToUpdate.put(oldCredFieldDescribe.getKey(), oldCredFieldDescribe.isPassworded());
			}

		}

		updateCredentials(pswdFldKeysToUpdate);
	}

	/**
	 * Copies the described properties onto the stored field and returns true when the passworded
	 * flag changed.
	 */
	private boolean updateCredentialKindField(CredentialKindField newCredFieldDescribe,
	        CredentialKindField oldCredFieldDescribe) {

		oldCredFieldDescribe.setNameKey(newCredFieldDescribe.getNameKey());
		oldCredFieldDescribe.setType(newCredFieldDescribe.getType());
		oldCredFieldDescribe.setEnumarated(newCredFieldDescribe.isEnumarated());
		oldCredFieldDescribe.setEnumLocalizedValueMap(newCredFieldDescribe.getEnumLocalizedValueMap());
		oldCredFieldDescribe.setDefaultValue(newCredFieldDescribe.getDefaultValue());
		oldCredFieldDescribe.setDisplayOrder(newCredFieldDescribe.getDisplayOrder());
		oldCredFieldDescribe.setPasswordAutoManaged(newCredFieldDescribe.isPasswordAutoManaged());
		oldCredFieldDescribe.setPasswordAlphabet(newCredFieldDescribe.getPasswordAlphabet());
		oldCredFieldDescribe.setPasswordLength(newCredFieldDescribe.getPasswordLength());
		// This check must run before the stored required flag is overwritten below, because it
		// compares against the old value; old null or false with new TRUE triggers it, old TRUE
		// with new TRUE does not.
		if (Boolean.TRUE.equals(newCredFieldDescribe.isRequired())
		        && !Boolean.TRUE.equals(oldCredFieldDescribe.isRequired())) {
			IResourceDataService svc = SpringService.getInstance().getBean("resourceDataService",
			        IResourceDataService.class);

			Collection<String> credKndKeys = Collections.singletonList(credKindToUpdate.getKey());

			List<Credential> credentials = svc.getCredentials(
			        Collections.singletonMap(exAdapterKey, credKndKeys), null);

			Set<String> credUuidsToInvalidate = new HashSet<String>();

			// credentials lacking a value for the newly required field get their resources invalidated
			outer: for (Credential cred : credentials) {
				inner: for (CredentialField credField : cred.getFields()) {

					if (credField.getCredentialFieldKey().equals(oldCredFieldDescribe.getKey())) {
						if (credField.getValue() == null || credField.getValue().length() == 0) {
							// One empty match is enough for a credential, so the inner loop stops,
							// and UUIDs gather in a set for one invalidation call.
							credUuidsToInvalidate.add(cred.getId().getUUID());
							break inner;
						}
					}
				}
			}
			if (credUuidsToInvalidate.size() > 0) {
				svc.invalidateResourcesForCredentials(credUuidsToInvalidate);
			}

		}
		oldCredFieldDescribe.setRequired(newCredFieldDescribe.isRequired());

		// A null flag counts as false, so null to false returns false and causes no re-encryption,
		// while null to true returns true.
		boolean oldPassworded = oldCredFieldDescribe.isPassworded() != null ? oldCredFieldDescribe.isPassworded()
		        .booleanValue() : false;
		boolean newPassworded = newCredFieldDescribe.isPassworded() != null ? newCredFieldDescribe.isPassworded()
		        .booleanValue() : false;

		oldCredFieldDescribe.setPassworded(newPassworded);

		return oldPassworded != newPassworded;
	}

	/**
	 * Loads every credential of this kind under this adapter, flips the passworded state and value
	 * of each field whose key is in the map, and saves each loaded credential back whether or not
	 * one of its fields matched.
	 */
	private void updateCredentials(Map<String, Boolean> pswdFldKeysToUpdate) {
		assert pswdFldKeysToUpdate != null;
		if (pswdFldKeysToUpdate.size() > 0) {
			IResourceDataService svc = SpringService.getInstance().getBean("resourceDataService",
			        IResourceDataService.class);

			Collection<String> credKndKeys = Collections.singletonList(credKindToUpdate.getKey());

			List<Credential> creds = svc.getCredentials(Collections.singletonMap(exAdapterKey, credKndKeys), null);

			if (creds != null && creds.size() > 0) {
				outer: for (Credential cred : creds) {
					List<CredentialField> credFields = cred.getFields();

					assert credFields != null && credFields.size() > 0;

					inner: for (CredentialField credField : credFields) {
						Boolean isPassworded = pswdFldKeysToUpdate.get(credField.getCredentialFieldKey());

						if (isPassworded != null) {
							credField.setPassworded(isPassworded);

							String fldValue = credField.getValue();

							// True means the field has become passworded, so its current plain
							// value is encrypted; false means it stopped being passworded, so the
							// stored value is decrypted.
							if (isPassworded) {
								fldValue = Crypt.getDefaultCrypt().encrypt(fldValue);
							} else {
								fldValue = Crypt.getDefaultCrypt().decrypt(fldValue);
							}
							credField.setValue(fldValue);
						}

					}

					svc.createOrUpdateCredential(cred);

				}

			}

		}
	}
}
