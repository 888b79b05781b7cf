package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.ResourceKind;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares two resource kinds and modifies the existing resource kind reference collection in light of additions and deletions represented by the new.
 * 
 */
public class ResourceReferenceDescriber {
    static Logger logger = LoggerFactory.getLogger(ResourceReferenceDescriber.class);
    private ResourceKind exResourceDescribe;
    private ResourceKind newResourceDescribe;
    
    /**
     * Rejects a null for either argument. Afterwards both kinds always hold a non-null resource
     * reference collection, so the update below never sets null.
     */
    public ResourceReferenceDescriber(final ResourceKind exResourceDescribe, final ResourceKind newResourceDescribe) {
        if (exResourceDescribe == null || newResourceDescribe == null) {
            throw new IllegalArgumentException("existing and new cannot both be null");
        }

        // if no existing collection, then make one
        if (exResourceDescribe.getResourceReferenceCollection() == null) {
            exResourceDescribe.setResourceReferenceCollection(new ArrayList<>());
        }
        this.exResourceDescribe = exResourceDescribe;

        // if no new collection, then make one
        if (newResourceDescribe.getResourceReferenceCollection() == null) {
            newResourceDescribe.setResourceReferenceCollection(new ArrayList<>());
        }
        this.newResourceDescribe = newResourceDescribe;

    }

    /**
     * Sets the existing kind's collection to the new kind's collection, so references missing from
     * the new describe are dropped. An empty new collection leaves the existing kind with none.
     */
    public void updateResourceReferenceCollection() {
        exResourceDescribe.setResourceReferenceCollection(newResourceDescribe.getResourceReferenceCollection());
    }
}
