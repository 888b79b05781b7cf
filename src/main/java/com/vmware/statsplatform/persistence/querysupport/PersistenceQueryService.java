/*
 * Answers count queries for the persistence layer, mostly from the in-memory resource cache. Most
 * count methods seed a map with every requested key at zero, then walk cached resources and raise
 * only keys already in the map, so values nobody asked for never show up. The resources walked are
 * either those the session user may see or those a resource search query returns. Relationship
 * counts walk parents or children recursively to a bounded depth, grouping hits by resource kind
 * and sharing one visited map per walk. The class also converts between the two ResourceKey forms
 * and hands data counts to DataCounterManager.
 */
package com.vmware.statsplatform.persistence.querysupport;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.ResourceKindNames;
import com.vmware.statsplatform.persistence.querysupport.datacount.DataCounterManager;
import com.vmware.statsplatform.persistence.resource.IGlobalResourceDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.statsplatform.persistence.utility.resource.search.ResourceSearchQueryBuilder2;
import com.vmware.statsplatform.persistence.utility.resource.search.ResourceSearchQueryParam;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.DataCountsParam;
import com.vmware.vcops.platform.api.model.common.result.CountsResultByRelationship;
import com.vmware.vcops.platform.api.model.common.result.DataCountsResult;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each query builds its own result maps, so calls share only the caching service passed to the
 * constructor and beans looked up through SpringService.
 */
public class PersistenceQueryService implements IPersistenceQueryService {

    private static final Logger logger = LoggerFactory
            .getLogger( PersistenceQueryService.class );

    /**
     * Read only by getCountsByBS and getCountsByTiers; the other count methods reach the cache
     * through getResourceCache, which looks the bean up by name on each call.
     */
    final ResourceDataCachingService                  cachingService;

    public PersistenceQueryService( ResourceDataCachingService pcachingService ) {
        cachingService = pcachingService;
    }

    /**
     * Returns null if the resource id is not accessible to logged in user.
     */
    private final class ToResourceCacheFunc implements Function<CachedResourceData, CachedResourceData> {
        /**
         * Read once when the function is built, so getCachedResourceDatas makes a new instance per
         * call to pick up the current session's set; a null set applies no restriction.
         */
        final Set<Integer> allowedResources = UserSessionUtils.getAllAllowedResources();

        @Override
        public CachedResourceData apply( CachedResourceData input ) {
            // Nulls and resources outside the allowed set both map to null, which the caller's
            // notNull filter then drops.
            if ( input == null || (allowedResources != null && !allowedResources.contains( input.getIntId() )) )
                return null;
            return input;
        }
    }

    private static final Function<CachedResourceData, UUID> SM_PKG_FUNC = new Function<CachedResourceData, UUID>() {
        @Override
        public UUID apply( CachedResourceData dat ) {
            return null;
        }
    };

    /**
     * Maps each resource to its credential id, so getCountsByCredentials counts resources per
     * credential; a null credential id is dropped by the wrapper in createMapUsingResourceCache.
     */
    private static final Function<CachedResourceData, UUID> CRED_FUNC   = new Function<CachedResourceData, UUID>() {
        @Override
        public UUID apply( CachedResourceData dat ) {
            return dat.getCredentialId();
        }
    };

    private static final Function<CachedResourceData, UUID> ATTR_PKG_FUNC = new Function<CachedResourceData, UUID>() {
                                                                              @Override
                                                                              public UUID apply(CachedResourceData dat) {
                                                                                  return null;
                                                                              }
                                                                          };

