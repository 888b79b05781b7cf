package com.vmware.statsplatform.persistence.his;

import com.integrien.alive.common.util.Pair;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The Class HisResourceSyncState.
 */
public class HisResourceSyncState implements Serializable {

   /** The Constant serialVersionUID. */
   private static final long serialVersionUID = 8493958266021090219L;

   /**
    * The Class Recipe.
    */
   public static class Recipe implements Serializable {

      /** The Constant serialVersionUID. */
      private static final long serialVersionUID = -6948149852761138870L;

      /** The update resource. */
      private boolean updateResource = false;

      /** The update resource properties. */
      private boolean updateResourceProperties = false;

      /** The update resource relationships. */
      private boolean updateResourceRelationships = false;

      /** The sync resource property dates. */
      private Map<Long, Pair<Integer, String>> syncResourcePropertyDates = new HashMap<>();

      /** The sync resource relationship dates. */
      private Map<Long, Pair<Integer, String>> syncResourceRelationshipDates = new HashMap<>();

      /** The update document. */
      @Deprecated
      private boolean updateDocument = false;

      /** The from generation id. */
      @Deprecated
      private long fromGenerationId = -1;
      
      /** The to generation id. */
      private long toGenerationId = -1;

      /** The meta data changes. */
      @Deprecated
      private Map<String, String> metaDataChanges = new HashMap<>();

      /** The meta data remove. */
      @Deprecated
      private Set<String> metaDataRemove = new HashSet<>();

      @Override
      public String toString() {
         return "Recipe [updateResource=" + updateResource + ", updateResourceProperties=" + updateResourceProperties
               + ", updateResourceRelationships=" + updateResourceRelationships + ", syncResourcePropertyDates="
               + syncResourcePropertyDates + ", syncResourceRelationshipDates=" + syncResourceRelationshipDates
               + ", updateDocument=" + updateDocument + ", fromGenerationId=" + fromGenerationId + ", metaDataChanges="
               + metaDataChanges + ", metaDataRemove=" + metaDataRemove + "]";
      }

      /**
       * Checks if is sync needed.
       *
       * @return true, if is sync needed
       */
      public boolean isSyncNeeded() {
         // A fromGenerationId of -1 (the default) means no generation range. Any value of 0 or
         // more, set by calculateRecipe, requires a sync. toGenerationId is not consulted.
         return isUpdateResource() || isUpdateResourceProperties() || isUpdateResourceRelationships()
               || isUpdateDocument() || isUpdateMetaData()
               || fromGenerationId >= 0;
      }

      /**
       * Checks if is update meta data.
       *
       * @return true, if is update meta data
       */
      @Deprecated
      public boolean isUpdateMetaData() {
         // True if there is at least one metadata key to change or to remove.
         return !(metaDataChanges.isEmpty() && metaDataRemove.isEmpty());
      }

      /**
       * @Deprecated Checks if is update document.
       *
       * @return true, if is update document
       */
      @Deprecated
      public boolean isUpdateDocument() {
         return this.updateDocument;
      }

      /**
       * Sets the update document.
       *
       * @param updateDocument the new update document
       */
      public void setUpdateDocument(final boolean updateDocument) {
         this.updateDocument = updateDocument;
      }

      /**
       * Gets the from generation id.
       *
       * @return the from generation id
       */
      public long getFromGenerationId() {
         return fromGenerationId;
      }

      /**
       * Sets the from generation id.
       *
       * @param fromGenerationId the new from generation id
       */
      public void setFromGenerationId(final long fromGenerationId) {
         this.fromGenerationId = fromGenerationId;
      }
      
      /**
       * Gets the to generation id.
       *
       * @return the to generation id
       */
      public long getToGenerationId() {
          return toGenerationId;
      }

      /**
       * Sets the to generation id.
       *
       * @param toGenerationId the new to generation id
       */
      public void setToGenerationId(final long toGenerationId) {
          this.toGenerationId = toGenerationId;
      }

      /**
       * Gets the meta data changes.
       *
       * @return the meta data changes
       */
      public Map<String, String> getMetaDataChanges() {
         return metaDataChanges;
      }

      /**
       * Sets the meta data changes.
       *
       * @param metaDataChanges the meta data changes
       */
      public void setMetaDataChanges(final Map<String, String> metaDataChanges) {
         this.metaDataChanges = metaDataChanges;
      }

      /**
       * Gets the meta data remove.
       *
       * @return the meta data remove
       */
      public Set<String> getMetaDataRemove() {
         return metaDataRemove;
      }

      /**
       * Sets the meta data remove.
       *
       * @param metaDataRemove the new meta data remove
       */
      public void setMetaDataRemove(final Set<String> metaDataRemove) {
         this.metaDataRemove = metaDataRemove;
      }

      /**
       * Checks if is update resource.
       *
       * @return true, if is update resource
       */
      public boolean isUpdateResource() {
         return updateResource;
      }

