package com.vmware.statsplatform.persistence.his;

import com.vmware.statsplatform.persistence.his.HisResourceSyncState.Recipe;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Class HisSerializedResource.
 */
public class HisSerializedResource implements Serializable {

   /** The Constant serialVersionUID. */
   private static final long serialVersionUID = -1919838074662535195L;

   /** The id. */
   private XDBDocumentID id;

   /** The sync recipe. */
   private Recipe syncRecipe;

   /** The resource row. */
   private SerializedResourceRow resourceRow;

   /** The resource property rows. */
   private List<SerializedResourcePropertyRow> resourcePropertyRows = new ArrayList<SerializedResourcePropertyRow>();

   /** The resource relationship rows. */
   private List<SerializedResourceRelationshipRow> resourceRelationshipRows = new ArrayList<SerializedResourceRelationshipRow>();

   /** The resource data. */
   @Deprecated
   private byte[] resourceData;

   /** The relationship data. */
   @Deprecated
   private byte[] relationshipData;

   /**
    * RES ONLY Constructor.
    *
    * @param id the id
    */
   public HisSerializedResource(XDBDocumentID id) {
      // Leaves syncRecipe null, so isSync is false. Both row lists start empty, not null.
      this.id = id;
   }

   /**
    * DIFF CONSTRUCTOR.
    *
    * @param id the id
    * @param syncRecipe the sync recipe
    * @param resourceRow the resource row
    * @param resourcePropertyRows the resource property rows
    * @param resourceRelationshipRows the resource relationship rows
    */
   public HisSerializedResource(XDBDocumentID id, Recipe syncRecipe, SerializedResourceRow resourceRow,
         List<SerializedResourcePropertyRow> resourcePropertyRows, List<SerializedResourceRelationshipRow> resourceRelationshipRows) {
      // The lists are stored as given, without copying. They may be null, which isEmpty tolerates.
      this.id = id;
      this.syncRecipe = syncRecipe;
      this.resourceRow = resourceRow;
      this.resourcePropertyRows = resourcePropertyRows;
      this.resourceRelationshipRows = resourceRelationshipRows;
   }

   /**
    * Checks if this resource carries a sync recipe.
    *
    * @return true, if is sync
    */
   public boolean isSync() {
      return this.syncRecipe != null;
   }

   /**
    * Checks if is empty.
    *
    * @return true, if is empty
    */
   public boolean isEmpty() {
      // Empty means no resource row, no property or relationship rows, no byte data, and no recipe
      // that needs a sync. A recipe that needs a sync makes the object non-empty even when there
      // are no rows.
      return resourceRow == null && resourceData == null
            && (resourcePropertyRows == null || resourcePropertyRows.isEmpty())
            && (resourceRelationshipRows == null || resourceRelationshipRows.isEmpty())
            && relationshipData == null
            && (syncRecipe == null || !syncRecipe.isSyncNeeded());
   }

   public XDBDocumentID getId() {
      return id;
   }

   public void setId(XDBDocumentID id) {
      this.id = id;
   }

   public SerializedResourceRow getResourceRow() {
      return resourceRow;
   }

   public void setResourceRow(SerializedResourceRow resourceRow) {
      this.resourceRow = resourceRow;
   }

   public List<SerializedResourcePropertyRow> getResourcePropertyRows() {
      return resourcePropertyRows;
   }

   public void setResourcePropertyRows(List<SerializedResourcePropertyRow> resourcePropertyRows) {
      this.resourcePropertyRows = resourcePropertyRows;
   }

   public List<SerializedResourceRelationshipRow> getResourceRelationshipRows() {
      return resourceRelationshipRows;
   }

   public void setResourceRelationshipRows(
         List<SerializedResourceRelationshipRow> resourceRelationshipRows) {
      this.resourceRelationshipRows = resourceRelationshipRows;
   }

   public Recipe getSyncRecipe() {
      return syncRecipe;
   }

   public void setSyncRecipe(Recipe syncRecipe) {
      this.syncRecipe = syncRecipe;
   }

   public byte[] getResourceData() {
      return resourceData;
   }

   public void setResourceData(byte[] resourceData) {
      this.resourceData = resourceData;
   }

   public byte[] getRelationshipData() {
      return relationshipData;
   }

   public void setRelationshipData(byte[] relationshipData) {
      this.relationshipData = relationshipData;
   }

   @Override
   public String toString() {
      // Arrays.toString prints "null" for a missing array and every byte of a present one.
      return "HisSerializedResource [id=" + id + ", syncRecipe=" + syncRecipe + ", resourceRow="
            + resourceRow + ", resourcePropertyRows=" + resourcePropertyRows
            + ", resourceRelationshipRows=" + resourceRelationshipRows + ", resourceData="
            + Arrays.toString(resourceData) + ", relationshipData="
            + Arrays.toString(relationshipData) + "]";
   }

}