    /**
     * 
     * @param <T>
     *            Type of Object in Collection.
     * @param requestedIds
     *            List of requested ids
     * @param func
     *            Function to get the ids from CachedResourceData
     * @return Map from each requested id to the number of occurrences found
     */
    private <T> Map<T, Integer> createMapUsingResourceCacheWithIterableFunc( List<T> requestedIds,
            Function<CachedResourceData, Iterable<T>> func ) {
        // A null or empty request returns an immutable empty map without reading the cache at all.
        if ( isEmpty( requestedIds ) ) {
            return Collections.emptyMap();
        }

        //
        // filter top/bottom nulls
        // transform them according to provided transform function
        // filter another set of nulls
        //
        Collection<CachedResourceData> resourceDatas = getCachedResourceDatas();

        // Collections2.transform and filter give lazy views, so func runs while the flattened
        // iterable is walked below, not at this point.
        Collection<Iterable<T>> transformedIds =
                Collections2.filter( Collections2.transform( resourceDatas, func ), Predicates.<Iterable<T>> notNull() );

        //
        // The transformed Ids is a collection of 'Iterable'. Convert it to Iterable of
        // T using Iterables.concat and iterate on it.
        //

        Iterable<T> flattened = Iterables.concat( transformedIds );

        // Seeding every requested id at zero keeps ids that were not found in the result, and
        // because incrementCount ignores absent keys, ids outside the request are never added;
        // requested [A, B] with resources yielding A, A, C gives {A=2, B=0}.
        Map<T, Integer> result = toCountMap( requestedIds );

        for ( T id : flattened ) {
            incrementCount( result, id );
        }

        return result;
    }

    /**
     * Duplicate ids in the request collapse into one key; the map is presized to the request
     * length.
     */
    private <T> Map<T, Integer> toCountMap( List<T> requestedIds ) {
        Map<T, Integer> result = new HashMap<T, Integer>( requestedIds.size() );

        for ( T id : requestedIds ) {
            result.put( id, Integer.valueOf( 0 ) );
        }
        return result;
    }

    /**
     * The case-insensitive TreeMap lets counts match an adapter kind in any letter case; a later
     * put of "vmware" after "VMWARE" updates the existing entry, and the key keeps the spelling
     * that was put first.
     */
    private Map<String, Integer> toCaseInsensitiveCountMap( List<String> requestedIds ) {

        //
        // Create case-insensitive map for result counts
        //

        Map<String, Integer> result = new TreeMap<String, Integer>( String.CASE_INSENSITIVE_ORDER );

        for ( String id : requestedIds ) {
            result.put( id, Integer.valueOf( 0 ) );
        }

        return result;
    }

    /**
     * Fetched through the named Spring bean on every call instead of the cachingService field.
     */
    private ResourceCache getResourceCache() {
        return SpringService.getInstance()
                .getBean( "resourceDataCachingService",
                        ResourceDataCachingService.class ).getResourceCache();
    }

    /**
     * 
     * @return a list of CachedResourceData with the removed ones which did not have access.
     */
    private Collection<CachedResourceData> getCachedResourceDatas() {
        // The result is a lazy view: the access check in ToResourceCacheFunc runs each time it is
        // iterated, and hidden or null entries are filtered out at that moment.
        return Collections2.filter(
                Collections2.transform(
                        getResourceCache().getAllCachedResourceData( true ), new ToResourceCacheFunc() ),
                Predicates.<CachedResourceData> notNull() );
    }

    /**
     * 
     * @param <T>
     *            Object type to be returned
     * @param requestedIds
     *            UUIDs that we are interested in.
     * @param func
     *            To transform Collection<CachedResourceData> to something else.
     * @return Map from UUID to Integer value.
     */
    private <T> Map<T, Integer> createMapUsingResourceCache( List<T> requestedIds, Function<CachedResourceData, T> func ) {
        // Repeats the empty check so no wrapper function is built for an empty request.
        if ( requestedIds == null || requestedIds.size() == 0 ) {
            return Collections.emptyMap();
        }

        // Adapts a one-value function to the iterable form: a non-null value becomes a one-element
        // list, and null stays null so the outer notNull filter skips that resource.
        return createMapUsingResourceCacheWithIterableFunc( requestedIds, new Function<CachedResourceData, Iterable<T>>() {
            @Override
            public Iterable<T> apply( CachedResourceData input ) {
                T out = func.apply( input );
                if ( out != null ) {
                    return Collections.singletonList( out );
                }
                return null;
            }
        } );
    }

    @Override
    public Map<Integer, Integer> getAICountsByCollectors( List<Integer> collectorInternalIds ) {
        
        // Delegates fully to the resource data service; no session access filter is applied here.
        IResourceDataService resourceDataService = (IResourceDataService) SpringService.getInstance().getBean( SpringService.Beans.DataService.RESOURCE );
          
        return resourceDataService.getCollectorAdapterCount( collectorInternalIds );
    }

