/*
 * Maps resource keys to XDBDocumentIDs, creating ids for keys the caching service does not yet
 * know. Known keys come straight from dataCachingService. Missing keys are created here or
 * forwarded as one batch to a designated node, depending on remoteExecutor. Ids created here are
 * held in secondaryCache so that concurrent requests for the same key get one id. Geode create and
 * update events on the resource key listener remove each held entry.
 */
package com.vmware.statsplatform.persistence.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.util.RemoteExecutor;
import com.vmware.vcops.platform.common.HomeLDUFactory;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceIdGenerator extends CacheListenerAdapter<ResourceKey, Integer> {

    /**
     * Used only as the initial capacity of secondaryCache.
     */
    private final static int MAX_CONCURRENT_THREADS = 10;

    private static final Logger logger = LoggerFactory.getLogger(ResourceIdGenerator.class);

    /**
     * Holds ids created here for keys not yet seen through the resource key listener; entries are
     * removed in afterCreate and afterUpdate.
     */
    private final ConcurrentHashMap<ResourceKey, XDBDocumentID> secondaryCache;

    private final IResourceDataCachingService dataCachingService;

    private final RemoteExecutor remoteExecutor;

    public ResourceIdGenerator(IResourceDataCachingService dataCachingService,
            RemoteExecutor remoteExecutor) {
        this.dataCachingService = dataCachingService;
        this.remoteExecutor = remoteExecutor;
        this.secondaryCache = new ConcurrentHashMap<>(MAX_CONCURRENT_THREADS);
        // Registers as a listener during construction, so key create and update events reach this
        // instance from then on.
        this.dataCachingService.getResourceCache().getResourceKeyListener().addListener(this);
    }

    /**
     * Helper method to get an XDBDocumentID for a given ResourceKey.
     *
     * @param resourceKey
     *            the resource key.
     * @return the existing or newly created id.
     */
    public XDBDocumentID getOrCreateId(ResourceKey resourceKey) {
        // Wraps the single key in a list and returns the only element of the ordered result.
        return getOrCreateIds(Arrays.asList(resourceKey)).get(0);
    }

    /**
     * Returns a map of ResourceKeys to XDBDocumentIDs for the input list of ResourceKeys. If it encounters a
     * resourceKey, which does not have a corresponding XDBDocumentID associated with it, then a new ID is created.
     *
     * @param resourceKeys
     *            list of resource keys.
     * @return map of resource keys to their ids.
     */

    public Map<ResourceKey, XDBDocumentID> getOrCreateResourceIds(List<ResourceKey> resourceKeys) {
        // A null or empty list returns an immutable empty map without any lookup.
        if (resourceKeys == null || resourceKeys.size() == 0) {
            return Collections.emptyMap();
        }
        Map<ResourceKey, XDBDocumentID> keys = Maps.newHashMapWithExpectedSize(resourceKeys.size());

        List<ResourceKey> missingKeys = new ArrayList<>();
        for (int i = 0; i < resourceKeys.size(); i++) {
            ResourceKey key = resourceKeys.get(i);
            XDBDocumentID id = null;
            // Keys already known to dataCachingService go straight into the result; the rest are
            // collected in input order for creation.
            if ((id = dataCachingService.getIdByResourceKey(key)) == null) {
                missingKeys.add(key);
            } else {
                keys.put(key, id);
            }
        }
        if (missingKeys.size() > 0) {
            List<XDBDocumentID> result = null;
            // When remoteNeeded() is false the ids are created on this node; otherwise the whole
            // batch of missing keys is sent to the designated node.
            if (!remoteExecutor.remoteNeeded()) {
                result = createDocumentIDs(missingKeys);
            } else {
                logger.info("The following keys are being remoted: [{}]", toString(missingKeys));
                result = forwardToLeaderNode(missingKeys);
                // The remote ids are matched to missingKeys by position, so the counts must be
                // equal; a mismatch throws IllegalStateException.
                Preconditions.checkState(result.size() == missingKeys.size(),
                        "Remotely created #%s does not match requested #%s resource keys.",
                        result.size(), missingKeys.size());
            }
            // A missing key listed twice gets the same id both times, because createDocumentIDs
            // finds the first id in secondaryCache; the map keeps one entry for it.
            for (int i = 0; i < missingKeys.size(); i++) {
                keys.put(missingKeys.get(i), result.get(i));
            }
        }
        return keys;
    }

    /**
     * Returns a list of XDBDocumentIDs for the input list of ResourceKeys. If it encounters a resourceKey, which does
     * not have a corresponding XDBDocumentID associated with it, then a new ID is created.
     *
     * @param resourceKeys
     *            list of resource keys.
     * @return ids in the order of the input keys.
     */
    public List<XDBDocumentID> getOrCreateIds(List<ResourceKey> resourceKeys) {
        if (resourceKeys == null || resourceKeys.size() == 0) {
            return Collections.emptyList();
        }

        Map<ResourceKey, XDBDocumentID> keys = getOrCreateResourceIds(resourceKeys);
        List<XDBDocumentID> idList = new ArrayList<>(resourceKeys.size());
        // The list follows input order, so duplicate input keys give repeated ids.
        for (ResourceKey rk : resourceKeys) {
            idList.add(keys.get(rk));
        }
        return idList;
    }

    private int generateResourceId() {
        // Looks up the resourceDataService bean on each call and takes the next integer id from
        // the database.
        IResourceDataService resourceDataService = SpringService.getInstance().getBean(
                "resourceDataService", IResourceDataService.class);
        return resourceDataService.getNextResourceIdFromDB();
    }

    public List<XDBDocumentID> createDocumentIDs(List<ResourceKey> keys) {
        List<XDBDocumentID> newIds = new ArrayList<>(keys.size());
        for (ResourceKey key : keys) {
            // Lookup order is secondaryCache, then dataCachingService, then a new id.
            XDBDocumentID id = this.secondaryCache.get(key);
            if (id == null) {
                id = dataCachingService.getIdByResourceKey(key);
            }
            if (id == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("No XDBID found in secondaryCache for key = " + toString(key));
                }
                int integerId = generateResourceId();
                // A new id pairs a random UUID with the integer id taken from the database.
                id = new XDBDocumentID(ObjectType.RESOURCE, UUID.randomUUID().toString(),
                        integerId);
                // putIfAbsent lets exactly one thread's id win for a key; a losing thread takes
                // the winner's id and drops its own, along with the integer it drew.
                XDBDocumentID oldId = secondaryCache.putIfAbsent(key, id);
                if (oldId != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(
                                "Some other thread succeeded in adding {} for key {}. Discarding {}",
                                oldId, toString(key), id);
                    }
                    id = oldId;
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug(
                                "Successfully added {} -> {} mapping to secondary cache. homeLdu = [{}]",
                                toString(key), id, HomeLDUFactory.getHomeLDU());
                    }
                }
            }
            newIds.add(id);
        }
        return newIds;
    }

    @SuppressWarnings("unchecked")
    private List<XDBDocumentID> forwardToLeaderNode(List<ResourceKey> keys) {
        List<XDBDocumentID> retVal = null;
        long before = System.currentTimeMillis();
        try {
            // Calls the named remote method on the designated node with the key list as its only
            // argument and casts the result to a list of ids without a check; exceptions propagate
            // after the elapsed time is logged.
            retVal = (List<XDBDocumentID>) remoteExecutor.executeOnDesignatedNode(
                    "IPersistenceProcessor.getOrCreateIdsOnMasterSlice", new Object[] { keys });
        } finally {
            logger.debug("Total time taken to execute remotely: {}",
                    (System.currentTimeMillis() - before));
        }
        return retVal;
    }

    @Override
    public void afterUpdate(EntryEvent<ResourceKey, Integer> event) {
        if (logger.isDebugEnabled()) {
            logger.debug("Removing {} from secondaryCache.", toString(event.getKey()));
        }
        // After removal, createDocumentIDs looks up this key through dataCachingService instead.
        secondaryCache.remove(event.getKey());
    }

    @Override
    public void afterCreate(EntryEvent<ResourceKey, Integer> event) {
        if (logger.isDebugEnabled()) {
            logger.debug("Removing {} from secondaryCache.", toString(event.getKey()));
        }
        secondaryCache.remove(event.getKey());
    }

    private String toString(List<ResourceKey> keys) {
        // Each key is written on its own line followed by a comma, with two newlines at the end.
        StringBuilder bldr = new StringBuilder("\n");
        for (int i = 0; i < keys.size(); i++) {
            appendResKey(keys.get(i), bldr);
            bldr.append(",\n");
        }
        return bldr.append("\n\n").toString();
    }

    private String toString(ResourceKey key) {
        // appendResKey writes the closing "> Identifiers = {...}]" that follows this opening.
        StringBuilder builder = new StringBuilder("RK: [ <");
        appendResKey(key, builder);
        return builder.toString();
    }

    private void appendResKey(ResourceKey key, StringBuilder builder) {
        builder.append(
                key.getAdapterKind() + "," + key.getResourceKind() + "," + key.getResourceName())
                .append("> Identifiers = {");
        // Identifiers are printed only when getResourceIds() is non-empty; the printed ones come
        // from getIdentifyingIdentifiers(), each as name:value.
        if (key.getResourceIds() != null && key.getResourceIds().size() > 0) {
            for (ResourceIdentifier id : key.getIdentifyingIdentifiers()) {
                builder.append(id.getName() + ":" + id.getValue()).append(", ");
            }
        }
        builder.append("}]");
    }

}
