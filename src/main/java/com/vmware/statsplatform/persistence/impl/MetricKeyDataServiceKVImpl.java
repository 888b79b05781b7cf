/*
 * Keeps a two-way mapping between integer metric ids and MetricKey objects. The mapping is stored
 * in a KV store namespace and mirrored in three replicated Geode regions, plus an index from
 * lowercased attribute key to metric ids. init attaches to or creates the regions, and it
 * bulk-loads them from the KV store only when the shared status region lacks a SUCCESS marker.
 * Creation returns at once on a cache hit; otherwise it is forwarded to a designated node when the
 * remote executor asks, or done locally under the instance lock (new id, KV write, region update).
 * Lookups and filters read the regions rather than the KV store, and removal deletes from the KV
 * store before the regions. createRegion (through init) must run before any method that touches a
 * region field.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.IServerCacheSetup;
import com.vmware.statsplatform.persistence.MetricKeyAndId;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.exception.GlobalDataPersistenceException;
import com.vmware.statsplatform.persistence.monitoring.IPersistenceStatisticsCollector;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.MetricKeysCreationResult;
import com.vmware.statsplatform.persistence.util.RemoteExecutor;
import com.vmware.vcops.kvstore.KvStore;
import com.vmware.vcops.kvstore.model.BatchActionRequest;
import com.vmware.vcops.kvstore.model.BatchActionResult;
import com.vmware.vcops.kvstore.model.DeleteNamespaceRequest;
import com.vmware.vcops.kvstore.model.DeleteNamespaceResult;
import com.vmware.vcops.kvstore.model.NamespaceInfoRequest;
import com.vmware.vcops.kvstore.model.NamespaceInfoResult;
import com.vmware.vcops.kvstore.model.NamespaceRequest;
import com.vmware.vcops.kvstore.model.NamespaceResult;
import com.vmware.vcops.kvstore.model.QueryRequest;
import com.vmware.vcops.kvstore.model.QueryResult;
import com.vmware.vcops.kvstore.model.StringValue;
import com.vmware.vcops.kvstore.model.data.Action;
import com.vmware.vcops.kvstore.model.data.ActionItem;
import com.vmware.vcops.kvstore.model.data.Item;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.ObjectType;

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
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionFactory;
import org.apache.geode.cache.RegionShortcut;
import org.apache.geode.cache.Scope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the metric key service, the server cache setup hook and a statistics source at once, and
 * the same region fields back all three roles.
 */
public class MetricKeyDataServiceKVImpl implements IMetricKeyDataService, IServerCacheSetup, IPersistenceStatisticsCollector {
   
   static Logger logger = LoggerFactory.getLogger(MetricKeyDataServiceKVImpl.class);
   /**
    * A separately named logger, so the removal activity of removeUnusedMetricKeys and
    * removeMetrics can be routed apart from normal logging.
    */
   static Logger removeLogger = LoggerFactory.getLogger("MetricKeyRemove");
   
   /**
    * Each item in this namespace is keyed by the metric id as a string, which initCache parses
    * back with Integer.parseInt, and holds the metric key's string form as its value.
    */
   private static final String KV_NAMESPACE = "METRIC_KEY_MAPPING";


   
   private static final String METRIC_ID_REGION = "METRIC_ID_MAP";
   private static final String METRIC_KEY_REGION = "METRIC_KEY_MAP";
   private static final String ATTR_KEY_REGION = "ATTR_KEY_MAP";
   /**
    * Key of the entry in the status region that records the load state of the metric regions;
    * LOADING is written while a load runs, and only SUCCESS stops a later init from reloading.
    */
   private static final String METRIC_CACHE_NAME = "METRIC_CACHE";
   private static final String SUCCESS_VALUE = "SUCCESS";
   private static final String LOAD_VALUE = "LOADING";
   
   /**
    * Must be set through setGemfireCache before init, because createRegion looks up and creates
    * every region through it.
    */
   Cache gemfireCache;

   /**
    * An in-memory mapping from a metric Id to its metric key. The data
    * is loaded when the server is first started up and maintained throughout
    * the lifetime of the process
    */
   Region<Integer, MetricKey> metricIdToKeyCache;
   
   /**
    * Reverse map from a metric key to metric key id.
    */
   Region<MetricKey, Integer> metricKeyToIdCache;
   
   /**
    * Map from a lowercased attribute key to the ids of the metrics with that attribute.
    */
   Region<String, Set<Integer>> attrKeyMetricIdCache;
   
   /**
    * Shared status region whose METRIC_CACHE_NAME entry tells each member whether the metric
    * regions are already loaded.
    */
   Region<String, String> cacheLoadStatus;
   
   private KvStore kvImpl;
   
   /**
    * Source of new metric ids, drawn one at a time in createMetricKeyInDB or as a block in
    * createMetricKeys.
    */
   private ClusterUIDGeneratorKVImpl idGenerator;
   
   /**
    * Decides whether creation must run on a designated node and carries the call there.
    */
   private RemoteExecutor remoteExecutor;