    @Override
    public Map<UUID, Integer> getCountsByBS( List<UUID> bsResourceUuids, boolean isFull ) {
        // uuid1 -> x, uuid2 -> y, ...
        // The count here is the business service's children count.

        Map<UUID, Integer> retVal = new HashMap<UUID, Integer>( bsResourceUuids.size() );

        ResourceCache resourceCache = cachingService.getResourceCache();

        // Iterate over the list and get a count of children for business service.
        for ( UUID bsResourceId : bsResourceUuids ) {
            // Ids missing from the cache or not of business-service kind get no entry at all,
            // unlike the zero-seeded methods.
            CachedResourceData data = resourceCache.getCachedResourceData( bsResourceId, true );

            if ( data != null && data.getResourceKindType() == CommonConstants.ResourceKindType.BUSINESS_SERVICE ) {
                List<XDBDocumentID> children = cachingService.getChildrenByUUID( bsResourceId.toString() );
                // Without isFull the count is the number of direct children; with it, the count is
                // the sum of each child's children, and the direct children are not included:
                // children X with 3 children and Y with none give 2, or 3 when full.
                int total = children.size();

                if ( isFull ) {
                    // Reset so the full total holds only grandchildren and not the direct child
                    // count as well.
                    total = 0;
                    for ( XDBDocumentID child : children ) {
                        total += cachingService.getChildrenByUUID( child.getUUID() ).size();
                    }
                }

                retVal.put( bsResourceId, total );
            }
        }

        return retVal;
    }

    @Override
    public Map<UUID, Integer> getCountsByTiers( List<UUID> tierResourceUuids ) {
        // Counts direct children only; ids that are absent from the cache or not of tier kind are
        // left out of the map.
        Map<UUID, Integer> retVal = new HashMap<UUID, Integer>( tierResourceUuids.size() );
        ResourceCache resourceCache = cachingService.getResourceCache();

        for ( UUID tierResourceId : tierResourceUuids ) {
            CachedResourceData data = resourceCache.getCachedResourceData( tierResourceId, true );

            if ( data != null && data.getResourceKindType() == CommonConstants.ResourceKindType.TIER ) {
                retVal.put( tierResourceId,
                        cachingService.getChildrenByUUID( tierResourceId.toString() ).size() );
            }
        }
        return retVal;
    }

    private boolean isEmpty( Collection<?> c ) {
        return c == null || c.isEmpty();
    }

    @Override
    public Map<UUID, Integer> getCountsBySMPackages( List<UUID> smpUuids ) {
        return createMapUsingResourceCache( smpUuids, SM_PKG_FUNC );
    }

    @Override
    public Map<UUID, Integer> getCountsByCredentials( List<UUID> credUuids ) {
        // Counts visible resources per credential id through CRED_FUNC.
        return createMapUsingResourceCache( credUuids, CRED_FUNC );
    }

    @Override
    public Map<UUID, Integer> getCountsByAttrPkgs( List<UUID> attrPkgUuids ) {
        return createMapUsingResourceCache( attrPkgUuids, ATTR_PKG_FUNC );
    }

