/*
 * Merges the attribute definitions of a new describe, in place, into the attribute list of one
 * attribute group. updateResourceKindAttributes matches both lists by key, ignoring case. It
 * appends describe attributes whose key is absent and copies describe fields onto existing
 * attributes with a matching key. It drops existing attributes the describe no longer has, unless
 * they are dynamic. The static remove method is also used by the group describer when it takes a
 * whole group apart.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class ResKndAttrDescriber {

   private String parentGrpKeysHierarchy = null;

   // Collection slaves
   private Collection<ResourceKindAttribute> peerAttributes = null;

   /**
    * These are attribute definitions from the new describe.
    */
   private Collection<ResourceKindAttribute> newAttributes = null;

   /**
    * When true, existing attributes keep their favorite groups and instances instead of taking
    * them from the describe.
    */
   private final boolean isGeneratedAttribute;

   public ResKndAttrDescriber(String parentGrpKeysHierarchy,
      Collection<ResourceKindAttribute> peerAttributes, Collection<ResourceKindAttribute> newAttributes,
      boolean isGeneratedAttribute) {
      this.parentGrpKeysHierarchy = parentGrpKeysHierarchy;
      // These asserts run only with assertions enabled.
      assert (peerAttributes != null);
      this.peerAttributes = peerAttributes;
      assert (newAttributes != null);
      this.newAttributes = newAttributes;
      this.isGeneratedAttribute = isGeneratedAttribute;
   }

   public ResKndAttrDescriber(String parentGrpKeysHierarchy,
      Collection<ResourceKindAttribute> peerAttributes, Collection<ResourceKindAttribute> newAttributes) {
      // Defaults to a non-generated attribute, so favorites are copied on update.
      this(parentGrpKeysHierarchy, peerAttributes, newAttributes, false);
   }

   /**
    * Example: existing {cpu, Mem, disk} and describe {CPU, net}: net is appended, the existing cpu
    * object takes CPU's fields but keeps its own key, and Mem and disk are dropped unless dynamic.
    */
   public void updateResourceKindAttributes() {

      Map<String, ResourceKindAttribute> describeItems = new TreeMap<String, ResourceKindAttribute>(
         String.CASE_INSENSITIVE_ORDER);
      Map<String, ResourceKindAttribute> newItems = new TreeMap<String, ResourceKindAttribute>(
         String.CASE_INSENSITIVE_ORDER);
      Map<String, ResourceKindAttribute> existingItems = new TreeMap<String, ResourceKindAttribute>(
         String.CASE_INSENSITIVE_ORDER);

      Map<String, ResourceKindAttribute> removedItems = new TreeMap<String, ResourceKindAttribute>(
         String.CASE_INSENSITIVE_ORDER);

      for (ResourceKindAttribute resourceKindAttribute : peerAttributes) {
         // If two existing attributes share a key regardless of case, only the later one is
         // compared; the earlier one is neither updated nor removed.
         existingItems.put(resourceKindAttribute.getKey(), resourceKindAttribute);
      }

      for (ResourceKindAttribute attributeDescribe : newAttributes) {
         // If the describe repeats a key, its last attribute is the one added or copied from.
         describeItems.put(attributeDescribe.getKey(), attributeDescribe);

         if (!existingItems.containsKey(attributeDescribe.getKey())) {
            newItems.put(attributeDescribe.getKey(), attributeDescribe);
         }
      }

      // Process removed items
      for (String key : existingItems.keySet()) {

         ResourceKindAttribute resourceKindAttribute = existingItems.get(key);

         if (!describeItems.containsKey(key)) {
            removedItems.put(key, resourceKindAttribute);
         }
      }

      // Remove removed items from existing definitions
      existingItems.keySet().removeAll(removedItems.keySet());

      // The maps are complete before peerAttributes changes, so adding and removing below never
      // alters a list being iterated.
      for (ResourceKindAttribute resourceAttributeDescribe : newItems.values()) {
         addNewResourceAttr(parentGrpKeysHierarchy, resourceAttributeDescribe);
      }

      for (ResourceKindAttribute resourceKindAttribute : existingItems.values()) {
         ResourceKindAttribute resourceAttributeDescribe = describeItems
            .get(resourceKindAttribute.getKey());

         // Never null, since removed keys were dropped from existingItems and every remaining key
         // is in describeItems.
         updateResourceAttribute(resourceAttributeDescribe, resourceKindAttribute, isGeneratedAttribute);
      }

      //remove removed resource attributes from the ResourceKindAttributeGroup object
      for (ResourceKindAttribute resourceKindAttribute : removedItems.values()) {
         removeResourceKindAttribute(parentGrpKeysHierarchy, peerAttributes, resourceKindAttribute); // we don't care about the return value here
      }
   }

   /**
    * Adds the new attribute to the peer attributes.
    */
   private void addNewResourceAttr(String parentGrpKeysHierarchy,
      ResourceKindAttribute newAttributeDescribe) {

      assert (newAttributeDescribe != null) && (peerAttributes != null);

      // The describe object itself joins the peer list, not a copy.
      peerAttributes.add(newAttributeDescribe);

   }

   /**
    * Copies every describe field except the key onto the existing object, so its identity and key
    * spelling stay.
    */
   private static void updateResourceAttribute(ResourceKindAttribute resourceAttributeDescribe,
      ResourceKindAttribute existingResKindAttribute, boolean isGeneratedAttribute) {

      existingResKindAttribute.setNameKey(resourceAttributeDescribe.getNameKey());
      existingResKindAttribute.setDataType(resourceAttributeDescribe.getDataType());
      existingResKindAttribute.setRated(resourceAttributeDescribe.isRated());
      existingResKindAttribute.setDefaultMonitored(resourceAttributeDescribe.isDefaultMonitored());
      existingResKindAttribute.setDiscrete(resourceAttributeDescribe.isDiscrete());
      existingResKindAttribute.setImpact(resourceAttributeDescribe.isImpact());
      existingResKindAttribute.setDashboardOrder(resourceAttributeDescribe.getDashboardOrder());
      existingResKindAttribute.setDtSubtype(resourceAttributeDescribe.getDtSubtype());
      existingResKindAttribute.setProperty(resourceAttributeDescribe.isProperty());
      existingResKindAttribute.setHidden(resourceAttributeDescribe.isHidden());
      existingResKindAttribute.setKeyAttribute(resourceAttributeDescribe.isKeyAttribute());
      existingResKindAttribute.setUnitId(resourceAttributeDescribe.getUnitId());
      existingResKindAttribute.setUnitNameKey(resourceAttributeDescribe.getUnitNameKey());
      existingResKindAttribute.setIsKpi(resourceAttributeDescribe.isKpi());
      existingResKindAttribute.setDtEnabled(resourceAttributeDescribe.isDtEnabled());

      if (!isGeneratedAttribute) {
         existingResKindAttribute.setFavoriteGroups(resourceAttributeDescribe.getFavoriteGroups());
         existingResKindAttribute.setFavoriteInstances(resourceAttributeDescribe.getFavoriteInstances());
      }
   }

   /**
    * Removes the attribute from the given peer attributes unless it is dynamic.
    * It does not remove itself from the parent; the caller does that in its loops.
    * 
    * @param resourceKindAttribute
    * @return - true if this resourceKindAttribute was removed. false if it was not removed 
    */
   public static boolean removeResourceKindAttribute(String parentGrpKeysHierarchy,
      Collection<ResourceKindAttribute> peerAttributes, ResourceKindAttribute resourceKindAttribute) {

      assert (peerAttributes != null);
      // Dynamic attributes stay even when the describe drops them. The return value lets group
      // removal see that something remained.
      boolean removeThis = !resourceKindAttribute.isDynamic();

      if (removeThis) {
         peerAttributes.remove(resourceKindAttribute);
      }

      return removeThis;
   }

}
