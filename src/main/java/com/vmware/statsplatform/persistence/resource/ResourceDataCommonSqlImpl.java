/*
 * Holds the stored fields of a resource record and converts its JSON text values to and from
 * objects with Gson. Three shared static Gson instances do the work: a plain one for adapters,
 * keys and relations, and two that carry the type adapters nested here, so rule lists and rule
 * conditions keep their concrete class. When a GroupSettings string is parsed, every List<Rule>
 * inside it goes through RuleListAdapter. That adapter hands each rule body to the condition-aware
 * Gson, which in turn wraps every RuleCondition value. Equality and hashing cover all fields the
 * same way.
 */
package com.vmware.statsplatform.persistence.resource;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.vmware.vcops.platform.api.model.common.customgroup.rule.Rule;
import com.vmware.vcops.platform.api.model.common.customgroup.rules.condition.RuleCondition;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public abstract class ResourceDataCommonSqlImpl {

	protected UUID resource_id;
	protected Integer internal_id;
	protected String adapter_kind;
	protected String resource_kind;
	protected String resource_name;
	protected String resource_key;
	protected String resource_flag;
	protected String adapters;
	protected UUID credential_id;
	protected String certificate_ids;
	protected Long creation_time;
	protected Boolean dt_enabled;
	protected Double latitude;
	protected Double longitude;
	protected Integer monitoring_interval;
	protected String resource_kind_type;
	protected String resource_kind_sub_type;
	protected Boolean early_warning_alert_enabled;
	protected String business_tier_info;
	protected String group_settings;
	protected String information;
	protected Long last_maintenance_date;
	protected Long maintenance_expire_date;
	protected String migration_source;
	protected Long ciq_last_compute_time;
	protected Long ciq_bg_last_compute_time;
	protected Long ciq_pre_last_compute_time;

	/**
	 * Plain Gson with no adapters, shared by all static helpers and used inside
	 * RuleConditionAdapter to write and read a condition's own fields; Gson instances can be
	 * shared between threads.
	 */
	protected static final Gson gson = new Gson();

	/**
	 * Parses GroupSettings text. Any value whose declared type is exactly List<Rule> is handed to
	 * RuleListAdapter instead of Gson's default list handling.
	 */
	protected static final Gson gsonForRuleSettings = new GsonBuilder()
			.registerTypeAdapter(new TypeToken<List<Rule>>() {
			}.getType(), new RuleListAdapter()).create();

	/**
	 * Wraps any value declared as RuleCondition with its class name. RuleListAdapter reaches this
	 * field only when its methods run, well after class initialisation, so the order of these
	 * static fields does not matter.
	 */
	protected static final Gson gsonForRuleCondition = new GsonBuilder()
			.registerTypeAdapter(new TypeToken<RuleCondition>() {
			}.getType(), new RuleConditionAdapter()).create();

	/**
	 * Stores a RuleCondition as {"CLASSNAME": canonical class name, "INSTANCE": fields}, so that
	 * reading it back builds the same concrete subclass rather than the declared type.
	 */
	protected static class RuleConditionAdapter implements
			JsonSerializer<RuleCondition>, JsonDeserializer<RuleCondition> {

		@Override
		public JsonElement serialize(RuleCondition ruleCondition, Type typeOfSrc,
				JsonSerializationContext context) {
			final JsonObject obj = new JsonObject();

			// The class name is written first and is read back by deserialize to choose the target
			// class.
			obj.add("CLASSNAME",
					context.serialize(ruleCondition.getClass().getCanonicalName()));
			// The fields are written by the plain Gson, so no adapter from this file applies
			// inside the condition itself.
			final JsonElement elem = ResourceDataSqlImpl.gson
					.toJsonTree(ruleCondition);
			obj.add("INSTANCE", elem);

			return obj;
		}

		@Override
		public RuleCondition deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			// A missing CLASSNAME key leaves elem null, and getAsString then throws
			// NullPointerException rather than JsonParseException.
			final JsonObject obj = json.getAsJsonObject();
			final JsonElement elem = obj.get("CLASSNAME");
			final String className = elem.getAsString();
			final JsonElement data = obj.get("INSTANCE");
			try {
				// Passing false loads the named class without running its static initialisers. It
				// is loaded through this class's class loader.
				final Class<?> t = Class.forName(className, false,
						ResourceDataCommonSqlImpl.class.getClassLoader());
				// The type check comes before any object is built, so a stored name can only yield
				// a RuleCondition subtype. Any other class, for example java.lang.String, is
				// rejected with JsonParseException.
				if (!RuleCondition.class.isAssignableFrom(t)) {
					throw new JsonParseException("Class " + className
							+ " is not a " + RuleCondition.class.getName());
				}
				// The INSTANCE body is read with the plain Gson into the concrete class found
				// above. The reverse of serialize.
				final RuleCondition retVal = ResourceDataCommonSqlImpl.gson.fromJson(
						data, (Type) t);
				return retVal;
			} catch (final ClassNotFoundException ex) {
				throw new JsonParseException(ex);
			}
		}
	};

	/**
	 * Stores a rule list as a JSON array of {"CLASSNAME", "INSTANCE"} objects, one per rule. The
	 * class name lets each element come back as its own Rule subclass.
	 */
	protected static class RuleListAdapter implements
			JsonSerializer<List<Rule>>, JsonDeserializer<List<Rule>> {

		@Override
		public JsonElement serialize(List<Rule> ruleList, Type typeOfSrc,
				JsonSerializationContext context) {
			// An empty list gives [], which deserialize turns back into an empty ArrayList.
			final JsonArray array = new JsonArray();

			for (final Rule rule : ruleList) {
				final JsonObject obj = new JsonObject();
				final String className = rule.getClass().getCanonicalName();
				obj.add("CLASSNAME", context.serialize(className));
				// Each rule's fields go through gsonForRuleCondition, so conditions held inside a
				// rule get their own CLASSNAME/INSTANCE wrapper nested in this one.
				final JsonElement elem = ResourceDataCommonSqlImpl.gsonForRuleCondition
						.toJsonTree(rule);
				obj.add("INSTANCE", elem);
				array.add(obj);
			}
			return array;
		}

		@Override
		public List<Rule> deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			final List<Rule> retVal = new ArrayList<Rule>();
			// The input must be a JSON array; an object here makes getAsJsonArray throw
			// IllegalStateException.
			final JsonArray elems = json.getAsJsonArray();
			for (int i = 0; i < elems.size(); i++) {
				final JsonElement oneElem = elems.get(i);
				final JsonObject oneObj = oneElem.getAsJsonObject();
				final JsonElement elem = oneObj.get("CLASSNAME");
				final String className = elem.getAsString();
				final JsonElement rule = oneObj.get("INSTANCE");
				try {
					final Class<?> t = Class.forName(className, false,
							ResourceDataCommonSqlImpl.class.getClassLoader());
					// The same guard as in RuleConditionAdapter: only Rule subtypes are built, and
					// a failure stops the whole list with no partial result.
					if (!Rule.class.isAssignableFrom(t)) {
						throw new JsonParseException("Class " + className
								+ " is not a " + Rule.class.getName());
					}
					// Uses the condition-aware Gson so nested RuleCondition wrappers are unwrapped
					// to their concrete classes.
					final Rule oneRule = ResourceDataCommonSqlImpl.gsonForRuleCondition
							.fromJson(rule, (Type) t);
					retVal.add(oneRule);
				} catch (final ClassNotFoundException ex) {
					throw new JsonParseException(ex);
				}
			}
			return retVal;
		}
	};

	public String getAdapter_kind() {
		return this.adapter_kind;
	}

	public void setAdapter_kind(String adapter_kind) {
		this.adapter_kind = adapter_kind;
	}

	public String getAdapters() {
		return this.adapters;
	}

	public void setAdapters(String adapters) {
		this.adapters = adapters;
	}

	public String getBusiness_tier_info() {
		return this.business_tier_info;
	}

	public void setBusiness_tier_info(String business_tier_info) {
		this.business_tier_info = business_tier_info;
	}

	public String getCertificate_ids() {
		return this.certificate_ids;
	}

	public void setCertificate_ids(String certificate_ids) {
		this.certificate_ids = certificate_ids;
	}

	public Long getCreation_time() {
		return this.creation_time;
	}

	public void setCreation_time(Long creation_time) {
		this.creation_time = creation_time;
	}

	public UUID getCredential_id() {
		return this.credential_id;
	}

	/**
	 * Accepts either a UUID or its text form. A String is parsed with UUID.fromString, which
	 * throws IllegalArgumentException when the text is malformed. Null is cast and clears the
	 * field, and any other type throws ClassCastException.
	 */
	public void setCredential_id(Object credential_id) {
		if (credential_id instanceof String) {
			this.credential_id = UUID.fromString((String) credential_id);
		} else {
			this.credential_id = (UUID) credential_id;
		}
	}

	public Boolean getDt_enabled() {
		return this.dt_enabled;
	}

	public void setDt_enabled(Boolean dt_enabled) {
		this.dt_enabled = dt_enabled;
	}

	public Boolean getEarly_warning_alert_enabled() {
		return this.early_warning_alert_enabled;
	}

	public void setEarly_warning_alert_enabled(
			Boolean early_warning_alert_enabled) {
		this.early_warning_alert_enabled = early_warning_alert_enabled;
	}

	public String getGroup_settings() {
		return this.group_settings;
	}

	public void setGroup_settings(String group_settings) {
		this.group_settings = group_settings;
	}

	public String getInformation() {
		return this.information;
	}

	public void setInformation(String information) {
		this.information = information;
	}

	public Integer getInternal_id() {
		return this.internal_id;
	}

	public void setInternal_id(Integer internal_id) {
		this.internal_id = internal_id;
	}

	public Long getLast_maintenance_date() {
		return this.last_maintenance_date;
	}

	public void setLast_maintenance_date(Long last_maintenance_date) {
		this.last_maintenance_date = last_maintenance_date;
	}

	public Double getLatitude() {
		return this.latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return this.longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Long getMaintenance_expire_date() {
		return this.maintenance_expire_date;
	}

	public void setMaintenance_expire_date(Long maintenance_expire_date) {
		this.maintenance_expire_date = maintenance_expire_date;
	}

	public String getMigration_source() {
		return this.migration_source;
	}

	public void setMigration_source(String migration_source) {
		this.migration_source = migration_source;
	}

	public Integer getMonitoring_interval() {
		return this.monitoring_interval;
	}

	public void setMonitoring_interval(Integer monitoring_interval) {
		this.monitoring_interval = monitoring_interval;
	}

	public String getResource_flag() {
		return this.resource_flag;
	}

	public void setResource_flag(String resource_flag) {
		this.resource_flag = resource_flag;
	}

	public UUID getResource_id() {
		return this.resource_id;
	}

	/**
	 * Unlike setCredential_id, only String and UUID change the field. Null or any other type is
	 * ignored, so the field keeps its earlier value.
	 */
	public void setResource_id(Object resourceId) {
		if (resourceId instanceof String) {
			this.resource_id = UUID.fromString((String) resourceId);
		} else if (resourceId instanceof UUID) {
			this.resource_id = (UUID) resourceId;
		}
	}

	public String getResource_key() {
		return this.resource_key;
	}

	public void setResource_key(String resource_key) {
		this.resource_key = resource_key;
	}

	public String getResource_kind() {
		return this.resource_kind;
	}

	public void setResource_kind(String resource_kind) {
		this.resource_kind = resource_kind;
	}

	public String getResource_kind_sub_type() {
		return this.resource_kind_sub_type;
	}

	public void setResource_kind_sub_type(String resource_kind_sub_type) {
		this.resource_kind_sub_type = resource_kind_sub_type;
	}

	public String getResource_kind_type() {
		return this.resource_kind_type;
	}

	public void setResource_kind_type(String resource_kind_type) {
		this.resource_kind_type = resource_kind_type;
	}

	public String getResource_name() {
		return this.resource_name;
	}

	public void setResource_name(String resource_name) {
		this.resource_name = resource_name;
	}

	public Long getCiq_bg_last_compute_time() {
		return ciq_bg_last_compute_time;
	}

	public void setCiq_bg_last_compute_time(Long ciq_bg_last_compute_time) {
		this.ciq_bg_last_compute_time = ciq_bg_last_compute_time;
	}

	public Long getCiq_last_compute_time() {
		return ciq_last_compute_time;
	}

	public void setCiq_last_compute_time(Long ciq_last_compute_time) {
		this.ciq_last_compute_time = ciq_last_compute_time;
	}

	public Long getCiq_pre_last_compute_time() {
		return ciq_pre_last_compute_time;
	}

	public void setCiq_pre_last_compute_time(Long ciq_pre_last_compute_time) {
		this.ciq_pre_last_compute_time = ciq_pre_last_compute_time;
	}

	/**
	 * Compares every one of the 27 fields with a null-safe check: two nulls match, and one null
	 * against a value does not. The exact-class test keeps a subclass and its parent unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}

		// The cast is reached only after the getClass test, so both objects have the same runtime
		// class.
		final ResourceDataSqlImpl that = (ResourceDataSqlImpl) o;

		if (this.adapter_kind != null ? !this.adapter_kind
				.equals(that.adapter_kind) : that.adapter_kind != null) {
			return false;
		}
		if (this.adapters != null ? !this.adapters.equals(that.adapters)
				: that.adapters != null) {
			return false;
		}
		if (this.business_tier_info != null ? !this.business_tier_info
				.equals(that.business_tier_info)
				: that.business_tier_info != null) {
			return false;
		}
		if (this.certificate_ids != null ? !this.certificate_ids
				.equals(that.certificate_ids) : that.certificate_ids != null) {
			return false;
		}
		if (this.creation_time != null ? !this.creation_time
				.equals(that.creation_time) : that.creation_time != null) {
			return false;
		}
		if (this.credential_id != null ? !this.credential_id
				.equals(that.credential_id) : that.credential_id != null) {
			return false;
		}
		if (this.dt_enabled != null ? !this.dt_enabled.equals(that.dt_enabled)
				: that.dt_enabled != null) {
			return false;
		}
		if (this.early_warning_alert_enabled != null ? !this.early_warning_alert_enabled
				.equals(that.early_warning_alert_enabled) : that.early_warning_alert_enabled != null) {
			return false;
		}
		if (this.group_settings != null ? !this.group_settings
				.equals(that.group_settings) : that.group_settings != null) {
			return false;
		}
		if (this.information != null ? !this.information
				.equals(that.information) : that.information != null) {
			return false;
		}
		if (this.internal_id != null ? !this.internal_id
				.equals(that.internal_id) : that.internal_id != null) {
			return false;
		}
		if (this.last_maintenance_date != null ? !this.last_maintenance_date
				.equals(that.last_maintenance_date)
				: that.last_maintenance_date != null) {
			return false;
		}
		// Double.equals compares bit patterns, so NaN equals NaN but 0.0 does not equal -0.0.
		// hashCode uses Double.hashCode, which follows the same rule, so the two stay consistent.
		if (this.latitude != null ? !this.latitude.equals(that.latitude)
				: that.latitude != null) {
			return false;
		}
		if (this.longitude != null ? !this.longitude.equals(that.longitude)
				: that.longitude != null) {
			return false;
		}
		if (this.maintenance_expire_date != null ? !this.maintenance_expire_date
				.equals(that.maintenance_expire_date) : that.maintenance_expire_date != null) {
			return false;
		}
		if (this.migration_source != null ? !this.migration_source
				.equals(that.migration_source) : that.migration_source != null) {
			return false;
		}
		if (this.monitoring_interval != null ? !this.monitoring_interval
				.equals(that.monitoring_interval)
				: that.monitoring_interval != null) {
			return false;
		}
		if (this.resource_flag != null ? !this.resource_flag
				.equals(that.resource_flag) : that.resource_flag != null) {
			return false;
		}
		if (this.resource_id != null ? !this.resource_id
				.equals(that.resource_id) : that.resource_id != null) {
			return false;
		}
		if (this.resource_key != null ? !this.resource_key
				.equals(that.resource_key) : that.resource_key != null) {
			return false;
		}
		if (this.resource_kind != null ? !this.resource_kind
				.equals(that.resource_kind) : that.resource_kind != null) {
			return false;
		}
		if (this.resource_kind_sub_type != null ? !this.resource_kind_sub_type
				.equals(that.resource_kind_sub_type)
				: that.resource_kind_sub_type != null) {
			return false;
		}
		if (this.resource_kind_type != null ? !this.resource_kind_type
				.equals(that.resource_kind_type)
				: that.resource_kind_type != null) {
			return false;
		}
		if (this.resource_name != null ? !this.resource_name
				.equals(that.resource_name) : that.resource_name != null) {
			return false;
		}
		if (this.ciq_bg_last_compute_time != null ? !this.ciq_bg_last_compute_time
				.equals(that.ciq_bg_last_compute_time)
				: that.ciq_bg_last_compute_time != null) {
			return false;
		}
		if (this.ciq_last_compute_time != null ? !this.ciq_last_compute_time
				.equals(that.ciq_last_compute_time)
				: that.ciq_last_compute_time != null) {
			return false;
		}
		if (this.ciq_pre_last_compute_time != null ? !this.ciq_pre_last_compute_time
				.equals(that.ciq_pre_last_compute_time)
				: that.ciq_pre_last_compute_time != null) {
			return false;
		}
		return true;
	}

	/**
	 * Folds the same 27 fields as equals, so equal objects always hash alike. A null field adds 0.
	 * Example: with only resource_id set to a UUID whose hash is h, every later step multiplies by
	 * 31 and adds 0, giving h*31^26 with int overflow wrapping.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = this.resource_id != null ? this.resource_id.hashCode() : 0;
		result = 31 * result
				+ (this.internal_id != null ? this.internal_id.hashCode() : 0);
		result = 31 * result
				+ (this.adapter_kind != null ? this.adapter_kind.hashCode() : 0);
		result = 31 * result
				+ (this.resource_kind != null ? this.resource_kind.hashCode()
						: 0);
		result = 31 * result
				+ (this.resource_name != null ? this.resource_name.hashCode()
						: 0);
		result = 31 * result
				+ (this.resource_key != null ? this.resource_key.hashCode() : 0);
		result = 31 * result
				+ (this.resource_flag != null ? this.resource_flag.hashCode()
						: 0);
		result = 31 * result
				+ (this.adapters != null ? this.adapters.hashCode() : 0);
		result = 31 * result
				+ (this.credential_id != null ? this.credential_id.hashCode()
						: 0);
		result = 31 * result
				+ (this.certificate_ids != null ? this.certificate_ids
						.hashCode() : 0);
		result = 31 * result
				+ (this.creation_time != null ? this.creation_time.hashCode()
						: 0);
		result = 31 * result
				+ (this.dt_enabled != null ? this.dt_enabled.hashCode() : 0);
		result = 31 * result
				+ (this.latitude != null ? this.latitude.hashCode() : 0);
		result = 31 * result
				+ (this.longitude != null ? this.longitude.hashCode() : 0);
		result = 31 * result
				+ (this.monitoring_interval != null ? this.monitoring_interval
						.hashCode() : 0);
		result = 31
				* result
				+ (this.resource_kind_type != null ? this.resource_kind_type
						.hashCode() : 0);
		result = 31
				* result
				+ (this.resource_kind_sub_type != null ? this.resource_kind_sub_type
						.hashCode() : 0);
		result = 31 * result
				+ (this.early_warning_alert_enabled != null ? this.early_warning_alert_enabled
						.hashCode() : 0);
		result = 31
				* result
				+ (this.business_tier_info != null ? this.business_tier_info
						.hashCode() : 0);
		result = 31
				* result
				+ (this.group_settings != null ? this.group_settings.hashCode()
						: 0);
		result = 31 * result
				+ (this.information != null ? this.information.hashCode() : 0);
		result = 31
				* result
				+ (this.last_maintenance_date != null ? this.last_maintenance_date
						.hashCode() : 0);
		result = 31
				* result
				+ (this.maintenance_expire_date != null ? this.maintenance_expire_date
						.hashCode() : 0);
		result = 31
				* result
				+ (this.migration_source != null ? this.migration_source
						.hashCode() : 0);
		result = 31
				* result
				+ (this.ciq_bg_last_compute_time == null ? 0
						: this.ciq_bg_last_compute_time.hashCode());
		result = 31
				* result
				+ (this.ciq_last_compute_time == null ? 0
						: this.ciq_last_compute_time.hashCode());
		result = 31
				* result
				+ (this.ciq_pre_last_compute_time == null ? 0
						: this.ciq_pre_last_compute_time.hashCode());
		return result;
	}

	/**
	 * Null or "" gives an immutable empty list, so callers can iterate without a null check but
	 * must not add to that result.
	 */
	public static List<AdapterInfo> toAdapterList(String adapters) {
		if (adapters == null || adapters.isEmpty()) {
			return Collections.emptyList();
		}
		final Type adapterType = new TypeToken<List<AdapterInfo>>() {
		}.getType();
		final List<AdapterInfo> adaptersList = gson.fromJson(adapters,
				adapterType);

		return adaptersList;
	}

	/**
	 * Both null and an empty list are stored as null. A round trip of an empty list through
	 * toAdapterList therefore comes back as an empty list, not as "[]".
	 */
	public static String toAdapterString(List<AdapterInfo> adapterList) {
		if (adapterList == null || adapterList.isEmpty()) {
			return null;
		}
		final String adapters = gson.toJson(adapterList);
		return adapters;
	}

	/**
	 * Null maps to null here, while toResourceKeyString(null) returns the text "null".
	 */
	public static String convertResourceKey(ResourceKey key) {
		return (key == null) ? null : gson.toJson(key);
	}

	/**
	 * An empty string is treated like null, so a blank stored key gives no ResourceKey.
	 */
	public static ResourceKey convertResourceKey(String keyStr) {
		if (keyStr == null || keyStr.isEmpty()) {
			return null;
		} else {
			return gson.fromJson(keyStr, ResourceKey.class);
		}
	}

	/**
	 * Uses gsonForRuleSettings so that rule lists inside the settings are rebuilt with their
	 * concrete Rule and RuleCondition classes. Null or "" gives null.
	 */
	public static GroupSettings toGroupSettings(String groupSettingsString) {
		if (groupSettingsString == null || groupSettingsString.isEmpty()) {
			return null;
		} else {
			final GroupSettings grp = gsonForRuleSettings.fromJson(
					groupSettingsString, GroupSettings.class);
			return grp;
		}
	}

	/**
	 * No null guard: an empty list becomes "[]", and Gson writes a null list as the text "null".
	 */
	public static String convertToGsonString(List<RelationResourceId> relations) {

		return gson.toJson(relations);
	}

	/**
	 * Null or "" gives an immutable empty list. Otherwise Gson builds a modifiable ArrayList,
	 * which the loop below filters in place.
	 */
	public static List<RelationResourceId> convertToRelationList(
			String relationships) {
		if (relationships == null || relationships.isEmpty()) {
			return Collections.emptyList();
		} else {
			final Type collectionType = new TypeToken<List<RelationResourceId>>() {
			}.getType();
			final List<RelationResourceId> relations = gson.fromJson(
					relationships, collectionType);

			// Entries with no resource id are dropped through Iterator.remove, which is safe
			// during the walk where list.remove would throw ConcurrentModificationException.
			// Example: three stored entries with the middle id null give a two-element list.
			final Iterator<RelationResourceId> iter = relations.iterator();
			while (iter.hasNext()) {
				final RelationResourceId relId = iter.next();
				if (relId.getResourceId() == null) {
					iter.remove();
				}
			}

			return relations;
		}
	}

	/**
	 * Unlike convertResourceKey(ResourceKey), a null key here gives the text "null" rather than
	 * null.
	 */
	public static String toResourceKeyString(ResourceKey key) {
		return gson.toJson(key);
	}

	/**
	 * No empty-string guard; Gson returns null for a null or empty input and throws
	 * JsonSyntaxException for malformed text.
	 */
	public static ResourceKey toResourceKey(String keyStr) {
		return gson.fromJson(keyStr, ResourceKey.class);
	}

}
