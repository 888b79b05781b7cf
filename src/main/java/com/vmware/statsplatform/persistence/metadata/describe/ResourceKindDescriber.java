/*
 * Reconciles the resource kinds stored on an existing adapter kind with those of a newly described
 * adapter kind, and remaps localized name keys on resource kinds. updateResourceKinds matches
 * kinds by key, ignoring case, and splits them into three groups: kinds only in the describe,
 * kinds in both, and kinds only in the existing adapter kind. Describe-only kinds are rebuilt and
 * appended by addNewResourceKindDescribes. Kinds in both are overwritten field by field and
 * through per-collection describers in updateResourceKind. Existing-only kinds that are not
 * dynamic go to removeResourceKind, which throws if any resources of that kind are still cached.
 * resetNameKeys is independent of that flow: it replaces integer name keys through a conversion
 * map on the kind, its identifiers, its attribute groups (recursively) and its attributes.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.adapter3.ResourceKey;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.statsplatform.persistence.metadata.ResourceKindIdentifier;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance works on one pair of adapter kinds: exAdapterKind is changed in place and
 * newAdapterKind supplies the describe values.
 */
public class ResourceKindDescriber
{
	static Logger logger = LoggerFactory.getLogger(ResourceKindDescriber.class);
		
	/**
	 * Target of every change made by updateResourceKinds; its key is also passed to the identifier
	 * describer and the credential-kind unplug call.
	 */
	private AdapterKind exAdapterKind = null;
	private AdapterKind newAdapterKind = null;
	
	public ResourceKindDescriber(AdapterKind exAdapterKind,
			AdapterKind newAdapterKind) 
	{
		super();
		// Asserts run only with -ea; with assertions off, a null argument fails with a
		// NullPointerException on the next line instead.
		assert (exAdapterKind != null && newAdapterKind != null);
		// Null resource-kind lists become empty lists, so the loops in updateResourceKinds need no
		// null checks.
		if(exAdapterKind.getResourceKinds()==null)
		{
			exAdapterKind.setResourceKinds(new ArrayList<ResourceKind>());
		}
		this.exAdapterKind = exAdapterKind;
		if(newAdapterKind.getResourceKinds()==null)
		{
			newAdapterKind.setResourceKinds(new ArrayList<ResourceKind>());
		}
		this.newAdapterKind = newAdapterKind;
	}
	
	public void updateResourceKinds()
	{
		// All four maps use case-insensitive keys, so "Host" and "HOST" count as the same kind.
		// When two kinds differ only in case, the later put replaces the earlier one.
		Map<String, ResourceKind> describeItems 	= new TreeMap<String, ResourceKind>(String.CASE_INSENSITIVE_ORDER);
		Map<String, ResourceKind> newItems			= new TreeMap<String, ResourceKind >(String.CASE_INSENSITIVE_ORDER);
		Map<String, ResourceKind> existingItems		= new TreeMap<String, ResourceKind>(String.CASE_INSENSITIVE_ORDER);
		Map<String, ResourceKind> removedItems		= new TreeMap<String, ResourceKind>(String.CASE_INSENSITIVE_ORDER);		
		
		// If the existing list holds two kinds whose keys differ only in case, only the last is
		// kept here. The other one is then neither updated nor removed.
		for (ResourceKind resourceKind 	 : exAdapterKind.getResourceKinds()) {
			existingItems.put(resourceKind.getKey(), resourceKind);
		}
		
		// Iterate over the new items. The new items are the describe items
		for (ResourceKind resourceKindDescribe : newAdapterKind.getResourceKinds()) {
			describeItems.put(resourceKindDescribe.getKey(), resourceKindDescribe);
			
			// Example: existing {A, B} and describe {B, C} give newItems {C}, removedItems {A}
			// and, after the removeAll below, existingItems {B}.
			if (!existingItems.containsKey(resourceKindDescribe.getKey())) {
				newItems.put(resourceKindDescribe.getKey(), resourceKindDescribe);
			}
			
		}	
		
		// Iterate over the keys in the existing items, if it is not
		// in the new items signifiy this as a removed unit
		for (String key : existingItems.keySet()) {
			ResourceKind resourceKind = existingItems.get(key);
			if (!describeItems.containsKey(key)) {
				removedItems.put(key, resourceKind);
			}
		}	
		
		// Remove the deleted unit keys
		existingItems.keySet().removeAll(removedItems.keySet());

		// Process as new items those resource kinds which have not been defined before
		addNewResourceKindDescribes(newItems.values(),exAdapterKind);

		// Process as existing items those resource kinds which are defined across describe versions
		for (ResourceKind resourceKind : existingItems.values()) {
			// The lookup ignores case, so the describe key may differ in case from the existing
			// one. updateResourceKind never sets the key, so the existing spelling is kept.
			ResourceKind resourceKindDescribe = describeItems.get(resourceKind.getKey());
			updateResourceKind(resourceKindDescribe, resourceKind);
		}
		
		// Remove obsolete resource kinds, keeping dynamic ones
		for (ResourceKind resourceKind : removedItems.values()) {
			// A null dynamic flag counts as not dynamic. Dynamic kinds stay even when the describe
			// no longer lists them.
			if(resourceKind.getDynamic()!=null && resourceKind.getDynamic()){
				continue;
			}
			// An exception here leaves the additions and updates already applied to exAdapterKind
			// in place, along with any removals made earlier in this loop.
			removeResourceKind(exAdapterKind,resourceKind);
		}	
	}
	
