package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.ResourceKind;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares two resource kinds and modifies the existing struct reference set collection in light of additions and deletions represented by the new.
 * 
 */
public class StructReferenceSetDescriber {
    static Logger logger = LoggerFactory.getLogger(StructReferenceSetDescriber.class);
    private ResourceKind exResourceDescribe;
    private ResourceKind newResourceDescribe;

    
    /**
     * Rejects a null for either argument. A null struct reference set collection on either kind is
     * replaced with an empty list, so the update below never sets null.
     */
    public StructReferenceSetDescriber(final ResourceKind exResourceDescribe, final ResourceKind newResourceDescribe) {
        if (exResourceDescribe == null || newResourceDescribe == null) {
            throw new IllegalArgumentException("existing and new cannot both be null");
        }

        // if no existing collection, then make one
        if (exResourceDescribe.getStructReferenceSetCollection() == null) {
            exResourceDescribe.setStructReferenceSetCollection(new ArrayList<>());
        }
        this.exResourceDescribe = exResourceDescribe;

        // if no new collection, then make one
        if (newResourceDescribe.getStructReferenceSetCollection() == null) {
            newResourceDescribe.setStructReferenceSetCollection(new ArrayList<>());
        }
        this.newResourceDescribe = newResourceDescribe;

    }

    /**
     * Sets the existing kind's struct reference set collection to the new kind's collection.
     * Entries missing from the new describe are dropped, and an empty new collection clears them.
     */
    public void updateStructReferenceSetCollection() {
        exResourceDescribe.setStructReferenceSetCollection(newResourceDescribe.getStructReferenceSetCollection());
    }
    
}
