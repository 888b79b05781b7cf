/*
 * Merges the attribute groups of a new describe into an existing group tree, one level per
 * instance. updateResourceKindAttributeGroups matches groups by key, ignoring case, and builds
 * fresh groups for new keys. For matched groups it copies their fields and recurses into their
 * subgroups with a new instance of this class and into their attributes with ResKndAttrDescriber.
 * It removes unmatched groups only if every attribute and subgroup beneath them can be removed.
 * The key path grows by each group key, through DescribeProcessor.joinRKAttrSlaves, as the walk
 * descends.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ResKndAttrGrpDescriber {

   /**
    * slave prefix... from root to the level of this ResKndAttrGrpDescriber
    */
   private String parentGrpKeysHierarchy = null;

   // Collection slaves
   private Collection<ResourceKindAttrGroup> peerGroups = null;
   /**
    * Describe groups for this level; update writes empty child lists into them where theirs are
    * null.
    */
   private Collection<ResourceKindAttrGroup> newGroups = null;

   public ResKndAttrGrpDescriber(String parentGrpKeysHierarchy,
      Collection<ResourceKindAttrGroup> peerGroups, Collection<ResourceKindAttrGroup> newGroups) {
      this.parentGrpKeysHierarchy = parentGrpKeysHierarchy;
      // These asserts run only with assertions enabled.
      assert (peerGroups != null);
      this.peerGroups = peerGroups;
      assert (newGroups != null);
      this.newGroups = newGroups;
   }

   /**
    * Applies the groups of the new describe to the peer groups: adds new ones,
    * updates existing ones and removes the ones no longer described.
    */
   public void updateResourceKindAttributeGroups() {

      Map<String, ResourceKindAttrGroup> describeItems = new TreeMap<String, ResourceKindAttrGroup>(
         String.CASE_INSENSITIVE_ORDER);
      Map<String, ResourceKindAttrGroup> newItems = new TreeMap<String, ResourceKindAttrGroup>(
         String.CASE_INSENSITIVE_ORDER);
      Map<String, ResourceKindAttrGroup> existingItems = new TreeMap<String, ResourceKindAttrGroup>(
         String.CASE_INSENSITIVE_ORDER);

      Map<String, ResourceKindAttrGroup> removedItems = new TreeMap<String, ResourceKindAttrGroup>(
         String.CASE_INSENSITIVE_ORDER);

      for (ResourceKindAttrGroup resourceKindAttributeGroup : peerGroups) {

         String key = resourceKindAttributeGroup.getKey();

         // Instance and system attribute groups are left out of the comparison
         if ((!((key.equalsIgnoreCase("Instance Attributes")) || (key
            .equalsIgnoreCase("System Attributes"))))) {

            // Groups keyed "Instance Attributes" or "System Attributes" in any case never enter
            // existingItems, so they are never updated or removed here. A describe group with one
            // of those keys is treated as new and added next to the existing one.
            existingItems.put(key, resourceKindAttributeGroup);
         }
      }

      for (ResourceKindAttrGroup resourceGroupDescribe : newGroups) {

         describeItems.put(resourceGroupDescribe.getKey(), resourceGroupDescribe);

         if (!existingItems.containsKey(resourceGroupDescribe.getKey())) {
            newItems.put(resourceGroupDescribe.getKey(), resourceGroupDescribe);
         }
      }

      // Process removed items
      for (String key : existingItems.keySet()) {
         ResourceKindAttrGroup resourceKindAttributeGroup = existingItems.get(key);

         if (!describeItems.containsKey(key)) {
            removedItems.put(key, resourceKindAttributeGroup);
         }
      }

      // Remove removed items from existing definitions
      existingItems.keySet().removeAll(removedItems.keySet());

      // All four maps are built before peerGroups is changed, so adding and removing here does not
      // disturb the earlier loops.
      for (ResourceKindAttrGroup resourceGroupDescribe : newItems.values()) {
         addNewResourceAttrGroup(parentGrpKeysHierarchy, peerGroups, resourceGroupDescribe);
      }

      for (ResourceKindAttrGroup resourceKindAttributeGroup : existingItems.values()) {
         ResourceKindAttrGroup resourceGroupDescribe = describeItems.get(resourceKindAttributeGroup
            .getKey());

         // Never null, because every key left in existingItems is also in describeItems.
         updateResourceAttributeGroup(resourceGroupDescribe, resourceKindAttributeGroup);
      }

      //remove removed resource attribute group from the ResourceKindAttributeGroup object
      for (ResourceKindAttrGroup resourceKindAttributeGroup : removedItems.values()) {
         // The result is ignored. A group that holds a dynamic attribute anywhere below it simply
         // stays in peerGroups.
         removeResourceKindAttributeGroup(parentGrpKeysHierarchy, peerGroups, resourceKindAttributeGroup);
      }
   }

   /**
    * Next level vertical (containee) validation/update is delegated to the
    * appropriate downstream describers.
    */
   private void updateResourceAttributeGroup(ResourceKindAttrGroup resourceGroupDescribe,
      ResourceKindAttrGroup existingResKindAttrGroup) {

      // Name key and instanced flag are always copied. The instance fields are copied only when
      // the describe says instanced is TRUE. Example: a describe with instanced null sets the
      // existing flag to null but leaves its old instance type and validation in place.
      existingResKindAttrGroup.setNameKey(resourceGroupDescribe.getNameKey());
      if (Boolean.TRUE.equals(resourceGroupDescribe.isInstanced())) {
         existingResKindAttrGroup.setInstanceNameKey(resourceGroupDescribe.getInstanceNameKey());
         existingResKindAttrGroup.setInstanceType(resourceGroupDescribe.getInstanceType());
         existingResKindAttrGroup.setValidation(resourceGroupDescribe.getValidation());
         existingResKindAttrGroup.setInstanceResourceId(resourceGroupDescribe.isInstanceResourceId());

      }
      existingResKindAttrGroup.setInstanced(resourceGroupDescribe.isInstanced());

      // Subgroups
      List<ResourceKindAttrGroup> newSubGroupsDescribe = resourceGroupDescribe.getChildGroups();

      // Null child lists on both sides are replaced by empty lists stored back on the objects, so
      // the recursion below always gets a non-null list to change.
      if (newSubGroupsDescribe == null) {
         newSubGroupsDescribe = new ArrayList<ResourceKindAttrGroup>();
         resourceGroupDescribe.setChildGroups(newSubGroupsDescribe);
      }

      List<ResourceKindAttrGroup> existingSubGroups = existingResKindAttrGroup.getChildGroups();

      if (existingSubGroups == null) {
         existingSubGroups = new ArrayList<ResourceKindAttrGroup>();
         existingResKindAttrGroup.setChildGroups(existingSubGroups);
      }

      // Recurses when either side has subgroups. Example: an existing group with two subgroups and
      // a describe with none has both subgroups removed, unless something dynamic below keeps
      // them.
      if ((newSubGroupsDescribe.size() > 0) || (existingSubGroups.size() > 0)) {

         // The key path for the next level appends this group's key to the parent path.
         String thisGrpKeysHierarchy = DescribeProcessor.joinRKAttrSlaves(parentGrpKeysHierarchy,
            existingResKindAttrGroup.getKey());

         assert (thisGrpKeysHierarchy != null);

         ResKndAttrGrpDescriber resKndAttrGrpDescriber = new ResKndAttrGrpDescriber(
            thisGrpKeysHierarchy, existingSubGroups, newSubGroupsDescribe);

         resKndAttrGrpDescriber.updateResourceKindAttributeGroups();
      }

      // Child attributes
      List<ResourceKindAttribute> newChildAttrsDescribe = resourceGroupDescribe.getChildAttributes();

      if (newChildAttrsDescribe == null) {
         newChildAttrsDescribe = new ArrayList<ResourceKindAttribute>();
         resourceGroupDescribe.setChildAttributes(newChildAttrsDescribe);
      }

      List<ResourceKindAttribute> existingChildAttrs = existingResKindAttrGroup.getChildAttributes();

      if (existingChildAttrs == null) {
         existingChildAttrs = new ArrayList<ResourceKindAttribute>();
         existingResKindAttrGroup.setChildAttributes(existingChildAttrs);
      }

      // Same as for subgroups: runs if either side has attributes, so attributes the describe
      // dropped are removed too.
      if ((newChildAttrsDescribe.size() > 0) || (existingChildAttrs.size() > 0)) {

         String thisGrpKeysHierarchy = DescribeProcessor.joinRKAttrSlaves(parentGrpKeysHierarchy,
            existingResKindAttrGroup.getKey());

         // The three-argument constructor marks the attributes as not generated, so their
         // favorites are overwritten from the describe.
         ResKndAttrDescriber resKndAttrDescriber = new ResKndAttrDescriber(thisGrpKeysHierarchy,
            existingChildAttrs, newChildAttrsDescribe);

         resKndAttrDescriber.updateResourceKindAttributes();
      }
   }

   /**
    * Creates the new group, processes its containees, adds it to the peer
    * groups and returns it.
    */
   public static ResourceKindAttrGroup addNewResourceAttrGroup(String parentGrpKeysHierarchy,
      Collection<ResourceKindAttrGroup> peerGroups, ResourceKindAttrGroup groupDescribe) {

      // Builds a fresh group object rather than reusing the describe object. Instance fields are
      // copied only when instanced is TRUE, with null treated as false.
      ResourceKindAttrGroup newGroup = new ResourceKindAttrGroup();
      newGroup.setKey(groupDescribe.getKey());
      newGroup.setNameKey(groupDescribe.getNameKey());
      newGroup.setInstanced(groupDescribe.isInstanced());
      if (groupDescribe.isInstanced() != null ? groupDescribe.isInstanced() : false) {
         newGroup.setInstanceNameKey(groupDescribe.getInstanceNameKey());
         newGroup.setInstanceType(groupDescribe.getInstanceType());
         newGroup.setValidation(groupDescribe.getValidation());
         newGroup.setInstanceResourceId(groupDescribe.isInstanceResourceId());
      }

      // Process containees first.
      String thisGrpKeysHierarchy = DescribeProcessor.joinRKAttrSlaves(parentGrpKeysHierarchy,
         newGroup.getKey());

      assert (thisGrpKeysHierarchy != null);

      List<ResourceKindAttribute> childAttributeDescribes = groupDescribe.getChildAttributes();

      // Child lists are set on the new group only when the describe has entries; otherwise they
      // are left unset here.
      if ((childAttributeDescribes != null) && (childAttributeDescribes.size() > 0)) {

         // With an empty peer list every describe attribute counts as new, so each one is appended
         // as the same object.
         List<ResourceKindAttribute> peerAttributes = new ArrayList<ResourceKindAttribute>();
         newGroup.setChildAttributes(peerAttributes);

         ResKndAttrDescriber resKndAttrDescriber = new ResKndAttrDescriber(thisGrpKeysHierarchy,
            peerAttributes, childAttributeDescribes);

         resKndAttrDescriber.updateResourceKindAttributes();
      }

      List<ResourceKindAttrGroup> childAttributeGroupDescribes = groupDescribe.getChildGroups();

      if ((childAttributeGroupDescribes != null) && (childAttributeGroupDescribes.size() > 0)) {

         List<ResourceKindAttrGroup> peerAttrGroups = new ArrayList<ResourceKindAttrGroup>();
         newGroup.setChildGroups(peerAttrGroups);

         // Each describe subgroup is built recursively into peerAttrGroups through this same
         // method, at the next level of the key path.
         List<ResourceKindAttrGroup> iterationList = new ArrayList<ResourceKindAttrGroup>(
            childAttributeGroupDescribes);

         for (ResourceKindAttrGroup resourceKindAttrGroup : iterationList) {
            addNewResourceAttrGroup(thisGrpKeysHierarchy, peerAttrGroups, resourceKindAttrGroup);
         }
      }

      // Finally...present to parent.
      peerGroups.add(newGroup);

      // The group joins peerGroups only after its whole subtree is built.
      return newGroup;

   }

   /**
    * Remove if and only if all children (attributes/groups) are removed as well
    * 
    * 
    * @param resourceKindAttributeGroup
    * @return - true if this resourceKindAttributeGroup was removed. false if it was not removed 
    */
   private boolean removeResourceKindAttributeGroup(String parentGrpKeysHierarchy,
      Collection<ResourceKindAttrGroup> peerGroups,
      ResourceKindAttrGroup resourceKindAttributeGroup) {

      // Starts true, so a null group or one with no children reports removed. A null group leaves
      // peerGroups untouched.
      boolean removeThisGroup = true;
      if (resourceKindAttributeGroup != null) {
         String thisGrpKeysHierarchy = DescribeProcessor.joinRKAttrSlaves(parentGrpKeysHierarchy,
            resourceKindAttributeGroup.getKey());

         assert (thisGrpKeysHierarchy != null);

         // group's child resource kind attrs
         List<ResourceKindAttribute> childAttributes = resourceKindAttributeGroup.getChildAttributes();

         if ((childAttributes != null) && (childAttributes.size() > 0)) {
            // The loop runs over a copy, because each call removes from childAttributes itself.
            List<ResourceKindAttribute> attrIterList = new ArrayList<ResourceKindAttribute>(
               childAttributes);
            //remove the child attributes
            for (ResourceKindAttribute childAttribute : attrIterList) {
               // One kept dynamic attribute makes the result false, but the loop goes on. Example:
               // attributes {a dynamic, b} lose b, keep a, and the group stays.
               removeThisGroup &= ResKndAttrDescriber.removeResourceKindAttribute(thisGrpKeysHierarchy,
                  childAttributes, childAttribute);
            }
         }

         // group's child resource attr groups
         List<ResourceKindAttrGroup> childAttrGroups = resourceKindAttributeGroup.getChildGroups();

         if ((childAttrGroups != null) && (childAttrGroups.size() > 0)) {

            // A copy again, since the recursive call removes from childAttrGroups.
            List<ResourceKindAttrGroup> grpIterList = new ArrayList<ResourceKindAttrGroup>(childAttrGroups);

            //nested recurse on child attributes groups
            for (ResourceKindAttrGroup childAttributeGroup : grpIterList) {
               // A false from any subgroup keeps this group and, through each caller, every
               // ancestor up the tree.
               removeThisGroup &= removeResourceKindAttributeGroup(thisGrpKeysHierarchy, childAttrGroups,
                  childAttributeGroup);
            }
         }

         //remove if all children(res kind attrs/groups) removed as well
         if (removeThisGroup) {
            peerGroups.remove(resourceKindAttributeGroup);
         }
      }
      // Tells the recursive caller whether this group left its parent's list.
      return removeThisGroup;
   }

}
