/*
 * Reconciles the identifier definitions stored on an existing resource kind with a newly described
 * list of identifiers for the same kind under one adapter kind. Identifiers are matched by key,
 * ignoring case, and sorted into three groups: new, kept and removed. New ones are appended to the
 * kind and backfilled onto every stored resource of that kind. Kept ones take the described
 * attributes. Removed ones are dropped from the kind and from the resource data service. The
 * constructor prepares the state and updateResourceKindIdentifiers does all the work, so one
 * instance serves one reconciliation.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindIdentifier;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResKndIdentDescriber {

    private static Logger logger = LoggerFactory.getLogger(ResKndIdentDescriber.class);

    /**
     * Adapter kind key passed along with every resource data service call.
     */
    private String parentAdapterKindKey = null;

    /**
     * Resource kind whose identifier list is changed in place.
     */
    private ResourceKind exResourceKind = null;

    /**
     * Described identifiers; a null or empty list makes every existing identifier count as
     * removed.
     */
    private List<ResourceKindIdentifier> newResourceIdentifiers = null;


    public ResKndIdentDescriber(String parentAdapterKindKey, ResourceKind exResourceKind, List<ResourceKindIdentifier> newResourceIdentifiers) {
        this.parentAdapterKindKey = parentAdapterKindKey;
        // An empty list replaces a missing one so that later iteration and add/remove calls on the
        // kind's list cannot meet null.
        if (exResourceKind.getResourceIdentifiers() == null) {
            exResourceKind.setResourceIdentifiers(new ArrayList());
        }
        this.exResourceKind = exResourceKind;
        this.newResourceIdentifiers = newResourceIdentifiers;

        if (logger.isDebugEnabled()) {
            logger.debug("ResourceKindIdentifier for adapter: {}, resource kind: {}",
                    this.parentAdapterKindKey, this.exResourceKind);
        }
    }

    public void updateResourceKindIdentifiers() {
        // Each map compares keys ignoring case, so "Host" and "host" count as the same identifier;
        // if two described entries differ only by case, the later one wins.
        Map<String, ResourceKindIdentifier> describeItems = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        Map<String, ResourceKindIdentifier> newItems = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        Map<String, ResourceKindIdentifier> existingItems = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        Map<String, ResourceKindIdentifier> removedItems = new TreeMap(String.CASE_INSENSITIVE_ORDER);

        for (ResourceKindIdentifier resourceKindIdent :
                exResourceKind.getResourceIdentifiers()) {
            existingItems.put(resourceKindIdent.getKey(), resourceKindIdent);
        }

        if (newResourceIdentifiers != null && newResourceIdentifiers.size() > 0) {
            for (ResourceKindIdentifier resourceIdentifierDescribe : newResourceIdentifiers) {
                describeItems.put(resourceIdentifierDescribe.getKey(), resourceIdentifierDescribe);

                if (!existingItems.containsKey(resourceIdentifierDescribe.getKey())) {
                    newItems.put(resourceIdentifierDescribe.getKey(), resourceIdentifierDescribe);
                }
            }
        }

        // Example: existing {Host, Port} and described {host, Path} give Host kept, Path new and
        // Port removed.
        for (ResourceKindIdentifier resourceKindIdent : existingItems.values()) {
            if (!describeItems.containsKey(resourceKindIdent.getKey())) {
                removedItems.put(resourceKindIdent.getKey(), resourceKindIdent);
            }
        }

        // After this step every kept key is also in describeItems, so the lookup in the loop below
        // never returns null.
        existingItems.keySet().removeAll(removedItems.keySet());

        IResourceDataService svc = SpringService.getInstance().getBean("resourceDataService", IResourceDataService.class);

        // Guarded because addNewIdentifiers asserts a non-empty collection.
        if (!newItems.isEmpty()) {
            addNewIdentifiers(newItems.values());
        }

        for (ResourceKindIdentifier resourceKindIdent : existingItems.values()) {
            ResourceKindIdentifier resourceIdentifierDescribe = describeItems.get(resourceKindIdent.getKey());

            resourceKindIdent.setType(resourceIdentifierDescribe.getType());
            resourceKindIdent.setNameKey(resourceIdentifierDescribe.getNameKey());
            resourceKindIdent.setDisplayOrder(resourceIdentifierDescribe.getDisplayOrder());
            resourceKindIdent.setLength(resourceIdentifierDescribe.getLength());
            resourceKindIdent.setEnumerated(resourceIdentifierDescribe.isEnumerated());
            resourceKindIdent.setDefaultValue(resourceIdentifierDescribe.getDefaultValue());
            resourceKindIdent.setDefaultEnumValue(resourceIdentifierDescribe.getDefaultEnumValue());
            resourceKindIdent.setEnumLocalizedValueMap(resourceIdentifierDescribe.getEnumLocalizedValueMap());
            
            // Only a change in the uniqueness flag triggers a service reset; this object's own
            // uniqueness flag is not assigned here.
            if (resourceIdentifierDescribe.isPartOfUniqueness() != resourceKindIdent.isPartOfUniqueness()) {
                logger.debug("change PartOfUniqueness to {} for adapter {}, resource kind {}, identifier {}",
                        resourceIdentifierDescribe.isPartOfUniqueness(), parentAdapterKindKey, exResourceKind.getKey(), resourceKindIdent.getKey());
                svc.resetResourceIdentifier(parentAdapterKindKey, exResourceKind.getKey(),
                        resourceKindIdent.getKey(), resourceIdentifierDescribe.isPartOfUniqueness());
            }

            resourceKindIdent.setIdentType(resourceIdentifierDescribe.getIdentType());
            // This runs before setRequired below, because afterwards the old value is lost; only a
            // change from optional to required invalidates resources.
            if (resourceIdentifierDescribe.isRequired() && !resourceKindIdent.isRequired()) {
                logger.debug("invalidate resource. adapter: {}, kind: {}, identifier: {}",
                        parentAdapterKindKey, exResourceKind.getKey(), resourceKindIdent.getKey());
                svc.invalidateResourcesForIdentifier(this.parentAdapterKindKey, exResourceKind.getKey(), resourceKindIdent.getKey());
            }

            resourceKindIdent.setRequired(resourceIdentifierDescribe.isRequired());
            resourceKindIdent.setReadOnly(resourceIdentifierDescribe.isReadOnly());
            resourceKindIdent.setHidden(resourceIdentifierDescribe.isHidden());
            resourceKindIdent.setAdvanced(resourceIdentifierDescribe.isAdvanced());
        }

        // Removal happens last, after the kept loop, so that loop never touches an identifier
        // being deleted.
        for (ResourceKindIdentifier resourceKindIdent : removedItems.values()) {
            svc.removeIdentifier(parentAdapterKindKey, exResourceKind.getKey(), resourceKindIdent.getKey());
            // The identifier is removed from the kind's list by object, using the instance taken
            // from that list.
            exResourceKind.getResourceIdentifiers().remove(resourceKindIdent);
        }
    }


    /**
     * Appends each new identifier to the kind and, when resources of the kind exist, adds a
     * matching identifier value to each resource and saves it.
     */
    private void addNewIdentifiers(Collection<ResourceKindIdentifier> newIdentifiers) {

        assert (!newIdentifiers.isEmpty());

        IResourceDataService resDataService =
                SpringService.getInstance().getBean("resourceDataService",
                        IResourceDataService.class);

        // Resources are fetched once, and every new identifier is added to the same in-memory
        // objects, so later saves carry all the identifiers added so far.
        List<ResourceData> resourcesByKind = resDataService.fetchResources(
                parentAdapterKindKey, exResourceKind.getKey(), null);

        for (ResourceKindIdentifier resourceIdentifierDescribe : newIdentifiers) {
            exResourceKind.getResourceIdentifiers().add(resourceIdentifierDescribe);

            // With no stored resources only the kind definition changes.
            if (resourcesByKind == null || resourcesByKind.isEmpty()) {
                continue;
            }

            boolean invalidateResource = false;
            // A required identifier without a default leaves existing resources with no real
            // value, so they are flagged invalid.
            if (resourceIdentifierDescribe.isRequired() && resourceIdentifierDescribe.getDefaultValue() == null) {
                invalidateResource = true;
            }

            // A missing default becomes an empty string, so each resource still gets an entry for
            // the key.
            String newIdentVal = resourceIdentifierDescribe.getDefaultValue() != null ? resourceIdentifierDescribe.getDefaultValue() : "";
            for (ResourceData resource : resourcesByKind) {

                // A missing id list is created and attached to the resource key so the new
                // identifier is stored with the resource.
                List<ResourceIdentifier> resourceIdents = resource.getResourceKey().getResourceIds();
                if (resourceIdents == null) {
                    resourceIdents = new ArrayList<>();
                    resource.getResourceKey().setResourceIds(resourceIdents);
                }

                ResourceIdentifier resourceIdentifier = new ResourceIdentifier(
                        resourceIdentifierDescribe.getKey(), newIdentVal, resourceIdentifierDescribe.isPartOfUniqueness());

                resourceIdents.add(resourceIdentifier);

                if (invalidateResource) {
                    resource.setFlag(CommonConstants.ResourceFlagEnum.RESOURCE_STATE_INVALID);
                }
            }

            // The service is looked up again for each new identifier, and every resource is saved
            // once per new identifier, so N new identifiers mean N saves for each resource.
            IResourceDataService resourceDataService =
                    SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class);
            if (resourcesByKind != null && !resourcesByKind.isEmpty()) {
                for (ResourceData updateResource : resourcesByKind) {
                    resourceDataService.update(updateResource);
                }
            }

        }
    }
}