   @Override
   public void setGemfireCache(Cache gemfireCache) {
      this.gemfireCache = gemfireCache;
   }
   
   public void setKvImpl(KvStore kvImpl) {
      this.kvImpl = kvImpl;
   }
   
   public void setIdGenerator(ClusterUIDGeneratorKVImpl idGenerator) {
      this.idGenerator = idGenerator;
   }
   
   public void setRemoteExecutor(RemoteExecutor remoteExecutor) {
      this.remoteExecutor = remoteExecutor;
   }


   
   /**
    * Loads from the KV store whenever the status entry is missing or not SUCCESS, which includes a
    * LOADING value left by a load that did not finish.
    */
   @Override
    public void init() {
       logger.info("MetricKeyDataService init started...");
       
       boolean needToLoad = createRegion();
             
       if (needToLoad) {
          logger.info("need to populate MetricKey cache data");
          initFromDB();
       }
       else {
          logger.info("MetricKey cache is already populated, skip loading");
       }
       
       logger.info("MetricKeyDataService init finished");

    }
   
   @Override
   public void reInitCache(){
      // Calling this throws a RuntimeException on every call.
      throw new RuntimeException("not implemented yet");
   }
   
   /**
    * Deletes only the KV namespace; the regions and the SUCCESS status entry stay as they are, so
    * a later init on a member that sees SUCCESS does not reload.
    */
   public void dropAll() {
      // drop entire namespace (from the KV store only)
      DeleteNamespaceRequest deleteNamespaceRequest =
       new DeleteNamespaceRequest.Builder()
       .setNamespace(KV_NAMESPACE)
       .setTruncate(false)
       .build();
      DeleteNamespaceResult result = kvImpl.deleteNamespace(deleteNamespaceRequest);
      if (result.anyFailure()) {
         throw new GlobalDataPersistenceException("Unable to delete namespace: " + KV_NAMESPACE +
                 ", error: " + result.getErrorString());
      }
      
   }
   
   /**
    * Each region is reused if the cache already holds it and is created otherwise, so repeated
    * calls are harmless. The return value tells init whether a load from the KV store is needed.
    */
   public boolean createRegion() {   
   // Create the actual region using the factory

      logger.info("create gemfire cache regions:");
      
      metricIdToKeyCache = gemfireCache.getRegion(METRIC_ID_REGION);
      if (metricIdToKeyCache != null) {
         logger.info(METRIC_ID_REGION + " already exists");
      }
      else {
         // REPLICATE keeps a full copy on each member, and DISTRIBUTED_NO_ACK sends updates to
         // other members without waiting for their acknowledgement.
         RegionFactory<Integer, MetricKey> metricIdRegionFactory = gemfireCache.createRegionFactory(RegionShortcut.REPLICATE);
         metricIdRegionFactory.setScope(Scope.DISTRIBUTED_NO_ACK);
         metricIdToKeyCache = metricIdRegionFactory.create(METRIC_ID_REGION);

      }
      
      metricKeyToIdCache = gemfireCache.getRegion(METRIC_KEY_REGION);
      if (metricKeyToIdCache != null) {
         logger.info(METRIC_KEY_REGION + " already exists");
      }
      else {
         
         RegionFactory<MetricKey, Integer> metricKeyRegionFactory = gemfireCache.createRegionFactory(RegionShortcut.REPLICATE);
         metricKeyRegionFactory.setScope(Scope.DISTRIBUTED_NO_ACK);
         metricKeyToIdCache = metricKeyRegionFactory.create(METRIC_KEY_REGION);
      }
      
      attrKeyMetricIdCache = gemfireCache.getRegion(ATTR_KEY_REGION);
      if (attrKeyMetricIdCache != null) {
         logger.info(ATTR_KEY_REGION + " already exists");
      }
      else {
         RegionFactory<String, Set<Integer>> attrKeyRegionFactory = gemfireCache.createRegionFactory(RegionShortcut.REPLICATE);
         attrKeyRegionFactory.setScope(Scope.DISTRIBUTED_NO_ACK);
         attrKeyMetricIdCache = attrKeyRegionFactory.create(ATTR_KEY_REGION);
      }

      // The status region's name is written inline rather than as a constant, so any change must
      // be made at all three uses in this method.
      cacheLoadStatus = gemfireCache.getRegion("CACHE_LOADING_STATUS_REGION");
      if (cacheLoadStatus != null) {
         logger.info("CACHE_LOADING_STATUS_REGION already exists");
      }
      else{
         RegionFactory<String, String> cacheLoadStatusFactory = gemfireCache.createRegionFactory(RegionShortcut.REPLICATE);
         cacheLoadStatusFactory.setScope(Scope.DISTRIBUTED_NO_ACK);
         cacheLoadStatus = cacheLoadStatusFactory.create("CACHE_LOADING_STATUS_REGION");
      }
      
      // Example: no status entry gives true, "LOADING" gives true, and only "SUCCESS" gives false.
      Boolean needToLoad = true;
      Region.Entry<String, String> statusEntry = cacheLoadStatus.getEntry(METRIC_CACHE_NAME);
      if (statusEntry != null) {
         if (statusEntry.getValue().equals(SUCCESS_VALUE)) {
            needToLoad = false;
         }
      }
      
      return needToLoad;

   }
   
