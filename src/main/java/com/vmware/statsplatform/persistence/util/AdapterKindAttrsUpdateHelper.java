/*
 * Collects new attribute groups, attributes and localized names for an adapter kind's resource
 * kinds, then grafts them onto that adapter kind's tree. AdapterUpdateContext indexes resource
 * kinds by lowercased, trimmed key and lazily loads each kind's existing groups and attributes
 * into two tables keyed by resource kind and "|"-joined path. createGroupsAndAttributes turns a
 * MetricKey's node list into any missing groups plus one leaf attribute and records each added
 * path. toMetricUpdateSet pairs those paths with their objects, and MetricUpdateSet.update
 * attaches groups in depth order, then attributes, skipping paths the given context already holds,
 * and finally appends the remaining names.
 */
package com.vmware.statsplatform.persistence.util;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Table;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.dt.DTSubtype;
import com.integrien.alive.common.util.CommonConstants;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.LanguageNames;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Utility class to update an adapter kind's ResourceKinds, ResourceKindAttributes
 * and ResourceKindAttributeGroups. The class maintains consistency of LanguageNames
 * and inserts the new data therein too.
 *
 * <pre>
 *     1. <code>AdapterUpdateContext()</code>: Utility class to cache the parent AdapterKind and its "sub-objects";
 *                                          produces the resulting {@link MetricUpdateSet}
 *     2. {@link MetricUpdateSet} : Holds the new data (groups, attributes and names) for later application onto the
 *                                  parent {@link AdapterKind AdapterKind.class}
 * </pre>
 *
 */
public class AdapterKindAttrsUpdateHelper {

   private static final Logger logger = Logger.getLogger(AdapterKindAttrsUpdateHelper.class);

   /**
    * Treats a null collection as empty, so the constructor sizes its tables with 0 rather than
    * failing.
    */
   private static int sizeOf(final Collection<?> collection) {
      if(collection == null)
         return 0;
      return collection.size();
   }

   /**
    * Class that digests and maintains the "parent context" for how it's resourceKinds, resourceKindAttributeGroups
    * and resourceKindAttributes are updated.
    */
   public static class AdapterUpdateContext {
      final AdapterKind adapterKind;
      final ImmutableMap<String,ResourceKind> resKindMap;
      /**
       * Maps a resource kind key to each group path added through addResKindAttrGroup; as a set
       * multimap, it records a path added twice only once.
       */
      final SetMultimap<String,String> newRKAGs = HashMultimap.create();
      /**
       * Maps a resource kind key to each attribute path added through addResKindAttr, with the
       * same duplicate rule as newRKAGs.
       */
      final SetMultimap<String,String> newRKAs = HashMultimap.create();
      /**
       * Holds new localized names under the key they were created with; the same map object is
       * handed to MetricUpdateSet, so removals made there also show up here.
       */
      final Map<Integer, LocalizedName> newNames = new HashMap<Integer, LocalizedName>(0);
      private boolean needsUpdate = false;
      /**
       * The row is the lowercased resource kind key and the column the lowercased "|"-joined path,
       * e.g. "cpu|core"; rows are filled per kind on first access and also receive newly added
       * groups.
       */
      final Table<String, String, ResourceKindAttrGroup> resKindAttrGroupCache;
      final Table<String, String, ResourceKindAttribute> resKindAttrCache;

      public AdapterUpdateContext(final AdapterKind adapterKind) {
         assert adapterKind != null;
         this.adapterKind = adapterKind;
         ImmutableMap.Builder<String, ResourceKind> bldr = ImmutableMap.builder();
         for(ResourceKind rk : adapterKind.getResourceKinds()) {
            final String resKindKey = trimmed(rk.getKey()); //be careful, ResourceKind#keys must be globally unique within an AdapterKind
            bldr.put(resKindKey, rk);
         }
         // Guava's ImmutableMap builder fails on build if two resource kind keys become equal
         // after lowercasing and trimming, e.g. "Host" and "host ".
         this.resKindMap = bldr.build();
         final int size = sizeOf(adapterKind.getResourceKinds());
         // Sizes each table for one row per resource kind with about ten paths per row.
         this.resKindAttrGroupCache = HashBasedTable.create(size, 10);
         this.resKindAttrCache = HashBasedTable.create(size, 10);
      }