	/**
	 * Adds new resource kinds into passed parent ExistingAdapterKind, together with their identifiers, attribute groups and attributes
	 * @param resourceKindDescribes - resource kinds to add; those whose keys already exist in the adapter kind are skipped
	 * @param existingAdapterKind - adapter kind that receives the new resource kinds
	 * @return - Set of resource kind keys added. Null if no describes were passed
	 */
	public  static Set<String> addNewResourceKindDescribes(Collection<ResourceKind> resourceKindDescribes, AdapterKind existingAdapterKind) 
	{
		logger.debug("Process ResourceKinds");
		assert(existingAdapterKind!=null);
		// Stays null when the collection is empty, so callers must handle a null result. A null
		// collection throws a NullPointerException on the size check.
		Set<String> addedKeySet = null;
		if (resourceKindDescribes.size() > 0) {
			List<ResourceKind> existingResourceKinds = existingAdapterKind.getResourceKinds();
			if(existingResourceKinds == null){
				existingResourceKinds = new ArrayList<ResourceKind>();
				existingAdapterKind.setResourceKinds(existingResourceKinds);
			}
			addedKeySet = new HashSet<String>(resourceKindDescribes.size());
			// This snapshot of keys is not updated inside the loop. Two describes in one call
			// whose keys differ only in case are therefore both added.
			Set<String> resourceKindKeys = getResourceKindKeys(existingAdapterKind);
			RevisionDescriber revisionDescriber = new RevisionDescriber(existingAdapterKind);
			//start processing units
			for(ResourceKind resKind: resourceKindDescribes) 
			{
				String newResKndKey = resKind.getKey();
				if(!resourceKindKeys.contains(newResKndKey))
				{
					// Revision processing runs only for kinds that are actually added, before
					// their copy is built.
					revisionDescriber.processResourceKindRevisionDescribe(resKind);
					// The copy takes the describe's key and the scalar and collection fields
					// listed below. Identifiers, attributes and groups are not copied directly;
					// the describers that follow rebuild them on newResKind.
					ResourceKind newResKind = new ResourceKind();
					newResKind.setKey(newResKndKey);
					newResKind.setNameKey(resKind.getNameKey());
					newResKind.setDatatype(resKind.getDatatype());
					newResKind.setShowTag(resKind.getShowTag());
					newResKind.setSingleton(resKind.isSingleton());
					newResKind.setUnmovable(resKind.isUnmovable());
					newResKind.setType(resKind.getType());
					newResKind.setSubType(resKind.getSubType());	
					newResKind.setDynamic(resKind.getDynamic());
					newResKind.setCapacityModel(resKind.getCapacityModel());
					newResKind.setCredentialKinds(resKind.getCredentialKinds());
					newResKind.setCredentialRequired(resKind.isCredentialRequired());
					newResKind.setComputedMetrics(resKind.getComputedMetrics());
					newResKind.setPowerState(resKind.getPowerState());
					newResKind.setConfigurationPropertyCollection(resKind.getConfigurationPropertyCollection());
					newResKind.setConfigurationPropertyListCollection(resKind.getConfigurationPropertyListCollection());
					newResKind.setConfigurationPropertySetCollection(resKind.getConfigurationPropertySetCollection());
					newResKind.setResourceReferenceCollection(resKind.getResourceReferenceCollection());
					newResKind.setStructReferenceCollection(resKind.getStructReferenceCollection());
					newResKind.setStructReferenceListCollection(resKind.getStructReferenceListCollection());
					newResKind.setStructReferenceSetCollection(resKind.getStructReferenceSetCollection());
					newResKind.setStructReferenceMapCollection(resKind.getStructReferenceMapCollection());
					// Identifiers are built against the copy, using the adapter kind's key.
					ResKndIdentDescriber identDescriber = new ResKndIdentDescriber(existingAdapterKind.getKey(),newResKind, resKind.getResourceIdentifiers());
					identDescriber.updateResourceKindIdentifiers();
					//process attributes
					List<ResourceKindAttribute> newAttributeDescribes = resKind.getResourceAttributes();
					if(newAttributeDescribes!=null&&newAttributeDescribes.size()>0)
					{	
						// The empty list is attached to newResKind first and then handed to the
						// describer, so whatever the describer puts in that list ends up on the
						// new kind.
						List<ResourceKindAttribute> peerAttributes = new ArrayList<ResourceKindAttribute>(newAttributeDescribes.size());
						newResKind.setResourceAttributes(peerAttributes);
						// The existing list passed here is always empty, because the kind did not
						// exist before.
						ResKndAttrDescriber resKndAttrDescriber = new ResKndAttrDescriber(null, peerAttributes, newAttributeDescribes);
						resKndAttrDescriber.updateResourceKindAttributes();
					}
					//process groups
					List<ResourceKindAttrGroup> newAttrGrpDescribes	 = resKind.getResourceGroups();
					if(newAttrGrpDescribes!=null&&newAttrGrpDescribes.size()>0)
					{
						List<ResourceKindAttrGroup> peerAttrGrps = new ArrayList<ResourceKindAttrGroup>(newAttrGrpDescribes.size());
						newResKind.setResourceGroups(peerAttrGrps);
						ResKndAttrGrpDescriber resKndAttrGrpDescriber = new ResKndAttrGrpDescriber(null, peerAttrGrps, newAttrGrpDescribes);
						resKndAttrGrpDescriber.updateResourceKindAttributeGroups();
					}
					
					// The kind is appended only after its identifiers, attributes and groups are
					// built, so the list never holds a half-built kind from this method.
					existingResourceKinds.add(newResKind);
					addedKeySet.add(newResKndKey);
				}				
			}
		}
		return addedKeySet;
	}
	