   /**
    * Builds three local maps first and then does one putAll per region, so each region receives
    * one bulk update instead of a put per mapping.
    */
   private void initCache(Collection<IntegerToMetricKeyMapping> metricKeys) {
      
	   logger.info("init gemfire cache with metric key data");
	   assert (metricKeys != null);
      
      Long start = System.currentTimeMillis();

      // With zero mappings the regions are left untouched, but the status is still set to SUCCESS
      // below.
      if (metricKeys.size() > 0) {
         Map<Integer, MetricKey> metricIdToKeyCacheLocal = new HashMap<Integer, MetricKey>();
         Map<MetricKey, Integer> metricKeyToIdCacheLocal = new HashMap<MetricKey, Integer>();
         Map<String, Set<Integer>> attrKeyMetricIdCacheLocal = new HashMap<String, Set<Integer>>();

         for (IntegerToMetricKeyMapping oneData : metricKeys) {
           
            // A key that is not numeric throws NumberFormatException here; the load stops and the
            // status stays LOADING.
            Integer metricId =  Integer.parseInt(oneData.getUniqueKey()) ;
            MetricKey metricKey = oneData.metricKey;

            metricIdToKeyCacheLocal.put(metricId, metricKey);
            metricKeyToIdCacheLocal.put(metricKey, metricId);
            
            // The attribute index is keyed case-insensitively by lowercasing. Example: ids 5 with
            // "CPU|Usage" and 9 with "cpu|usage" both land under "cpu|usage" as {5, 9}.
            String attributeStrKeyLowered = metricKey.getAttribute().toLowerCase();
            Set<Integer> metricIds = attrKeyMetricIdCacheLocal.get(attributeStrKeyLowered);
            if (metricIds == null) {
               // The set is backed by a ConcurrentHashMap because putInCache and removeFromCache
               // later change these sets in place.
               metricIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
            }
            metricIds.add(metricId);
            // The put matters for a newly created set; for an existing set it stores the same
            // object again.
            attrKeyMetricIdCacheLocal.put(attributeStrKeyLowered, metricIds);
         }
         
         metricIdToKeyCache.putAll(metricIdToKeyCacheLocal);
         metricKeyToIdCache.putAll(metricKeyToIdCacheLocal);
         attrKeyMetricIdCache.putAll(attrKeyMetricIdCacheLocal);
                  
      }

      Long end = System.currentTimeMillis();
      logger.info("done initializing gemfire cache");
      logger.info("entry count:" + metricKeys.size() + " , time taken:" + (end -start ) + " msec");
      
      // SUCCESS is recorded even for an empty store, so an empty KV namespace is not read again on
      // the next init.
      cacheLoadStatus.put(METRIC_CACHE_NAME, SUCCESS_VALUE);
   }
   
   /**
    * Existence is judged by whether the mapping class type is registered in the namespace, not
    * just by whether the namespace exists. A failed check throws GlobalDataPersistenceException,
    * and a failed create throws RuntimeException after logging.
    */
   private void checkAndCreateNameSpace() {
      NamespaceInfoRequest queryNamespaceRequest = new NamespaceInfoRequest.Builder().setNamespace(KV_NAMESPACE)
              .setIncludeMetadataInfo(false)
              .build();
      NamespaceInfoResult queryNamespaceResult = kvImpl.getNamespaceInfo(queryNamespaceRequest);
      if (queryNamespaceResult.anyFailure()) {
         throw new GlobalDataPersistenceException("Unable to check for existence of namespace: " + KV_NAMESPACE +
                 " " + queryNamespaceResult.getErrorString());
      }
      boolean namespaceExists = queryNamespaceResult.checkIfClassTypeExists(IntegerToMetricKeyMapping.ClassTypeName);
      if (!namespaceExists) {
         NamespaceRequest request =
                 new NamespaceRequest.Builder().setNamespace(KV_NAMESPACE)
                         .addClassType(IntegerToMetricKeyMapping.IntegerToMetricKeyMappingClassType).build();
         NamespaceResult result = kvImpl.createOrUpdateNamespace(request);
         if (result.anyFailure()) {
        	 logger.error(result.getErrorString());
        	 throw new RuntimeException(result.getErrorString());
         }
      }
   }

   
   /**
    * Queries every item of the mapping class type with values and without metadata; each value is
    * cast to StringValue. A null or empty result gives an immutable empty list, and any query
    * failure throws RuntimeException.
    */
   List<IntegerToMetricKeyMapping> getAll()  {

      long start = System.currentTimeMillis();
        QueryRequest.Builder queryRequestBuilder =
                new QueryRequest.Builder().setNamespace(KV_NAMESPACE)
                        .setClassType(IntegerToMetricKeyMapping.ClassTypeName)
                        .setReturnValue(true).setReturnMetadata(false);

        QueryResult queryResult = kvImpl.query(queryRequestBuilder.build());
        if (queryResult.anyFailure()) {
            throw new RuntimeException(queryResult.getErrorString());
        }
        Map<String, Item> dbResults = queryResult.getKeyValues();

        if (dbResults != null && !dbResults.isEmpty()) {
            List<IntegerToMetricKeyMapping> retVal = new ArrayList<IntegerToMetricKeyMapping>();
            for (Map.Entry<String, Item> oneResult : dbResults.entrySet()) {
                Item value = oneResult.getValue();
                retVal.add(new IntegerToMetricKeyMapping(oneResult.getKey(), ((StringValue) value.getValue())
                        .getValue()));
            }
            
            long end = System.currentTimeMillis();
            logger.info("total metric key size:" + retVal.size() + ", time take:" + (end- start) + " msec");
            return retVal;
        }
       
      return Collections.<IntegerToMetricKeyMapping>emptyList();
   }
   