      private int generateNameKey(){
         return adapterKind.getLangNamesUtil().generateNameKey("en");
      }

      /**
       * Appends a {@link ResourceKindAttrGroup} to this " context" update; it will later be applied to the parent
       * AdapterKind
       */
      public void addResKindAttrGroup(String resKindKey, String path, final ResourceKindAttrGroup resourceKindAttrGroup) {
         resKindKey = trimmed(resKindKey);
         path = trimmed(path);
         // The kind's existing tree must be loaded before this put; once the put creates the row,
         // checkCacheFilled would treat the kind as loaded and never read its existing groups and
         // attributes.
         checkCacheFilled(resKindKey);
         resKindAttrGroupCache.put(resKindKey, path, resourceKindAttrGroup);
         this.newRKAGs.put(resKindKey, path);
         this.needsUpdate = true;
      }

      public void addResKindAttr(String resKindKey, String path, final ResourceKindAttribute attr){
         resKindKey = trimmed(resKindKey);
         path = trimmed(path);
         // Same ordering reason as in addResKindAttrGroup.
         checkCacheFilled(resKindKey);
         resKindAttrCache.put(resKindKey, path, attr);
         this.newRKAs.put(resKindKey, path);
         this.needsUpdate = true;
      }

      /* Trimmed & Lowercased for safety - allow case insensitive cache accesses */
      private String trimmed(String resKindKey) {
         // Callers pass paths through here as well, so keys and paths both match
         // case-insensitively and without outer whitespace; a null argument throws
         // NullPointerException.
         return resKindKey.toLowerCase().trim();
      }

      public ResourceKind getResourceKind(final String key) {
         // Returns null when the key matches no resource kind of this adapter kind.
         return this.resKindMap.get(trimmed(key));
      }

      public ResourceKindAttrGroup getGroup(String resKindKey, String rkag) {
         resKindKey = trimmed(resKindKey);
         rkag = trimmed(rkag);
         checkCacheFilled(resKindKey);
         return this.resKindAttrGroupCache.get(resKindKey, rkag);
      }

      public ResourceKindAttribute getKindAttribute(String resKindKey, String rka) {
         resKindKey = trimmed(resKindKey);
         rka = trimmed(rka);
         checkCacheFilled(resKindKey);
         return this.resKindAttrCache.get(resKindKey, rka);
      }

      private void checkCacheFilled(final String resKey) {

         // A row in either table counts as loaded, so a kind whose tree holds only groups or only
         // attributes is read once. A kind with neither leaves both rows empty and is read again
         // on each call until something is added.
         if(resKindAttrCache.containsRow(resKey)||resKindAttrGroupCache.containsRow(resKey)) {
            //don't care about getting only 1 and not the other...
            return;
         } else {
            logger.info("Filling in resourceKindAttribute+Group cache for RK: "+resKey);
            // getResourceKind yields null for an unknown key, and the fill reads the kind's key,
            // so callers must pass a key of this adapter kind.
            this.fillResKndAttrObjects(getResourceKind(resKey));
         }
      }

      private void fillResKndAttrObjects(final ResourceKind resourceKind){

         final String resKindKey = trimmed(resourceKind.getKey());

         fillRKAttrGrpMap(resKindKey,"",resourceKind.getResourceGroups());
         fillRKAttrMap(resKindKey,"",resourceKind.getResourceAttributes());
      }

