/*
 * Finds the derived attributes declared in a resource kind's describe metadata, makes sure each
 * has a kind-level metric id, and records which metric keys its expression references.
 * findDerivedAttributes walks the describe tree once per resource kind and caches the result in
 * mapRkkToDerivedAttribute; the same walk fills mapIdToDerivedAttribute, keyed by metric id. The
 * id-based methods separateDerivedAttributes, expandDerivedAttributes and
 * availableDerivedAttributes read only that second map. They therefore recognise a derived
 * attribute only after one of the retrieve methods has loaded its resource kind. No code in this
 * class removes entries from either map.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.computedmetric.CMEntry;
import com.integrien.alive.common.computedmetric.CMException;
import com.integrien.alive.common.computedmetric.CMParser;
import com.integrien.alive.common.computedmetric.CMToken;
import com.integrien.alive.common.util.CommonConstants;
import com.integrien.alive.common.util.CommonUtils;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.IDerivedAttributeDataService;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * DerivedAttribute terminology:
 * 
 * <b>Derived Attribute</b> is an attribute of a resource kind whose value is
 * computed from an expression over other metrics of the same resource.
 * 
 * <b>Derived Attribute Info</b> describes a derived data point: the metric key,
 * the metric id, if it is string, and all the metric keys it references.
 **/
public class DerivedAttributeDataService implements IDerivedAttributeDataService {
    private final static Logger logger = LoggerFactory.getLogger(DerivedAttributeDataService.class);

    /**
     * Set by the constructor or setter, or fetched from SpringService on first use by
     * getMetricKeyDataService; go through that getter, since the field may still be null.
     */
    private IMetricKeyDataService metricKeyDataService;

    /**
     * Same lazy pattern as the metric key service, resolved by getDescribeDataService.
     */
    private IAdapterKindDescribeDataService adapterDescribeDataService;

    /**
     * Derived attribute key/reference relationship.
     * 
     * <b>Derived Attribute Info</b> describes a derived data point: the metric
     * key, the metric id, if it is string, and all the metric keys it
     * references.
     * 
     * It is a holding place for all the information we need about a derived
     * data point.
     */
    class DerivedAttributeInfo {

        private MetricKey metricKey;
        private Integer metricId;
        private Boolean isString;
        /**
         * Starts empty and only grows through addReferencedMetricKeys; duplicates are kept, so a
         * key referenced twice in an expression appears twice.
         */
        private List<MetricKey> referencedMetricKeys = new ArrayList<>();

        public DerivedAttributeInfo(MetricKey metricKey, Integer metricId, Boolean isString) {
            this.metricKey = metricKey;
            this.metricId = metricId;
            this.isString = isString;
        }

        public MetricKey getMetricKey() {
            return metricKey;
        }

        public Integer getMetricId() {
            return metricId;
        }

        public Boolean isString() {
            return isString;
        }

        public List<MetricKey> getReferencedMetricKeys() {
            return referencedMetricKeys;
        }

        /**
         * Null or empty lists are ignored; otherwise the keys are appended after any already held.
         */
        public void addReferencedMetricKeys(List<MetricKey> keys) {
            if(!CollectionUtils.isEmpty(keys)) {
                referencedMetricKeys.addAll(keys);
            }
        }

        @Override
        public String toString() {
            return "DerivedAttributeInfo [metricKey=" + metricKey + ", metricId=" + metricId + ", isString=" + isString + ", referencedMetricKeys="
                    + referencedMetricKeys + "]";
        }
    }

    /**
     * Per-kind cache filled lazily by findDerivedAttributes; an empty list is stored for a kind
     * with no describe entry or whose lookup failed, so that kind is not looked up again.
     */
    private Map<ResourceKindKey, List<DerivedAttributeInfo>> mapRkkToDerivedAttribute = new HashMap<>();
    /**
     * Index from kind-level metric id to its info, filled as a side effect of
     * processDescribeForDerivedAttributes and consulted by the id-based methods.
     */
    private Map<Integer, DerivedAttributeInfo> mapIdToDerivedAttribute = new HashMap<>();

    /**
     * Leaves both services null; they are then fetched lazily from SpringService or set later
     * through the setters.
     */
    public DerivedAttributeDataService() {
    }

    public DerivedAttributeDataService(IMetricKeyDataService metricKeyDataService,
                                       IAdapterKindDescribeDataService adapterDescribeDataService) {
        this.metricKeyDataService = metricKeyDataService;
        this.adapterDescribeDataService = adapterDescribeDataService;

    }