   /**
    * Writes one mapping as a single-item PUT batch with version checking off, so an existing item
    * with the same id key is overwritten.
    */
   private void putOneMapping(IntegerToMetricKeyMapping value) {
	   BatchActionRequest batchRequest =
               new BatchActionRequest.Builder()
                       .setNamespace(KV_NAMESPACE)
                       .addActionItem(new ActionItem.Builder().setClassType(
                               IntegerToMetricKeyMapping.ClassTypeName).setAction(Action.PUT).setKey(value.getUniqueKey())
                               .setValue(new StringValue(value.getMetricKeyInString())).setVersionCheck(false)
                               .build()).build();
       BatchActionResult result = kvImpl.batchAction(batchRequest);
       if (result.anyFailure()) {
           throw new RuntimeException(result.getErrorString());
       }
   }


   /**
    * Order matters. The namespace is ensured, the status is set to LOADING, all mappings are read,
    * and initCache fills the regions and sets SUCCESS. If any step throws, the status stays
    * LOADING and the next init loads again.
    */
   public void initFromDB() {
      logger.info("populating cache with db data");
	   checkAndCreateNameSpace();
      
      Long start = System.currentTimeMillis();
      cacheLoadStatus.put(METRIC_CACHE_NAME, LOAD_VALUE);
      Long end = System.currentTimeMillis();
      logger.info("time to update status cache:" + (end - start) + " msec");
      
      long dbReadStartTime = System.currentTimeMillis();
      List<IntegerToMetricKeyMapping> allMappings = getAll();
      if (logger.isInfoEnabled()) {
          int entryCount = allMappings.size();
           logger.info("MetricKey db load entry count:" + entryCount + ", timing:" +
                   (System.currentTimeMillis() 
            - dbReadStartTime) + " ms.");
       }
      
      initCache(allMappings);
       
   }

   
   /**
    * Draws one ADAPTERMETRIC id and persists the mapping; the regions are not touched here, so the
    * caller must follow with putInCache.
    */
   private Integer createMetricKeyInDB(MetricKey metricKey) {
      Integer retVal;
	   
	   retVal = idGenerator.getNextUID(ObjectType.ADAPTERMETRIC);
      
      IntegerToMetricKeyMapping kvValue = new IntegerToMetricKeyMapping(retVal, metricKey);
      putOneMapping(kvValue);	   
      
      return retVal;
   }
   
   
   /**
    * putIfAbsent leaves any existing entry for the same id or key in place. The attribute set is
    * changed in place and then put back, so the region receives the update and new sets get
    * stored.
    */
   private void putInCache(int metricKeyId, MetricKey metricKey) {
	   metricIdToKeyCache.putIfAbsent(metricKeyId, metricKey);
	   metricKeyToIdCache.putIfAbsent(metricKey, metricKeyId);

      String attrStrKeyLowered = metricKey.getAttribute().toLowerCase();
      Set<Integer> metricIds = attrKeyMetricIdCache.get(attrStrKeyLowered);
      if (metricIds == null) {
         metricIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
      }
      metricIds.add(metricKeyId);
      
      attrKeyMetricIdCache.put(attrStrKeyLowered, metricIds);
   }

   /**
    * Synchronized on the same monitor as the local creation blocks. The id is dropped from the
    * attribute set, and an empty set removes the whole entry. Example: {5, 9} minus 5 is put back
    * as {9}, and then minus 9 removes the entry.
    */
   private synchronized void removeFromCache(int metricKeyId, MetricKey metricKey) {
      metricIdToKeyCache.remove(Integer.valueOf(metricKeyId));
      metricKeyToIdCache.remove(metricKey);

      String attrStrKeyLowered = metricKey.getAttribute().toLowerCase();
      // only drop this id; other metrics may share the attribute key
      Set<Integer> metricIds = attrKeyMetricIdCache.get(attrStrKeyLowered);
      if (metricIds != null) {
         metricIds.remove(metricKeyId);
         if (metricIds.isEmpty()) {
            attrKeyMetricIdCache.remove(attrStrKeyLowered);
         }
         else {
            attrKeyMetricIdCache.put(attrStrKeyLowered, metricIds);
         }
      }
   }
   