    @Override
    public Map<UUID, Integer> getCountsByAdapterInstances( List<UUID> adapterInstancesUuids ) {
        if ( isEmpty( adapterInstancesUuids ) ) {
            return Collections.emptyMap();
        }

        ResourceCache cache = getResourceCache();

        // Maps internal id back to UUID so the integer monitoring ids on each resource can be
        // resolved; a UUID with no internal id never enters this map and keeps its seeded count of
        // 0.
        Map<Integer, UUID> adapterIntToUUIDMap = new HashMap<Integer, UUID>();

        // Get the adapter internal Id for each adapterInstance in the adapterInstancesUuid List
        for ( UUID adapterUUID : adapterInstancesUuids ) {
            Integer adapterIntId = cache.convertToResourceIntId( adapterUUID, true );
            // If there is an adapter internal Id put the adapter UUID as a key value pair in the map.
            if ( adapterIntId != null ) {
                adapterIntToUUIDMap.put( adapterIntId, adapterUUID );
            }
        }

        long startTime = System.currentTimeMillis();
        // Seeded from the full request, so unresolved UUIDs still appear with 0.
        Map<UUID, Integer> result = toCountMap( adapterInstancesUuids );

        // A visible resource adds one to each requested adapter instance it lists: a resource
        // monitored by adapters 7 and 9, both requested, raises both counts by one.
        for ( CachedResourceData res : getCachedResourceDatas() ) {
            Iterable<Integer> monitoredByaIds = res.getMonitoredByAdapterIds();

            for ( Integer intId : monitoredByaIds ) {
                // Internal ids not in the request map to null and are skipped.
                if ( adapterIntToUUIDMap.get( intId ) != null )
                    incrementCount( result, adapterIntToUUIDMap.get( intId ) );
            }
        }
        // Elapsed time is logged only when info logging is on.
        if ( logger.isInfoEnabled() )
            logger.info( "getCountsByAdapterInstances took " + (System.currentTimeMillis() - startTime) + " ms." );
        return result;
    }

    @Override
    public Map<String, Integer> getCountsByAdapterKinds( List<String> adapterKinds ) {
        if ( isEmpty( adapterKinds ) ) {
            return Collections.emptyMap();
        }

        // The search is narrowed to the requested adapter kinds, and each returned id is then
        // reread from the cache; ids with no cache entry are skipped.
        ResourceSearchQueryParam param = new ResourceSearchQueryParam();
        param.adapterKinds = new HashSet<String>( adapterKinds );

        ResourceSearchQueryBuilder2 bldr = new ResourceSearchQueryBuilder2( param );

        // Case-insensitive, so a cached adapter kind counts toward a requested one that differs
        // only in letter case, and the key in the result keeps the requested spelling.
        Map<String, Integer> resultMap = toCaseInsensitiveCountMap( adapterKinds );

        for ( UUID id : bldr.filterResources( null ) ) {
            CachedResourceData data = getResourceCache().getCachedResourceData( id, true );

            if ( data != null ) {
                incrementCount( resultMap, data.getResourceKey().getAdapterKind() );
            }
        }

        return resultMap;
    }

    @Override
    public Map<ResourceKindKey, Integer> getCountsByResourceKinds( List<ResourceKindKey>
            resourceKindKeys ) {
        if ( isEmpty( resourceKindKeys ) ) {
            return Collections.emptyMap();
        }

        ResourceSearchQueryParam param = new ResourceSearchQueryParam();

        // The pairs are split into two separate sets, so the exact pair is checked again below:
        // only a ResourceKindKey seeded by toCountMap is counted, and a resource of kind (A, y)
        // adds nothing when only (A, x) and (B, y) were requested.
        param.adapterKinds =
                new HashSet<String>( resourceKindKeys.size() );
        param.resourceKinds =
                new HashSet<String>( resourceKindKeys.size() );

        for ( ResourceKindKey key : resourceKindKeys ) {
            param.adapterKinds.add( key.adapterKind );
            param.resourceKinds.add( key.resourceKind );
        }

        Map<ResourceKindKey, Integer> resultMap = toCountMap( resourceKindKeys );

        ResourceSearchQueryBuilder2 bldr = new ResourceSearchQueryBuilder2( param );

        for ( UUID id : bldr.filterResources( null ) ) {
            CachedResourceData data = getResourceCache().getCachedResourceData( id, true );

            if ( data != null ) {
                ResourceKey resourceKey = data.getResourceKey();
                // Rebuilds the key from the cached resource key so it can be looked up among the
                // requested pairs.
                ResourceKindKey key =
                        new ResourceKindKey( resourceKey.getAdapterKind(), resourceKey.getResourceKind() );
                incrementCount( resultMap, key );
            }
        }

        return resultMap;
    }

    /**
     * Only keys already in the map are raised; an absent key is ignored, which is how every caller
     * drops values outside the request.
     */
    private <T> void incrementCount( Map<T, Integer> resultMap, T key ) {
        Integer count = resultMap.get( key );
        if ( count != null ) {
            resultMap.put( key, Integer.valueOf( count.intValue() + 1 ) );
        }
    }

