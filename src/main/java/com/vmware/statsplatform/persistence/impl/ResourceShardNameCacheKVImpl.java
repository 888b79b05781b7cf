/*
 * Keeps a mapping from integer resource ids to lists of shard states in two places: a namespace of
 * a key-value store, where each mapping is stored as a JSON string under its unique key, and a
 * replicated cache region keyed by resource id. setGemfireCache and setKvImpl must be called
 * before init, which ensures the namespace and its class type exist, creates or looks up the two
 * regions, and then loads every stored mapping into the region once. A LOADED marker in a second
 * region makes later init calls skip that load. Most write methods write the store first and then
 * the region, so a store failure throws before the region changes; insertIfAbsent claims the
 * region entry first. Reads (queryEntry, containsKey) use only the region.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.IServerCacheSetup;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.exception.GlobalDataPersistenceException;
import com.vmware.vcops.kvstore.KvStore;
import com.vmware.vcops.kvstore.model.BatchActionRequest;
import com.vmware.vcops.kvstore.model.BatchActionResult;
import com.vmware.vcops.kvstore.model.NamespaceInfoRequest;
import com.vmware.vcops.kvstore.model.NamespaceInfoResult;
import com.vmware.vcops.kvstore.model.NamespaceRequest;
import com.vmware.vcops.kvstore.model.NamespaceResult;
import com.vmware.vcops.kvstore.model.QueryByKeysRequest;
import com.vmware.vcops.kvstore.model.QueryRequest;
import com.vmware.vcops.kvstore.model.QueryResult;
import com.vmware.vcops.kvstore.model.StringValue;
import com.vmware.vcops.kvstore.model.ValueType;
import com.vmware.vcops.kvstore.model.data.Action;
import com.vmware.vcops.kvstore.model.data.ActionItem;
import com.vmware.vcops.kvstore.model.data.Item;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.ResourceShardState;
import com.vmware.vcops.platform.common.sharding.IResourceShardNameCache;
import com.vmware.vcops.platform.gemfire.LoggingCacheListener;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheListener;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionExistsException;
import org.apache.geode.cache.RegionFactory;
import org.apache.geode.cache.RegionShortcut;
import org.apache.geode.cache.Scope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceShardNameCacheKVImpl implements IResourceShardNameCache,
      IServerCacheSetup {
   /**
    * Package-private and static, so the nested ResourceShardStateList serialization hooks log
    * through it too.
    */
   static Logger logger =
         LoggerFactory.getLogger(ResourceShardNameCacheKVImpl.class);

   private Cache gemfireCache;
   /**
    * Region of resource id to shard states. Every value written by this class is a fresh
    * ResourceShardStateList copy, except in insertIfAbsent, which stores a plain ArrayList copy.
    */
   private Region<Integer, List<ResourceShardState>> resourceShardMap;
   private static final String REGION_STATUS_NAME = "RESORUCE_SHARD_MAP_STATUS";
   private static final String STATUS_DONE = "LOADED";
   /**
    * Holds a single "STATUS" key; the value LOADED records that the main region has already been
    * filled from the store.
    */
   private Region<String, String> resourceShardMapLoadStatus;

   /**
    * Namespace used by every store request in this class.
    */
   public static final String NAME_SPACE = "RESOURCE_SHARD_MAPPING";


   private KvStore kvImpl;

   @Override
   public void setGemfireCache(Cache gemfireCache) {
      logger.info("set gemfire cache");
      this.gemfireCache = gemfireCache;
   }

   public void setKvImpl(KvStore kvImpl) {
      this.kvImpl = kvImpl;
   }

   /**
    * Existence is judged by whether the ResourceShardMapping class type is present, so a namespace
    * that lacks that class type is passed to createOrUpdateNamespace, which adds it. A failed
    * lookup throws GlobalDataPersistenceException; a failed create is logged and rethrown as
    * RuntimeException. Called from init and insertAllInDBForMigration.
    */
   private void checkAndCreateNameSpace() {
      // check on DB, create the namespace if the class type is missing
      NamespaceInfoRequest queryNamespaceRequest = new NamespaceInfoRequest.Builder()
            .setNamespace(NAME_SPACE).setIncludeMetadataInfo(false).build();
      NamespaceInfoResult queryNamespaceResult = kvImpl
            .getNamespaceInfo(queryNamespaceRequest);
      if (queryNamespaceResult.anyFailure()) {
         throw new GlobalDataPersistenceException(
               "Unable to check for existence of namespace: " + NAME_SPACE
                     + " " + queryNamespaceResult.getErrorString());
      }

      boolean namespaceExists = queryNamespaceResult
            .checkIfClassTypeExists(ResourceShardMapping.ClassTypeName);
      if (!namespaceExists) {
         NamespaceRequest request = new NamespaceRequest.Builder()
               .setNamespace(NAME_SPACE)
               .addClassType(ResourceShardMapping.ResourceShardMappingClassType)
               .build();
         NamespaceResult result = kvImpl.createOrUpdateNamespace(request);
         if (result.anyFailure()) {
            logger.error(result.getErrorString());
            throw new RuntimeException(result.getErrorString());
         }
      }

   }

   /**
    * The order is required: the namespace must exist before initCacheFromDB queries it, and
    * createRegion must run first because initCacheFromDB reads the status region field.
    */
   @Override
   public void init() {
      this.checkAndCreateNameSpace();

      createRegion();

      // skipped when the status region already marks the cache as loaded
      initCacheFromDB();
   }

   /**
    * Clearing the status region removes the LOADED marker, which is what makes initCacheFromDB
    * reload from the store instead of skipping.
    */
   @Override
   public void reInitCache() {
      if (resourceShardMap != null) {
         resourceShardMap.clear();
      }

      if (resourceShardMapLoadStatus != null) {
         resourceShardMapLoadStatus.clear();
      }

      initCacheFromDB();
   }

   /**
    * Both regions use the REPLICATE shortcut. The main region also gets DISTRIBUTED_ACK scope, so
    * distribution of a write waits for acknowledgement. If a region with the same name already
    * exists, RegionExistsException falls back to getRegion, so calling init again reuses the
    * existing regions.
    */
   private void createRegion() {
      logger.info("create gemfire cache regions:");
      RegionFactory<Integer, List<ResourceShardState>> factory =
            gemfireCache.createRegionFactory(RegionShortcut.REPLICATE);

      // The logging listener is attached only if debug logging is on when the region is created;
      // turning debug on later does not add it.
      if (logger.isDebugEnabled()) {
         factory.addCacheListener((CacheListener) new LoggingCacheListener());
      }

      factory.setScope(Scope.DISTRIBUTED_ACK);

      try {
         resourceShardMap =
               factory.create("RESOURCE_TO_SHARD_REGION");
      } catch (RegionExistsException ex) {
         logger.info("region :RESOURCE_TO_SHARD_REGION exists already");
         resourceShardMap = gemfireCache.getRegion("RESOURCE_TO_SHARD_REGION");
      }

      RegionFactory<String, String> statusFactory =
            gemfireCache.createRegionFactory(RegionShortcut.REPLICATE);
      try {
         resourceShardMapLoadStatus =
               statusFactory.create(REGION_STATUS_NAME);
      } catch (RegionExistsException ex) {
         logger.info("region :" + REGION_STATUS_NAME + " exists already");
         resourceShardMapLoadStatus = gemfireCache.getRegion(REGION_STATUS_NAME);
      }
   }

   /**
    * putIfAbsent means entries already in the region win over the stored values. Each stored list
    * is rebuilt as a ResourceShardStateList before insertion.
    */
   private void initCache(Map<String, ResourceShardMapping> mappings) {
      for (Map.Entry<String, ResourceShardMapping> entry : mappings.entrySet()) {
         ResourceShardMapping oneResourceMapping = entry.getValue();
         ResourceShardStateList shardList =
               new ResourceShardStateList(oneResourceMapping.getShardList());
         resourceShardMap.putIfAbsent(oneResourceMapping.getResourceId(),
               shardList);
      }
   }

   /**
    * The status check ignores case, so "loaded" also counts as done.
    */
   private void initCacheFromDB() {
      String status = resourceShardMapLoadStatus.get("STATUS");
      if (status != null && status.equalsIgnoreCase(STATUS_DONE)) {
         logger.info("resourceShardMap is loaded already, skip");
         return;
      }

      Map<String, ResourceShardMapping> allMappings =
            getAllMappingsFromDBInternal();
      // getAllMappingsFromDBInternal returns a new map and never null, so an empty store is only
      // logged; initCache then loops zero times and the region is still marked LOADED.
      if (allMappings == null || allMappings.isEmpty()) {
         logger.error("no resource shard mapping, return");
      }

      initCache(allMappings);

      // Written only after every mapping is in the region. If the query throws, the marker stays
      // unset and the next init or reInitCache retries the load.
      resourceShardMapLoadStatus.put("STATUS", STATUS_DONE);

   }

   /**
    * Queries the whole ResourceShardMapping class type in the namespace, asking for values only.
    * Each value is cast to StringValue and parsed from JSON. The result is keyed by the store key,
    * not by resource id. A failed query throws RuntimeException.
    */
   Map<String, ResourceShardMapping> getAllMappingsFromDBInternal() {
      long start = System.currentTimeMillis();

      QueryRequest queryRequest =
            new QueryRequest.Builder().setNamespace(NAME_SPACE)
                  .setClassType(ResourceShardMapping.ClassTypeName)
                  .setReturnValue(true).setReturnMetadata(false).build();

      QueryResult queryResult = kvImpl.query(queryRequest);

      if (queryResult.anyFailure()) {
         throw new RuntimeException(queryResult.getErrorString());
      }

      Map<String, Item> dbResults = queryResult.getKeyValues();
      // Replacing a null or empty result with an empty map lets the loop below run zero times and
      // yield an empty, non-null map.
      if (dbResults == null || dbResults.isEmpty()) {
         logger.info("there are no entries in ResourceShardMapping");
         dbResults = Collections.emptyMap();
      }

      Map<String, ResourceShardMapping> allMappings = new HashMap<>();
      for (Map.Entry<String, Item> oneResult : dbResults.entrySet()) {
         Item value = oneResult.getValue();
         String jsonString = ((StringValue) value.getValue()).getValue();

         allMappings.put(oneResult.getKey(),
               ResourceShardMapping.fromJsonString(jsonString));
      }

      long end = System.currentTimeMillis();

      logger.info("total mapping size:" + allMappings.size() + ", time taken:"
            + (end - start) + " msec");

      return allMappings;
   }

   /**
    * Looks up a single key, the decimal string of the id (for example 42 becomes "42"). A null id
    * returns null without querying. When items come back, the first item from the result set is
    * parsed; when none come back, the result is null. A failed query is logged and thrown.
    */
   @Override
   public ResourceShardMapping getShardMappingFromDB(Integer resourceId) {
      if (resourceId == null) {
         return null;
      }

      Set<String> keySet = new HashSet<>();
      keySet.add(resourceId.toString());

      QueryByKeysRequest queryRequest =
            new QueryByKeysRequest.Builder()
                  .setNamespace(NAME_SPACE)
                  .setClassType(ResourceShardMapping.ClassTypeName)
                  .setKeys(keySet).setValueType(ValueType.STRING)
                  .setReturnValue(true).setReturnMetadata(false).build();

      QueryResult queryResult = kvImpl.query(queryRequest);
      if (queryResult.anyFailure()) {
         logger.error("query failed:" + queryResult.getErrorString());
         throw new RuntimeException(queryResult.getErrorString());
      }

      Set<Item> items = queryResult.getResults();
      if (items == null || items.isEmpty()) {
         return null;
      } else {
         Item val = items.iterator().next();

         String gsonStr = ((StringValue) val.getValue()).getValue();
         return ResourceShardMapping.fromJsonString(gsonStr);
      }
   }

   /**
    * Writes one PUT with version checking off, so it overwrites whatever is stored under the
    * mapping's unique key. A failed batch throws RuntimeException.
    */
   private void putShardMappingInDB(ResourceShardMapping mapping) {
      BatchActionRequest batchRequest =
            new BatchActionRequest.Builder()
                  .setNamespace(NAME_SPACE)
                  .addActionItem(
                        new ActionItem.Builder()
                              .setClassType(ResourceShardMapping.ClassTypeName)
                              .setAction(Action.PUT).setKey(mapping.getUniqueKey())
                              .setValue(new StringValue(mapping.toJsonString())).setVersionCheck(false)
                              .build()).build();

      BatchActionResult result = kvImpl.batchAction(batchRequest);

      if (result.anyFailure()) {
         throw new RuntimeException(result.getErrorString());
      }
   }

   /**
    * Removes only the first state whose shard name matches, ignoring case, and reports whether one
    * was removed. Example: for [a, B, b] and shardName "b", only "B" is removed, leaving [a, b].
    */
   private static boolean removeExisting(String shardName,
         List<ResourceShardState> shardStates) {
      boolean retVal = false;
      Iterator<ResourceShardState> iter = shardStates.iterator();
      while (iter.hasNext()) {
         ResourceShardState state = iter.next();
         if (shardName.equalsIgnoreCase(state.getShardName())) {
            iter.remove();
            retVal = true;
            break;
         }

      }
      return retVal;
   }

   /**
    * Edits a copy and writes it back with put, so the region receives a new value. When the list
    * is missing or empty, or no name matches, the region is left untouched.
    */
   private void deleteEntryInCache(Integer resourceId, String shardName) {
      boolean found = false;
      List<ResourceShardState> list = resourceShardMap.get(resourceId);
      if (list != null && list.size() > 0) {
         ResourceShardStateList states = new ResourceShardStateList(list);
         found =
               removeExisting(shardName,
                     states);
         if (found) {
            resourceShardMap.put(resourceId, states);
         }
      }
   }

   /**
    * Reads the stored mapping, removes the shard from it and writes the whole mapping back. A
    * missing mapping is only warned about, and nothing is written.
    */
   private void deleteEntryInDB(Integer resourceId, String shardName) {
      ResourceShardMapping existingMapping =
            getShardMappingFromDB(resourceId);
      if (existingMapping == null) {
         logger.warn("resource:" + resourceId + " does not have a shard mapping");
         return;
      }

      existingMapping.removeShard(shardName);

      logger.debug("delete resource id: {}, shard : {}", resourceId, shardName);
      putShardMappingInDB(existingMapping);
   }

   /**
    * Each incoming state replaces, in place, the first existing state with the same shard name
    * (ignoring case). Unmatched incoming states are appended in their original order. The copy
    * keeps the caller's items list unchanged. Example: shardStates [A:1, B:1] and items [b:2, C:1]
    * give [A:1, b:2, C:1].
    */
   private static void insertOrUpdate(List<ResourceShardState> items,
         List<ResourceShardState> shardStates) {
      ArrayList<ResourceShardState> itemsCopy = new ArrayList<>(items);
      Iterator<ResourceShardState> iter = itemsCopy.iterator();
      while (iter.hasNext()) {
         ResourceShardState item = iter.next();
         boolean bFound = false;
         for (int i = 0; i < shardStates.size(); i++) {
            ResourceShardState state = shardStates.get(i);
            if (item.getShardName().equalsIgnoreCase(state.getShardName())) {
               shardStates.set(i, item);
               bFound = true;
               break;
            }
         }

         if (bFound) {
            iter.remove();
         }
      }

      shardStates.addAll(itemsCopy);
   }

   /**
    * Merges into a copy of the current region list, or into an empty list for an unknown id, and
    * then replaces the region value with the merged copy.
    */
   private void updateStatesForResourceInCache(Integer resourceId,
         List<ResourceShardState> updatedStates) {
      List<ResourceShardState> states = resourceShardMap.get(resourceId);
      ResourceShardStateList statesCopy = null;
      if (states == null) {
         statesCopy = new ResourceShardStateList();
      } else {
         statesCopy = new ResourceShardStateList(states);
      }

      insertOrUpdate(updatedStates, statesCopy);

      resourceShardMap.put(resourceId, statesCopy);
   }

   /**
    * Builds one DELETE per id, keyed by the id's decimal string, and sends them all in a single
    * batch. A failure throws RuntimeException.
    */
   private void deleteEntriesInDB(Collection<Integer> resourceIds) {
      Set<ActionItem> batchActions = new LinkedHashSet<>();

      for (Integer id : resourceIds) {
         batchActions.add(new ActionItem.Builder()
               .setClassType(ResourceShardMapping.ClassTypeName)
               .setAction(Action.DELETE).setKey(id.toString())
               .setValue(null).setVersionCheck(false).build());
      }

      BatchActionRequest batchRequest = new BatchActionRequest.Builder()
            .setNamespace(NAME_SPACE)
            .setActionItems(batchActions).build();

      BatchActionResult result = kvImpl.batchAction(batchRequest);
      if (result.anyFailure()) {
         throw new RuntimeException(result.getErrorString());
      }

   }

   /**
    * A null or empty collection leaves the region unchanged.
    */
   private void deleteEntriesInCache(Collection<Integer> resourceIds) {
      if (resourceIds != null && resourceIds.size() > 0) {
         for (Integer resourceId : resourceIds) {

            resourceShardMap.remove(resourceId);
         }
      }
   }

   /**
    * Sends all mappings as PUTs in one batch with version checking off, and logs the elapsed time.
    * A failure throws before any caller touches the region.
    */
   private void insertOrUpdateEntriesInDB(
         Collection<ResourceShardMapping> mappings) {
      logger.info("mappings size:" + mappings.size());
      long start = System.currentTimeMillis();

      Set<ActionItem> actionItems = new LinkedHashSet<>();

      for (ResourceShardMapping mapping : mappings) {
         actionItems.add(new ActionItem.Builder()
               .setClassType(ResourceShardMapping.ClassTypeName)
               .setAction(Action.PUT).setKey(mapping.getUniqueKey())
               .setValue(new StringValue(mapping.toJsonString())).setVersionCheck(false).build());
      }

      BatchActionRequest batchRequest = new BatchActionRequest.Builder()
            .setNamespace(NAME_SPACE)
            .setActionItems(actionItems).build();

      BatchActionResult result = kvImpl.batchAction(batchRequest);
      if (result.anyFailure()) {
         throw new RuntimeException(result.getErrorString());
      }
      long end = System.currentTimeMillis();

      logger.info("insertion time:" + (end - start) + " msec");
   }

   /**
    * Each mapping's list replaces the region value wholesale; nothing is merged with the existing
    * states.
    */
   private void insertOrUpdateEntriesInCache(
         Collection<ResourceShardMapping> mappings) {
         for (ResourceShardMapping oneMapping : mappings) {
            ResourceShardStateList statesCopy = new ResourceShardStateList(oneMapping
                  .getShardList());
            resourceShardMap.put(oneMapping.getResourceId(), statesCopy);
         }
   }

   /**
    * Returns the live region itself, so callers that write to it bypass the store.
    */
   public Region<Integer, List<ResourceShardState>> getResourceShardsRegion() {
      return resourceShardMap;
   }

   /**
    * The store receives states as the whole mapping, while the region merges states into its
    * existing list by shard name through updateStatesForResourceInCache.
    */
   public void updateEntry(Integer resourceId, List<ResourceShardState> states) {
      ResourceShardMapping newVal = new ResourceShardMapping(resourceId, states);
      putShardMappingInDB(newVal);

      updateStatesForResourceInCache(resourceId, states);
   }

   /**
    * containsKey gives a quick exit. putIfAbsent then picks a single winner among concurrent
    * callers: only the caller that gets null back writes to the store, and only when cacheOnly is
    * false. The caller's list is copied before it is stored.
    */
   @Override
   public void insertIfAbsent(Integer resourceId,
         List<ResourceShardState> states, boolean cacheOnly) {

      if (resourceShardMap.containsKey(resourceId)) {
         return;
      }

      List<ResourceShardState> copyStates = new ArrayList<>(states);
      List<ResourceShardState> preValue =
            resourceShardMap.putIfAbsent(resourceId, copyStates);

      if (preValue == null && !cacheOnly) {
         ResourceShardMapping newVal =
               new ResourceShardMapping(resourceId, copyStates);
         putShardMappingInDB(newVal);
      }

   }

   /**
    * For an existing entry, the first state with the same shard name is removed and the new state
    * is appended at the end, so order can change. Example: [A, B, C] with b' gives [A, C, b']. The
    * store is written before the region. For an unknown id, insertEntries writes a one-element
    * list to both store and region.
    */
   public void insertOrUpdateEntryState(Integer resourceId, ResourceShardState state) {
      if (resourceShardMap.get(resourceId) != null) {
         List<ResourceShardState> states =
               new ResourceShardStateList(resourceShardMap.get(resourceId));
         Iterator<ResourceShardState> iter = states.iterator();
         while (iter.hasNext()) {
            ResourceShardState st = iter.next();
            if (st.getShardName().equalsIgnoreCase(state.getShardName())) {
               // remove old value.
               iter.remove();
               break;
            }
         }
         states.add(state);
         putShardMappingInDB(new ResourceShardMapping(resourceId, states));
         resourceShardMap.put(resourceId, states);
      } else {
         Map<Integer, List<ResourceShardState>> map =
               new HashMap<>();

         map.put(resourceId, Arrays.asList(state));

         insertEntries(map);
      }
   }

   /**
    * Returns a read-only view of the region value, or an empty list when the id has no value.
    */
   public List<ResourceShardState> queryEntry(Integer resourceId) {
      if (resourceShardMap.get(resourceId) != null) {
         return Collections
               .unmodifiableList(resourceShardMap.get(resourceId));
      } else {
         return Collections.emptyList();
      }
   }

   /**
    * The store is updated first. When the store has no mapping, the region removal is still
    * attempted.
    */
   public void removeEntry(Integer resourceId, String shardName) {
      deleteEntryInDB(resourceId, shardName);
      deleteEntryInCache(resourceId, shardName);
   }

   /**
    * If the store batch fails, the exception leaves the region unchanged.
    */
   public void deleteResources(Collection<Integer> resourceIds) {
      deleteEntriesInDB(resourceIds);
      deleteEntriesInCache(resourceIds);
   }

   /**
    * containsValueForKey is true only when the key has a non-null value in the region.
    */
   @Override
   public boolean containsKey(Integer resourceId) {
      return resourceShardMap.containsValueForKey(resourceId);
   }

   /**
    * For each id, the stored list becomes the given states followed by the states currently in the
    * region. All ids go to the store in one batch, and the same lists then replace the region
    * values.
    */
   public void insertEntries(Map<Integer, List<ResourceShardState>> map) {
      List<ResourceShardMapping> entries =
            new ArrayList<>(map.size());

      for (Map.Entry<Integer, List<ResourceShardState>> entry : map.entrySet()) {
         List<ResourceShardState> newOne =
               new ResourceShardStateList(entry.getValue());
         List<ResourceShardState> existingOne =
               resourceShardMap.get(entry.getKey());
         if (existingOne != null && !existingOne.isEmpty()) {
            newOne.addAll(existingOne);
         }

         entries.add(new ResourceShardMapping(entry.getKey(), newOne));
      }

      insertOrUpdateEntriesInDB(entries);
      insertOrUpdateEntriesInCache(entries);
   }

   /**
    * The given lists replace both the stored and the region values wholesale, with no merge
    * against existing states.
    */
   public void updateEntries(Map<Integer, List<ResourceShardState>> map) {
      List<ResourceShardMapping> entries =
            new ArrayList<>(map.size());

      for (Map.Entry<Integer, List<ResourceShardState>> entry : map.entrySet()) {
         entries.add(new ResourceShardMapping(entry.getKey(), entry.getValue()));
      }

      insertOrUpdateEntriesInDB(entries);
      insertOrUpdateEntriesInCache(entries);
   }

   /**
    * Reads the store, not the region, and re-keys the result by resource id; if two stored
    * mappings share an id, the one iterated later wins.
    */
   public Map<Integer, List<ResourceShardState>> getAllFromDBForMigration() {

      Map<String, ResourceShardMapping> mappings = getAllMappingsFromDBInternal();
      if (mappings == null || mappings.isEmpty()) {
         logger.warn("there is no resource shard mapping in db");
         return Collections.emptyMap();
      }

      logger.info("retrieved shard mapping size:" + mappings.size());

      Map<Integer, List<ResourceShardState>> retVal = new HashMap<>();
      for (ResourceShardMapping oneMapping : mappings.values()) {
         retVal.put(oneMapping.getResourceId(), oneMapping.getShardList());
      }

      return retVal;
   }

   /**
    * Ensures the namespace first, since this can run without init. It writes only to the store and
    * leaves the regions untouched.
    */
   public void insertAllInDBForMigration(
         Map<Integer, List<ResourceShardState>> allMappings) {

      checkAndCreateNameSpace();

      logger.info("shard mapping insert size:" + allMappings.size());
      List<ResourceShardMapping> dbValues = new ArrayList<>();
      for (Map.Entry<Integer, List<ResourceShardState>> entry : allMappings
            .entrySet()) {
         dbValues.add(new ResourceShardMapping(entry.getKey(), entry.getValue()));
      }

      this.insertOrUpdateEntriesInDB(dbValues);

   }

   /**
    * Looks up the caching service bean from Spring on each call. An unknown resource is logged and
    * skipped; otherwise the id is handed to the maintenance executor, and this method changes
    * neither the store nor the region itself.
    */
   public void fixCacheForResource(Integer resourceId) {
      if (resourceId == null) {
         return;
      }

      ResourceDataCachingService resourceDataCachingService =
            SpringService
            .getInstance().getBean("resourceDataCachingService",
                  ResourceDataCachingService.class);
      if (resourceDataCachingService.fetchById(resourceId) == null) {
         logger.info("Resource: " + resourceId
               + " does not exist.");
         return;
      }

      ResourceShardMaintenanceExecutor.getInstance().submit(
            resourceId);
   }

   /**
    * An ArrayList that swaps each state's shard name for the String returned by
    * PlatformEnvironment.getString, both when built from a collection and after deserialization.
    */
   public static class ResourceShardStateList extends
         ArrayList<ResourceShardState> {
      /** Serial version uid **/
      private static final long serialVersionUID = 8687656929943768349L;

      /**
       * Default constructor, creates empty list
       */
      public ResourceShardStateList() {
         super();
      }

      /**
       * Creates an empty list with the given initial capacity
       * {@link java.util.ArrayList#ArrayList(int)}
       */
      public ResourceShardStateList(int initialCapacity) {
         super(initialCapacity);
      }

      /**
       * Constructs with a collection and interns the shardName in each
       * ResourceShardState object.
       * @param c the collection
       */
      public ResourceShardStateList(Collection<? extends ResourceShardState> c) {
         // The reference comparison is deliberate. When getString returns the same object, the
         // original state is kept; otherwise a new ResourceShardState is built with the returned
         // name and the same state.
         super(c.size());
         for (ResourceShardState shard : c) {
            String shardRef = shard.getShardName();
            String stringRef = PlatformEnvironment.getString(shardRef);
            if (shardRef == stringRef) {
               this.add(shard);
            } else {
               this.add(new ResourceShardState(stringRef, shard.getState()));
            }
         }
      }

      /**
       * Customized deserialization, interns the shardName in each
       * ResourceShardState object.
       * @param in
       * @throws IOException
       * @throws ClassNotFoundException
       */
      private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
         try {
            in.defaultReadObject();
            // defaultReadObject fills the list with the deserialized states. The copy is needed
            // because the list is cleared and refilled from it.
            ArrayList<ResourceShardState> copy = new ArrayList<ResourceShardState>(this);
            this.clear();
            for (ResourceShardState shard : copy) {
               String shardRef = shard.getShardName();
               String stringRef = PlatformEnvironment.getString(shardRef);
               if (shardRef == stringRef) {
                  this.add(shard);
               } else {
                  this.add(new ResourceShardState(stringRef, shard.getState()));
               }
            }
         } catch (Throwable t) {
            logger.error("ResourceShardStateList readObject failed: " + ExceptionUtils.getMessage(t), t);
         }
      }

      /**
       * Customized serialization. Invokes "defaultWriteObject" on the ObjectOutputStream.
       * @param out
       * @throws IOException
       */
      private void writeObject(ObjectOutputStream out) throws IOException {
         try {
            out.defaultWriteObject();
         } catch (Throwable t) {
            logger.error("ResourceShardStateList writeObject failed: " + ExceptionUtils.getMessage(t), t);
         }
      }
   }
}