   /**
    * A null key returns null. A bad node format is only logged with a stack trace, and creation
    * still goes ahead. The first region read is unlocked and serves the common case where the key
    * already exists.
    */
   @Override
   public Integer createMetricKey(MetricKey metricKey) {
      if (metricKey == null) {
         return null;
      }
      if(!checkNodeFormat(metricKey.getNodes())){
       logger.error("Wrong metric format detected: " + metricKey.getMetric(), new Throwable());
     }

      Integer metricKeyId = metricKeyToIdCache.get(metricKey);
      
      if (metricKeyId != null) {
         logger.info("MetricKey:" + metricKey.getMetric() + " already exists in cache, just return the value");
         return metricKeyId;
      }
      
      // All creations are delegated to a single designated node and serialized there with a global lock.
      if (remoteExecutor.remoteNeeded()) {
          String fullName = IMetricKeyDataService.class.getSimpleName() + ".createMetricKey";
          if (logger.isDebugEnabled()) {
             logger.debug("call designated node to createMetricKey, function name = " + fullName);
          }
          // The designated node's reply is cast to Integer and returned unchanged; nothing is put
          // into the local regions here.
          return (Integer)remoteExecutor.executeOnDesignatedNode(fullName, new Object[]{metricKey});
      }
      
      
      // The second read inside the lock stops two local threads that miss on the same new key from
      // each creating an id for it.
      synchronized (this) {
         metricKeyId = metricKeyToIdCache.get(metricKey);
         if (metricKeyId == null) {
            metricKeyId = createMetricKeyInDB(metricKey);
            putInCache(metricKeyId, metricKey);
         }
      }
      
      return metricKeyId;
      
   }
   
   @Override
   // All creations are delegated to a single designated node and serialized there with a global lock.
   public MetricKeysCreationResult createMetricKeys(ArrayList<MetricKey> metricKeyList) {
	   // Null or empty input returns null, not an empty result; getOrCreateMetricKeyIds guards
	   // against this before calling.
	   if (metricKeyList == null || metricKeyList.isEmpty()) {
	         return null;
	   }
	   
	   if (remoteExecutor.remoteNeeded()) {
	      String functionName = IMetricKeyDataService.class.getSimpleName() + ".createMetricKeys";
          MetricKeysCreationResult result = (MetricKeysCreationResult)remoteExecutor.executeOnDesignatedNode(functionName, new Object[]{metricKeyList});
          return result;
	   }
	   
      synchronized (this) {
         
         // take out the metric keys that already exists in the cache.
         Set<MetricKey> creationList = new HashSet<MetricKey>(metricKeyList);
         Iterator<MetricKey> iter = creationList.iterator();
         while(iter.hasNext()) {
        	MetricKey metric = iter.next();
        	// containsValueForKey is true only when the key is present with a non-null value.
        	if (metricKeyToIdCache.containsValueForKey(metric)) {
        		iter.remove();
        	}        	
         }
         
         // Ids are generated in one call for all new keys, and the loop assigns them in the set's
         // iteration order; each key is written to the KV store before it goes into the regions.
         int[] newIdList = idGenerator.generateIds(ObjectType.ADAPTERMETRIC, creationList.size());
         
         int idx = 0;
         for (MetricKey oneKey : creationList) {
            IntegerToMetricKeyMapping value = new IntegerToMetricKeyMapping(Integer.valueOf(newIdList[idx]), oneKey);
            putOneMapping(value);
            putInCache(newIdList[idx], oneKey);
            idx ++;
         }
      }
      
      
      // This pass runs outside the lock and maps every original element, duplicates included, in
      // input order. Example: [A, B, A] with A already 7 and B given 12 yields ids [7, 12, 7]. A
      // key still missing from the region throws RuntimeException.
      ArrayList<Integer> intIdList = new ArrayList<Integer>(metricKeyList.size());
      
      for (int i = 0; i< metricKeyList.size(); i++) {
    	  Integer id = metricKeyToIdCache.get(metricKeyList.get(i));
    	  if ( id == null) {
    		  String errMsg = "cannot find integer id for metric key:" + metricKeyList.get(i);
    		  logger.error(errMsg);
    		  throw new RuntimeException(errMsg);
    	  }    	  
    	  intIdList.add(id);
      }
      
     
      return new MetricKeysCreationResult (intIdList, metricKeyList);
   }
   
   @Override
   public Map<MetricKey, Integer> getOrCreateMetricKeyIds(Set<MetricKey> metricKeys) {
      if (metricKeys == null || metricKeys.isEmpty()) {
         return Collections.emptyMap();
      }
      ArrayList<MetricKey> metricKeyList = new ArrayList<MetricKey>();
      metricKeyList.addAll(metricKeys);
      MetricKeysCreationResult metricKeyResult = createMetricKeys(metricKeyList);
      Map<MetricKey, Integer> retVal = new HashMap<MetricKey, Integer>();
      List<MetricKey> keys = metricKeyResult.metricKeyList;
      List<Integer> ids = metricKeyResult.idList;
      for (int i = 0 ; i< ids.size(); i++) {
    	  retVal.put(keys.get(i), ids.get(i));
      }
      
      return retVal;
   }
    