      /**
       * Walks the group tree depth-first, caching each group under its full lowercased path and
       * each attribute under its group's path. For example, group "CPU" holding group "Core" and
       * attribute "usage" yields "cpu", "cpu|core" and "cpu|usage". The untrimmed mapKey is passed
       * down, so child paths are built from the original keys and lowercased only when stored.
       */
      private void fillRKAttrGrpMap(final String resKind,final String parentKeyHierarchy, List<ResourceKindAttrGroup> peerResKndAttrGrps){

         for (final ResourceKindAttrGroup peerResKndAttrGrp : safe(peerResKndAttrGrps))
         {
            String mapKey = peerResKndAttrGrp.getKey();
            if(!parentKeyHierarchy.equals("")){
               mapKey = parentKeyHierarchy + "|" + peerResKndAttrGrp.getKey();
            }

            fillRKAttrGrpMap(resKind,mapKey,peerResKndAttrGrp.getChildGroups());
            this.resKindAttrGroupCache
                    .put(resKind, trimmed(mapKey), peerResKndAttrGrp);

            fillRKAttrMap(resKind,mapKey,peerResKndAttrGrp.getChildAttributes());
         }

      }

      /**
       * Caches one level of attributes under parentKeyHierarchy; an empty hierarchy means the
       * resource kind root.
       */
      private void fillRKAttrMap(final String resKind,final String parentKeyHierarchy,List<ResourceKindAttribute> peerResKndAttrs){

         for (final ResourceKindAttribute peerResKndAttr : safe(peerResKndAttrs))
         {
            String mapKey = peerResKndAttr.getKey();
            if(!parentKeyHierarchy.equals("")){
               mapKey = parentKeyHierarchy + "|" + peerResKndAttr.getKey();
            }
            this.resKindAttrCache.put(resKind, trimmed(mapKey),
                    peerResKndAttr);
         }

      }

      /**
       * Extends the path one node at a time while it names an existing group, and never tests the
       * last node because that node is the attribute. It returns the index of the deepest existing
       * group with its path, or (-1, "") when the first node is no group. With nodes a,b,c,m and
       * groups "a" and "a|b": loc 0 finds "a", loc 1 finds "a|b", loc 2 misses "a|b|c" and returns
       * (1, "a|b"). If "a|b|c" existed, loc 3 stops at the last node and returns (2, "a|b|c").
       */
      private Pair<Integer,String> getLastOccurringGroup(final String resKind, final String keySoFar, final MetricKey.NodeList nl, final int loc) {
         final String key;
         if(loc == 0) {
           key  = nl.get(0).name;
         } else {
            key  = keySoFar + "|" + nl.get(loc).name;
         }

         if (loc < nl.size()-1 && getGroup(resKind,key) != null) {
            return getLastOccurringGroup(resKind, key, nl, loc+1);
         }
         return new Pair<Integer, String>(Integer.valueOf(loc-1), keySoFar);
      }

      private Pair<Integer,String> getLastOccurringGroup(final String resKind, final MetricKey.NodeList nl){
         return getLastOccurringGroup(resKind,"", nl, 0);
      }

      /**
       * Builds a group for a node that has none yet, keyed by the node name; a node with an
       * instance name becomes an instanced group with STRING instance type, and the group's
       * display name is registered in newNames.
       */
      private ResourceKindAttrGroup createResourceKindAttrGroup(final MetricKey.Node node){
         final String nonExistingNode = node.name;
         final boolean isInstanced = node.instName != null;

         ResourceKindAttrGroup resourceKindAttributeGroup = new ResourceKindAttrGroup();
         resourceKindAttributeGroup.setKey(nonExistingNode);

         /* create localized name */
         final LocalizedName newLocalName = createLName(nonExistingNode);

         resourceKindAttributeGroup.setNameKey(newLocalName.getKey());
         resourceKindAttributeGroup.setInstanced(isInstanced);
         if(isInstanced) {
            resourceKindAttributeGroup.setInstanceType(CommonConstants.DataType.STRING);
         }

         return resourceKindAttributeGroup;
      }

      /**
       * The generated key links the name to its group or attribute through setNameKey and indexes
       * it in newNames; update may later assign it a new key.
       */
      private LocalizedName createLName(final String description) {
         final LocalizedName newLocalName = new LocalizedName();
         newLocalName.setShortDescription(description);
         newLocalName.setKey(generateNameKey());
         this.newNames.put(newLocalName.getKey(), newLocalName);
         return newLocalName;
      }

