/*
 * Declares the service contract for adapter kind metadata. It covers persisting and fetching
 * adapter kinds and their credential kinds, applying and removing describes, and recording
 * discovered resource kinds. It also covers editing resource kinds and their defaults, registering
 * custom group formulas, returning localized names, and bulk migration. Callers identify adapter
 * kinds by string keys or ResourceKindKey values and get back the AdapterKind model. Two nested
 * Serializable classes carry results: MetadataDiscoveryResult for discovery and
 * IdentifierEnumLocalizedValues for localized identifier enum values.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.describe.MultiLanguageDescriptionsDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceKindDescribe;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.AdapterKindDescribeListener;
import com.vmware.statsplatform.persistence.impl.ResourceKindSearchResult;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.ContentDescribeData;
import com.vmware.statsplatform.persistence.metadata.CredentialKind;
import com.vmware.statsplatform.persistence.metadata.PowerState;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.statsplatform.persistence.utility.resourcekind.search.ResourceKindsSearchQueryParam;
import com.vmware.vcops.platform.api.model.common.param.ResourceKindDefaultsParam;
import com.vmware.vcops.platform.api.model.common.param.conditions.ICondition;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.geode.cache.Cache;

public interface IAdapterKindDescribeDataService {

	void initGemfireCache(Cache gemfireCache);

	/**
	 * Inserts a new adapter kind or updates an existing one.
	 *
	 * @param adapterKind
	 */
    XDBDocumentID insertOrUpdate(AdapterKind adapterKind);
	/**
	 * Returns an XDBDocumentID, as insertOrUpdate does, and get takes that same type back to an
	 * AdapterKind.
	 */
	XDBDocumentID delete(AdapterKind adapterKind);
	Collection<AdapterKind> getAdapterKinds(Collection<String> adapterKindKeys);
    AdapterKind fetch(String adapterKindKey);
    /**
     * The WillNotModify overloads take a single key, a key collection or no key, mirroring fetch,
     * fetchByKeys and fetchAll.
     */
    AdapterKind fetchWillNotModify(String adapterKindKey);
    List<AdapterKind> fetchWillNotModify(Collection<String> adapterKindKeys);
    List<AdapterKind> fetchAllWillNotModify();
	List<AdapterKind> fetchByKeys(Collection<String> adapterKindKeys);
    /**
     * The lock flag is chosen per call; final on an interface method parameter does not bind
     * implementations.
     */
    AdapterKind fetchAndLock(final String adapterKindKey, boolean lock);
    CredentialKind getCredentialKind(String adapterKindKey, String credentialKindKey);
    /**
     * Each input entry pairs an adapter kind key with the credential kind keys asked for under it.
     */
    Map<String, List<CredentialKind>> getCredentialKinds(Map<String, Collection<String>> adapterKindCredentialKeys);

	AdapterKind get(XDBDocumentID documentId);
	List<AdapterKind> fetchAll();

	Map<String, String> getAdapterKindNames(String adapterKind, String locale);
	Map<String, String> getAdapterKindNames(String adapterKind, ICondition<String> localeFilter);

	ResourceKindNames getResourceKindNames(String adapterKind, String resourceKind, String locale);
	ResourceKindNames getResourceKindNames(String adapterKind, String resourceKind, ICondition<String> localeFilter);
	IdentifierEnumLocalizedValues getIdentifierEnumLocalizedValues(String adapterKind, String resourceKind, ICondition<String> localeFilter);

	// describe
	AdapterKind processDescribe(AdapterKind adapterKind, boolean forceDescribe, boolean forceUpdateContent, Set<String> forceUpdateLocalizedNames, ContentDescribeData contentDescribeData) throws Exception;

    /**
     * Delete a Management Pack.
     * @param mpId
     */
	AdapterKind processDescribeRemoval(String mpId);

	// discovery.
	static class MetadataDiscoveryResult implements Serializable {
		/**
		 * Changing this serialVersionUID makes instances serialized under the old value fail to
		 * deserialize.
		 */
		private static final long serialVersionUID = -6361456331122935972L;

		/**
		 * The fields are public and final, but the constructor stores the given set and maps
		 * themselves, so holders of those references can still change their contents.
		 */
		public final AdapterKind adapterKind;
		public final Set<String> addedResourceKindKeys;
		public final Map<String, Set<MetricKey>> addedResKindProperties;

		public MetadataDiscoveryResult(AdapterKind adapterKind, Set<String> addedResourceKindKeys, Map<String, Set<MetricKey>> addedResKindProperties) {
			this.adapterKind = adapterKind;
			this.addedResourceKindKeys = addedResourceKindKeys;
			this.addedResKindProperties = addedResKindProperties;
		}
	}

	/**
	 * Returns a MetadataDiscoveryResult that bundles the adapter kind with the added resource kind
	 * keys and the added properties per resource kind.
	 */
	MetadataDiscoveryResult processDiscoveryMetadata(String adapterKindKey, Collection<ResourceKindDescribe> resourceKindDescribes, Collection<MultiLanguageDescriptionsDescribe> languageDescribes, final Map<String, Map<MetricKey, Boolean>> propertiesValidityFlagsMap);
	Set<String> addNewResourceKinds(AdapterKind adapterKind, List<ResourceKind> resourceKinds);
	ResourceKindAttribute queryResourceAttributeForMetricKey(String adapterKindKey, String resourceKind, MetricKey metricKey);

	// resourcekinds.
	ResourceKind getResourceKind(ResourceKindKey resourceKindSubKindKey);
	Map<String, Set<ResourceKind>> getResourceKinds(final Map<String, Set<String>> adapterKindResourceKeys);
	Map<String, CommonConstants.AdapterKindType> getAdapterKindTypes(Set<String> adapterKindKeys);

    /**
     * Holds localized enum values four map levels deep and resolves the inner two levels for one
     * adapter kind and resource kind.
     */
    static class IdentifierEnumLocalizedValues implements Serializable {
        private static final long serialVersionUID = 8407313168739788049L;

        // Map (adapterKind ->
        //         Map (resourceKind ->
        //                Map (identifier -> Map (value -> name))))

        public Map<String, Map<String, Map<String, Map<String, String>>>> enumLocalizedValues;

        /**
         * Keeps the given map itself in a public mutable field, so later changes by either side
         * show through.
         */
        public IdentifierEnumLocalizedValues(Map<String, Map<String, Map<String, Map<String, String>>>> enumLocalizedValues) {
            this.enumLocalizedValues = enumLocalizedValues;
        }

        /**
         * Returns null when the adapter kind is absent, and otherwise the inner lookup for the
         * resource kind, which is also null when absent. Example: if adapter kind "A" maps only
         * "R1", both ("A", "R2") and ("B", "R1") give null. A null enumLocalizedValues field makes
         * this throw NullPointerException.
         */
        public Map<String, Map<String, String>> getRkiEnumValues(String adapterKind, String resourceKind) {
            Map<String, Map<String, Map<String, String>>> rkEnumValues = enumLocalizedValues.get(adapterKind);
            if (rkEnumValues == null) {
                return null;
            }
            return rkEnumValues.get(resourceKind);
        }

    }

	ResourceKindTypeSubtypes getResourceKindTypeSubtypes(Set<String> adapterKindKeys);

	Set<String> createResourceKind(String adapterKind, ResourceKind resKind, String localeName);
	void updateResourceKind(String adapterKind, ResourceKind resKind, String localeName);
	void updateResourceKindDefaults(Map<ResourceKindKey, ResourceKindDefaultsParam.ResourceKindDefault> adapterResourceKinds);
	void updateResourceKindShowTags(Map<ResourceKindKey, Boolean> showTagsByResourceKind);
	void deleteResourceKind(String adapterKindKey, String resourceKind);
	ResourceKindSearchResult searchResourceKinds(ResourceKindsSearchQueryParam resourceKindSearchQueryParam);

    /**
     * Save the value of all formula strings for a particular custom group metric.
     * @param formulas
     */
	Map<ResourceKindKey, Set<MetricKey>> registerFormulas(String adapterKind, Map<ResourceKindKey, Map<MetricKey, String>> formulas);
	/**
	 * Counterpart of registerFormulas that takes metric keys per resource kind instead of formula
	 * text.
	 */
	Map<ResourceKindKey, Set<MetricKey>> unregisterFormulas(String adapterKind, Map<ResourceKindKey, Set<MetricKey>> resKindGroupMetricKeys);
	Map<String, ComputedMetricExpressions> getCustomGroupMetrics(Set<String> adapterKindKeys);

	PowerState getResourceKindPowerState(ResourceKindKey targetResKindKey);

	// i18n for solution details
	Map<String, Map<String, String>> getResourceKindNames(AdapterKind adapterKind);
	Map<String, Map<String, String>> getAlertDefinitionNames(AdapterKind adapterKind);
	Map<String, Map<String, String>> getSymptomDefinitionNames(AdapterKind adapterKind);

	void registerListener(AdapterKindDescribeListener adapterKindDescribeListener);

	// for migration
	List<AdapterKind> fetchAllForMigration();
	void insertAllForMigration(final List<AdapterKind> allAdapterKinds);
	void insertOrUpdateForMigration(final List<AdapterKind> allAdapterKinds);
}