	@Override
	public Integer getMetricIdByKey(MetricKey metricKey) {
		return metricKeyToIdCache.get(metricKey);
	}
   
   @Override
   public MetricKey getMetricKeyById(Integer id) {
      return metricIdToKeyCache.get(id);
   }
   
     /**
      * Only a single-node key is checked. Example: one node named "a|b" gives false, while any key
      * with two or more nodes gives true. With assertions disabled, an empty list also gives true.
      */
     private boolean checkNodeFormat(MetricKey.NodeList nodeList){
      assert nodeList != null && nodeList.size() != 0;
      int nodeSize = nodeList.size();
    
     // a metric with a single node must not contain '|' in its name
     if(nodeSize == 1){
       return !nodeList.get(nodeSize-1).name.contains("|");
      }
    return true;
 }
   
      @Override
      public Map<MetricKey, Integer> getMetricKeyToIdMap(Collection<MetricKey> metricKeys) {
        
         Map<MetricKey, Integer> result;

         // if null all ids are requested, otherwise a subset of them
         if (metricKeys != null) {
            result = new HashMap<MetricKey, Integer>(metricKeys.size());
            for (MetricKey metricKey : metricKeys) {
               Integer metricId = metricKeyToIdCache.get(metricKey);
               if (metricId != null) {
            result.put(metricKey, metricId);
         }
      }
   }
      else {
            result = new HashMap<MetricKey, Integer>(metricKeyToIdCache);
         }
    
         return result;
      }


    @Override
      public Map<Integer, MetricKey> getMetricIdToKeyMap(Collection<Integer> metricIds) {
         
         Map<Integer, MetricKey> result;

         // if null all ids are requested, otherwise a subset of them
         if (metricIds != null) {
            result = new HashMap<Integer, MetricKey>();
            for (Integer metricId : metricIds) {
               MetricKey mk = metricIdToKeyCache.get(metricId);
               if (mk != null) {
                  result.put(metricId, mk);
               }
            }
         }
         else {
            result = new HashMap<Integer, MetricKey>(metricIdToKeyCache);
         }
    
         return result;
    }

    @Override
    public List<String> listInstanceMetricKeysFor(UUID resource, 
          List<String> attributeKeys) {
       Set<String> attributeKeysSet = new HashSet<String>();
       for (int i = 0; i< attributeKeys.size(); i++) {
          attributeKeysSet.add(attributeKeys.get(i).toLowerCase());
       }
       
       ResourceCache cache = SpringService.getInstance().getBean("resourceCache", ResourceCache.class);
       Set<UUID> resourceSet = new HashSet<UUID>();
       resourceSet.add(resource);
       
       Map<UUID, Set<Integer>> metricIdSet = cache.getResourceMetrics(resourceSet);
       
       if (metricIdSet == null || metricIdSet.isEmpty()) {
          return Collections.emptyList();
       }
       
       // Only one resource was requested, so the first value set holds all of its metric ids.
       Set<Integer> allMetricIds = metricIdSet.values().iterator().next();
     
       Set<String> retVal = new HashSet<String>();
       
       // Scans every attribute index entry and intersects each matching one with the resource's
       // ids. Example: request "CPU|Usage", resource ids {5, 12}, index "cpu|usage" to {5, 9}
       // gives {5}.
       for (Map.Entry<String, Set<Integer>> attributeKeyEntry : attrKeyMetricIdCache.entrySet()) {
          String attrKey = attributeKeyEntry.getKey();

          // copy, so the intersection does not modify the cached set
          Set<Integer> metricIds = new HashSet<Integer>(attributeKeyEntry.getValue());
          
          if (attributeKeysSet.contains(attrKey)) {
                metricIds.retainAll(allMetricIds);
                if (!metricIds.isEmpty()) {
                   for (Integer oneMetricId : metricIds) {
                      MetricKey key = metricIdToKeyCache.get(oneMetricId);
                      if (key != null) { // the cache may be in the process of being modified
            retVal.add(key.toString());
         }
      }
      }
          }
        
       }
       
       List<String> retValInList = new ArrayList<String>();
       retValInList.addAll(retVal);

       return retValInList;
    }

   @Override
   public Map<AttributeKey, Set<MetricKey>> getInstanceMetricsFromAttributes(Set<AttributeKey> attributeKeys) {
      Map<AttributeKey, Set<MetricKey>> attrToMetricKeys = null;

      if (null != attributeKeys && !attributeKeys.isEmpty()) {
         attrToMetricKeys = new HashMap<AttributeKey, Set<MetricKey>>(attributeKeys.size());
                    
         for (AttributeKey attrKey : attributeKeys) {
            Set<MetricKey> metricKeys = getInstanceMetricsFromAttribute(attrKey);
            if (null != metricKeys && !metricKeys.isEmpty()) {
               attrToMetricKeys.put(attrKey, metricKeys);
            }
         }
      }

      return attrToMetricKeys;
   }