    @Override
    public Map<CommonConstants.ResourceStateEnum, Integer> getCountsByStates( List<CommonConstants.ResourceStateEnum> resourceStates ) {
        if ( isEmpty( resourceStates ) ) {
            return Collections.emptyMap();
        }

        ResourceSearchQueryParam param = new ResourceSearchQueryParam();
        // The search is narrowed to the requested states before counting.
        param.resourceStates = new HashSet<CommonConstants.ResourceStateEnum>( resourceStates );

        ResourceSearchQueryBuilder2 bldr = new ResourceSearchQueryBuilder2( param );
        Map<CommonConstants.ResourceStateEnum, Integer> resultMap = toCountMap( resourceStates );

        for ( UUID id : bldr.filterResources( null ) ) {
            CachedResourceData data = getResourceCache().getCachedResourceData( id, true );
            if ( data != null ) {
                // A resource in several states adds one to each requested one, so the counts
                // summed over all states can exceed the number of resources.
                for ( CommonConstants.ResourceStateEnum state : data.getStates() ) {
                    incrementCount( resultMap, state );
                }
            }
        }
        return resultMap;
    }

    private static String[] getStringArray( List<?> values ) {
        assert values != null;

        String[] strArray = new String[values.size()];

        for ( int i = 0; i < values.size(); i++ ) {
            strArray[i] = values.get( i ).toString();
        }
        return strArray;
    }
    
    @Override
    public CountsResultByRelationship getCountsByRelationship( ResourceKeyUuid resKeyUuid,
            int depth,
            boolean parents, boolean children ) {
        // The tracer is ended on each return path, including the early error returns.
        PlatformTracer tracer = new PlatformTracer( PersistenceQueryService.class.getSimpleName()
                + ".getCountsByRelationship" );
        if ( resKeyUuid == null ) {
            return new CountsResultByRelationship( "resKeyUuid cannot be null.", tracer.end() );
        }
        
        // Depth must fall in 1..10 before any lookup, which matches the asserts in fillRelations.
        if ( depth < 1 ) {
            String errMsg = "relationship depth should be greater than 0";
            return new CountsResultByRelationship( errMsg, tracer.end() );
        }
        if ( depth > 10 ) {
            String errMsg = "relationship depth is greater than max value(10)";
            return new CountsResultByRelationship( errMsg, tracer.end() );
        }
        
        String uuidStr = null;
        
        // A given UUID takes precedence; otherwise the resource key is converted and resolved to a
        // document id through the global caching service.
        if ( resKeyUuid.resourceUuid != null ) {
            uuidStr = resKeyUuid.resourceUuid.toString();
        } else {
            ResourceKey resourceKey = convertToPersResourceKey( resKeyUuid.resourceKey );
            
            IGlobalResourceDataService globalCache =
                    SpringService.getBean( SpringService.Beans.DataService.GLOBAL_CACHING,
                            IGlobalResourceDataService.class );
            XDBDocumentID docId = globalCache.getIdByResourceKey( resourceKey );
            uuidStr = docId.getUUID();
        }
        
        // Reached only when no UUID could be obtained; the failure is reported as an error result
        // rather than thrown.
        if ( uuidStr == null ) {
            return new CountsResultByRelationship( "cannot fetch resource UUID from resKeyUuid = " + resKeyUuid,
                    tracer.end() );
        }
        
        IAdapterKindDescribeDataService describeDataService =
                (IAdapterKindDescribeDataService) SpringService.getInstance().getBean( SpringService.Beans.DataService.DESCRIBE );
        // Fetched once and passed down, so every recursion level labels new CountInfo entries from
        // the same names object.
        ResourceKindNames resourceKindNames = describeDataService.getResourceKindNames( null, null, ( String ) null );
        assert resourceKindNames != null;
        
        Map<ResourceKindKey, CountsResultByRelationship.CountInfo> parentCountsInfo =
                new HashMap<ResourceKindKey, CountsResultByRelationship.CountInfo>();
                
        Map<ResourceKindKey, CountsResultByRelationship.CountInfo> childCountsInfo =
                new HashMap<ResourceKindKey, CountsResultByRelationship.CountInfo>();
                
        // One visited map for the whole walk, from each resource to the shallowest level it was
        // reached at, so a resource reached by several paths is counted once and cycles in the
        // relationship graph end the recursion.
        Map<String, Integer> countedResourceUuids = new HashMap<String, Integer>();
        
        // Each walk starts at level 1 from the requested resource, so its direct relatives are
        // counted at level 1.
        if ( parents ) {
            fillRelations( uuidStr, true, parentCountsInfo, 1, depth, resourceKindNames, countedResourceUuids );
            // Cleared between the two walks so that a resource counted as a parent can also be
            // counted as a child.
            countedResourceUuids.clear();
        }
        
        if ( children ) {
            fillRelations( uuidStr, false, childCountsInfo, 1, depth, resourceKindNames, countedResourceUuids );
        }
        // Parent and child maps stay empty for a direction that was not requested.
        CountsResultByRelationship.RelationshipCountInfo relationshipCountInfo = new  CountsResultByRelationship.RelationshipCountInfo( resKeyUuid, parentCountsInfo,
                childCountsInfo );
        CountsResultByRelationship result = new CountsResultByRelationship( relationshipCountInfo );
        result.setTracer( tracer.end() );
        return result;
    }
    
