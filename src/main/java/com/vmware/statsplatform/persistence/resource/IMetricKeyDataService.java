package com.vmware.statsplatform.persistence.resource;

import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.MetricKeyAndId;
import com.vmware.statsplatform.persistence.impl.IntegerToMetricKeyMapping;
import com.vmware.vcops.platform.common.AttributeKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Offers api for access to metric keys. Metrics keys are made up of data from
 * {@link com.integrien.alive.common.adapter3.config.IdentifierSpecConfig} and
 * {@link com.integrien.alive.common.adapter3.config.AttributeSpecConfig}
 * objects. This api manages the facets of metric key storage such as attribute
 * keys and metric key to id mappings.
 *
 * The id mappings are used heavily throughout the platform as well as in the
 * API. For this purpose getOrCreateMetricKeyIds will return a map of all input
 * metric keys to a metric Id which can be used to reference the metric going
 * forward. Mappings remain valid as long as the system exists.
 */
public interface IMetricKeyDataService {

    /**
     * Removes the mappings for the provided ids
     *
     * NOTE! THIS SHOULD ONLY BE CALLED WHEN MAKING CONFIG CHANGES WITHIN A
     * STACKWALK
     *
     * @param metricIds the IDs to remove the mapping for
     */
    void removeMetricsFromDB(Collection<Integer> metricIds);

    /**
     * Retrieves all the metric mappings for use in PDR packaging operations
     *
     * @return all mappings currently in the LDM
     */
    List<IntegerToMetricKeyMapping> getAllMetricsFromDBForMigration();

    /**
     * Stores the mappings in the LDM
     *
     * @param mappings
     */
    void storeAllMetricsInDBForMigration(List<IntegerToMetricKeyMapping> mappings);

    /**
     * Gets the id corresponding to a new MetricKey
     *
     * NOTE: This method synchronizes all calls when it must create a new id, so
     * concurrency will be impacted when creating large numbers of new keys.
     *
     * @param metricKey metric to create id for
     * @return id corresponding to the key
     */
    Integer createMetricKey(MetricKey metricKey);

    /**
     * Gets the ids matching a new set of metric keys.
     *
     * NOTE: This method synchronizes all calls when it must create a new id, so
     * concurrency will be impacted when creating large numbers of new keys.
     *
     * @param metricKeys metrics to create ids for
     * @return map of input metrics keys to ids
     */
    MetricKeysCreationResult createMetricKeys(ArrayList<MetricKey> metricKeys);

    /**
     * Gets the ids for the given metric keys, creating ids for keys that have
     * none yet.
     *
     * @param metricKeys metrics to find or create ids for
     * @return map of input metrics keys to ids
     */
    Map<MetricKey, Integer> getOrCreateMetricKeyIds(Set<MetricKey> metricKeys);

    /**
     * Only returns existing keys.
     *
     *
     * @param metricKey metric to find id for
     * @return id of the metric key
     */
    Integer getMetricIdByKey(MetricKey metricKey);

    /**
     * Only returns keys that exist in store.
     *
     *
     * @param metricId metric to find id for
     * @return metricKey if there is a mapping.
     */
    MetricKey getMetricKeyById(Integer metricId);

    /**
     * Gets the ids matching a set of metric keys if they already exist.
     *
     * NOTE: This method synchronizes all calls so concurrency will be impacted
     * for large metric sets.
     *
     * @param metricKeys metrics to create ids for
     * @return map of input metrics keys to ids
     */
    Map<MetricKey, Integer> getMetricKeyToIdMap(Collection<MetricKey> metricKeys);

    /**
     * Gets map of ids to metric keys for keys provided.
     *
     * @param metricIDs
     * @return
     */
    Map<Integer, MetricKey> getMetricIdToKeyMap(Collection<Integer> metricIDs);

    /**
     * List all the instance metrics for an resource. matching names in list
     *
     * @param resourceId
     * @param names
     * @return
     */
    List<String> listInstanceMetricKeysFor(UUID resourceId, List<String> names);

    /**
     * Gets the instance keys associated with the given sets of resourceKind and attribute keys.
     *
     * @param attributeKeys
     * @return
     */
    @Deprecated
    Map<AttributeKey, Set<MetricKey>> getInstanceMetricsFromAttributes(Set<AttributeKey> attributeKeys);

    /**
     *
     * Gets the instance keys associated with provided attribute.
     *
     * @param attributeKey - Target Attribute Key
     * @return - Instance metrics related to the attribute
     */
    @Deprecated
    Set<MetricKey> getInstanceMetricsFromAttribute(AttributeKey attributeKey);

    /**
     * Gets the attributeKey to instance ids associated with provided attribute.
     *
     * @param attributeKeys - Target Attribute Keys
     * @return - Instance Id metrics related to the attribute
     */
    public Map<String, Set<Integer>> getAttributeKeyToMetricIdMap(final Set<String> attributeKeys);

    /**
     *
     * Gets the instance key IDs associated with the given sets of resourceKind
     * and attribute keys.
     *
     * @param attributeKeys
     * @return
     */
    Map<AttributeKey, Set<MetricKeyAndId>> getInstanceMetricIdsFromAttributes(Collection<AttributeKey> attributeKeys);

    /**
     * Gets the metric key IDs associated with the given sets of resourceKind
     * and attribute keys or metric keys.
     *
     * @param attributeKeys
     * @param metricKeys
     * @param instanceOnly
     * @return
     */
    Map<Integer, MetricKey> getMetricIdKeys(Set<AttributeKey> attributeKeys,
            Set<MetricKey> metricKeys, boolean instanceOnly);

    /**
     * Removes metric keys that are no longer being used.
     */
    void removeUnusedMetricKeys();
}