      /**
       * Sets the update resource.
       *
       * @param updateResource the new update resource
       */
      public void setUpdateResource(final boolean updateResource) {
         this.updateResource = updateResource;
      }

      /**
       * Checks if is update resource properties.
       *
       * @return true, if is update resource properties
       */
      public boolean isUpdateResourceProperties() {
         return updateResourceProperties;
      }

      /**
       * Sets the update resource properties.
       *
       * @param updateResourceProperties the new update resource properties
       */
      public void setUpdateResourceProperties(final boolean updateResourceProperties) {
         this.updateResourceProperties = updateResourceProperties;
      }

      /**
       * Checks if is update resource relationships.
       *
       * @return true, if is update resource relationships
       */
      public boolean isUpdateResourceRelationships() {
         return updateResourceRelationships;
      }

      /**
       * Sets the update resource relationships.
       *
       * @param updateResourceRelationships the new update resource relationships
       */
      public void setUpdateResourceRelationships(final boolean updateResourceRelationships) {
         this.updateResourceRelationships = updateResourceRelationships;
      }

      /**
       * Gets the sync resource property dates.
       *
       * @return the sync resource property dates
       */
      public Map<Long, Pair<Integer, String>> getSyncResourcePropertyDates() {
         return syncResourcePropertyDates;
      }

      /**
       * Sets the sync resource property dates.
       *
       * @param syncResourcePropertyDates the sync resource property dates
       */
      public void setSyncResourcePropertyDates(final Map<Long, Pair<Integer, String>> syncResourcePropertyDates) {
         this.syncResourcePropertyDates = syncResourcePropertyDates;
      }

      /**
       * Gets the sync resource relationship dates.
       *
       * @return the sync resource relationship dates
       */
      public Map<Long, Pair<Integer, String>> getSyncResourceRelationshipDates() {
         return syncResourceRelationshipDates;
      }

      /**
       * Sets the sync resource relationship dates.
       *
       * @param syncResourceRelationshipDates the sync resource relationship dates
       */
      public void setSyncResourceRelationshipDates(final Map<Long, Pair<Integer, String>> syncResourceRelationshipDates) {
         this.syncResourceRelationshipDates = syncResourceRelationshipDates;
      }

   }

   /** The id. */
   private String id;

   /** The resource hash. */
   private String resourceHash = "";

   /** The resource property hash. */
   private String resourcePropertyHash = "";

   /** The resource relationship hash. */
   private String resourceRelationshipHash = "";

   /** The resource property hash by date. */
   private Map<Long, Pair<Integer, String>> resourcePropertyHashByDate;

   /** The resource relationship hash by date. */
   private Map<Long, Pair<Integer, String>> resourceRelationshipHashByDate;

   /** The version. */
   @Deprecated
   private String version = "";

   /** The meta data. */
   @Deprecated
   private Map<String, String> metaData = new HashMap<>();

   /** The last generation id. */
   @Deprecated
   private long lastGenerationId = -1;

   /**
    * Leaves id null and both hash-by-date maps null. calculateRecipe dereferences id, so it must
    * be set first.
    */
   public HisResourceSyncState() {
   }

   public HisResourceSyncState(final String id) {
      this.id = id;
   }

   @Override
   public String toString() {
      return "HisResourceSyncState [id=" + id + ", resourceHash=" + resourceHash + ", resourcePropertyHash="
            + resourcePropertyHash + ", resourceRelationshipHash=" + resourceRelationshipHash
            + ", resourcePropertyHashByDate=" + resourcePropertyHashByDate + ", resourceRelationshipHashByDate="
            + resourceRelationshipHashByDate + ", version=" + version + ", metaData=" + metaData + ", lastGenerationId="
            + lastGenerationId + "]";
   }

   public String getId() {
      return id;
   }

   public void setId(final String id) {
      this.id = id;
   }

   public String getResourceHash() {
      return resourceHash;
   }

   public void setResourceHash(final String resourceHash) {
      this.resourceHash = resourceHash;
   }

   public String getResourcePropertyHash() {
      return resourcePropertyHash;
   }

   public void setResourcePropertyHash(final String resourcePropertyHash) {
      this.resourcePropertyHash = resourcePropertyHash;
   }

   public String getResourceRelationshipHash() {
      return resourceRelationshipHash;
   }

   public void setResourceRelationshipHash(final String resourceRelationshipHash) {
      this.resourceRelationshipHash = resourceRelationshipHash;
   }

   public Map<Long, Pair<Integer, String>> getResourcePropertyHashByDate() {
      return resourcePropertyHashByDate;
   }

   public void setResourcePropertyHashByDate(final Map<Long, Pair<Integer, String>> resourcePropertyHashByDate) {
      this.resourcePropertyHashByDate = resourcePropertyHashByDate;
   }

   public Map<Long, Pair<Integer, String>> getResourceRelationshipHashByDate() {
      return resourceRelationshipHashByDate;
   }