    /**
     * Counts relatives of uuidStr in one direction by resource kind, recursing until depth: with
     * depth 2, R's children A and B are counted at level 1, A's child C at level 2, and C's
     * children are never read.
     */
    private void fillRelations( String uuidStr,
            boolean fillParents,
            Map<ResourceKindKey, CountsResultByRelationship.CountInfo> relationCountsInfo,
            int currentDepth,
            int depth,
            ResourceKindNames resourceKindNames,
            Map<String, Integer> countedResourceUuids ) {
        assert depth >= 1 && depth <= 10;
        assert currentDepth <= 10;
        assert uuidStr != null && !uuidStr.isEmpty();
        assert relationCountsInfo != null;
        assert resourceKindNames != null;
        assert countedResourceUuids != null;
        
        List<XDBDocumentID> relationResIds = null;
        // The global caching service is looked up on every recursive call.
        IGlobalResourceDataService globalCache =
                SpringService.getBean( SpringService.Beans.DataService.GLOBAL_CACHING,
                        IGlobalResourceDataService.class );
        
        if ( fillParents ) {
            relationResIds = globalCache.getParents( uuidStr );
        } else {
            relationResIds = globalCache.getChildren( uuidStr );
        }
        
        // A resource with no relatives ends this branch without counting anything.
        if ( relationResIds == null || relationResIds.isEmpty() ) {
            return;
        }
        
        int nextDepth = currentDepth + 1;
        
        for ( XDBDocumentID relationResId : relationResIds ) {
            ResourceKey resourceKey = globalCache.getResourceKey( relationResId );
            // Relatives whose resource key cannot be resolved are neither counted nor expanded.
            if ( resourceKey == null ) {
                continue;
            }
            
            String relationResUuid = relationResId.getUUID();
            // A resource already reached at this level or a shallower one is skipped with its
            // subtree; one reached again at a shallower level is expanded again but not recounted.
            Integer reachedDepth = countedResourceUuids.get( relationResUuid );
            if ( reachedDepth != null && reachedDepth <= currentDepth ) {
                continue;
            }
            
            ResourceKindKey resKndKey = new ResourceKindKey( resourceKey.getAdapterKind(),
                    resourceKey.getResourceKind() );
                    
            // One CountInfo per resource kind, created on first sight with its display name.
            CountsResultByRelationship.CountInfo countInfo = relationCountsInfo.get( resKndKey );
            if ( countInfo == null ) {
                String rkName = resourceKindNames.getResourceKindName( resKndKey );
                assert rkName != null;
                countInfo = new CountsResultByRelationship.CountInfo( rkName );
                relationCountsInfo.put( resKndKey, countInfo );
            }
            
            // Only the first visit to a resource raises the count; revisits at a shallower level
            // only expand it again.
            if ( reachedDepth == null ) {
                countInfo.count++;
            }
            
            // Marked with this level before recursing, so any path leading back to this resource
            // at the same or a deeper level stops at the check above.
            countedResourceUuids.put( relationResUuid, currentDepth );
            
            // Recursion stops once the next level would pass the requested depth, so depth 1
            // counts direct relatives only.
            if ( nextDepth <= depth ) {
                fillRelations( relationResUuid, fillParents, relationCountsInfo, nextDepth, depth, resourceKindNames,
                        countedResourceUuids );
            }
        }
    }
    
