/*
 * Hands out consecutive integer ids per object type, keeping the next free id both in a key-value
 * namespace and in a replicated cache region named after the type. generateIds reads the next free
 * value from the region, loading it from the store when the region is empty, then writes
 * start+size to the store and then to the region before returning the block. setCache must be
 * called before any id is generated, because getRegion uses the cache field directly. The
 * synchronized generateIds serializes callers only within one instance of this class.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.IUIDGenerator;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.vcops.platform.common.ObjectType;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionFactory;
import org.apache.geode.cache.RegionShortcut;

/**
 * Provides unique ids per object type, persisted in the global key-value store
 * and mirrored in a replicated cache region.
 */
public class ClusterUIDGeneratorKVImpl implements IUIDGenerator {

   /**
    * Namespace holding the stored ObjectIdMapping entries; putIdInDB and getFromDBForUpgrade
    * create it on first use.
    */
   static final String KV_NAMESPACE = "ID_GENERATOR";

   private IGlobalPersistence kvImpl;
   private Cache cache;
   
   public ClusterUIDGeneratorKVImpl(IGlobalPersistence kvImpl) {
         this.kvImpl = kvImpl;
   }
   
   public void setCache(Cache cache) {
      this.cache = cache;
   }
   
   public void putIdInDB(ObjectIdMapping value) {
      if (!kvImpl.checkIfNamespaceExists(KV_NAMESPACE))
         kvImpl.createNamespace(KV_NAMESPACE);
      kvImpl.put(KV_NAMESPACE, value, false);
   }

   /**
    * Returns the stored value for the mapping's unique key, or -1 when the store has no entry for
    * it.
    */
   public int getFromDBForUpgrade(ObjectIdMapping value) {
      if (!kvImpl.checkIfNamespaceExists(KV_NAMESPACE))
            kvImpl.createNamespace(KV_NAMESPACE);
      ObjectIdMapping valueInDB = (ObjectIdMapping) kvImpl.get(KV_NAMESPACE, value.getUniqueKey());
      if (valueInDB == null) {
         return -1;
      } else {
         return valueInDB.value;
      }
   }
   private void putIdInCache(ObjectIdMapping value) {
      Region<String, Integer> r = getRegion(value.getUniqueKey());
      r.put(value.getUniqueKey(), value.value);
   }
   
   /**
    * Returns the region with this name, creating a REPLICATE region when the cache has none yet.
    */
   private Region<String, Integer> getRegion(String regionName) {
      Region<String, Integer> retVal = cache.getRegion(regionName);
      if (retVal == null) {
         RegionFactory<String, Integer> factory = cache.createRegionFactory(
               RegionShortcut.REPLICATE);
         retVal = factory.create(regionName);
      }
      return retVal;
   }
   
   /**
    * Copies the stored mapping, if any, into an empty region so numbering continues from the
    * persisted value; with nothing stored the region stays empty.
    */
   private void initRegion(Region<String, Integer> currentValue, String regionName) {
      // first fetch current value from DB
      ObjectIdMapping mappingFromDB = (ObjectIdMapping)kvImpl.get(KV_NAMESPACE, regionName);
      if (mappingFromDB != null) {
         currentValue.put(mappingFromDB.getUniqueKey(), mappingFromDB.value); 
      }
   }
   /* (non-Javadoc)
    * @see IUIDGenerator#getNextUID(ObjectType type)
    */
   @Override
   public int getNextUID(ObjectType type) {
      int[] idList = generateIds(type, 1);
      return idList[0];
   }
   
   
   /* (non-Javadoc)
    * @see IUIDGenerator#generateIds(ObjectType type, int size)
    */
   @Override
   public synchronized int[] generateIds(ObjectType type, int size) {
      int[] retVal = new int[size];
      Region<String, Integer> latestVal = getRegion(type.name());
      if (latestVal.isEmpty()) {
         initRegion(latestVal, type.name());
      }
      int start = 1;
      if (!latestVal.isEmpty()) {
         // The first value in the region is taken as the next free id; when neither cache nor
         // store had one, numbering starts at 1.
         start = latestVal.values().iterator().next();
      }
      // Example: start 5 and size 3 returns 5, 6, 7 and records 8 as the next free id; size 0
      // returns an empty array and records start again.
      ObjectIdMapping val = new ObjectIdMapping(type.name(), start+size);
      // The store is written before the region.
      putIdInDB(val);
      putIdInCache(val);
      for (int i =0; i < size; i++) {
         retVal[i] = start+i;
      }
      return retVal;
   }

}