   @Override
   public Set<MetricKey> getInstanceMetricsFromAttribute(AttributeKey attributeKey) {
      Set<MetricKey> metricKeys = null;

      if (null != attributeKey) {
         Set<Integer> metricIds = attrKeyMetricIdCache.get(attributeKey.getAttribute().toLowerCase());
         if (null != metricIds && !metricIds.isEmpty()) {
            metricKeys = new HashSet<MetricKey>(metricIds.size());

            for (Integer metricId : metricIds) {
               MetricKey metricKey = metricIdToKeyCache.get(metricId);
               if (metricKey != null) {
                  metricKeys.add(metricKey);
               }
            }
         }         
      }

      return metricKeys;
   }

   @Override
   public Map<String, Set<Integer>> getAttributeKeyToMetricIdMap(Set<String> attributeKeys) {
      if (null == attributeKeys) {
         // return an empty map as none were requested
         return Collections.emptyMap();
      }
      Map<String, Set<Integer>> result = new HashMap<String, Set<Integer>>(attributeKeys.size());
      for (String attribute : attributeKeys) {
         Set<Integer> metricIds = attrKeyMetricIdCache.get(attribute);
         if (null != metricIds && !metricIds.isEmpty()) {
            result.put(attribute, metricIds);
         }         
      }
      return result;
   }
   
   /**
    * 
    * Filter metricID to metricKey map based on attributeKey and metricKeys included.
    * 
    * You must supply at least one of them (both if checkBothFilters is set), otherwise, an empty map will be returned.
    * 
    * @param checkBothFilters, whether an entry must match both attributeKeys and metricKeys instead of either of them.
    * 
    * @return Map<metricId, metricKey>, empty map if inputs are not valid
    */
   @Override
   public Map<Integer, MetricKey> getMetricIdKeys(Set<AttributeKey> attributeKeys, Set<MetricKey> metricKeys, boolean checkBothFilters) {
      // Example: attributeKeys {x} with empty metricKeys gives nothing to process when
      // checkBothFilters is true, so an empty map is returned; with false, it proceeds.
      boolean attrKeysIsEmpty = (attributeKeys == null || attributeKeys.isEmpty());
      boolean metricKeysIdEmpty = (metricKeys == null || metricKeys.isEmpty());
      boolean hasMeaningToProcess = checkBothFilters ? (!attrKeysIsEmpty && !metricKeysIdEmpty) : (!attrKeysIsEmpty || !metricKeysIdEmpty);
      if (hasMeaningToProcess) {
         Map<Integer, MetricKey> result = new HashMap<Integer, MetricKey>();
         Set<String> attrKeyStrings = null;
         if (attributeKeys != null) {
            // A case-insensitive TreeSet lets the attribute test ignore case without lowercasing
            // each metric's attribute.
            attrKeyStrings = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            for (AttributeKey attributeKey : attributeKeys) {
               attrKeyStrings.add(attributeKey.getAttribute());
            }
         }
         // Scans the whole id region, so the cost grows with the total number of metric keys, not
         // with the size of the filters.
         for (Map.Entry<Integer, MetricKey> entry : metricIdToKeyCache.entrySet()) {
            MetricKey metricKey = entry.getValue();
            if (accept(attrKeyStrings, metricKeys, metricKey, checkBothFilters)) {
               result.put(entry.getKey(), metricKey);
            }
         }      
         return result;
      }
      else {
         // no criteria to compare with
         return Collections.emptyMap();
      }
   }
   
   
   /**
    * Example: a key in metricKeys with checkBothFilters false is accepted at once. With
    * checkBothFilters true, its attribute must also be in attrKeyStrings; an empty or null filter
    * never matches.
    */
   private static boolean accept(Set<String> attrKeyStrings, Set<MetricKey> metricKeys, MetricKey metricKey, boolean checkBothFilters) {
      assert ((attrKeyStrings != null && !attrKeyStrings.isEmpty()) || (metricKeys != null && !metricKeys.isEmpty()));
      assert metricKey != null;
      boolean metricsFilterAccepted = false;
      if (null != metricKeys && !metricKeys.isEmpty()) {
         metricsFilterAccepted = metricKeys.contains(metricKey);
      }
      // this check can save us from the attribute key set comparison below
      if (!checkBothFilters && metricsFilterAccepted) {
         return true;
      }
      boolean attrsFilterAccepted = false;
      if (null != attrKeyStrings && !attrKeyStrings.isEmpty()) {
         String attributeKeyStr = metricKey.getAttribute();
         attrsFilterAccepted = attrKeyStrings.contains(attributeKeyStr);
      }
      return checkBothFilters ? metricsFilterAccepted && attrsFilterAccepted : metricsFilterAccepted || attrsFilterAccepted;
   }