    /**
     * Copies adapter kind, resource kind, name and identifiers into the persistence form; both
     * kinds must be non-null.
     */
    public static ResourceKey convertToPersResourceKey( com.integrien.alive.common.adapter3.ResourceKey resourceKey ) {
        assert resourceKey != null;
        
        assert resourceKey.getAdapterKind() != null && resourceKey.getResourceKind() != null;
        
        ResourceKey result = new ResourceKey();
        result.setAdapterKind( resourceKey.getAdapterKind() );
        result.setResourceKind( resourceKey.getResourceKind() );
        result.setResourceName( resourceKey.getResourceName() );
        List<ResourceIdentifierConfig> resourceIdents = resourceKey.getIdentifiers();
        // A null identifier list leaves the result's identifiers unset, and null entries inside
        // the list are skipped.
        if ( resourceIdents != null ) {
            List<ResourceIdentifier> persResourceIdents =
                    new ArrayList<ResourceIdentifier>( resourceIdents.size() );
            for ( ResourceIdentifierConfig resIdent : resourceIdents ) {
                if ( resIdent != null ) {
                    ResourceIdentifier persResIdent =
                            new ResourceIdentifier( resIdent.getKey(),
                                    resIdent.getValue(),
                                    resIdent.isPartOfUniqueness() );
                    persResourceIdents.add( persResIdent );
                }
            }
            result.setResourceIds( persResourceIdents );
        }
        return result;
    }
    
    /**
     * The reverse of convertToPersResourceKey; the constructor takes name, resource kind and
     * adapter kind, in that order.
     */
    public static com.integrien.alive.common.adapter3.ResourceKey convertToResourceKeyConf( ResourceKey resourceKey ) {
        assert resourceKey != null;
        
        assert resourceKey.getAdapterKind() != null && resourceKey.getResourceKind() != null;
        
        com.integrien.alive.common.adapter3.ResourceKey result =
                new com.integrien.alive.common.adapter3.ResourceKey( resourceKey.getResourceName(),
                        resourceKey.getResourceKind(),
                        resourceKey.getAdapterKind() );
                        
        final List<ResourceIdentifier> resourceIdents = resourceKey.getResourceIds();
        
        // Identifiers are added only when the list is non-empty; each keeps its name, value and
        // uniqueness flag.
        if ( resourceIdents != null && resourceIdents.size() > 0 ) {
        
            final List<ResourceIdentifierConfig> idConfigs =
                    new ArrayList<ResourceIdentifierConfig>( resourceIdents.size() );
                    
            for ( ResourceIdentifier resId : resourceIdents ) {
                idConfigs.add( new ResourceIdentifierConfig( resId.getName(), resId.getValue(), resId
                        .isPartOfUniqueness() ) );
            }
            result.addIdentifiers( idConfigs );
        }
        
        return result;
    }
    
    @Override
    public DataCountsResult getDataCounts( DataCountsParam param ) {
        PlatformTracer tracer = new PlatformTracer( PersistenceQueryService.class.getSimpleName() + ".getDataCounts" );
        try {
            // A null param gets an error result instead of an exception.
            if ( param != null ) {
                DataCounterManager dataCountCollector = new DataCounterManager( param );
                DataCountsResult collectResult = dataCountCollector.collect();
                assert collectResult != null;
                
                //
                // nest the collector's tracer under this one
                //
                tracer.add( collectResult.getTracer() );
                collectResult.setTracer( tracer );
                return collectResult;
            }
            
            return new DataCountsResult( "DataCountsParam is null.", tracer );
        } finally {
            // Ends the tracer after the return value has been computed, so the tracer on the
            // returned result is ended on both paths.
            tracer.end();
        }
    }
 
}
