/*
 * Answers resource searches from the in-memory resource cache. filterResources turns each set
 * field of the query parameter into a uuid predicate, joins them with Predicates.and, and runs the
 * chain over either the requested uuids or every cached uuid. The surviving uuids can then be
 * ordered by sortUsingOnlyCache, turned into Resources.Resource objects by
 * toResourceDataWithOnlyCacheInfo, and enriched by fillUsingNameCache, fillResourceStatuses and
 * fillAdvancedFieldsOfResources. All predicates share a per-thread slot that holds the cached data
 * of the uuid being tested, and filterResources clears that slot when it finishes. A NamesCache
 * created per builder loads credential names and the collector-to-adapter mapping once and serves
 * both the predicates and the fill methods. The fill methods add their timing to the tracer they
 * are given, so callers must pass a non-null tracer to them.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import com.gemstone.gnu.trove.TIntHashSet;
import com.gemstone.gnu.trove.TIntIterator;
import com.gemstone.gnu.trove.TIntObjectHashMap;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeBasedTable;
import com.integrien.alive.common.PlatformConstants;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.ResourceStatus;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.TransactionAttribute;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.impl.ResourceDataServiceHelper;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.ResourceKindNames;
import com.vmware.statsplatform.persistence.resource.CollectorInfo;
import com.vmware.statsplatform.persistence.resource.Credential;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.MaintenanceSchedule;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.comparator.PaginationEntryComparator;
import com.vmware.vcops.platform.api.model.common.comparator.UUIDComparator;
import com.vmware.vcops.platform.api.model.common.param.MaintenanceScheduleSearchParam;
import com.vmware.vcops.platform.api.model.common.param.ResourceSearchParam;
import com.vmware.vcops.platform.api.model.common.param.conditions.ICondition;
import com.vmware.vcops.platform.api.model.common.result.Resources;
import com.vmware.vcops.platform.common.CallableVoid;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance serves one ResourceSearchQueryParam; resource kind names and the NamesCache
 * contents are loaded on first use and then reused by every later call on the same instance.
 */
public class ResourceSearchQueryBuilder2 {

  private static final Logger logger = LoggerFactory.getLogger(ResourceSearchQueryBuilder2.class);
  /**
   * Separate logger name, so the predicate timing lines that filterResources writes can be enabled
   * or silenced apart from this class's own log output.
   */
  static Logger profileLogger = LoggerFactory.getLogger("QueryProfiler");
  private final ResourceSearchQueryParam qp;
  private final NamesCache namesCache;
  private final ResourceCache resourceCache;
  /**
   * Three-valued: null when the first sort criterion is not the resource uuid, true when it is and
   * is descending, false when it is ascending. filterResources uses it to feed candidates that are
   * already in uuid order.
   */
  private final Boolean isUUIDDescending;
  /**
   * Filled on the first call of initAndGetResKndNames and kept for the builder's lifetime.
   */
  private ResourceKindNames resourceKindNames;


  public ResourceSearchQueryBuilder2(ResourceSearchQueryParam qp) {
    this.qp = qp;
    // The resource cache is fetched once from the Spring bean here and reused by
    // fillResourceStatuses and the map helpers.
    this.resourceCache = getResDataCachingService().getResourceCache();
    this.namesCache = new NamesCache();
    // Only the first criterion matters here; for example, criteria [RESOURCE_UUID descending,
    // RESOURCE_NAME] give true, while [RESOURCE_NAME, RESOURCE_UUID] give null.
    if (isNotEmpty(qp.sortCriterias) && qp.sortCriterias.get(0).getSortBy() == ResourceSearchParam.ResourceField.RESOURCE_UUID) {
      this.isUUIDDescending = !qp.sortCriterias.get(0).isAscending();
    } else {
      this.isUUIDDescending = null;
    }
  }

  /**
   * Returns the same instance that the collector and credential predicates use, so names they
   * already loaded are not read again.
   */
  public NamesCache getNamesCache() {
    return namesCache;
  }