    /**
     * Returns the kind-level metric id of every derived attribute for the kind; the empty set
     * passed down means nothing is filtered out. Loading the kind here also registers its ids for
     * the id-based methods.
     */
    @Override
    public Set<Integer> retrieveDerivedAttributes(String adapterKind, String resourceKind) {
        logger.debug("retrieveDerivedAttributes({}, {})", adapterKind, resourceKind);

        ResourceKindKey resourceKindKey = new ResourceKindKey(adapterKind, resourceKind);
        List<DerivedAttributeInfo> daList = findDerivedAttributes(resourceKindKey, Collections.<Integer>emptySet());

        Set<Integer> result = new HashSet<>();
        for (DerivedAttributeInfo entry : daList) {
            result.add(entry.getMetricId());
        }

        logger.debug("result {}", result);
        return result;
    }

    /**
     * Lists the derived attributes of the resource's kind whose ids are not in resourceMetricIds,
     * each mapped to whether it is a string. Null ids are treated as empty, so then every derived
     * attribute is returned. The TreeMap orders entries by MetricKey's natural ordering.
     */
    @Override
    public Map<MetricKey, Boolean> retrieveMissingDerivedAttributes(ResourceKey resourceKey, Set<Integer> resourceMetricIds) {
        logger.debug("retrieveMissingDerivedAttribute({})", resourceKey);

        ResourceKindKey resourceKindKey = new ResourceKindKey(resourceKey.getAdapterKind(), resourceKey.getResourceKind());
        if (resourceMetricIds == null) {
            resourceMetricIds = Collections.emptySet();
        }
        List<DerivedAttributeInfo> daList = findDerivedAttributes(resourceKindKey, resourceMetricIds);

        Map<MetricKey, Boolean> result = new TreeMap<>();
        for (DerivedAttributeInfo entry : daList) {
            result.put(entry.getMetricKey(), entry.isString());
        }

        logger.debug("result {}", result);
        return result;
    }

    /**
     * Splits ids by whether their attribute-key part, taken with CommonUtils.getAttributeKeyId, is
     * a registered derived attribute, keeping input order on each side. For example, if only y's
     * key is registered, [x, y] gives ([x], [y]). A null input instead returns null as the first
     * element and, as the second, every registered kind-level derived id from
     * availableDerivedAttributes.
     */
    @Override
    public Pair<long[], long[]> separateDerivedAttributes(long[] metricIds) {
        if (logger.isDebugEnabled()) {
            logger.debug("separateDerivedAttributes: {}", Arrays.toString(metricIds));
        }

        List<Long> nonDerivedAttributeIds = null;
        List<Long> derivedAttributeIds = Collections.emptyList();
        long[] nonDerivedAttributeIdResult = null;
        long[] derivedAttributeIdResult = null;
        if (metricIds != null) {
            nonDerivedAttributeIds = new ArrayList<>(metricIds.length);
            derivedAttributeIds = new ArrayList<>(metricIds.length);
            for (long id : metricIds) {
                if (mapIdToDerivedAttribute.containsKey(CommonUtils.getAttributeKeyId(id))) {
                    derivedAttributeIds.add(id);
                } else {

                    nonDerivedAttributeIds.add(id);
                }
            }

            nonDerivedAttributeIdResult = new long[nonDerivedAttributeIds.size()];
            derivedAttributeIdResult = new long[derivedAttributeIds.size()];
            int i = 0;
            if (nonDerivedAttributeIds != null) {
                for (Long id : nonDerivedAttributeIds) {
                    nonDerivedAttributeIdResult[i++] = id;
                }
            }
            i = 0;
            for (Long id : derivedAttributeIds) {
                derivedAttributeIdResult[i++] = id;
            }
        } else {
            derivedAttributeIdResult = availableDerivedAttributes();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("regular metric ids: {}", Arrays.toString(nonDerivedAttributeIdResult));
            logger.debug("derived attribute ids: {}", Arrays.toString(derivedAttributeIdResult));
        }

        return new Pair<>(nonDerivedAttributeIdResult, derivedAttributeIdResult);
    }