      /**
       * Adds each group on the metric's path that the resource kind lacks, then the leaf
       * attribute. Continuing the getLastOccurringGroup example, startIndex is 2 and the path
       * starts as "a|b", so group "a|b|c" and then attribute "a|b|c|m" are added. A list of at
       * most one node goes straight to the root, cached under the metric name.
       */
      public void createGroupsAndAttributes(final MetricKey mk, String resKind, boolean isStrValue){
         resKind = resKind.toLowerCase();
         final MetricKey.NodeList nodes = mk.getNodes();
         if(nodes.size()<=1) {
            final ResourceKindAttribute rka = constructKindAttribute(mk, 0, isStrValue);
            addResKindAttr(resKind, rka.getKey(), rka);
            return;
         }
         final Pair<Integer,String> lastOccurrence = getLastOccurringGroup(resKind, nodes);
         final int startIndex = lastOccurrence.getfirst()+1;
         final StringBuilder groupPath = new StringBuilder(50);
         groupPath.append(lastOccurrence.getsecond());

         final int lastEntry = nodes.size()-1;
         for(int i=startIndex;i<lastEntry;i++){
            final MetricKey.Node node = nodes.get(i);

            // The separator is skipped only while the path is still empty, i.e. no group existed
            // and i is 0.
            if(i>0)
               groupPath.append("|");
            groupPath.append(node.name);
            final String path = groupPath.toString();
            final ResourceKindAttrGroup resourceKindAttributeGroup = createResourceKindAttrGroup(node);
            this.addResKindAttrGroup(resKind, path, resourceKindAttributeGroup);
         }
         // The attribute's key is the metric name, but its cache path ends with the last node's
         // name.
         final ResourceKindAttribute rka = constructKindAttribute(mk, lastEntry, isStrValue);
         groupPath.append("|").append(nodes.get(lastEntry).name);
         this.addResKindAttr(resKind, groupPath.toString(), rka);
      }

      /**
       * Fills a new attribute with fixed defaults (monitored, not discrete, no impact, dynamic);
       * string values get the STRING type with the multinomial subtype, and the display name comes
       * from the node at index node.
       */
      private ResourceKindAttribute constructKindAttribute(final MetricKey metricKey,final int node, final boolean isStringValue)
      {

         ResourceKindAttribute resourceKindAttribute = new ResourceKindAttribute();
         resourceKindAttribute.setKey(metricKey.getMetricName());
         resourceKindAttribute.setProperty(metricKey.isProperty());
         if(isStringValue) {
            resourceKindAttribute.setDataType(CommonConstants.DataType.STRING);
            //usually in describes, it is stated that this is a strng contianing multi-nomial values
            resourceKindAttribute.setDtSubtype(DTSubtype.multinomial);
         }
         resourceKindAttribute.setDefaultMonitored(true);
         resourceKindAttribute.setDiscrete(false);
         resourceKindAttribute.setImpact(false);
         resourceKindAttribute.setDynamic(true);

         final LocalizedName newLocalName = createLName(metricKey.getNodes()
                 .get(node).name);
         // assign LocalizedName to ResourceKindAttribute
         resourceKindAttribute.setNameKey(newLocalName.getKey());

         return resourceKindAttribute;
      }

      /**
       * @return true once a group or attribute was added to {@link #resKindAttrGroupCache} or {@link #resKindAttrCache}
       */
      public boolean needsUpdate() {
         return this.needsUpdate;
      }

      /**
       * Hands over the live sets, tables and names map; the set reads each recorded path back from
       * the tables, so call this after all additions.
       */
      public MetricUpdateSet toMetricUpdateSet() {
         return new MetricUpdateSet(
                 this.adapterKind.getKey(),
                 this.newRKAGs,
                 this.newRKAs,
                 this.newNames,
                 this.resKindAttrGroupCache,
                 this.resKindAttrCache
         );
      }

   }

