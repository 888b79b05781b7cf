package com.vmware.statsplatform.persistence;

import org.apache.geode.cache.Cache;

public interface IServerCacheSetup {
   /**
    * Servers that receive their cache at runtime supply it through this method.
    */
   void setGemfireCache(Cache cache);
   
   /**
    * The cache is set during runtime for some servers. For those servers,
    * init should be an empty method.
    */
   void init();
   
   /**
    * In-memory DBHA requires re-init of the cache
    */
   void reInitCache();
}
