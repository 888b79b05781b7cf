package com.vmware.statsplatform.persistence.impl;

import com.google.gson.Gson;
import com.vmware.vcops.kvstore.model.ClassType;
import com.vmware.vcops.platform.common.ResourceShardState;
import com.vmware.vcops.platform.common.sharding.IResourceShardMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Mapping between resources and shards
 */
public class ResourceShardMapping implements IResourceShardMapping {

   /**
    * ID of resource
    */
   private Integer resourceId;

   /**
    * List of shards this resource should write
    */
   private List<ResourceShardState> shardList;

   /**
    * Class type name for the mapping object
    */
   public static String ClassTypeName = "ResourceShardMapping";

   public static ClassType ResourceShardMappingClassType = new ClassType.Builder().setName(ClassTypeName)
         .setNeedVersionCheck(false).build();

   /**
    * One shared Gson instance serializes resourceId and shardList. Static fields are excluded by
    * Gson's defaults.
    */
   static Gson gson = new Gson();

   public String getUniqueKey() {
      // Throws NullPointerException if resourceId is null.
      return resourceId.toString();
   }

   public String toJsonString() {
      return gson.toJson(this);
   }

   /**
    * Gson does not run the constructor here, so shardList is not copied and is null if the JSON
    * lacks it.
    */
   public static ResourceShardMapping fromJsonString(String jsonString) {
      return gson.fromJson(jsonString, ResourceShardMapping.class);
   }

   /**
    * Constructor
    *
    * @param resourceId the resource id
    * @param shardList the shards of the resource, copied
    */
   public ResourceShardMapping(Integer resourceId, List<ResourceShardState> shardList) {
      this.resourceId = resourceId;
      // The list is copied, so later changes to the caller's list do not affect this mapping. A
      // null list throws here.
      this.shardList = new ArrayList<ResourceShardState>(shardList);
   }

   /**
    * @return the resourceId
    */
   public Integer getResourceId() {
      return resourceId;
   }

   /**
    * @param resourceId the resourceId to set
    */
   public void setResourceId(Integer resourceId) {
      this.resourceId = resourceId;
   }

   /**
    * @return the shardList
    */
   public List<ResourceShardState> getShardList() {
      // Returns the internal list, so changes by the caller alter this mapping.
      return shardList;
   }

   /**
    * @param shardList the shardList to set
    */
   public void setShardList(ArrayList<ResourceShardState> shardList) {
      // Stores the list as given, without the copy the constructor makes.
      this.shardList = shardList;
   }

   /**
    * Remove the shard from the shard list
    *
    * @param shardName name of the shard to remove, compared ignoring case
    */
   public void removeShard(String shardName) {
      Iterator<ResourceShardState> iter = shardList.iterator();
      while (iter.hasNext()) {
         ResourceShardState st = iter.next();
         // Matches ignoring case and removes only the first matching entry.
         if (st.getShardName().equalsIgnoreCase(shardName)) {
            iter.remove();
            break;
         }
      }
   }

}