	public void updateResourceKind(ResourceKind newResourceKindDescribe, ResourceKind existingResourceKind)
	{				
		// Key, datatype and the dynamic flag are not overwritten; the existing kind keeps its own
		// values for those.
		existingResourceKind.setNameKey(newResourceKindDescribe.getNameKey());
		existingResourceKind.setShowTag(newResourceKindDescribe.getShowTag());
		existingResourceKind.setType(newResourceKindDescribe.getType());	
		existingResourceKind.setSubType(newResourceKindDescribe.getSubType());	
		existingResourceKind.setSingleton(newResourceKindDescribe.isSingleton());	
		existingResourceKind.setUnmovable(newResourceKindDescribe.isUnmovable());	
		// Each collection describer is given both kinds and runs its own update against the
		// existing kind, in the order shown.
		ConfigurationPropertyDescriber configurationPropertyDescriber = new ConfigurationPropertyDescriber(existingResourceKind,newResourceKindDescribe);	
		configurationPropertyDescriber.updateConfigurationPropertyCollection();	
		ConfigurationPropertyListDescriber configurationPropertyListDescriber = new ConfigurationPropertyListDescriber(existingResourceKind,newResourceKindDescribe);	
		configurationPropertyListDescriber.updateConfigurationPropertyListCollection();	
		ConfigurationPropertySetDescriber configurationPropertySetDescriber = new ConfigurationPropertySetDescriber(existingResourceKind,newResourceKindDescribe);	
		configurationPropertySetDescriber.updateConfigurationPropertySetCollection();	
		ResourceReferenceDescriber resourceReferenceDescriber = new ResourceReferenceDescriber(existingResourceKind,newResourceKindDescribe);	
		resourceReferenceDescriber.updateResourceReferenceCollection();	
		StructReferenceDescriber structReferenceDescriber = new StructReferenceDescriber(existingResourceKind,newResourceKindDescribe);	
		structReferenceDescriber.updateStructReferenceCollection();	
		StructReferenceListDescriber structReferenceListDescriber = new StructReferenceListDescriber(existingResourceKind,newResourceKindDescribe);	
		structReferenceListDescriber.updateStructReferenceListCollection();	
		StructReferenceMapDescriber structReferenceMapDescriber = new StructReferenceMapDescriber(existingResourceKind,newResourceKindDescribe);			
		structReferenceMapDescriber.updateStructReferenceMapCollection();			
		StructReferenceSetDescriber structReferenceSetDescriber = new StructReferenceSetDescriber(existingResourceKind,newResourceKindDescribe);	
		structReferenceSetDescriber.updateStructReferenceSetCollection();		
		existingResourceKind.setCapacityModel(newResourceKindDescribe.getCapacityModel());
		// The old list is captured before it is replaced, so the kinds the describe dropped can be
		// worked out from it afterwards.
		List<String> oldCredentialKinds = existingResourceKind.getCredentialKinds();
		List<String> newCredentialKinds = newResourceKindDescribe.getCredentialKinds();
		existingResourceKind.setCredentialKinds(newCredentialKinds);
		if (oldCredentialKinds!=null&&oldCredentialKinds.size()>0) {
			if (newCredentialKinds!=null) {
				// removeAll uses String.equals, so the match is case-sensitive, unlike kind keys.
				// Example: old [A, B, C] and new [B] leave [A, C] to be unplugged. The old list
				// object itself is modified here.
				oldCredentialKinds.removeAll(newCredentialKinds);
			}
			if (oldCredentialKinds.size()>0) {
				// The service bean is looked up by name only when at least one credential kind was
				// dropped. The call uses this instance's exAdapterKind key, which is why this
				// method is not static.
				IResourceDataService svc = SpringService.getInstance().getBean("resourceDataService", IResourceDataService.class);
				svc.unplugCredKindsFromKindResources(exAdapterKind.getKey(), existingResourceKind.getKey(), oldCredentialKinds);
			}
		}
		existingResourceKind.setCredentialRequired(newResourceKindDescribe.isCredentialRequired());
		// Identifiers are reconciled for dynamic kinds too, because the dynamic early return comes
		// after this step.
		ResKndIdentDescriber identDescriber = new ResKndIdentDescriber(exAdapterKind.getKey(),existingResourceKind, newResourceKindDescribe.getResourceIdentifiers());
		identDescriber.updateResourceKindIdentifiers();
		
		// Dynamic resource kinds keep their groups, attributes, computed metrics and power state
		if (existingResourceKind.getDynamic()!=null && existingResourceKind.getDynamic()) {
			return;
		}
		
		//update groups
		List<ResourceKindAttrGroup> newResourceGroupsDescribe =  newResourceKindDescribe.getResourceGroups();
		// A null list is replaced on both the describe and the existing kind, so this method also
		// changes the describe object passed in.
		if(newResourceGroupsDescribe == null)
		{
			newResourceGroupsDescribe = new ArrayList<ResourceKindAttrGroup>();
			newResourceKindDescribe.setResourceGroups(newResourceGroupsDescribe);
		}	
		List<ResourceKindAttrGroup> existingResGroups = existingResourceKind.getResourceGroups();
		if(existingResGroups == null)
		{
			existingResGroups = new ArrayList<ResourceKindAttrGroup>();
			existingResourceKind.setResourceGroups(existingResGroups);
		}
		// The describer is skipped only when both sides are empty. If the existing kind has groups
		// and the describe has none, the describer still runs so it can reconcile them.
		if(newResourceGroupsDescribe.size()>0||existingResGroups.size()>0)
		{
			ResKndAttrGrpDescriber resKndAttrGrpDescriber = new ResKndAttrGrpDescriber(null, existingResGroups, newResourceGroupsDescribe);
			resKndAttrGrpDescriber.updateResourceKindAttributeGroups();
		}	
		//update attributes
		List<ResourceKindAttribute> newResAttributesDescribe = newResourceKindDescribe.getResourceAttributes();
		if(newResAttributesDescribe == null)
		{
			newResAttributesDescribe = new ArrayList<ResourceKindAttribute>();
			newResourceKindDescribe.setResourceAttributes(newResAttributesDescribe);
		}	
		List<ResourceKindAttribute> existingResAttributes = existingResourceKind.getResourceAttributes();
		if(existingResAttributes == null)
		{
			existingResAttributes = new ArrayList<ResourceKindAttribute>();
			existingResourceKind.setResourceAttributes(existingResAttributes);
		}
		// Uses the same rule as for groups: the describer runs when either side has attributes.
		if(newResAttributesDescribe.size()>0||existingResAttributes.size()>0)
		{
			ResKndAttrDescriber resKndAttrDescriber = new ResKndAttrDescriber(null,existingResAttributes, newResAttributesDescribe);
			resKndAttrDescriber.updateResourceKindAttributes();
		}		
		//update computed metrics
		ComputedMetricsDescriber cmDescriber = new ComputedMetricsDescriber(existingResourceKind, newResourceKindDescribe);
		cmDescriber.updateComputedMetrics();

		// Power state is set last, and only for kinds that are not dynamic.
		existingResourceKind.setPowerState(newResourceKindDescribe.getPowerState());
	}
	