    /**
     * Replaces each derived id with ids for the metrics its expression references, keeping other
     * ids as they are and in order; null input returns null. Each replacement pairs the resource
     * part of the requested id with a referenced key's id from the metric key service, so [a, d]
     * where d references two keys gives [a, r1, r2].
     */
    @Override
    public long[] expandDerivedAttributes(long[] metricIds) {
        if (logger.isDebugEnabled()) {
            logger.debug("expandDerivedAttributes: {}", Arrays.toString(metricIds));
        }

        long[] rc = null;
        if (metricIds != null) {
            List<Long> result = new ArrayList<>(metricIds.length);
            for (long id : metricIds) {
                DerivedAttributeInfo info = mapIdToDerivedAttribute.get(CommonUtils.getAttributeKeyId(id));
                if (info == null) {
                    result.add(id);
                } else {
                    // A derived attribute with no referenced keys contributes nothing, so its id
                    // drops out of the result instead of being kept.
                    if (!CollectionUtils.isEmpty(info.getReferencedMetricKeys())) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Expand derived attribute '{}' {} (from {}) into {}", info.getMetricKey(), info.getMetricId(), id, info
                                    .getReferencedMetricKeys());
                        }
                        Map<MetricKey, Integer> refIds = getMetricKeyDataService().getMetricKeyToIdMap(info.getReferencedMetricKeys());
                        // Only the ids present in the returned map are used, in that map's
                        // iteration order.
                        for (Integer refId : refIds.values()) {
                            result.add(CommonUtils.convertToMetricId(CommonUtils.getResourceId(id), refId));
                        }
                    }
                }
            }

            rc = new long[result.size()];
            int i = 0;
            for (Long id : result) {
                rc[i++] = id;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("result: {}", Arrays.toString(rc));
        }

        return rc;
    }

    /**
     * Returns the registered kind-level ids, not resource-specific ones, in HashMap iteration
     * order, which is unspecified. It covers only kinds loaded so far.
     */
    @Override
    public long[] availableDerivedAttributes() {
        long[] rc = new long[mapIdToDerivedAttribute.size()];
        int i = 0;
        for (Integer id : mapIdToDerivedAttribute.keySet()) {
            rc[i++] = id;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("result: {}", Arrays.toString(rc));
        }

        return rc;
    }

    /**
     * The parser signals failure by returning null. That case is logged and thrown as a
     * CMException carrying the parser's error text, so callers never receive null.
     */
    @Override
    public CMToken.CMTokenArray parseExpression(String expression) throws CMException {
        CMParser parser = new CMParser();
        CMToken.CMTokenArray tokens = parser.parse(expression);
        if (tokens == null) {
            String message = "Failed to parse expression '" + expression + "' for computed metric, error: " + parser.getErrMsg();
            logger.error(message);
            throw new CMException(message);
        }
        return tokens;
    }

    /**
     * Collects a MetricKey for each entry token that refers to the same resource: an attribute
     * reference is converted from its key text, while a metric reference is used as is. An entry
     * pointing at another resource or resource kind fails the whole expression with CMException;
     * other tokens are skipped.
     */
    @Override
    public List<MetricKey> calculateReferencedAttributeKeys(CMToken.CMTokenArray tokens) throws CMException {

        List<MetricKey> referencedAttributes = new ArrayList<>();

        for (CMToken cmToken : tokens) {
            if (CMToken.Type.tt_entry == cmToken.getType()) {
                CMEntry entry = (CMEntry) cmToken.getData();
                switch (entry.type) {
                    case et_this_attribute:
                        referencedAttributes.add(MetricKeyReferences.getMetricKey(entry.attrKey.toString()));
                        break;
                    case et_this_metric:
                        referencedAttributes.add(entry.metricKey);
                        break;
                    case et_resource_metric:
                    case et_resource_attribute:
                    case et_resource_kind_metric:
                    case et_resource_kind_attribute:
                        throw new CMException("Resource entry type:" + entry.type + " not supported");
                    default:
                        break;
                }
            }
        }

        return referencedAttributes;
    }

    /**
     * Returns the kind's derived attributes minus those whose ids are already in resourceMetrics.
     * On a cache miss it reads the kind from the describe service and walks its attribute tree. A
     * missing kind or any exception yields an empty list, which is cached too, so the kind is not
     * retried. The result is a new list, so callers cannot change the cached one.
     */
    private List<DerivedAttributeInfo> findDerivedAttributes(ResourceKindKey resourceKindKey, Set<Integer> resourceMetrics) {
        logger.debug("findDerivedAttributes ({}, {})", resourceKindKey, resourceMetrics);

        List<DerivedAttributeInfo> daList = mapRkkToDerivedAttribute.get(resourceKindKey);
        if (daList == null) {
            logger.debug("looking up derived attributes for {}", resourceKindKey);
            try {
                ResourceKind resourceKind = getDescribeDataService().getResourceKind(resourceKindKey);
                if (resourceKind != null) {
                    daList = processDescribeForDerivedAttributes(resourceKind, "", resourceKind.getResourceAttributes(), resourceKind.getResourceGroups());
                } else {
                    logger.debug("No ResourceKind found for {}", resourceKindKey);
                    daList = new ArrayList<>();
                }
            } catch (Exception e) {
                String message = "findDerivedAttributes " + resourceKindKey + " caught exception: " + getExceptionMessage(e);
                logger.error(message, e);
                // slap down the exception and return empty list
                daList = new ArrayList<>();
            }
            mapRkkToDerivedAttribute.put(resourceKindKey, daList);
        }

        List<DerivedAttributeInfo> result = new ArrayList<>(daList.size());
        for (DerivedAttributeInfo entry : daList) {
            if (resourceMetrics.contains(entry.getMetricId())) {
                logger.debug("Derived Attribute {} {} already on resource", entry.getMetricKey(), entry.getMetricId());
            } else {
                result.add(entry);
            }
        }

        logger.debug("result: {}", result);
        return result;
    }

    /**
     * Recursively walks attributes and attribute groups, building each key from the group keys
     * joined by '|'. For example, attribute usage in group cpu becomes cpu|usage, and in nested
     * group core under cpu it becomes cpu|core|usage. Each derived attribute gets a metric id,
     * found or newly created, and is registered in mapIdToDerivedAttribute before being returned.
     */
    private List<DerivedAttributeInfo> processDescribeForDerivedAttributes(ResourceKind resourceKind, String parentMetricKey, List<ResourceKindAttribute> attributes,
            List<ResourceKindAttrGroup> children) {

        List<DerivedAttributeInfo> result = new ArrayList<>();
        if (attributes != null) {
            for (ResourceKindAttribute rka : attributes) {
                if (rka.isDerived()) {
                    MetricKey metricKey = MetricKeyReferences.getMetricKey(parentMetricKey + rka.getKey());
                    try {
                        // make sure there is a kind-level metric id for the attribute
                        Integer metricId = getMetricKeyDataService().getMetricIdByKey(metricKey);
                        if (metricId == null) {
                            metricId = metricKeyDataService.createMetricKey(metricKey);
                            logger.debug("Created metric id for resource kind '{}' derived attribute '{}': {}", resourceKind.getKey(), metricId, metricKey);
                        } else {
                            logger.debug("Found metric id for resource kind '{}' derived attribute '{}': {}", resourceKind.getKey(), metricId, metricKey);
                        }

                        // isString is true only for the STRING data type.
                        DerivedAttributeInfo info = new DerivedAttributeInfo(metricKey, metricId, rka.getDataType() == CommonConstants.DataType.STRING);
                        info.addReferencedMetricKeys(calculateReferencedAttributeKeys(parseExpression(rka.getExpression())));
                        mapIdToDerivedAttribute.put(metricId, info);
                        logger.debug("Derived attribute: {}", info);
                        result.add(info);
                    } catch (Exception e) {
                        String message = "Derived attribute " + resourceKind + " '" + metricKey + "' is invalid: " + getExceptionMessage(e);
                        logger.error(message, e);
                    }
                }
            }
        }
        if (children != null) {
            for (ResourceKindAttrGroup child : children) {
                result.addAll(processDescribeForDerivedAttributes(resourceKind, parentMetricKey + child.getKey() + "|", child.getChildAttributes(),
                        child.getChildGroups()));
            }
        }

        return result;
    }

    /**
     * Falls back to toString when the exception has no message, so log lines never show a bare
     * null.
     */
    private String getExceptionMessage(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Package-level access to the id index. The setter replaces the map read by the separate,
     * expand and available methods without touching the per-kind cache.
     */
    Map<Integer, DerivedAttributeInfo> getMapIdToDerivedAttribute() {
        return mapIdToDerivedAttribute;
    }

    void setMapIdToDerivedAttribute(Map<Integer, DerivedAttributeInfo> mapIdToDerivedAttribute) {
        this.mapIdToDerivedAttribute = mapIdToDerivedAttribute;
    }

    /**
     * Uses the injected service if set, otherwise fetches the DESCRIBE bean from SpringService and
     * keeps it for later calls.
     */
    public IAdapterKindDescribeDataService getDescribeDataService() {
        if (adapterDescribeDataService == null) {
            adapterDescribeDataService = (IAdapterKindDescribeDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.DESCRIBE);
        }
        return adapterDescribeDataService;
    }

    public void setAdapterDescribeDataService(IAdapterKindDescribeDataService adapterDescribeDataService) {
        this.adapterDescribeDataService = adapterDescribeDataService;
    }

    /**
     * Uses the injected service if set, otherwise fetches the METRIC_KEY bean from SpringService
     * and keeps it for later calls.
     */
    public IMetricKeyDataService getMetricKeyDataService() {
        if (metricKeyDataService == null) {
            metricKeyDataService = (IMetricKeyDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.METRIC_KEY);
        }
        return metricKeyDataService;
    }

    public void setMetricKeyDataService(IMetricKeyDataService metricKeyDataService) {
        this.metricKeyDataService = metricKeyDataService;
    }

}