   public void setResourceRelationshipHashByDate(final Map<Long, Pair<Integer, String>> resourceRelationshipHashByDate) {
      this.resourceRelationshipHashByDate = resourceRelationshipHashByDate;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(final String version) {
      this.version = version;
   }

   public Map<String, String> getMetaData() {
      return metaData;
   }

   public void setMetaData(final Map<String, String> metaData) {
      this.metaData = metaData;
   }

   public long getLastGenerationId() {
      return lastGenerationId;
   }

   public void setLastGenerationId(final long lastGenerationId) {
      this.lastGenerationId = lastGenerationId;
   }

   /**
    * Compares this current state with the desired peer state and returns the steps needed to reach
    * it. Both ids must match, and this id must be non-null. The returned recipe never modifies
    * either state.
    */
   public Recipe calculateRecipe(final HisResourceSyncState desiredPeerState) {
      Recipe recipe = new Recipe();
      String msg = null;

      if (!id.equals(desiredPeerState.getId())) {
         msg = "Can't compare the sync states of two different resources: " + id + " vs " + desiredPeerState.getId();
         throw new IllegalArgumentException(msg);
      }

      // A mismatch of the whole-resource hash only sets a flag; no detail is collected.
      if (!resourceHash.equals(desiredPeerState.getResourceHash())) {
         recipe.setUpdateResource(true);
      }

      // Per-date maps are compared only when the aggregate hashes differ, and then both maps must
      // be non-null. A date is kept if it is missing locally or its hash string (second) differs.
      // The Integer (first) is ignored. Example: remote {100:(2,"a"), 200:(1,"b")} and local
      // {100:(5,"a")} keep {200:(1,"b")}.
      if (!resourcePropertyHash.equals(desiredPeerState.getResourcePropertyHash())) {
         // Entries are removed from a copy while the desired peer's map is iterated. This avoids a
         // ConcurrentModificationException and leaves the peer's map unchanged.
         Map<Long, Pair<Integer, String>> remoteHBD = new HashMap<>();
         remoteHBD.putAll(desiredPeerState.getResourcePropertyHashByDate());
         for (Map.Entry<Long, Pair<Integer, String>> remoteEntry : desiredPeerState.getResourcePropertyHashByDate().entrySet()) {
            Pair<Integer, String> localValues = resourcePropertyHashByDate.get(remoteEntry.getKey());
            if (localValues != null &&
                  localValues.getsecond().equals(remoteEntry.getValue().getsecond())) {
               remoteHBD.remove(remoteEntry.getKey());
            }
         }
         // If every remote date matches, no property update is flagged even though the aggregate
         // hash differs. Dates that exist only locally never enter the recipe.
         if (!remoteHBD.isEmpty()) {
            recipe.setSyncResourcePropertyDates(remoteHBD);
            recipe.setUpdateResourceProperties(true);
         }
      }

      // Same per-date rule as for properties, applied to the relationship hashes.
      if (!resourceRelationshipHash.equals(desiredPeerState.getResourceRelationshipHash())) {
         Map<Long, Pair<Integer, String>> remoteHBD = new HashMap<>();
         remoteHBD.putAll(desiredPeerState.getResourceRelationshipHashByDate());
         for (Map.Entry<Long, Pair<Integer, String>> remoteEntry : desiredPeerState.getResourceRelationshipHashByDate().entrySet()) {
            Pair<Integer, String> localValues = resourceRelationshipHashByDate.get(remoteEntry.getKey());
            if (localValues != null &&
                  localValues.getsecond().equals(remoteEntry.getValue().getsecond())) {
               remoteHBD.remove(remoteEntry.getKey());
            }
         }
         if(!remoteHBD.isEmpty()) {

            recipe.setSyncResourceRelationshipDates(remoteHBD);
            recipe.setUpdateResourceRelationships(true);
         }
      }

      // A null local version skips the document check entirely.
      if (version != null && !version.equals(desiredPeerState.getVersion())) {
         recipe.setUpdateDocument(true);
      }

      // The range starts one past the local generation. Example: local 4 and desired 7 give 5..7;
      // the default -1 with desired 3 gives 0..3.
      if (lastGenerationId != desiredPeerState.getLastGenerationId()) {
          recipe.setFromGenerationId(lastGenerationId + 1);
          recipe.setToGenerationId(desiredPeerState.getLastGenerationId());
      }

      // remove all -> remove from remove the new entries ->to remove set all others from remote to changes, that are new or have other values
      recipe.getMetaDataRemove().addAll(metaData.keySet());
      // Example: local {a:1, b:2} and desired {a:1, c:3} give changes {c:3} and remove {b}.
      for(Map.Entry<String, String> entry: desiredPeerState.getMetaData().entrySet()) {
         if(!(metaData.containsKey(entry.getKey()) && metaData.get(entry.getKey()).equals(entry.getValue()))){
            recipe.getMetaDataChanges().put(entry.getKey(), entry.getValue());
         }
         recipe.getMetaDataRemove().remove(entry.getKey());
      }

      return recipe;
   }

}
