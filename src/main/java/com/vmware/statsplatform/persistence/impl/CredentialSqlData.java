/*
 * Holds one credential row as immutable fields and converts it to and from the Credential domain
 * object, keeping the credential's fields as a JSON string. Database rows enter through the column
 * constructor and objects being saved through the Credential constructor. toCredential rebuilds
 * the domain object and parses the JSON back through FieldsConverter.
 */
package com.vmware.statsplatform.persistence.impl;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.vmware.statsplatform.persistence.resource.Credential;
import com.vmware.vcops.platform.common.CredentialField;
import com.vmware.vcops.platform.common.CredentialKey;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CredentialSqlData {

	final UUID id;
	final String name;
	final String kindKey;
	final String adapterKey;
	/**
	 * JSON array of credential fields, or null when there are none.
	 */
	final String fields;

	CredentialSqlData(
			Object id,
			String name,
			String kindKey,
			String adapterKey,
			String fields) {
		assert (id != null) && (name != null) && (kindKey != null) && (adapterKey != null);
		// The id is parsed from its string form, so a value not in UUID form throws
		// IllegalArgumentException.
		this.id = UUID.fromString(id.toString());
		this.name = name;
		this.kindKey = kindKey;
		this.adapterKey = adapterKey;
		this.fields = fields;
	}

	CredentialSqlData(Credential credential) {
		assert (credential != null);
		// The document id's uuid string must be in UUID form, or parsing throws.
		this.id = UUID.fromString(credential.getId().getUUID());
		CredentialKey key = credential.getKey();
		this.name = key.getName();
		this.kindKey = key.getCredentialKindKey();
		this.adapterKey = key.getAdapterKey();
		// An empty field list also becomes null, because fieldsToSql returns null for it.
		if (credential.getFields() == null) {
			this.fields = null;
		} else {
			this.fields = new FieldsConverter().fieldsToSql(credential.getFields());
		}
	}

	Credential toCredential() {
		CredentialKey key = new CredentialKey();
		key.setAdapterKey(this.adapterKey);
		key.setCredentialKindKey(this.kindKey);
		key.setName(this.name);

		Credential credential = new Credential();
		// The rebuilt id carries no internal id.
		credential.setId(new XDBDocumentID(ObjectType.CREDENTIAL, this.id.toString(), null));
		credential.setKey(key);

		List<CredentialField> tmpFields = null;
		if (this.fields != null) {
			tmpFields = new FieldsConverter().fieldsToData(this.fields);
		}

		// Both an absent JSON string and a parsed empty list leave fields null, which matches how
		// empty lists are stored.
		if ((tmpFields == null) || tmpFields.isEmpty()) {
			credential.setFields(null);
		} else {
			credential.setFields(tmpFields);
		}

		return credential;
	}

	static List<Credential> toCredential(List<CredentialSqlData> sqlData) {
		if ((sqlData == null) || sqlData.isEmpty()) {
			return Collections.emptyList();
		}

		List<Credential> credentials = new ArrayList<Credential>(sqlData.size());
		for (CredentialSqlData c : sqlData) {
			credentials.add(c.toCredential());
		}
		return credentials;
	}

	// inner classes
	static class FieldsConverter {
		/**
		 * Each converter creates its own Gson instance.
		 */
		private Gson gson = new Gson();

		List<CredentialField> fieldsToData(String fields) {
			if ((fields == null) || fields.isEmpty()) {
				return null;
			}
			// The TypeToken keeps the element type, so Gson builds CredentialField objects rather
			// than generic maps.
			Type fieldList = new TypeToken<ArrayList<CredentialField>>() {}.getType();
			return gson.fromJson(fields, fieldList);
		}

		String fieldsToSql(List<CredentialField> fields) {
			if ((fields == null) || fields.isEmpty()) {
				return null;
			}
			return gson.toJson(fields);
		}
	}
}