  /**
   * Loads every resource kind name from the describe service, with null filters and no condition,
   * the first time it is needed; sorting and kind-name filling both go through here.
   */
  private ResourceKindNames initAndGetResKndNames() {
    if (resourceKindNames == null) {
      IAdapterKindDescribeDataService describeDataService = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE,
          IAdapterKindDescribeDataService.class);
      resourceKindNames = describeDataService.getResourceKindNames(null, null, (ICondition)null);
    }
    assert resourceKindNames != null;
    return resourceKindNames;
  }

  public Set<String> filterResources() {
    // Runs the uuid filter with a throwaway tracer and returns the uuids as strings in a HashSet,
    // so any uuid sort order from the query is lost.
    return Sets.newHashSet(Collections2.transform(filterResources(new PlatformTracer("")), new Function<UUID, String>() {
      @Override
      public String apply(UUID input) {
        return input.toString();
      }
    }));
  }

  public List<UUID> sortUsingOnlyCache(List<UUID> candidates, int max) {
    // A negative max means no limit; for example, max -1 on 250 candidates becomes 250, so all of
    // them are ordered.
    if (max < 0) {
      max = candidates.size();
    }
    // leastOf returns the max smallest candidates under the comparator, from least to greatest,
    // which is the first page in the requested sort order. A new comparator is built per call, so
    // its per-uuid memo of cache data lives only for this sort.
    return Ordering.from(new CachedResCompartor(qp.sortCriterias, qp.identsDisplayOrder, initAndGetResKndNames()))
        .leastOf(candidates.iterator(), max);
  }


  /**
   * Fills the resource state statuses of the given resource from the cache
   */
  public void fillResourceStatuses(Resources.Resource resource, CachedResourceData data, Iterable<ResourceStatus> statusList) {
    // A null status list is handled as an empty one, so every adapter instance then gets a status
    // entry with no status and no message.
    if (statusList == null) {
      statusList = Collections.emptyList();
    }
    // Clears any previous state statuses before adding one entry per adapter instance found in the
    // cache.
    resource.setEmptyResourceStateStatuses();
    // Keyed by the internal id of each adapter instance that holds a state for this resource; null
    // when the cache has no state for it, which leaves the resource with empty statuses.
    Map<Integer, CommonConstants.ResourceStateEnum> states = resourceCache.getAllCachedAIStates(resource.internalId);
    if (states != null) {
      for (Map.Entry<Integer, CommonConstants.ResourceStateEnum> e : states.entrySet()) {

        // When no cached data is given for the resource, every entry is skipped, so the resource
        // keeps the empty statuses set above.
        if (data == null) {
          continue;
        }
        Integer aiId = e.getKey();
        // The adapter instance is itself a cached resource; its key and uuid identify which
        // instance the state belongs to.
        CachedResourceData aiData = resourceCache.getCachedResData(aiId, false);
        if (aiData == null) {
          logger.error("cannot find ai in the cache. id:" + aiId);
          continue;
        }
        ResourceKey resourceKey = convertToResourceKeyConf(aiData.getResourceKey());
        ResourceKeyUuid keyUuid = new ResourceKeyUuid(resourceKey, aiData.getUuid());
        boolean found = false;
        // The first status whose parent resource id equals this adapter instance id is used and
        // later matches are ignored; the status list is scanned again for each adapter instance.
        for (ResourceStatus resourceStatus : statusList) {
          if (resourceStatus.getParentResourceId().equals(aiId)) {
            resource.addResourceStateStatus(aiId,
                new Resources.ResourceStateStatus(keyUuid, e.getValue(), resourceStatus.getStatus(), resourceStatus.getLocalizedMessage()));
            found = true;
            break;
          }
        }
        // Adapter instances that have a cached state but no matching status still get an entry,
        // with a null status and a null message.
        if (!found) {
          resource.addResourceStateStatus(aiId,
              new Resources.ResourceStateStatus(keyUuid, e.getValue(), null, (LocalizedMsg)null));
        }

      }
    }
  }

  /**
   * Orders resource uuids using only cached data, applying the sort criteria in turn until one
   * gives a non-zero result.
   */
  private static class CachedResCompartor implements Comparator<UUID> {
    private final List<PaginationEntryComparator.SortCriteria<ResourceSearchParam.ResourceField>> sortCriterias;
    private final ResourceCache cache = getResDataCachingService().getResourceCache();
    /**
     * Maps adapter kind to resource kind to localized resource kind name, regrouped from the
     * describe service data.
     */
    private final Map<String, Map<String, String>> resKindLocalizedNames = new HashMap<String, Map<String, String>>();
    /**
     * Maps adapter kind to resource kind to identifier position to identifier name; may be null,
     * in which case identifier positions fall back to list order.
     */
    private final Map<String, Map<String, Map<Integer, String>>> identsDisplayOrder;
    /**
     * Memo of cache lookups per uuid, misses included, so each uuid is read from the cache at most
     * once during a sort even though it takes part in many comparisons.
     */
    private final Map<UUID, CachedResourceData> processedCachedDatas = new HashMap<UUID, CachedResourceData>();


    private CachedResCompartor(List<PaginationEntryComparator.SortCriteria<ResourceSearchParam.ResourceField>> sortCriterias,
                               Map<String, Map<String, Map<Integer, String>>> identsDisplayOrder,
                               ResourceKindNames resKindNames) {
      this.sortCriterias = sortCriterias;
      this.identsDisplayOrder = identsDisplayOrder;
      assert resKindNames != null;
      initResKndKeys(resKindNames);
    }

    /**
     * Regroups the flat ResourceKindKey map by adapter kind; a second entry for the same adapter
     * kind and resource kind overwrites the first.
     */
    private void initResKndKeys(ResourceKindNames resKindNames) {
      for (Map.Entry<ResourceKindKey, String> en : resKindNames.resKndNames.entrySet()) {
        Map<String, String> resKinds = resKindLocalizedNames.get(en.getKey().adapterKind);
        if (resKinds == null) {
          resKinds = new HashMap<String, String>();
          resKindLocalizedNames.put(en.getKey().adapterKind, resKinds);
        }
        resKinds.put(en.getKey().resourceKind, en.getValue());
      }
    }

    @Override
    public int compare(UUID o1, UUID o2) {
      // Uuids missing from the cache are placed before cached ones, whatever the sort criteria.
      CachedResourceData data1 = getCachedResourceData(o1);
      CachedResourceData data2 = getCachedResourceData(o2);
      if (data1 == null) {
        return -1;
      }
      if (data2 == null) {
        return 1;
      }
      int value = 0;
      // Ties fall through to the next criterion; if every criterion ties, or the list is empty,
      // the result is 0. Example: criteria [RESOURCE_KIND ascending, RESOURCE_NAME descending]
      // with two resources of the same kind named a and b give stringCompare -1, which is flipped
      // to 1, so b comes first.
      for (PaginationEntryComparator.SortCriteria<ResourceSearchParam.ResourceField> criteria : sortCriterias) {
        switch (criteria.getSortBy()) {
          case RESOURCE_UUID:
            // Compares the uuids themselves, so this criterion needs no cached fields.
            value = UUIDComparator.compareValues(o1, o2);
            break;
          case RESOURCE_NAME:
            value = stringCompare(data1.getResourceKey().getResourceName(), data2.getResourceKey().getResourceName());
            break;
          case ADAPTER_KIND:
            value = stringCompare(data1.getResourceKey().getAdapterKind(), data2.getResourceKey().getAdapterKind());
            break;
          case RESOURCE_KIND:
            // Sorts by the localized display name rather than by the resource kind key.
            value = compareLocalizedResourceKindNames(data1.getResourceKey(), data2.getResourceKey());
            break;
          case RESOURCE_IDENTIFIER1:
            value = stringCompare(identifierValueAt(data1, 0), identifierValueAt(data2, 0));
            break;
          case RESOURCE_IDENTIFIER2:
            value = stringCompare(identifierValueAt(data1, 1), identifierValueAt(data2, 1));
            break;
          case RESOURCE_IDENTIFIER3:
            value = stringCompare(identifierValueAt(data1, 2), identifierValueAt(data2, 2));
            break;
          case RESOURCE_IDENTIFIER4:
            value = stringCompare(identifierValueAt(data1, 3), identifierValueAt(data2, 3));
            break;
          case RESOURCE_IDENTIFIER5:
            value = stringCompare(identifierValueAt(data1, 4), identifierValueAt(data2, 4));
            break;
          case RESOURCE_CREATION_TIME:
            value = compareLongs(data1.getCreationTime(), data2.getCreationTime());
            break;

          case RESOURCE_STATE:
            value = compareLongs(data1.getStatesAsLong(), data2.getStatesAsLong());
            break;
          case RESOURCE_ID:
            value = compareInts(data1.getIntId(), data2.getIntId());
            break;
          default:
            // Any sort field not listed above cannot be answered from the cache, and it fails the
            // whole sort.
            throw new IllegalArgumentException("SortBy not handled with cache = " + criteria.getSortBy());
        }
        if (value != 0) {
          if (!criteria.isAscending()) {
            // Descending order is applied by negating only the result of the deciding criterion.
            value = value * -1;
          }
          break;
        }
      }
      return value;
    }

    /**
     * Uses containsKey rather than a null check, so a uuid already known to be missing from the
     * cache is not looked up again.
     */
    private CachedResourceData getCachedResourceData(UUID resourceUuid) {
      if (!processedCachedDatas.containsKey(resourceUuid)) {
        CachedResourceData cachedResourceData = cache.getCachedResourceData(resourceUuid, false);
        processedCachedDatas.put(resourceUuid, cachedResourceData);
        return cachedResourceData;
      } else {
        return processedCachedDatas.get(resourceUuid);
      }
    }

    /**
     * Each side uses its localized name when the map has one for its adapter kind and resource
     * kind, and its raw resource kind key otherwise; the map lookups here are case-sensitive.
     */
    private int compareLocalizedResourceKindNames(com.vmware.statsplatform.persistence.resource.ResourceKey resKey1,
                                                  com.vmware.statsplatform.persistence.resource.ResourceKey resKey2) {
      assert resKey1 != null && resKey2 != null;
      String localizedResKindName1 = resKey1.getResourceKind();
      Map<String, String> resKinds = resKindLocalizedNames.get(resKey1.getAdapterKind());
      if (resKinds != null) {
        String tmpLocalizedName = resKinds.get(resKey1.getResourceKind());
        if (tmpLocalizedName != null) {
          localizedResKindName1 = tmpLocalizedName;
        }
      }
      String localizedResKindName2 = resKey2.getResourceKind();
      resKinds = resKindLocalizedNames.get(resKey2.getAdapterKind());
      if (resKinds != null) {
        String tmpLocalizedName = resKinds.get(resKey2.getResourceKind());
        if (tmpLocalizedName != null) {
          localizedResKindName2 = tmpLocalizedName;
        }
      }
      return stringCompare(localizedResKindName1, localizedResKindName2);
    }

    private int compareLongs(long l1, long l2) {
      // Returns only -1, 0 or 1, taken from the sign of the difference; for example, 5 and 9 give
      // -4 and so -1.
      long diff = l1 - l2;
      if (diff != 0l) {
        if (diff < 0l)
          return -1;
        else
          return 1;
      }
      return 0;
    }

    private int compareInts(int i1, int i2) {
      // Returns the raw difference, for example 7 and 3 give 4; the sort uses only its sign.
      return (i1 - i2);
    }

    /**
     * Finds the identifier shown at a position. When a display order names the identifier for this
     * adapter kind and resource kind, that name is matched against the resource's identifiers
     * without regard to case; otherwise the position indexes the identifier list directly.
     * Example: display order {1: port} with identifiers [host, PORT] gives the value of PORT for
     * index 1.
     */
    private String identifierValueAt(CachedResourceData res, int index) {
      String result = null;
      List<ResourceIdentifier> resIdents = res.getResourceKey().getResourceIds();
      String resKndIdentKey = getResourceKindIdentifierAt(res.getAdapterKind(), res.getResourceKind(), index);
      if (resKndIdentKey != null) {
        for (ResourceIdentifier resIdent : resIdents) {
          if (resIdent.getName().equalsIgnoreCase(resKndIdentKey)) {
            result = resIdent.getValue();
            break;
          }
        }
      } else {
        // An index out of range or a null identifier list gives null, which stringCompare treats
        // as an empty string.
        ResourceIdentifier resIdent = (resIdents != null && resIdents.size() > index) ? resIdents.get(index) : null;
        result = resIdent != null ? resIdent.getValue() : null;
      }
      return result;
    }

    /**
     * Walks the three map levels; a missing level at any depth returns null, which selects the
     * positional fallback.
     */
    private String getResourceKindIdentifierAt(String adapterKind, String resourceKind, int index) {
      if (identsDisplayOrder == null) {
        return null;
      }
      Map<String, Map<Integer, String>> resKndToIdents = identsDisplayOrder.get(adapterKind);
      if (resKndToIdents == null) {
        return null;
      }
      Map<Integer, String> indexToResKndIdent = resKndToIdents.get(resourceKind);
      if (indexToResKndIdent == null) {
        return null;
      }
      return indexToResKndIdent.get(index);
    }

    /**
     * Identical references, including two nulls, are equal; otherwise null counts as the empty
     * string and case is ignored, so null sorts before a.
     */
    private int stringCompare(String s1, String s2) {
      if (s1 == s2) {
        return 0;
      }
      return StringUtils.defaultString(s1).compareToIgnoreCase(StringUtils.defaultString(s2));
    }

  }

  /**
   * Builds the predicate list from whichever query fields are set, picks the candidate uuids and
   * keeps those that pass every predicate, returning them as an immutable list in candidate order.
   */
  public List<UUID> filterResources(PlatformTracer tracer) {
    PlatformTracer filterTracer = newTracer("filterResources");
    ResourceDataCachingService cachingService = getResDataCachingService();
    try {
      List<Predicate<UUID>> intersectionPredicates = new ArrayList<Predicate<UUID>>(3);
      // Seed entry that always passes; with it, the list has size 1 exactly when no filter was
      // added, which the shortcut below relies on.
      intersectionPredicates.add(Predicates.<UUID>alwaysTrue());
      Set<UUID> uuidSet = null;

      if (isNotEmpty(qp.resourceUuids)) {
        // A non-empty uuid list from the query becomes the candidate set, unless inactive
        // resources are included, in which case it only marks uuids to keep.
        uuidSet = qp.resourceUuids;
      }
      if (qp.recentlyAdded != null) {
        intersectionPredicates.add(new RecentlyAddedPredicate(qp.recentlyAdded));
      }
      if (isNotEmpty(qp.resourceStates)) {
        // Copied into an EnumSet; the isNotEmpty check above matters because EnumSet.copyOf cannot
        // build from an empty plain collection.
        intersectionPredicates.add(new ResourceStatePredicate(EnumSet.copyOf(qp.resourceStates)));
      }
      if (isNotEmpty(qp.adapterKinds) || isNotEmpty(qp.resourceKinds)) {
        // Adapter kind and resource kind sets share one predicate, so each set that is given must
        // match.
        intersectionPredicates.add(new AdapterAndResKindPredicate(qp.adapterKinds, qp.resourceKinds));
      }
      if (isNotEmpty(qp.resourceTypes) || isNotEmpty(qp.resourceSubTypes)) {
        intersectionPredicates.add(new ResourceKindTypeAndSubtypePredicate(qp.resourceSubTypes, qp.resourceTypes));
      }

      if (isNotEmpty(qp.credentialIds)) {
        intersectionPredicates.add(new CredentialIdPredicate(qp.credentialIds));
      }
      if (isNotEmpty(qp.collectorIds) || isNotEmpty(qp.collectorNames)) {
        // Collector ids and collector names share one predicate, which resolves them through the
        // builder's NamesCache.
        intersectionPredicates.add(new CollectorInfoPredicate(qp.collectorIds, qp.collectorNames, namesCache));
      }

      if (isNotEmpty(qp.adapterInstances)) {
        intersectionPredicates.add(new AdapterInstanceUUIDSearchPredicate(qp.adapterInstances));
      }

      // Added only when the current user's session has the auth filter enabled; otherwise no
      // resource is dropped for lack of permission.
      if (UserSessionUtils.isAuthFilterEnabledForCurrentUser()) {
        intersectionPredicates.add(new AuthPredicate());
      }


      if (isNotEmpty(qp.relationResources)) {
        // Relation criteria become one predicate that matches the uuids of related resources.
        intersectionPredicates.add(new RelationsPredicate(qp.relationResources));
      }

      // With this flag every cached uuid is scanned, and this predicate passes a resource when it
      // was requested by uuid or when none of its adapter instances report it as started, starting
      // or updating.
      if (qp.includeInactiveResources) {
        intersectionPredicates.add(new InactiveResourcePredicate(uuidSet));
      }

      // Search keys always add a predicate; the shortcut below applies only when nothing else was
      // added and no uuids were requested, and its order follows getUuids.
      if (qp.searchKeys != null && isNotEmpty(qp.searchKeys.searchKeyFilters)) {
        SearchKeyBasedPredicate skbPredicate = new SearchKeyBasedPredicate(qp.searchKeys, namesCache);
        intersectionPredicates.add(skbPredicate);
      } else if (intersectionPredicates.size() == 1 && uuidSet == null) {
        // no filters or search keys provided, so return all cached uuids
        return (List<UUID>)getUuids(cachingService);
      }

      Iterable<UUID> toFilter = null;


      // pick the uuids to filter based on the provided uuidSet and includeInactiveResources flag
      if (uuidSet != null && !qp.includeInactiveResources) {
        // Requested uuids may not be in the cache, and some predicates above never look at cached
        // data, so this drops the uuids that the cache does not know.
        intersectionPredicates.add(new ResourceExistsPredicate());
        // When the first sort is by uuid, the requested uuids are sorted by UUID natural order and
        // reversed for descending, so the filtered result already follows that order.
        if (isUUIDDescending != null) {
          List<UUID> list = new ArrayList<UUID>(uuidSet);
          Collections.sort(list);
          toFilter = isUUIDDescending ? Lists.reverse(list) : list;
        } else {
          toFilter = uuidSet;
        }
      } else {
        // Otherwise every cached uuid is scanned, ordered as getUuids decides.
        toFilter = getUuids(cachingService);
      }
      // Predicates.and evaluates in list order and stops at the first false, so each predicate's
      // invocation count covers only uuids that passed the predicates before it.
      Predicate<UUID> finalPredicate = Predicates.and(intersectionPredicates);
      List<UUID> retVal;
      // Object authorization is switched off while the predicates read the cache; access control
      // during the pass comes only from AuthPredicate, when it was added.
      UserSessionUtils.disableObjectAuthorizationInCurrentThread();
      try {
        // copyOf forces the lazy Iterables.filter to run inside the try, so every predicate call
        // happens while authorization is off and before the timings are logged below.
        retVal = ImmutableList.copyOf(Iterables.filter(toFilter, finalPredicate));
      } finally {
        UserSessionUtils.enableObjectAuthorizationInCurrentThread();
      }
      // log timings for all predicates
      profileLogger.info("Resource filtering timing stats:");
      // Only top-level predicates are logged; the time of the search key predicate includes its
      // nested key predicates.
      for (Predicate<UUID> predicateUsed : intersectionPredicates) {
        if (predicateUsed instanceof AbstractResourceUUIDPredicate) {
          AbstractResourceUUIDPredicate pred = (AbstractResourceUUIDPredicate)predicateUsed;
          profileLogger.info(pred.getTimingInfo());
        }
      }
      return retVal;
    } finally {
      // Clears the shared per-thread slot on every exit path, including the early return of all
      // uuids and any exception.
      CACHED_RES_DATA.remove();
      if (tracer != null) {
        // The tracer is optional here, and filterTracer is attached to it only when one is given.
        tracer.add(filterTracer.end());
      }
    }
  }

  /**
   * With no uuid sort, the cache's uuids are copied in whatever order the cache returns them;
   * otherwise the caching service's sorted list is used as is, or as a reversed view for
   * descending.
   */
  private Iterable<UUID> getUuids(ResourceDataCachingService cachingService) {
    if (isUUIDDescending == null) {
      return new ArrayList<UUID>(resourceCache.getAllResourceUUIDs());
    }
    return isUUIDDescending ? Lists.reverse(cachingService.getSortedUUID()) : cachingService.getSortedUUID();
  }

  /**
   * this method retrieves data only from cache.
   */
  public List<Resources.Resource> toResourceDataWithOnlyCacheInfo(Collection<UUID> ids, LDUID lduId, PlatformTracer tracer) {


    // Builds one Resources.Resource per id found in the cache, in the order of ids; ids absent
    // from the cache are skipped, and repeated ids give repeated entries. Only the fields selected
    // by the query are set, and the tracer must be non-null.
    IAdapterKindDescribeDataService describeDataService = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE,
        IAdapterKindDescribeDataService.class);

    Map<String, String> localizedAdapterNames = null;
    TreeBasedTable<String, String, String> table = null;


    // Each flag is true when the query names the field or names no fields at all.
    boolean fetchResourceKey = fetchField(ResourceSearchParam.SelectiveFieldsEnum.RESOURCE_KEY);
    boolean fetchCredentialId = fetchField(ResourceSearchParam.SelectiveFieldsEnum.CREDENTIAL_UUID);
    boolean fetchType = fetchField(ResourceSearchParam.SelectiveFieldsEnum.TYPE);
    boolean fetchSubType = fetchField(ResourceSearchParam.SelectiveFieldsEnum.SUB_TYPE);
    boolean fetchAdapterKindName = fetchField(ResourceSearchParam.SelectiveFieldsEnum.ADAPTER_KIND_NAME);
    boolean fetchResourceKindName = fetchField(ResourceSearchParam.SelectiveFieldsEnum.RESOURCE_KIND_NAME);

    PlatformTracer describeTracer = new PlatformTracer("IAdapterKindDescribeDataService" + ".getAdapterKindAndResourceKindNames");
    try {
      if (fetchAdapterKindName) {
        // Localized adapter kind names are loaded only when that field is wanted, from the
        // describe service with no condition.
        localizedAdapterNames = describeDataService.getAdapterKindNames(null, (ICondition)null);
        assert localizedAdapterNames != null;
      }

      if (fetchResourceKindName) {
        // Case-insensitive on both axes, so the lookups below match adapter kinds and resource
        // kinds regardless of case, unlike the maps in the sort comparator.
        table = TreeBasedTable.create(String.CASE_INSENSITIVE_ORDER, String.CASE_INSENSITIVE_ORDER);
        ResourceKindNames resourceKindNamesFetched = initAndGetResKndNames();
        for (Map.Entry<ResourceKindKey, String> e : resourceKindNamesFetched.resKndNames.entrySet()) {
          ResourceKindKey resourceKindKey = e.getKey();
          table.put(resourceKindKey.adapterKind, resourceKindKey.resourceKind, resourceKindNamesFetched.getResourceKindName(resourceKindKey));
        }
      }
    } finally {
      tracer.add(describeTracer.end());
    }

    PlatformTracer childTracer = newTracer("toResourceDataWithOnlyCacheInfo");

    List<Resources.Resource> resources = new ArrayList<Resources.Resource>(len(ids) + 1);
    try {
      // Fetched as one batch over the distinct ids and then indexed by uuid; null entries from the
      // cache are dropped.
      Collection<CachedResourceData> resDatas = getCachedResDataByResUUIds(new HashSet<UUID>(ids));
      Map<UUID, CachedResourceData> cachedResDataMap = new HashMap<UUID, CachedResourceData>();
      for (CachedResourceData resData : resDatas) {
        if (resData != null) {
          cachedResDataMap.put(resData.getUuid(), resData);
        }
      }

      for (UUID id : ids) {

        CachedResourceData rd = cachedResDataMap.get(id);
        if (rd == null) {
          continue;
        }
        // The key is converted to the adapter-facing ResourceKey only when requested; otherwise
        // the resource carries only its uuid.
        ResourceKey resourceKey = fetchResourceKey ? convertToResourceKeyConf(rd.getResourceKey())
            : null;
        Resources.Resource res = new Resources.Resource(lduId, new ResourceKeyUuid(resourceKey, id));

        // The internal id and creation time are always copied, whatever fields were selected.
        res.internalId = rd.getIntId();
        res.creationTime = rd.getCreationTime();
        res.credentialUuid = fetchCredentialId ? rd.getCredentialId() : null;
        res.type = fetchType ? rd.getResourceKindType() : null;
        res.subType = fetchSubType ? rd.getResourceKindSubType() : null;

        // Kind names start as the raw keys and are replaced below by a localized name when one is
        // known; for example, adapter kind VMWARE with no localized entry stays VMWARE.
        res.adapterKindName = fetchAdapterKindName ? rd.getAdapterKind() : null;
        res.resourceKindName = fetchResourceKindName ? rd.getResourceKind() : null;

        if (fetchAdapterKindName && localizedAdapterNames.containsKey(rd.getAdapterKind())) {
          res.adapterKindName = localizedAdapterNames.get(rd.getAdapterKind());
        }

        String resKindName;
        if (fetchResourceKindName && (resKindName = table.get(rd.getAdapterKind(), rd.getResourceKind())) != null) {
          res.resourceKindName = resKindName;
        }

        resources.add(res);
      }

    } finally {
      tracer.add(childTracer.end());
    }
    return resources;
  }

  /**
   * Adds credential names and per-adapter collector ids and names to resources that are already
   * built, using the builder's NamesCache; it does nothing, not even tracing, unless one of those
   * three fields is selected.
   */
  public void fillUsingNameCache(List<Resources.Resource> ids, PlatformTracer parent) {

    PlatformTracer child = newTracer("fillUsingNameCache");

    boolean fetchCredName = fetchField(ResourceSearchParam.SelectiveFieldsEnum.CREDENTIAL_NAME);
    boolean fetchCollectorId = fetchField(ResourceSearchParam.SelectiveFieldsEnum.COLLECTOR_ID);
    boolean fetchCollectorName = fetchField(ResourceSearchParam.SelectiveFieldsEnum.COLLECTOR_NAME);

    if (fetchCredName || fetchCollectorId || fetchCollectorName) {               // fetch names from id only if asked

      try {
        Map<Integer, NamesCache.LWCollectorInfo> adapterToCollector = null;
        if (fetchCollectorId || fetchCollectorName) {
          // The map from adapter id to collector is built once per call and shared by every
          // resource.
          adapterToCollector = namesCache.getAdapterToCollectorMapping();
        }
        Map<UUID, CachedResourceData> cachedResDataMap = getCachedResourceDataForResourcesMap(ids);
        for (Resources.Resource res : ids) {
          CachedResourceData data = cachedResDataMap.get(res.resourceKeyUuid.resourceUuid);
          if (data == null) {
            continue;
          }
          UUID credentialId = data.getCredentialId();

          // NamesCache loads all credential names on its first lookup; an id it does not hold
          // leaves the name null.
          if (fetchCredName && credentialId != null) {
            assert namesCache.getCredentialName(credentialId) != null;
            res.credentialName = namesCache.getCredentialName(credentialId);
          }
          if (fetchCollectorId || fetchCollectorName) {
            // Adds one collector entry per monitoring adapter instance that runs on a known
            // collector, and skips adapters with no collector. An id or name that was not
            // requested is passed as null.
            for (Integer adapterId : data.getMonitoredByAdapterIds()) {
              NamesCache.LWCollectorInfo lwCollectorInfo = adapterToCollector.get(adapterId);
              if (lwCollectorInfo != null) {
                Integer collectorId = (fetchCollectorId ? lwCollectorInfo.collectorId : null);
                String collectorName = (fetchCollectorName ? lwCollectorInfo.name : null);
                res.setCollector(adapterId, collectorId, collectorName);
              }
            }
          }
        }

      } finally {
        parent.add(child.end());
      }
    }
  }

  /**
   * A null field list means every field is fetched.
   */
  private boolean fetchField(ResourceSearchParam.SelectiveFieldsEnum resourceKey) {
    assert resourceKey != null;
    return qp.fieldsToFetch == null || qp.fieldsToFetch.contains(resourceKey);
  }

  /**
   * Collects the distinct uuids of the given resources, fetches their cache data in one call and
   * indexes it by uuid, dropping null entries; a null list gives an empty map.
   */
  private Map<UUID, CachedResourceData> getCachedResourceDataForResourcesMap(List<Resources.Resource> ids) {
    Map<UUID, CachedResourceData> cachedResDataMap = new HashMap<UUID, CachedResourceData>();
    if (ids != null) {
      Set<UUID> resIdsToQuery = new HashSet<UUID>();
      for (Resources.Resource res : ids) {
        resIdsToQuery.add(res.resourceKeyUuid.resourceUuid);
      }
      Collection<CachedResourceData> cachedResDatas = resourceCache.getCachedResourceDataByUuids(resIdsToQuery, true);
      if (cachedResDatas != null) {
        for (CachedResourceData cachedResData : cachedResDatas) {
          if (cachedResData != null) {
            cachedResDataMap.put(cachedResData.getUuid(), cachedResData);
          }
        }
      }
    }
    return cachedResDataMap;
  }

  public Collection<CachedResourceData> getCachedResDataByResUUIds(Set<UUID> resIdsToQuery) {
    return resourceCache.getCachedResourceDataByUuids(resIdsToQuery, true);
  }

  /**
   * Reads fields that the cache lacks from the resource data service and copies them onto the
   * resources; nothing is fetched when there are no resources or no advanced fields, though the
   * tracer is still updated.
   */
  public void fillAdvancedFieldsOfResources(List<Resources.Resource> resources, PlatformTracer tracer) {

    PlatformTracer child = newTracer("fillAdvancedFieldsOfResources");
    try {
      if (resources == null || resources.isEmpty() || qp.advancedFields == null || qp.advancedFields.isEmpty()) {
        return;
      }

      Set<IResourceDataService.AdvancedFieldEnumInternal> internalAdvancedFields =
          new HashSet<IResourceDataService.AdvancedFieldEnumInternal>(qp.advancedFields.size());
      IResourceDataService.AdvancedFieldEnumInternal advancedFieldInternal = null;
      // Maps each requested public field to the internal enum constant of the same name before
      // calling the service.
      for (ResourceSearchParam.AdvancedFieldEnum advancedField : qp.advancedFields) {
        switch (advancedField) {
          case DT_ENABLED:
            advancedFieldInternal = IResourceDataService.AdvancedFieldEnumInternal.DT_ENABLED;
            break;
          case MONITORING_INTERVAL:
            advancedFieldInternal = IResourceDataService.AdvancedFieldEnumInternal.MONITORING_INTERVAL;
            break;
          case EARLY_WARNING_ENABLED:
            advancedFieldInternal = IResourceDataService.AdvancedFieldEnumInternal.EARLY_WARNING_ENABLED;
            break;
          case LATITUDE:
            advancedFieldInternal = IResourceDataService.AdvancedFieldEnumInternal.LATITUDE;
            break;
          case LONGITUDE:
            advancedFieldInternal = IResourceDataService.AdvancedFieldEnumInternal.LONGITUDE;
            break;
          case FLAG:
            advancedFieldInternal = IResourceDataService.AdvancedFieldEnumInternal.FLAG;
            break;
          case LAST_MAINTENANCE_TIME:
            advancedFieldInternal = IResourceDataService.AdvancedFieldEnumInternal.LAST_MAINTENANCE_TIME;
            break;
          case MAINT_EXPIRATION_TIME:
            advancedFieldInternal = IResourceDataService.AdvancedFieldEnumInternal.MAINT_EXPIRATION_TIME;
            break;
          case DESCRIPTION:
            advancedFieldInternal = IResourceDataService.AdvancedFieldEnumInternal.DESCRIPTION;
            break;
          case TRUSTED_CERTIFICATE_IDS:
            advancedFieldInternal = IResourceDataService.AdvancedFieldEnumInternal.TRUSTED_CERTIFICATE_IDS;
            break;
          case MAINTENANCE_UUID:
            advancedFieldInternal = IResourceDataService.AdvancedFieldEnumInternal.MAINTENANCE_UUID;
            break;
          default:
            assert false : "unhandled enum value in AdvancedFieldEnum:" + advancedField;
        }
        internalAdvancedFields.add(advancedFieldInternal);
      }
      List<UUID> resUuids = new ArrayList<UUID>(resources.size());
      for (Resources.Resource resource : resources) {
        resUuids.add(resource.resourceKeyUuid.resourceUuid);
      }
      IResourceDataService resourceDataService =
          SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class);
      // The service result is read by position, so it must hold at least one entry per uuid, in
      // the same order as resUuids.
      List<ResourceData> resourceAdvancedData = resourceDataService.getResourceAdvancedFields(resUuids, internalAdvancedFields);
      for (int i = 0; i < resUuids.size(); i++) {
        Resources.Resource res = resources.get(i);
        ResourceData rd = resourceAdvancedData.get(i);
        // Every advanced field is copied from the result, whatever subset was requested.
        res.dtEnabled = rd.isDtEnabled();
        res.monitoringInterval = rd.getMonitoringInterval();
        res.earlyWarnAlertEnabled = rd.isEarlyWarningAlertEnabled();
        res.latitude = rd.getLatitude();
        res.longitude = rd.getLongitude();
        if (rd.getFlag() != null) {
          // The flag is converted between the two enums by name, so the name must exist in
          // ResourceFlagEnum or valueOf throws.
          res.flag = CommonConstants.ResourceFlagEnum.valueOf(rd.getFlag().name());
        }
        res.lastMaintnanceTime = rd.getLastMaintenanceDate();
        res.description = rd.getInformation();
        res.trustedCertificateIds = rd.getTrustedCertificateIds();
        res.maintenanceExpirationDate = rd.getMaintenanceExpirationDate();
      }
    } finally {
      tracer.add(child.end());
    }
  }

  /**
   * Copies the name, resource kind and adapter kind, plus each identifier's name, value and
   * uniqueness flag; identifiers are added only when the list is non-empty. The argument must be
   * non-null.
   */
  public static ResourceKey convertToResourceKeyConf(com.vmware.statsplatform.persistence.resource.ResourceKey resourceKey) {
    ResourceKey result = new ResourceKey(resourceKey.getResourceName(),
        resourceKey.getResourceKind(),
        resourceKey.getAdapterKind()
    );
    List<ResourceIdentifier> resourceIdents = resourceKey.getResourceIds();
    if (resourceIdents != null && resourceIdents.size() > 0) {
      List<ResourceIdentifierConfig> idConfigs = new ArrayList<ResourceIdentifierConfig>(resourceIdents.size());
      for (ResourceIdentifier resId : resourceIdents) {
        idConfigs.add(new ResourceIdentifierConfig(resId.getName(), resId.getValue(), resId.isPartOfUniqueness()));
      }
      result.addIdentifiers(idConfigs);
    }
    return result;
  }

  /**
   * Tracer names read ClassName.method, using the runtime simple class name.
   */
  private PlatformTracer newTracer(String methodName) {
    return new PlatformTracer(getClass().getSimpleName() + "." + methodName);
  }


  /**
   * Looks up the caching service bean by name on each call; the predicates and the comparator call
   * this when they are constructed.
   */
  private static ResourceDataCachingService getResDataCachingService() {
    return SpringService.getInstance().getBean("resourceDataCachingService",
        ResourceDataCachingService.class);
  }

  /**
   * One slot per thread, shared by every predicate in this class. Predicates.and runs each
   * predicate on the same uuid in turn, so only the first one reads the resource cache and the
   * rest reuse the entry. The slot is cleared when filterResources ends, so a later search on the
   * same thread starts empty.
   */
  private static final ThreadLocal<CachedResourceData> CACHED_RES_DATA = new ThreadLocal<CachedResourceData>();

  /**
   * Base for every filter predicate: it counts calls and elapsed milliseconds around filter, and
   * it gives subclasses cached data through the shared per-thread slot.
   */
  private static abstract class AbstractResourceUUIDPredicate implements Predicate<UUID> {

    protected final ResourceCache resourceCache;
    private int invokeCount = 0;
    private long totalExecutionTime = 0;

    protected AbstractResourceUUIDPredicate() {
      this(getResDataCachingService().getResourceCache());
    }

    public AbstractResourceUUIDPredicate(ResourceCache cache) {
      this.resourceCache = cache;
    }

    protected CachedResourceData getCachedResourceData(UUID id) {
      Validate.notNull(id, "Resource id cannot be null");
      CachedResourceData res = CACHED_RES_DATA.get();
      // Reuses the slot only when it holds this uuid's data. A stored null counts as a miss, so a
      // uuid absent from the cache is looked up once by each predicate that asks for it.
      if (res == null || !id.equals(res.getUuid())) {
        CACHED_RES_DATA.set(resourceCache.getCachedResourceData(id, false));
      }
      return CACHED_RES_DATA.get();

    }

    protected abstract boolean filter(UUID uuid);

    @Override
    public boolean apply(UUID uuid) {
      // Counters belong to each predicate instance and cover only the calls that reach this
      // predicate after the earlier ones in the and-chain passed.
      invokeCount++;
      // Uses a millisecond clock, so calls shorter than a millisecond often add zero.
      long start = System.currentTimeMillis();
      boolean retVal = filter(uuid);
      totalExecutionTime += System.currentTimeMillis() - start;
      return retVal;
    }

    public String getTimingInfo() {
      String name = getClass().getSimpleName();
      return "Predicate:" + name + " invocation count: " + invokeCount + ", total time :" + totalExecutionTime;
    }
  }

  /**
   * Keeps only uuids that the cache knows; it is added when requested uuids are the candidates.
   */
  private static class ResourceExistsPredicate extends AbstractResourceUUIDPredicate {

    @Override
    protected boolean filter(UUID uuid) {
      return getCachedResourceData(uuid) != null;
    }
  }

  private static class RecentlyAddedPredicate extends AbstractResourceUUIDPredicate {

    private final long millis;

    private RecentlyAddedPredicate(long millis) {
      this.millis = millis;
    }

    @Override
    protected boolean filter(UUID input) {
      CachedResourceData data = getCachedResourceData(input);
      if (data != null) {
        // The creation time must be strictly newer than the given time; for example, millis 1000
        // keeps a resource created at 1001 and drops one created at 1000.
        return data.getCreationTime() > millis;
      } else {
        return false;
      }
    }
  }

  /**
   * Keeps requested uuids, and resources whose adapter instances hold no active state.
   */
  private static class InactiveResourcePredicate extends AbstractResourceUUIDPredicate {

    private final List<CommonConstants.ResourceStateEnum> resStates = new ArrayList<CommonConstants.ResourceStateEnum>();
    private Collection<UUID> gatheredUuids;

    public InactiveResourcePredicate(Collection<UUID> gatheredUuids) {
      this.gatheredUuids = gatheredUuids == null ? Collections.<UUID>emptyList() : gatheredUuids;
      resStates.add(CommonConstants.ResourceStateEnum.RESOURCE_STATE_STARTED);
      resStates.add(CommonConstants.ResourceStateEnum.RESOURCE_STATE_STARTING);
      resStates.add(CommonConstants.ResourceStateEnum.RESOURCE_STATE_UPDATING);
    }

    @Override
    protected boolean filter(UUID input) {
      CachedResourceData res = getCachedResourceData(input);
      if (res == null) {
        return false;
      }
      if (gatheredUuids.contains(input))           // resources explicitly requested by uuid are always included
      {
        return true;
      }
      // A resource with no cached adapter instance state counts as inactive and passes; a single
      // started, starting or updating state on any instance excludes it.
      Map<Integer, CommonConstants.ResourceStateEnum> aiStates = resourceCache.getAllCachedAIStates(res.getIntId());
      if (aiStates != null) {
        for (CommonConstants.ResourceStateEnum resState : aiStates.values()) {
          if (resStates.contains(resState)) {
            return false;
          }
        }
      }
      return true;
    }
  }


  /**
   * Combines every search key into one predicate built in the constructor; filter only delegates
   * to it, so the timing of this class covers all nested key checks.
   */
  private static class SearchKeyBasedPredicate extends AbstractResourceUUIDPredicate {


    @Override
    protected boolean filter(UUID input) {
      return predicate.apply(input);
    }

    /**
     * Matches one search key against fields held in the cache data or in describe metadata;
     * describe results are fetched on first need and reused for all later uuids.
     */
    private static class SearchKeyFilters extends AbstractResourceUUIDPredicate {
      private ImmutableSet<String> adapterKinds;
      private ImmutableSet<String> resourceKinds;
      private IAdapterKindDescribeDataService.IdentifierEnumLocalizedValues adapterKindsEnumValues;
      private final ResourceSearchParam.SearchKey searchKey;
      private final Pattern pattern;


      public SearchKeyFilters(ResourceSearchParam.SearchKey searchKey) {
        this.searchKey = searchKey;
        // May be null; when set, it replaces the condition for the resource name check only.
        this.pattern = ResourceCache.compileRegexPatternIfRequested(searchKey.searchString);
      }

      @Override
      protected boolean filter(UUID input) {
        CachedResourceData dat = getCachedResourceData(input);
        if (dat == null) {
          return false;
        }
        if (searchKey.searchFor == null) {   // for all fields
          // The all-fields check covers the uuid, name, adapter kind, resource kind and
          // identifiers but not the internal id, and it stops at the first match.
          return checkResourceUuid(dat) || checkResourceName(dat) || checkAdapterKind(dat) || checkResourceKind(dat)
              || checkResourceIdentifiers(dat);
        }

        switch (searchKey.searchFor) {
          case RESOURCE_UUID:
            return checkResourceUuid(dat);
          case RESOURCE_NAME:
            return checkResourceName(dat);
          case ADAPTER_KIND:
            return checkAdapterKind(dat);
          case RESOURCE_KIND:
            return checkResourceKind(dat);
          // Any identifier position checks every identifier of the resource, not only the one at
          // that position.
          case RESOURCE_IDENTIFIER1:
          case RESOURCE_IDENTIFIER2:
          case RESOURCE_IDENTIFIER3:
          case RESOURCE_IDENTIFIER4:
          case RESOURCE_IDENTIFIER5:
            return checkResourceIdentifiers(dat);
          case RESOURCE_ID:
            return checkInternalId(dat);
          default:
        }
        // Other fields, such as description or credential name, give false here and are left to
        // SearchKeyCollectors.
        return false;
      }

      boolean checkResourceUuid(CachedResourceData dat) {
        return searchKey.condition.isTrue(dat.getUuid().toString());
      }

      boolean checkResourceName(CachedResourceData dat) {
        if (dat.getResourceKey() == null || dat.getResourceKey().getResourceName() == null) {
          return false;
        }
        String resourceName = dat.getResourceKey().getResourceName();
        if (pattern != null) {
          // matches requires the whole name to fit the pattern, not just a substring.
          return pattern.matcher(resourceName).matches();
        }
        return searchKey.condition.isTrue(resourceName);
      }

      boolean checkAdapterKind(CachedResourceData dat) {
        if (adapterKinds == null) {
          IAdapterKindDescribeDataService describeDataService = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE,
              IAdapterKindDescribeDataService.class);
          // The condition is applied once through the describe service, and the adapter kind keys
          // it returns are reused for every resource.
          adapterKinds = ImmutableSet
              .copyOf(safe(describeDataService.getAdapterKindNames(null, searchKey.condition)).keySet());
        }
        return adapterKinds.contains(dat.getResourceKey().getAdapterKind());
      }

      boolean checkResourceKind(CachedResourceData dat) {
        if (resourceKinds == null) {
          IAdapterKindDescribeDataService service = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE,
              IAdapterKindDescribeDataService.class);
          ImmutableSet.Builder<String> kinds = ImmutableSet.builder();
          // Only the resource kind part of each matching key is kept, so a resource kind matched
          // under one adapter kind also matches resources of that kind under any other adapter
          // kind.
          for (ResourceKindKey key : safe(service.getResourceKindNames(null, null, searchKey.condition).resKndNames)
              .keySet()) {
            kinds.add(key.resourceKind);
          }
          resourceKinds = kinds.build();
        }
        return resourceKinds.contains(dat.getResourceKey().getResourceKind());
      }

      boolean checkResourceIdentifiers(CachedResourceData dat) {
        if (adapterKindsEnumValues == null) {
          IAdapterKindDescribeDataService service = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE,
              IAdapterKindDescribeDataService.class);
          adapterKindsEnumValues = service.getIdentifierEnumLocalizedValues(null, null, searchKey.condition);
        }
        assert adapterKindsEnumValues != null;
        // Enumerated identifier values for this adapter kind and resource kind, keyed by
        // identifier name. For an identifier with an entry here, the match is membership of its
        // value among the entry's keys; other identifiers test the raw value with the condition.
        Map<String, Map<String, String>> rkiEnumValues =
            adapterKindsEnumValues.getRkiEnumValues(dat.getResourceKey().getAdapterKind(), dat.getResourceKey().getResourceKind());

        // The first identifier that matches ends the scan, and identifiers with null values are
        // skipped.
        for (ResourceIdentifier identifier : safe(dat.getResourceKey().getResourceIds())) {
          assert identifier != null;
          String value = identifier.getValue();
          if (value != null) {

            Map<String, String> enumValues = rkiEnumValues != null ? rkiEnumValues.get(identifier.getName()) : null;
            if (enumValues == null) {
              if (searchKey.condition.isTrue(value)) {
                return true;
              }
            } else {
              if (enumValues.keySet().contains(value)) {
                return true; // no need to continue here
              }
            }
          }

        }
        return false;
      }

      boolean checkInternalId(CachedResourceData dat) {
        // The internal id is tested as its decimal string, so numeric ids go through the same
        // string condition as the other fields.
        String internalIdStr = String.valueOf(dat.getIntId());
        return searchKey.condition.isTrue(internalIdStr);
      }
    }

    /**
     * Handles the parts of a search key that need data beyond the cached resource: the resource
     * description from storage and the credential name from NamesCache.
     */
    private static class SearchKeyCollectors extends AbstractResourceUUIDPredicate {
      private Set<UUID> descriptionSet;
      private final ResourceSearchParam.SearchKey searchKey;
      private final String searchString;
      private final NamesCache cache;

      public SearchKeyCollectors(ResourceSearchParam.SearchKey searchKey, NamesCache cache) {
        this.searchKey = searchKey;
        assert searchKey.searchString != null && !searchKey.searchString.isEmpty();
        // Lowercased copy of the search string, used only by the description query.
        this.searchString = StringUtils.lowerCase(searchKey.searchString);
        this.cache = cache;
      }


      @Override
      protected boolean filter(UUID input) {
        CachedResourceData dat = getCachedResourceData(input);
        if (dat == null) {
          return false;
        }
        if (searchKey.searchFor == null) {   // for all fields
          return checkCredentialName(dat) || checkResourceDescription(dat);
        } else {
          switch (searchKey.searchFor) {
            case RESOURCE_DESCRIPTION:
              return checkResourceDescription(dat);
            case CREDENTIAL_NAME:
              return checkCredentialName(dat);

            // Other fields give false, so the paired SearchKeyFilters decides.
            default:
          }
        }
        return false;
      }

      boolean checkResourceDescription(CachedResourceData data) {
        // The description search runs once, on first need, and returns every matching resource
        // uuid; each later candidate is a set lookup.
        if (descriptionSet == null) {
          descriptionSet = ResourceDataServiceHelper.findResourcesWithDescription(searchString, searchKey.conditionOperator,
              searchKey.isPositiveCheck);
        }
        return descriptionSet.contains(data.getUuid());
      }

      boolean checkCredentialName(CachedResourceData data) {
        if (data.getCredentialId() != null) {
          // The condition receives the name that NamesCache holds for this credential, which is
          // null when the credential was not loaded.
          String credName = cache.getCredentialName(data.getCredentialId());
          return searchKey.condition.isTrue(credName);
        } else {
          return false;
        }
      }
    }

    /**
     * Built once in the constructor from all the search keys.
     */
    private final Predicate<UUID> predicate;

    public SearchKeyBasedPredicate(ResourceSearchParam.SearchKeys searchKeys, NamesCache cache) {
      assert searchKeys != null && isNotEmpty(searchKeys.searchKeyFilters);
      Collection<Predicate<UUID>> searchKeyPredicates = new ArrayList<Predicate<UUID>>(searchKeys.searchKeyFilters.size());
      for (ResourceSearchParam.SearchKey searchKey : searchKeys.searchKeyFilters) {
        // Within one key, a resource matches if either the collectors-side check or the cache-side
        // check matches.
        Predicate<UUID> oneSearchKeyPredicate =
            Predicates.or(new SearchKeyCollectors(searchKey, cache), new SearchKeyFilters(searchKey));
        searchKeyPredicates.add(oneSearchKeyPredicate);
      }

      // AND requires every key to match; any other operator value, including null, makes one
      // matching key enough. Example: keys name~web and kind~host with OR keep a resource that
      // meets either one.
      if (searchKeys.conjunctiveOperator == PlatformConstants.ConjuctiveOperator.AND) {
        predicate = Predicates.and(searchKeyPredicates);
      } else {
        predicate = Predicates.or(searchKeyPredicates);
      }
    }

  }

  /**
   * Keeps resources monitored by at least one adapter instance on a collector selected by id and
   * by name.
   */
  private static class CollectorInfoPredicate extends AbstractResourceUUIDPredicate {

    private final NamesCache namesCache;
    private TIntHashSet adapterIds;
    private Set<Integer> collectorIds;
    private Set<String> collectorNames;


    private CollectorInfoPredicate(Set<Integer> collectorIds, Set<String> collectorNames,
                                   NamesCache namesCache) {
      this.namesCache = namesCache;
      this.collectorIds = safe(collectorIds);
      this.collectorNames = safe(collectorNames);
    }

    @Override
    protected boolean filter(UUID input) {
      // The collector filters are resolved to adapter ids on the first call only and then
      // released; later calls only test set membership.
      if (adapterIds == null) {
        adapterIds = loadAdapterIds(collectorIds, collectorNames);
        collectorIds = null;
        collectorNames = null;
      }

      CachedResourceData res = getCachedResourceData(input);
      if (res != null) {
        for (Integer id : res.getMonitoredByAdapterIds()) {
          if (adapterIds.contains(id)) {
            return true;
          }
        }
      }
      return false;
    }

    private TIntHashSet loadAdapterIds(Set<Integer> collectorIds, Set<String> collectorNames) {
      TIntHashSet result = new TIntHashSet();
      // Case-insensitive, so Col-A and col-a select the same collector.
      Set<String> names = caseInsensitiveSet(collectorNames);
      for (int collectorId : namesCache.getCollectors()) {
        NamesCache.LWCollectorInfo info = namesCache.getCollector(collectorId);
        boolean match = true;
        // An empty name set or id set does not restrict; when both are given, a collector must
        // satisfy both. Example: names {col-a} and ids {7} select collector 7 only if it is named
        // col-a in any case.
        if (!names.isEmpty()) {
          match = names.contains(info.name.toLowerCase());
        }
        if (match && !collectorIds.isEmpty()) {
          match = collectorIds.contains(collectorId);
        }
        TIntHashSet adapters = info.adapters;
        if (match) {
          TIntIterator iter = adapters.iterator();
          while (iter.hasNext()) {
            result.add(iter.next());
          }
        }
      }
      // Trims spare capacity, since the set is only read from here on.
      result.compact();
      return result;
    }
  }

  /**
   * Keeps cached resources whose internal id is in the user's allowed set; a null allowed set lets
   * every cached resource through.
   */
  private static class AuthPredicate extends AbstractResourceUUIDPredicate {
    /**
     * Read once when the predicate is built, before filterResources switches object authorization
     * off.
     */
    final Set<Integer> allowedResources = UserSessionUtils.getAllAllowedResources();


    @Override
    protected boolean filter(UUID input) {
      CachedResourceData res = getCachedResourceData(input);
      return !(res == null || (allowedResources != null && !allowedResources.contains(res.getIntId())));
    }
  }

  private static class RelationsPredicate extends AbstractResourceUUIDPredicate {

    /**
     * Resolves the relation criteria to the set of related resource uuids.
     */
    private final UUIDSearchOnParentInfo onParentInfo;

    private ImmutableSet<UUID> resourceIds;

    private RelationsPredicate(List<ResourceSearchQueryParam.RelationResources> relationResourceses) {

      this.onParentInfo = new UUIDSearchOnParentInfo(relationResourceses);
    }

    @Override
    protected boolean filter(UUID input) {
      // The related uuid set is computed on the first call and converted from strings once; this
      // predicate does not read the resource cache, so a uuid need not be cached to pass.
      if (resourceIds == null) {
        Set<String> ids = onParentInfo.getUUIDSet();
        // UUID.fromString throws on any string that is not a valid uuid.
        resourceIds = ImmutableSet.copyOf(Collections2.transform(ids, STRING_UUID_FUNCTION));
      }

      return resourceIds.contains(input);

    }
  }


  /**
   * Keeps cached resources whose kind type and subtype fit the given sets; an empty set does not
   * restrict, and a non-empty set requires a non-null value that it contains.
   */
  private static class ResourceKindTypeAndSubtypePredicate extends AbstractResourceUUIDPredicate {
    private final EnumSet<CommonConstants.ResourceKindType> resourceKindTypes;
    private final EnumSet<CommonConstants.ResourceKindSubtype> resourceSubTypes;

    private ResourceKindTypeAndSubtypePredicate(Set<CommonConstants.ResourceKindSubtype> resourceSubTypes,
                                                Set<CommonConstants.ResourceKindType> resourceKindTypes) {
      this.resourceSubTypes = safe(resourceSubTypes, CommonConstants.ResourceKindSubtype.class);
      this.resourceKindTypes = safe(resourceKindTypes, CommonConstants.ResourceKindType.class);
    }

    @Override
    protected boolean filter(UUID input) {
      CachedResourceData res = getCachedResourceData(input);
      if (res != null) {
        CommonConstants.ResourceKindType kindType = res.getResourceKindType();
        CommonConstants.ResourceKindSubtype subType = res.getResourceKindSubType();
        boolean result = true;
        if (!resourceKindTypes.isEmpty()) {
          result = kindType != null && resourceKindTypes.contains(kindType);
        }
        if (result && !resourceSubTypes.isEmpty()) {
          result = subType != null && resourceSubTypes.contains(subType);
        }
        return result;
      } else {
        return false;
      }
    }
  }

  /**
   * Keeps resources for which at least one adapter instance still in the cache holds one of the
   * wanted states.
   */
  private static class ResourceStatePredicate extends AbstractResourceUUIDPredicate {

    private final EnumSet<CommonConstants.ResourceStateEnum> resourceStateEnums;


    private ResourceStatePredicate(EnumSet<CommonConstants.ResourceStateEnum> resourceStateEnums) {
      // Rejects a null or empty state set at construction.
      Validate.isTrue(resourceStateEnums != null && resourceStateEnums.size() > 0, "EmptySet not allowed");
      this.resourceStateEnums = resourceStateEnums;
    }

    protected boolean filter(UUID input) {
      CachedResourceData res = getCachedResourceData(input);
      if (res == null) {
        return false;
      }
      Map<Integer, CommonConstants.ResourceStateEnum> aiStates = resourceCache.getAllCachedAIStates(res.getIntId());
      if (aiStates == null) {
        return false;
      }
      for (Map.Entry<Integer, CommonConstants.ResourceStateEnum> entry : aiStates.entrySet()) {
        // State entries whose adapter instance is no longer cached are ignored.
        if (resourceCache.getCachedResData(entry.getKey(), false) != null
            && resourceStateEnums.contains(entry.getValue())) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Keeps cached resources whose credential id is one of the given ids; resources without a
   * credential never pass.
   */
  private static class CredentialIdPredicate extends AbstractResourceUUIDPredicate {
    private final ImmutableSet<UUID> credentialIds;

    private CredentialIdPredicate(Set<UUID> credentialIds) {
      Validate.isTrue(credentialIds != null && credentialIds.size() > 0, "EmptySet not allowed");
      this.credentialIds = ImmutableSet.copyOf(credentialIds);
    }

    protected boolean filter(UUID input) {
      CachedResourceData res = getCachedResourceData(input);
      return res != null && res.getCredentialId() != null && this.credentialIds.contains(res.getCredentialId());
    }
  }

  /**
   * Each uuid group is an OR over adapter instances, and the groups are ANDed: groups {A, B} and
   * {C} keep a resource monitored by C and by A or B.
   */
  private static class AdapterInstanceUUIDSearchPredicate extends AbstractResourceUUIDPredicate {


    private final TIntHashSet[] adapterInstances;

    public AdapterInstanceUUIDSearchPredicate(List<ResourceSearchQueryParam.UuidSet> uuidSets) {
      // Group uuids are turned into internal ids at construction, dropping instances not in the
      // cache; a group left empty makes every resource fail.
      this.adapterInstances = new TIntHashSet[uuidSets.size()];
      for (int i = 0; i < uuidSets.size(); i++) {
        Set<UUID> ids = uuidSets.get(i).uuids;
        TIntHashSet hashSet = new TIntHashSet(ids.size());
        for (UUID id : ids) {
          // This lookup goes through the shared per-thread slot, which filter later replaces when
          // the uuid differs.
          CachedResourceData res = getCachedResourceData(id);
          if (res != null) {
            hashSet.add(res.getIntId());
          }
        }
        adapterInstances[i] = hashSet;
      }
    }

    @Override
    protected boolean filter(UUID input) {
      CachedResourceData res = getCachedResourceData(input);
      if (res != null) {
        for (int i = 0; i < adapterInstances.length; i++) {
          if (!monitoredByAtleastOne(i, res)) {
            return false;
          }
        }
        return true;
      }
      return false;
    }

    private boolean monitoredByAtleastOne(int indx, CachedResourceData dat) {
      TIntIterator iter = adapterInstances[indx].iterator();
      while (iter.hasNext()) {
        int adapterId = iter.next();
        if (dat.isMonitoredByAdapterInstance(adapterId)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Keeps cached resources whose adapter kind and resource kind are in the given sets, ignoring
   * case, and an empty set does not restrict. Example: adapter kinds {vmware} with no resource
   * kinds keep every resource of adapter kind VMWARE.
   */
  private static class AdapterAndResKindPredicate extends AbstractResourceUUIDPredicate {

    private final Set<String> adapterKinds;
    private final Set<String> resourceKinds;

    private AdapterAndResKindPredicate(Set<String> adapterKinds, Set<String> resourceKinds) {
      this.adapterKinds = caseInsensitiveSet(adapterKinds);
      this.resourceKinds = caseInsensitiveSet(resourceKinds);
    }

    @Override
    protected boolean filter(UUID input) {
      CachedResourceData res = getCachedResourceData(input);
      if (res != null) {
        com.vmware.statsplatform.persistence.resource.ResourceKey key = res.getResourceKey();
        boolean matches = true;
        if (adapterKinds.size() > 0) {
          matches = adapterKinds.contains(key.getAdapterKind());
        }
        if (matches && resourceKinds.size() > 0) {
          matches = resourceKinds.contains(key.getResourceKind());
        }
        return matches;
      } else {
        return false;
      }
    }
  }

  /**
   * Parses uuid strings; used by RelationsPredicate.
   */
  private static final Function<String, UUID> STRING_UUID_FUNCTION = new Function<String, UUID>() {
    @Override
    public UUID apply(String input) {
      return UUID.fromString(input);
    }
  };


  /**
   * Size that tolerates null, giving 0 for null.
   */
  private static int len(Collection c) {
    if (c == null) {
      return 0;
    }
    return c.size();
  }

  /**
   * False for both null and empty collections, so query fields that are not set add no filter.
   */
  private static <T> boolean isNotEmpty(Collection<T> collection) {
    if (collection == null) {
      return false;
    }
    return !collection.isEmpty();
  }

  /**
   * The safe overloads turn null into an empty collection or map, so callers can iterate without
   * null checks.
   */
  private static <T> Set<T> safe(Set<T> s) {
    if (s == null) {
      return Collections.emptySet();
    }
    return s;
  }

  /**
   * Returns a new EnumSet in every case: an empty one for null, otherwise a copy made with
   * EnumSet.copyOf.
   */
  private static <T extends Enum<T>> EnumSet<T> safe(Set<T> s, Class<T> clazz) {
    if (s == null) {
      return EnumSet.noneOf(clazz);
    }
    return EnumSet.copyOf(s);
  }

  private static <T> List<T> safe(List<T> s) {
    if (s == null) {
      return Collections.emptyList();
    }
    return s;
  }

  private static <K, V> Map<K, V> safe(Map<K, V> map) {
    if (map == null) {
      return Collections.emptyMap();
    }
    return map;
  }

  /**
   * Copies non-null names into a TreeSet ordered by CASE_INSENSITIVE_ORDER, so names that differ
   * only in case collapse to one entry and contains ignores case.
   */
  private static Set<String> caseInsensitiveSet(Set<String> set) {
    set = safe(set);
    TreeSet<String> result = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    for (String name : set) {
      if (name != null) {
        result.add(name);
      }
    }
    return result;
  }


  /**
   * Per-builder lookups of credential names by credential uuid and of collectors with their
   * adapter instance ids; each is loaded in full on first use and not refreshed afterwards.
   */
  public static class NamesCache {

    /**
     * One loaded map per kind; an absent entry means that kind is not yet loaded.
     */
    private final EnumMap<CacheEnum, Map<UUID, String>> enumMap = new EnumMap<CacheEnum, Map<UUID, String>>(CacheEnum.class);
    /**
     * Maps collector internal id to LWCollectorInfo; null until first use.
     */
    private TIntObjectHashMap collectorMap;


    public String getCredentialName(UUID credentialId) {
      if (credentialId == null) {
        return null;
      }
      return getName(credentialId, CacheEnum.CREDENTIALS);
    }

    private String getName(UUID id, CacheEnum cacheEnum) {
      Map<UUID, String> map = enumMap.get(cacheEnum);
      if (map == null) {
        map = new HashMap<UUID, String>();
        Map<UUID, String> loadedValues;
        try {
          // A load failure is logged and replaced by an empty map, which is then kept, so every
          // later lookup on this instance returns null without retrying.
          loadedValues = PersistenceCache.load(cacheEnum);
          assert loadedValues != null;
        } catch (Exception ex) {
          logger.error("Failed to load " + cacheEnum.toString() + " from db: " + ex.getMessage(), ex);
          loadedValues = Collections.emptyMap();
        }

        map.putAll(loadedValues);
        enumMap.put(cacheEnum, map);
      }
      return map.get(id);
    }

    private TIntObjectHashMap getCollectorMapLoaded() {

      if (collectorMap == null) {
        // Runs the load inside a READONLY_PREFERRED transaction; the callback sets the field, and
        // it is read right after.
        PersistenceService.executeInTransaction(new CallableVoid() {
          @Override
          public void callVoid() throws Exception {
            long before = System.currentTimeMillis();

            try {
              logger.debug("Collector map is not loaded, loading it");
              IResourceDataService resourceDataService = (IResourceDataService)SpringService.getInstance()
                  .getBean(SpringService.Beans.DataService.RESOURCE);

              Map<CollectorInfo, Collection<XDBDocumentID>> collectorAdapterInstanceMapping =
                  resourceDataService.getCollectorAdapterInstanceMapping();
              // Each collector's adapter instance document ids are reduced to their internal ids.
              collectorMap = new TIntObjectHashMap(collectorAdapterInstanceMapping.size());
              for (Map.Entry<CollectorInfo, Collection<XDBDocumentID>> entry : collectorAdapterInstanceMapping.entrySet()) {
                CollectorInfo collectorInfo = entry.getKey();
                Collection<XDBDocumentID> adaptersOnCollector = entry.getValue();
                TIntHashSet adapters = new TIntHashSet(adaptersOnCollector.size());
                for (XDBDocumentID id : adaptersOnCollector) {
                  adapters.add(id.getInternalId());
                }
                int id = collectorInfo.getId().getInternalId();
                collectorMap.put(id, new LWCollectorInfo(id, collectorInfo.getName(), adapters));
              }
            } finally {
              logger.debug("Collector map loaded, total time taken to load = {} ms", System.currentTimeMillis() - before);
            }
          }
        }, TransactionAttribute.READONLY_PREFERRED);
      }
      return collectorMap;
    }


    /**
     * Inverts the collector map into adapter id to collector; an adapter listed under two
     * collectors keeps the one iterated last. The map is built fresh on each call.
     */
    public Map<Integer, LWCollectorInfo> getAdapterToCollectorMapping() {
      Map<Integer, LWCollectorInfo> adapterToCollector = new HashMap<Integer, LWCollectorInfo>();
      TIntObjectHashMap collectorMapLoaded = getCollectorMapLoaded();
      for (int collectorId : collectorMapLoaded.keys()) {
        LWCollectorInfo lwCollectorInfo = (LWCollectorInfo)collectorMapLoaded.get(collectorId);
        TIntHashSet adapters = lwCollectorInfo.adapters;
        TIntIterator adaptersIterator = adapters.iterator();
        while (adaptersIterator.hasNext()) {
          int adapterId = adaptersIterator.next();
          adapterToCollector.put(adapterId, lwCollectorInfo);
        }
      }
      return adapterToCollector;
    }

    public int[] getCollectors() {
      return getCollectorMapLoaded().keys();
    }

    /**
     * Returns null for an id not in the loaded map.
     */
    public LWCollectorInfo getCollector(int id) {
      return (LWCollectorInfo)getCollectorMapLoaded().get(id);
    }

    /**
     * Collector id, name, and the internal ids of its adapter instances.
     */
    public static class LWCollectorInfo {
      final int collectorId;
      final TIntHashSet adapters;
      final String name;

      private LWCollectorInfo(int id, String name, TIntHashSet adapters) {
        this.adapters = adapters;
        this.collectorId = id;
        this.name = name;
      }

    }


  }


  /**
   * Kinds of name map that PersistenceCache can load.
   */
  private enum CacheEnum {MAINTENANCE, CREDENTIALS}

  /**
   * Reads name maps directly from the resource data service.
   */
  private static final class PersistenceCache {

    /**
     * Maps a schedule or credential uuid to its key name; null or blank names are left out, and a
     * null or empty source list yields an empty map.
     */
    public static Map<UUID, String> load(CacheEnum key) throws Exception {
      IResourceDataService resourceDataService = (IResourceDataService)SpringService.getInstance()
          .getBean(SpringService.Beans.DataService.RESOURCE);
      Map<UUID, String> results = null;
      if (key == CacheEnum.MAINTENANCE) {
        MaintenanceScheduleSearchParam param = new MaintenanceScheduleSearchParam();
        param.names = null;
        param.maintenanceShcheduleIds = null;
        List<MaintenanceSchedule> msList = resourceDataService.getMaintenanceSchedules(param);
        if (msList != null && !msList.isEmpty()) {
          results = new HashMap<UUID, String>(msList.size());
          for (MaintenanceSchedule ms : msList) {
            String value = ms.getKey();
            if (value != null && value.trim().length() > 0) {
              // Schedule ids are held as strings and parsed with UUID.fromString.
              results.put(UUID.fromString(ms.getId().getUUID()), value);
            }
          }
        } else {
          results = Collections.emptyMap();
        }
      } else if (key == CacheEnum.CREDENTIALS) {
        List<Credential> credList = resourceDataService.getCredentials(null, null, null);
        if (credList != null && !credList.isEmpty()) {
          results = new HashMap<UUID, String>(credList.size());
          for (Credential cred : credList) {
            // Credentials without a key have no name and are skipped.
            if (cred.getKey() == null) {
              continue;
            }
            String value = cred.getKey().getName();
            if (value != null && value.trim().length() > 0) {
              results.put(UUID.fromString(cred.getId().getUUID()), value);
            }
          }
        } else {
          results = Collections.emptyMap();
        }
      }
      return results;
    }

  }

}
