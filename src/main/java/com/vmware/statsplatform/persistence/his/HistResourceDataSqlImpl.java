/*
 * Converts a historical resource between the domain object HisResourceData and a flat,
 * column-per-field form that adds version, period, metric and relation fields to the columns
 * inherited from ResourceDataCommonSqlImpl. The HisResourceData constructor flattens the object:
 * it parses UUIDs, turns dates into epoch milliseconds, writes keys, adapters, tier info and group
 * settings as JSON through the inherited Gson instances, stores enums by name and joins metric ids
 * into a space-separated string. toHisResourceData reverses each of these steps. The static
 * helpers expose the same encodings for single values. Resource identifiers and adapters are
 * sorted before serialization, so the JSON text does not depend on the order the input lists or
 * maps arrived in.
 */
package com.vmware.statsplatform.persistence.his;

import com.google.gson.reflect.TypeToken;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.resource.AdapterInfo;
import com.vmware.statsplatform.persistence.resource.BusinessServiceTierInfo;
import com.vmware.statsplatform.persistence.resource.GroupSettings;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.ResourceDataCommonSqlImpl;
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.resource.ResourceProperty;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class HistResourceDataSqlImpl extends ResourceDataCommonSqlImpl {
   /**
    * Version part of the resource's XDBDocumentID; written back both into the rebuilt id and
    * through setVersionId on the output.
    */
   private String resource_version_id;
   private HisLifetimeDb lifetime;
   /**
    * Epoch milliseconds taken from getStartDate().getTime(); stays null when the source has no
    * start date.
    */
   private Long period_start_time;
   private Long period_end_time;
   private List<ResourceProperty> resourceProperties;
   private List<RelationResourceId> relationResourceIds;
   /**
    * Metric key ids joined by single spaces, for example "3 7 12"; null when there are none.
    */
   private String metric_ids;
   
   
	public HistResourceDataSqlImpl() {

	}

   public String getResource_version_id() {
      return resource_version_id;
   }

   public void setResource_version_id(String resource_version_id) {
      this.resource_version_id = resource_version_id;
   }

   public HisLifetimeDb getLifetime() {
      return lifetime;
   }

   public void setLifetime(HisLifetimeDb lifetime) {
      this.lifetime = lifetime;
   }
   
   public Long getPeriod_start_time() {
      return period_start_time;
   }

   public void setPeriod_start_time(Long period_start_time) {
      this.period_start_time = period_start_time;
   }

   public Long getPeriod_end_time() {
      return period_end_time;
   }

   public void setPeriod_end_time(Long period_end_time) {
      this.period_end_time = period_end_time;
   }

   final public String getMetric_ids() {
      return metric_ids;
   }

   final public void setMetric_ids(String metric_ids) {
      this.metric_ids = metric_ids;
   }

   /**
    * Returns a read-only view, or an empty list when the field is null, so callers never get null
    * here; equals and hashCode still see the raw field, where null and an empty list differ.
    */
   final public List<ResourceProperty> getResourceProperties() {
      if (resourceProperties == null) {
         return Collections.emptyList();
      } else {
         return Collections.unmodifiableList(resourceProperties);
      }
   }

   /**
    * Stores a copy so later changes to the caller's list do not reach this object; the
    * HisResourceData constructor assigns the field directly and does not go through this copy.
    */
   final public void setResourceProperties(List<ResourceProperty> resourceProperties) {
      if (resourceProperties != null) {
         this.resourceProperties = new ArrayList<ResourceProperty>(resourceProperties);
      } else {
         this.resourceProperties = null;
      }
   }
   
   /**
    * Unlike getResourceProperties, this returns the stored list itself, which can be null and is
    * not wrapped read-only.
    */
   final public List<RelationResourceId> getRelationResourceIds() {
	      return relationResourceIds;
	   }

	   final public void setRelationResourceIds(List<RelationResourceId> relationResourceIds) {
		   this.relationResourceIds = relationResourceIds;
	   }

/**
 * Inherited columns are compared by super.equals first; the seven fields below are then compared
 * null-safely, and both lists compare element by element in order.
 */
@Override
public boolean equals(Object obj) {
	if (this == obj)
		return true;
	if (!super.equals(obj))
		return false;
	if (getClass() != obj.getClass())
		return false;
	HistResourceDataSqlImpl other = (HistResourceDataSqlImpl) obj;
	if (resource_version_id == null) {
		if (other.resource_version_id != null)
			return false;
	} else if (!resource_version_id.equals(other.resource_version_id))
		return false;
	if (lifetime == null) {
		if (other.lifetime != null)
			return false;
	} else if (!lifetime.equals(other.lifetime))
		return false;
	if (metric_ids == null) {
		if (other.metric_ids != null)
			return false;
	} else if (!metric_ids.equals(other.metric_ids))
		return false;
	if (period_end_time == null) {
		if (other.period_end_time != null)
			return false;
	} else if (!period_end_time.equals(other.period_end_time))
		return false;
	if (period_start_time == null) {
		if (other.period_start_time != null)
			return false;
	} else if (!period_start_time.equals(other.period_start_time))
		return false;
	if (relationResourceIds == null) {
		if (other.relationResourceIds != null)
			return false;
	} else if (!relationResourceIds.equals(other.relationResourceIds))
		return false;
	if (resourceProperties == null) {
		if (other.resourceProperties != null)
			return false;
	} else if (!resourceProperties.equals(other.resourceProperties))
		return false;
	return true;
}



/**
 * Mixes the same seven fields that equals compares on top of super.hashCode, with null fields
 * adding 0, so equal objects hash alike.
 */
@Override
public int hashCode() {
	final int prime = 31;
	int result = super.hashCode();
	result = prime * result + ((resource_version_id == null) ? 0 : resource_version_id.hashCode());
	result = prime * result + ((lifetime == null) ? 0 : lifetime.hashCode());
	result = prime * result + ((metric_ids == null) ? 0 : metric_ids.hashCode());
	result = prime * result + ((period_end_time == null) ? 0 : period_end_time.hashCode());
	result = prime * result + ((period_start_time == null) ? 0 : period_start_time.hashCode());
	result = prime * result + ((relationResourceIds == null) ? 0 : relationResourceIds.hashCode());
	result = prime * result + ((resourceProperties == null) ? 0 : resourceProperties.hashCode());
	return result;
}



/**
 * Flattens a HisResourceData into columns; each optional part is left null when the source value
 * is null.
 */
public HistResourceDataSqlImpl(HisResourceData in) {
	   XDBDocumentID id = in.getId();
	   if (id != null) {
	      // UUID.fromString throws IllegalArgumentException if the id text is not a valid UUID.
	      if (id.getUUID() != null) {
	         resource_id = UUID.fromString(id.getUUID());
	      }
	      internal_id = id.getInternalId();
	      resource_version_id = id.getVersionId();
	   }
	   creation_time = in.getCreationTime();

	   if (in.getStartDate() != null) {
	      period_start_time = in.getStartDate().getTime();
	   }
	   if (in.getEndDate() != null) {
	      period_end_time = in.getEndDate().getTime();
	   }
	   ResourceKey key = in.getResourceKey();
	   if (key != null) {
	      // Sort the ResourceIdentifier list by name.
	      List<ResourceIdentifier> resourceIds = key.getResourceIds();
	      // Sorting is skipped for zero or one identifier; the list is copied before sorting, but
	      // the sorted copy is then set back on the caller's ResourceKey, so the input key is
	      // changed.
	      if (resourceIds != null && resourceIds.size() > 1) {
	         resourceIds = new ArrayList<ResourceIdentifier>(resourceIds);
	         Collections.sort(resourceIds, new Comparator<ResourceIdentifier>(){
               @Override
               public int compare(ResourceIdentifier o1, ResourceIdentifier o2) {
                  // Identifiers are ordered by name, for example "host" before "vm", so the key
                  // JSON does not depend on input order.
                  return o1.getName().compareTo(o2.getName());
               }

	         });
	         key.setResourceIds(resourceIds);
	      }
	      //Use gson
	      resource_key = gson.toJson(key);

	      // These three key parts are also kept as separate columns next to the full JSON key.
	      adapter_kind = key.getAdapterKind();
	      resource_kind = key.getResourceKind();
	      resource_name = key.getResourceName();
	   }
	   //converts metric key ids to string(separated by space) to store in db
	   metric_ids = convertMetricIds(in.getMetricKeyIds());

	   dt_enabled = in.isDtEnabled();

	   latitude = in.getLatitude();
	   longitude = in.getLongitude();
	   monitoring_interval = in.getMonitoringInterval();
	   //Convert enum
	   if (in.getType() != null) {
	      // Enums are stored by name() and read back with valueOf in toHisResourceData.
	      resource_kind_type = in.getType().name();
	   }
	   if (in.getSubType() != null) {
	      resource_kind_sub_type = in.getSubType().name();
	   }
	   early_warning_alert_enabled = in.isEarlyWarningAlertEnabled();

	   // Unlike type and subtype, the flag is read without a null check, so the source must carry
	   // a flag.
	   resource_flag = in.getFlag().name();

	   // Only the map values are serialized; the map keys are rebuilt from each adapter's
	   // getAdapterId() when read back. An empty map leaves the column unset.
	   Map<XDBDocumentID, AdapterInfo> adapters = in.getAdaptersFromDB();
	   if (adapters != null && !adapters.isEmpty()) {
	      List<AdapterInfo> adapterList = new ArrayList<AdapterInfo>(adapters.values());
	      //Sort the adapters by adapter UUID so the serialized form is stable.
	      Collections.sort(adapterList, new Comparator<AdapterInfo>() {
            @Override
            public int compare(AdapterInfo o1, AdapterInfo o2) {
               // Adapters are ordered by the UUID string of their adapter id.
               return o1.getAdapterId().getUUID().compareTo(o2.getAdapterId().getUUID());
            }
	      });
	      //Serialize it to string format
	      this.adapters = gson.toJson(adapterList);
	   }

	   BusinessServiceTierInfo bsInfo = in.getBusinessServiceTierInfo();
	   if (bsInfo != null) {
	      business_tier_info = gson.toJson(bsInfo);
	   }

	   GroupSettings gSettings = in.getGroupSettings();
	   if (gSettings != null) {
	      // Group settings use the separate gsonForRuleSettings instance, and toGroupSettings and
	      // toHisResourceData decode them with that same instance.
	      group_settings = gsonForRuleSettings.toJson(gSettings);
	   }
	   // The local id variable is reused here to hold the credential document id.
	   id = in.getCredentialId();
	   if (id != null) {
	      credential_id = UUID.fromString(id.getUUID());
	   }

	   information = in.getInformation();
	   last_maintenance_date = in.getLastMaintenanceDate();
	   maintenance_expire_date = in.getMaintenanceExpirationDate();
	   ciq_last_compute_time = in.getLastCapacityComputationTime();
	   ciq_bg_last_compute_time = in.getLastBackgroundCapacityComputationTime();
	   ciq_pre_last_compute_time = in.getLastCapacityPreComputationTrueTime();
	   migration_source = in.getMigrationSource();

	   // The source list is assigned as given, not copied as in setResourceProperties.
	   resourceProperties = in.getResourceProperties();
	}
	
	/**
	 * 
	 * Convert the string containing the list of adapters to a list 
	 * @param adapters
	 * @return
	 */
	public static List<AdapterInfo> toAdapterList(String adapters) {
	   // Null or empty input yields an immutable empty list rather than null.
	   List<AdapterInfo> adaptersList = Collections.emptyList();
	   if (adapters != null && !adapters.isEmpty()) {
	      // The TypeToken carries the generic element type, which Gson needs to build AdapterInfo
	      // elements instead of generic maps.
	      Type adapterType = new TypeToken<List<AdapterInfo>>(){}.getType();
	      adaptersList = gson.fromJson(adapters, adapterType);
	   }

	   return adaptersList;
	}

	/**
	 * 
	 * Convert the list of adapters to a string representation of the list
	 * @param adapterList the list of AdapterInfo to convert
	 */
	public static String toAdapterString(List<AdapterInfo> adapterList) {
	   // Null and an empty list both encode to null, and toAdapterList turns null back into an
	   // empty list.
	   if (adapterList == null || adapterList.isEmpty()) {
	      return null;
	   } else {
	      return gson.toJson(adapterList);
	   }
	}

	/**
	 * Convert the ResourceKey into a String 
	 * @param key
	 * @return
	 */
	public static String toResourceKeyString(ResourceKey key) {
	   return gson.toJson(key);
	}

	/**
	 * Convert the String representation of the ResourceKey into a ResourceKey object 
	 * @param keyStr
	 * @return
	 */
	public static ResourceKey toResourceKey(String keyStr) {
	   return gson.fromJson(keyStr, ResourceKey.class);
	}



	/**
	 * Returns null for a null or empty string, otherwise decodes with gsonForRuleSettings as the
	 * constructor encoded it.
	 */
	public static GroupSettings toGroupSettings(String groupSettingsString) {
	   GroupSettings grp = null;
	   if (groupSettingsString != null && !groupSettingsString.isEmpty()) {
	      grp = gsonForRuleSettings.fromJson(groupSettingsString, GroupSettings.class);
	   }

	   return grp;
	}
	
	/**
	 * Get a UUID from a DB document id.
	 *
	 * @param docId The document ID.
	 * @return The UUID or null.
	 */
	public static UUID convertResourceKey(XDBDocumentID docId) {
	   // Returns null when the id is null or its UUID text is null or empty; malformed UUID text
	   // makes UUID.fromString throw.
	   UUID uuid = null;
	   if (docId != null) {
	      String uuidString = docId.getUUID();
	      if (uuidString != null && !uuidString.isEmpty()) {
	         uuid = UUID.fromString(uuidString);
	      }
	   }
	   return uuid;
	}

	/**
	 * Create a DB document ID from a UUID.
	 *
	 * @param uuid The UUID.
	 * @return The document ID.
	 */
	public static XDBDocumentID convertResourceKey(UUID uuid) {
	   // Builds an id typed HISTORICAL_RESOURCE that carries only the UUID; no internal id or
	   // version is set.
	   XDBDocumentID id = null;
	   if (uuid != null) {
	      id = new XDBDocumentID();
	      id.setType(ObjectType.HISTORICAL_RESOURCE);
	      id.setUUID(uuid.toString());
	   }
	   return id;
	}

	
	/**
	 * Convert this object to a HisResourceData object.
	 * Object contains all the fields from the base object. 
	 * @return
	 */
	public HisResourceData toHisResourceData() {
	   // Rebuilds the domain object by reversing each conversion done in the HisResourceData
	   // constructor.
	   HisResourceData out = new HisResourceData();

	   // The document id, including internal id and version, is only rebuilt when resource_id is
	   // set; the version is still passed through setVersionId further down.
	   if (resource_id != null) {
	      XDBDocumentID id = new XDBDocumentID();
	      id.setUUID(resource_id.toString());
	      id.setInternalId(internal_id);

	      id.setType(ObjectType.HISTORICAL_RESOURCE);
	      id.setVersionId(resource_version_id);
	      out.setId(id);
	   }
	   if (creation_time != null) {
	      out.setCreationTime(creation_time);
	   }
	   if (period_start_time != null) {
	      out.setStartDate(new Date(period_start_time));
	   }
	   if (period_end_time != null) {
	      out.setEndDate(new Date(period_end_time));
	   }
	   if (resource_key != null) {
	      ResourceKey key = gson.fromJson(resource_key, ResourceKey.class);
	      out.setResourceKey(key);
	   }
	   out.setMetricKeyIds(convertMetricIds(this.metric_ids));
	   out.setDtEnabled(dt_enabled);
	   out.setLatitude(latitude);
	   out.setLongitude(longitude);
	   out.setMonitoringInterval(monitoring_interval);
	   if(resource_flag != null) {
		   // valueOf throws IllegalArgumentException if the stored name matches no constant of the
		   // enum.
		   out.setFlag(CommonConstants.ResourceFlagEnum.valueOf(resource_flag));
	   }
	   if (resource_kind_type != null && !resource_kind_type.isEmpty()) {
	      out.setType(CommonConstants.ResourceKindType.valueOf(resource_kind_type));
	   }
	   if (resource_kind_sub_type != null && !resource_kind_sub_type.isEmpty()) {
	      out.setSubType(CommonConstants.ResourceKindSubtype.valueOf(resource_kind_sub_type));
	   }
	   out.setEarlyWarningAlertEnabled(early_warning_alert_enabled);
	   if (adapters != null && !adapters.isEmpty()) {
	      Type adapterType = new TypeToken<List<AdapterInfo>>(){}.getType();
	      List<AdapterInfo> adaptersList = gson.fromJson(adapters, adapterType);
	      // Adapters are keyed by their adapter id; if two entries share an id, the later one in
	      // the JSON list wins.
	      Map<XDBDocumentID, AdapterInfo> adaptersMap = new HashMap<XDBDocumentID, AdapterInfo>();
	      for(AdapterInfo adapter: adaptersList) {
	         adaptersMap.put(adapter.getAdapterId(), adapter);
	      }
	      out.setAdaptersInDB(adaptersMap);
	   }

	   if (business_tier_info != null && !business_tier_info.isEmpty()) {
	      BusinessServiceTierInfo info = gson.fromJson(business_tier_info, BusinessServiceTierInfo.class);
	      out.setBusinessServiceTierInfo(info);
	   }

	   if (group_settings != null && !group_settings.isEmpty()) {
	      GroupSettings grp = gsonForRuleSettings.fromJson(group_settings, GroupSettings.class);
	      out.setGroupSettings(grp);
	   }

	   if (credential_id != null) {
	      XDBDocumentID id = new XDBDocumentID();
	      // The credential id is rebuilt with type CREDENTIAL, whatever type the original id had.
	      id.setType(ObjectType.CREDENTIAL);
	      id.setUUID(credential_id.toString());
	      out.setCredentialId(id);
	   }

	   out.setInformation(information);
	   out.setLastMaintenanceDate(last_maintenance_date);
	   out.setMaintenanceExpirationDate(maintenance_expire_date);
	   out.setLastCapacityComputationTime(ciq_last_compute_time);
	   out.setLastBackgroundCapacityComputationTime(ciq_bg_last_compute_time);
	   out.setLastCapacityPreComputationTrueTime(ciq_pre_last_compute_time);
	   out.setMigrationSource(migration_source);
	   
	   // Lifetime, relation ids and properties are handed over as the same object references, not
	   // copies.
	   if (this.lifetime != null)
		   out.setLifetime(this.lifetime);
	   
	   if(this.relationResourceIds != null)
		   out.setRelationResourceIds(this.relationResourceIds);

	   if (resourceProperties != null) {
		      out.setResourceProperties(resourceProperties);
	   }
	   out.setVersionId(resource_version_id);
	   return out;
	}
	
	 /**
	     * converts Metric Key ids to String representation to store in db.
	     * The format of the string is <id> [ <id> <id> ...]
	     * @param metricIds the metric key ids to convert
	     * @return string representation of the metric list with each metric separated by space, or null if parameter collection is null or empty
	     */
	    public static String convertMetricIds(Collection<Integer> metricIds) {
	        // Example: [3, 7, 12] gives "3 7 12". The order follows the collection's iteration
	        // order, so a Set yields its own order. Null or empty input gives null.
	        if(metricIds == null || metricIds.isEmpty()) {
	            return null;
	        } else {
	            StringBuilder builder = new StringBuilder();
	            boolean isFirstId = true;
	            for(Integer id : metricIds) {
	                if(!isFirstId) {
	                    builder.append(" ");
	                }
	                builder.append(id);
	                isFirstId = false;
	            }
	            return builder.toString();
	        }
	    }

	    /**
	     * Converts a data string for metric key IDs into a Set of metric key IDs.
	     * @param metricIds the metric IDs separated by whitespace
	     * @return a Set of metric key IDs, null if the parameter is null, or an empty set if it is blank
	     */
	    public static Set<Integer> convertMetricIds(String metricIds) {
	    	// Example: "3 7 12" gives {3, 7, 12}, and repeated ids collapse into one. Null stays
	    	// null and a blank string gives an immutable empty set, so an empty collection encoded
	    	// by the method above comes back as null, not as an empty set.
	    	if(metricIds == null) {
	    		return null;
	    	} else if(metricIds.trim().isEmpty()){
	    		return Collections.emptySet();
	    	}
	    	Set<Integer> metricIdSet = new HashSet<Integer>();
	        // Splitting on runs of whitespace accepts any spacing between ids, but leading
	        // whitespace produces an empty first token that parseInt rejects with
	        // NumberFormatException, as does any non-numeric token.
	        for(String metricId : metricIds.split("\\s+")) {
	            metricIdSet.add(Integer.parseInt(metricId));
	        }
	        return metricIdSet;
	    }
	

}