   /**
    * Class that holds the metric update context.
    * <pre>
    *    -- groups and attributes are both multimaps from resource kind key to <code>[path,obj]</code> pairs
    *    -- new localized names are kept by their name key
    * </pre>
    */
   public static class MetricUpdateSet {
      final Multimap<String, Pair<String, ResourceKindAttrGroup>> pendingGroups;
      final Multimap<String, Pair<String, ResourceKindAttribute>> pendingAttributes;
      public final String adapterKey;
      final Map<Integer, LocalizedName> newNames;

      /**
       * Pairs each recorded path with the object now cached for it; a later add to the same path
       * overwrites the table cell, so the last object added wins.
       */
      public MetricUpdateSet(
              final String key,
              final SetMultimap<String, String> rkags,
              final SetMultimap<String, String> rkas,
              final Map<Integer, LocalizedName> names,
              final Table<String, String, ResourceKindAttrGroup> groupCache, final Table<String, String, ResourceKindAttribute> attrCache)
      {
         this.newNames = names;
         this.adapterKey = key;

         // set up data structures for adding new RKAG structures
         this.pendingGroups = ArrayListMultimap.create(rkags.keySet()
                 .size(), 2);
         this.pendingAttributes = ArrayListMultimap.create(rkas.keySet()
                 .size(), 2);

         for (Map.Entry<String, String> rkag : rkags.entries())
         {
            final String rk = rkag.getKey();
            final String path = rkag.getValue();
            this.pendingGroups
                    .put(rk, new Pair<String, ResourceKindAttrGroup>(path, groupCache.get(rk, path)));
         }

         for (Map.Entry<String, String> rka : rkas.entries())
         {
            final String rk = rka.getKey();
            final String path = rka.getValue();
            this.pendingAttributes.put(rk, new Pair<String, ResourceKindAttribute>(
                    path, attrCache.get(rk, path)));
         }
      }

      public void update(final AdapterUpdateContext currentContext) {
         // Groups go first so that newly attached parent groups are in ctx's cache when attributes
         // look them up. ctx's caches must reflect the adapter kind's current tree only: the
         // context that produced this set already caches every pending path, so each entry would
         // count as already present and its name would be removed.
         appendRKGroups(currentContext);

         appendRKAttributes(currentContext);

         // Names are appended last, after notAdded has removed those of skipped entries; a null
         // list is replaced by a new list holding them.
         final LanguageNames languageNames = currentContext.adapterKind.getLanguageNames("en", true);
         if (languageNames.getNames() == null) {
           languageNames.setNames(new ArrayList<LocalizedName>(this.newNames.values()));
         } else {
           languageNames.getNames().addAll(this.newNames.values());
         }
      }

      /**
       * A root attribute is checked by its key (the metric name) and a nested one by its full
       * path. A new one is attached and gets a fresh name key, an existing one has its name
       * removed, and one whose parent group is absent is only logged. Attached attributes are not
       * put into ctx's attribute cache.
       */
      private void appendRKAttributes(final AdapterUpdateContext ctx)
      {
         for(final Map.Entry<String, Pair<String, ResourceKindAttribute>> e : pendingAttributes.entries()) {
            final String resKey = e.getKey();
            final String path = e.getValue().getfirst();
            final String parentPath =  getParentPathOf(path);
            final ResourceKindAttribute rka = e.getValue().getsecond();
            final ResourceKind rk = ctx.getResourceKind(resKey);
            assert rk != null;
            if(parentPath.length() == 0) {
               if(ctx.getKindAttribute(resKey, rka.getKey()) == null) {
                  rk.addChildAttribute(rka);
                  if(logger.isDebugEnabled())
                     logger.debug("To <RK:"+resKey+"> adding group = [" + path + "] under = [" + parentPath + "]");
                  updateLocalizedName(ctx, rka);
               } else {
                  notAdded(rka, "ROOT", rka.getKey());
                  continue;
               }
               continue;
            }

            final ResourceKindAttrGroup group = ctx.getGroup(resKey, parentPath);
            if(group != null) {
               if(ctx.getKindAttribute(resKey, path) == null) {
                  if(logger.isDebugEnabled())
                     logger.debug("To <RK:"+resKey+"> adding group = [" + path + "], under = [" + parentPath + "]");
                  group.addChildAttribute(rka);
                  updateLocalizedName(ctx, rka);
                  continue;
               }
               notAdded(rka, parentPath, path);
               continue;
            } else {
               logger.error("Unable to insert attribute = '"+path+"', parent group = "+parentPath+"not found!");
               continue;
            }
         }
      }

