package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.ResourceKind;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares two resource kinds and modifies the existing struct reference list collection in light of additions and deletions represented by the new.
 * 
 */
public class StructReferenceListDescriber {
    static Logger logger = LoggerFactory.getLogger(StructReferenceListDescriber.class);
    private ResourceKind exResourceDescribe;
    private ResourceKind newResourceDescribe;

    
    /**
     * Rejects a null for either argument. A null struct reference list collection on either kind
     * is replaced with an empty list, changing the caller's objects, so the update never sets
     * null.
     */
    public StructReferenceListDescriber(final ResourceKind exResourceDescribe, final ResourceKind newResourceDescribe) {
        if (exResourceDescribe == null || newResourceDescribe == null) {
            throw new IllegalArgumentException("existing and new cannot both be null");
        }

        // if no existing collection, then make one
        if (exResourceDescribe.getStructReferenceListCollection() == null) {
            exResourceDescribe.setStructReferenceListCollection(new ArrayList<>());
        }
        this.exResourceDescribe = exResourceDescribe;

        // if no new collection, then make one
        if (newResourceDescribe.getStructReferenceListCollection() == null) {
            newResourceDescribe.setStructReferenceListCollection(new ArrayList<>());
        }
        this.newResourceDescribe = newResourceDescribe;

    }

    /**
     * Sets the existing kind's struct reference list collection to the new kind's collection.
     * Entries missing from the new describe are dropped, and an empty new collection clears them.
     */
    public void updateStructReferenceListCollection() {
        exResourceDescribe.setStructReferenceListCollection(newResourceDescribe.getStructReferenceListCollection());
    }
    
}