	/**
	 * Before a kind is removed, this checks the local cache for resources of that kind and throws
	 * a RuntimeException if any are found. The kind is removed from the list only when no matching
	 * resources exist.
	 */
	public static void removeResourceKind(AdapterKind oldAdapterKind, ResourceKind resourceKind)
	{
		IResourceDataCachingService localCachingService = SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class);
		
		String adapterKindKey = oldAdapterKind.getKey();
		String resourceKindKey = resourceKind.getKey();

		// The key carries only the kind and adapter kind keys, with a null first argument, and is
		// used to query cached resources of this kind.
		ResourceKey resourceKey = new ResourceKey(null, resourceKindKey, adapterKindKey);
		ResourceKeyUuid resKeyUuid = new ResourceKeyUuid(resourceKey);
		
		Map<XDBDocumentID, com.vmware.statsplatform.persistence.resource.ResourceKey> matchingResourceKeys = localCachingService.getMatchingResourceKeys(Collections.singletonList(resKeyUuid));
		
		// A null or empty result means no cached resources match, so removal goes ahead.
		if(matchingResourceKeys != null && !matchingResourceKeys.isEmpty()){
			
			String errMsg =  "Decribe would remove resources, so we are failing decribe. " +
					                 "Problem resource kind is " + oldAdapterKind.getKey() + ":" + resourceKind.getKey()+ ". " +
					                 "Please repair adapter and try again!";
			
			logger.error(errMsg);
			
			throw new RuntimeException(errMsg);
		}
		