      /**
       * Gives the pending name a newly generated key at attach time and points the attribute at
       * it; newNames keeps the old map key, and update copies only its values.
       */
      private void updateLocalizedName(final AdapterUpdateContext ctx, final ResourceKindAttribute rka) {
         //update names with new key
         final LocalizedName name = this.newNames.get(rka.getNameKey());
         if (name != null) {
            name.setKey(ctx.generateNameKey());
            rka.setNameKey(name.getKey());
         }
      }

      /**
       * Removes the name by the key still on the attribute, which is the original key because
       * updateLocalizedName never ran for it.
       */
      private void notAdded(final ResourceKindAttribute attr, final String parentPath, final String path) {
         logger.info("ResourceKindAttribute = ["+path+"], already added to ["+parentPath+"]");
         //remove names for any that weren't added
         this.newNames.remove(attr.getNameKey());
      }

      private void appendRKGroups(final AdapterUpdateContext ctx) {
         //groups are sorted by depth so parents are appended before their children
         for (String resKind : pendingGroups.keySet())
         {
            // toList returns the multimap's own list view, so the sort reorders pendingGroups in
            // place.
            final List<Pair<String, ResourceKindAttrGroup>> groups = toList(pendingGroups.get(resKind));
            Collections.sort(groups, MK_COMPARATOR);
            for (Pair<String, ResourceKindAttrGroup> pair : groups)
            {
               final ResourceKindAttrGroup group = pair.getsecond();
               final String groupPath = pair.getfirst();
               String parentPath = getParentPathOf(groupPath);

               if(parentPath.length() == 0) {
                  // A root group is looked up by its key, which equals its path because it has no
                  // parent.
                  if(ctx.getGroup(resKind, group.getKey()) == null){
                     updateLocalizedName(ctx, group);
                     if(logger.isDebugEnabled())
                        logger.debug("To <RK:"+resKind+"> adding group = [" + groupPath + "] under = [" + parentPath + "]");
                     ctx.getResourceKind(resKind).addChildGroup(group);
                     // Caching the new group lets deeper pending groups and the attributes that
                     // follow find it as their parent.
                     ctx.resKindAttrGroupCache.put(resKind, group.getKey().toLowerCase(), group); //now cached with new changes
                  } else {
                     notAdded(group, "ROOT", group.getKey());
                     continue;
                  }
                  continue;
               }

               final ResourceKindAttrGroup parentGroup = ctx.getGroup(resKind, parentPath);
               if(parentGroup == null) {
                  //else adapterKind is in a bad state anyway; can't proceed to update it
                  logger.error("Parent group not found in adapter describe! = "+parentPath);
                  continue;
               }

               if(ctx.getGroup(resKind, groupPath) == null) {
                  updateLocalizedName(ctx, group);
                  if(logger.isDebugEnabled())
                     logger.debug("To <RK:"+resKind+"> adding group = [" + groupPath + "] under = [" + parentPath + "]");
                  parentGroup.addChildGroup(group);
                  // Same reason as the root case: later children and attributes look this group up
                  // by path.
                  ctx.resKindAttrGroupCache.put(resKind, groupPath.toLowerCase(), group); //now cached with new changes
               } else {
                  notAdded(group, parentPath, groupPath);
                  continue;
               }
            }
         }
      }

      private String getParentPathOf(final String path) {
         // Cuts at the last "|": "a|b|c" gives "a|b", and a path with no separator gives "",
         // meaning the root.
         final int index = path.lastIndexOf("|".charAt(0));
         if(index==-1){
            return "";
         }
         return path.substring(0, index);
      }