   // this two methods are for migration
	@Override
	public void storeAllMetricsInDBForMigration(List<IntegerToMetricKeyMapping> allData) {
		checkAndCreateNameSpace();
		logger.info("put metric key size:" + allData.size());
		long start = System.currentTimeMillis();
		int count = 0;
		for (IntegerToMetricKeyMapping oneMapping : allData) {
			putOneMapping(oneMapping);
			count ++;
			if (count % 1000 == 0) {
				logger.info("successfully put 1k metrics to kv");
			}
		}
		long end = System.currentTimeMillis();
		
		logger.info("total time to insert:" + (end - start) + " msec");
	}
	

	@Override
	public List<IntegerToMetricKeyMapping> getAllMetricsFromDBForMigration() {
		return getAll();
	}

	@Override
	public void removeMetricsFromDB(Collection<Integer> metricIdList) {
		LinkedHashSet<ActionItem> batchActions = new LinkedHashSet<ActionItem>(metricIdList.size());
		for (Integer id : metricIdList) {
			ActionItem actionItem =
	                new ActionItem.Builder()
	                        .setClassType(IntegerToMetricKeyMapping.ClassTypeName)
	                        .setAction(Action.DELETE)
	                        .setKey(id.toString())
	                        .setValue(null)
	                        .setVersionCheck(false)
	                        .build();
			batchActions.add(actionItem);
		}
		
		BatchActionRequest batchRequest = new BatchActionRequest.Builder().setNamespace(KV_NAMESPACE)
                .setActionItems(batchActions).build();
		 BatchActionResult result = kvImpl.batchAction(batchRequest);
		 if (result.anyFailure()) {
			 throw new RuntimeException(result.getErrorString());
		 }
		
	}
	
	/**
	 * Only ids present in the region whose key is instanced are removed; others are skipped. Each
	 * id gets its own delete batch, and the KV delete runs before the region removal.
	 */
	private void removeMetrics(Collection<Integer> metricIdList) {
		MetricKey mk = null;		
		for (Integer one : metricIdList) {
			mk = metricIdToKeyCache.get(one);
			if (mk != null && mk.isInstanced()) {
      	   removeLogger.info("remove metric id:" + one + ", name:" + mk.toString());
			   removeMetricsFromDB(Arrays.asList(one));
			   removeFromCache(one, mk);
			}
			mk = null;
		}
	}

	@Override
	public void removeUnusedMetricKeys() {
		// Candidates are the region's ids minus the ids in use in the resource store. Example:
		// 2500 region ids with 700 used gives 1800 candidates, which go to removeMetrics; 1500
		// with 700 used gives 800, so nothing is removed.
		IResourceDataService resourceDataService = SpringService.getInstance().getBean("resourceDataService", IResourceDataService.class);
		
		Set<Integer> allUsedMetricKeys = resourceDataService.getAllUsedMetricIdSetFromDB();
		
		logger.info("currently binded metric key size:" + allUsedMetricKeys.size());

		// A copy of the key set is taken so that removeAll below does not change the region.
		Set<Integer> allMetricIds = new HashSet<Integer>(metricIdToKeyCache.keySet());
		
      removeLogger.info("usedMetricKeys size:" + allUsedMetricKeys.size());
      removeLogger.info("all metric keys size:" + allMetricIds.size());
		allMetricIds.removeAll(allUsedMetricKeys);
      removeLogger.info("metric keys to be removed size:" + allMetricIds.size());
		
		int actionThreshold = 1000;
		if (allMetricIds.size() < actionThreshold) {
         removeLogger.info("it is less than 1K , so we will skip the action this time.");
			return;
		}
		
		removeMetrics(allMetricIds);
	}

	@Override
	public Map<AttributeKey, Set<MetricKeyAndId>> getInstanceMetricIdsFromAttributes(Collection<AttributeKey> attrKeys) {
		Map<AttributeKey, Set<MetricKeyAndId>> retVal = new HashMap<AttributeKey, Set<MetricKeyAndId>>();
		
		for (AttributeKey key : attrKeys) {
			Set<MetricKey> metricKeySet = getInstanceMetricsFromAttribute(key);
			Set<MetricKeyAndId> keyList = new HashSet<MetricKeyAndId>();
			retVal.put(key, keyList);  // always put, for null check.
			if (metricKeySet != null) {
				for (MetricKey one : metricKeySet) {
				   Integer id = getMetricIdByKey(one);
				   if (id != null) {
				      keyList.add(new MetricKeyAndId(one, id));
                  }
				}
			}				
		}
		
		return retVal;
	}
	
   @Override
   public void addMetricData(SliceMetricData data) {
      if (null != data) {
         data.add(new MetricKey(new String[]{"metricRegions", "metricIdToKeyRegionSize"}), metricIdToKeyCache.size());
         data.add(new MetricKey(new String[]{"metricRegions", "metricKeyToIdRegionSize"}), metricKeyToIdCache.size());
         data.add(new MetricKey(new String[]{"metricRegions", "attributeKeyToMetricIdRegionSize"}), attrKeyMetricIdCache.size());
      }
   }
}