		// Removes the instance by List.remove(Object). updateResourceKinds passes objects taken
		// from this same list.
		oldAdapterKind.getResourceKinds().remove(resourceKind);
	}
	 
	/**
	 * The case-insensitive set follows the map ordering in updateResourceKinds, so a describe key
	 * that differs only in case counts as already present.
	 */
	private static Set<String> getResourceKindKeys(AdapterKind adapterKind)
	{
		assert(adapterKind!=null);
		Set<String> result = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		List<ResourceKind> resourceKinds = adapterKind.getResourceKinds();
		if(resourceKinds!=null)
		{
			for(ResourceKind resKnd: resourceKinds)
			{
				result.add(resKnd.getKey());
			}
		}
		return result;
	}
	
	/**
	 * Rewrites name keys in place through nameConversions. Example: with {5→1042}, name key 5
	 * becomes 1042, while key 7 has no entry, stays 7 and is logged at debug. A null name key is
	 * logged as a warning and left null.
	 */
	public static void resetNameKeys( ResourceKind resourceKind, Map<Integer, Integer> nameConversions )
	{
		assert resourceKind != null;
		// A null or empty map returns before any logging or traversal, which is what lets the
		// helpers assert a non-empty map.
		if(nameConversions==null||nameConversions.isEmpty())
		{
			return;
		}		
		final Integer rkNameKey = resourceKind.getNameKey();
		if(rkNameKey!=null)
		{
			final Integer rkNameKeyGenerated = nameConversions.get(rkNameKey);
			if(rkNameKeyGenerated!=null)
			{
				resourceKind.setNameKey(rkNameKeyGenerated);
			}
			else 
			{
				if(logger.isDebugEnabled())
				{
					logger.debug("no localized name conversion for resource kind key = " + resourceKind.getKey() + ", name key = " + rkNameKey);					
				}
			}
		}
		else 
		{
			logger.warn("resource kind = " + resourceKind.getKey() + " does not map to any localized name.");
		}
		final List<ResourceKindIdentifier> resourceIdentifiers = resourceKind.getResourceIdentifiers();
		// Helpers are called only with non-empty lists, which meets their assert preconditions.
		if(resourceIdentifiers!=null&&!resourceIdentifiers.isEmpty())
		{
			resetRKIdentNameKeys(resourceIdentifiers,nameConversions);
		}		
		final List<ResourceKindAttrGroup> resourceGroups = resourceKind.getResourceGroups();
		if(resourceGroups!=null&&!resourceGroups.isEmpty())
		{
			resetRKAttrGrpNameKeys(resourceGroups,nameConversions);
		}
		final List<ResourceKindAttribute> resourceAttributes = resourceKind.getResourceAttributes();
		if(resourceAttributes!=null&&!resourceAttributes.isEmpty())
		{
			resetRKAttributeNameKeys(resourceAttributes,nameConversions);
		}		
	}
	/**
	 * Remaps identifiers one level deep; identifiers have no children to walk.
	 */
	private static void resetRKIdentNameKeys( List<ResourceKindIdentifier> rkIdents, Map<Integer, Integer> nameConversions ) 
	{
		assert rkIdents!=null&&!rkIdents.isEmpty();
		assert nameConversions!=null&&!nameConversions.isEmpty();
		for(final ResourceKindIdentifier rkIdent: rkIdents)
		{
			final Integer nameKey = rkIdent.getNameKey();
			if(nameKey!=null)
			{
				final Integer grpNameGenerated = nameConversions.get(nameKey);
				if(grpNameGenerated!=null)
				{
					rkIdent.setNameKey(grpNameGenerated);
				}
				else 
				{
					if(logger.isDebugEnabled())
					{
						logger.debug("no localized name conversion for resource kind identifier key = " + rkIdent.getKey() + ", name key = " + nameKey);					
					}
				}
			}
			else
			{
				logger.warn("resource kind identifier = " + rkIdent.getKey() + " does not map to any localized name.");
			}
		}
		
	}
	
	/**
	 * Recurses through child groups and also remaps each group's child attributes. The recursion
	 * depth equals the group nesting depth.
	 */
	private static void resetRKAttrGrpNameKeys( List<ResourceKindAttrGroup> resourceGroups, Map<Integer, Integer> nameConversions ) 
	{
		assert resourceGroups!=null&&!resourceGroups.isEmpty();
		assert nameConversions!=null&&!nameConversions.isEmpty();
		for(final ResourceKindAttrGroup resourceGroup: resourceGroups)
		{
			final Integer nameKey = resourceGroup.getNameKey();
			if(nameKey!=null)
			{
				final Integer grpNameGenerated = nameConversions.get(nameKey);
				if(grpNameGenerated!=null)
				{
					resourceGroup.setNameKey(grpNameGenerated);
				}
				else 
				{
					if(logger.isDebugEnabled())
					{
						logger.debug("no localized name conversion for resource kind attribute group key = " + resourceGroup.getKey() + ",name key = " + nameKey);					
					}
				}
			}
			else
			{
				logger.warn("resource kind attribute group = " + resourceGroup.getKey() + " does not map to any localized name.");
			}
			final List<ResourceKindAttrGroup> childGroups = resourceGroup.getChildGroups();
			if(childGroups!=null&&!childGroups.isEmpty())
			{
				resetRKAttrGrpNameKeys(childGroups,nameConversions);
			}
			final List<ResourceKindAttribute> childAttributes = resourceGroup.getChildAttributes();
			if(childAttributes!=null&&!childAttributes.isEmpty())
			{
				resetRKAttributeNameKeys(childAttributes,nameConversions);
			}
		}
		
	}
	/**
	 * Remaps one flat list of attributes; it is called both for the kind's own attributes and for
	 * each group's child attributes.
	 */
	private static void resetRKAttributeNameKeys( List<ResourceKindAttribute> resourceAttributes, Map<Integer, Integer> nameConversions ) 
	{
		assert resourceAttributes!=null&&!resourceAttributes.isEmpty();
		assert nameConversions!=null&&!nameConversions.isEmpty();
		for(final ResourceKindAttribute resourceAttribute: resourceAttributes)
		{
			final Integer nameKey = resourceAttribute.getNameKey();
			if(nameKey!=null)
			{
				final Integer grpNameGenerated = nameConversions.get(nameKey);
				if(grpNameGenerated!=null)
				{
					resourceAttribute.setNameKey(grpNameGenerated);
				}
				else 
				{
					if(logger.isDebugEnabled())
					{
						logger.debug("no localized name conversion for resource kind attribute key = " + resourceAttribute.getKey() + ",name key = " + nameKey);					
					}
				}
			}
			else
			{
				logger.warn("resource kind attribute = " + resourceAttribute.getKey() + " does not map to any localized name.");
			}
		}
		
	}	
}