      /**
       * Same key renewal as the attribute overload, applied to a group.
       */
      private void updateLocalizedName(final AdapterUpdateContext ctx, final ResourceKindAttrGroup group) {
        //update names with new key
        final LocalizedName name = this.newNames.get(group.getNameKey());
        if (name != null) {
           name.setKey(ctx.generateNameKey());
           group.setNameKey(name.getKey());
        }
      }

      private void notAdded(final ResourceKindAttrGroup group, final String parentPath, final String groupPath) {
         logger.info("ResourceKindAttrGroup = " + groupPath + ", already added to "+parentPath );
         //remove names for any that weren't added
         this.newNames.remove(group.getNameKey());
      }

      /**
       * Lists the pending group and attribute paths of each resource kind that has any; the total
       * counts the names still in newNames, so it falls once notAdded has removed some.
       */
      @Override
      public String toString() {
         final StringBuilder bldr = new StringBuilder(512);
         Set<String> rks = new HashSet<String>(pendingGroups.keySet());
         rks.addAll(pendingAttributes.keySet());
         bldr
            .append("For Adapter: "+this.adapterKey)
            .append(", # ResourceKinds receiving additional RKA/G = ")
            .append(rks.size());
         bldr.append("\nTotal number of new RKA+G = #").append(newNames.size());
         for (final String rk : rks)
         {
            bldr
               .append("\n\n").append(" For ResourceKind = [").append(rk).append("]")
               .append("\n\t\tGroups [ ");
            if (pendingGroups.containsKey(rk))
            {
               final Collection<Pair<String, ResourceKindAttrGroup>> groups = pendingGroups.get(rk);
               for (Pair<String, ResourceKindAttrGroup> p : groups)
               {
                  bldr.append(p.getfirst()).append(", ");
               }
            }
            bldr.append(" ]");

            bldr.append("\n\t\tAttributes [ ");
            if (pendingAttributes.containsKey(rk))
            {
               final Collection<Pair<String, ResourceKindAttribute>> attributes = pendingAttributes
                  .get(rk);
               for (Pair<String, ResourceKindAttribute> p : attributes)
               {
                  bldr.append(p.getfirst()).append(", ");
               }
            }
            bldr.append(" ]");
         }
         return bldr.toString();
      }


      /**
       * Returns the live multimap, not a copy.
       */
      public Multimap<String, Pair<String, ResourceKindAttribute>> getPendingAttributes() {
         return pendingAttributes;
      }
   }

   /**
    * Orders paths by their count of "|" separators, i.e. depth: "a" (0) before "a|b" (1) before
    * "a|b|c" (2); an empty path sorts first.
    */
   private static final Comparator<Pair<String, ResourceKindAttrGroup>> MK_COMPARATOR = new Comparator<Pair<String, ResourceKindAttrGroup>>()
   {
      @Override
      public int compare(Pair<String, ResourceKindAttrGroup> first, Pair<String, ResourceKindAttrGroup> second)
      {
         if(first.getfirst().length() == 0)
            return -1;
         if(second.getfirst().length() == 0)
            return 1;
         final int firstCount = count(first.getfirst());
         final int secondCount = count(second.getfirst());
         return firstCount - secondCount;
      }

      private int count(final String path)
      {
         final char delimiter = "|".charAt(0);
         int count = 0;
         for (int i = 0; i < path.length(); i++)
         {
            count += (path.charAt(i) == delimiter ? 1 : 0);
         }
         return count;
      }
   };

   /**
    * A List is returned as is, so a caller that sorts it changes the source; null becomes an
    * immutable empty list and any other collection a new ArrayList.
    */
   private static <T> List<T> toList(final Collection<T> c) {
      if(c instanceof List) {
         return (List<T>)c;
      }
      if(c==null){
         return Collections.emptyList();
      }
      return new ArrayList<T>(c);
   }

   /**
    * Lets the fill loops iterate over a group or kind that has no child list.
    */
   private static <T> List<T> safe(List<T> l)
   {
      if (l == null)
         return Collections.emptyList();
      return l;
   }
}
