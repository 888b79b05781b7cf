package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.ResourceKind;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares two resource kinds and modifies the existing struct reference collection in light of additions and deletions represented by the new.
 * 
 */
public class StructReferenceDescriber {
    static Logger logger = LoggerFactory.getLogger(StructReferenceDescriber.class);
    private ResourceKind exResourceDescribe;
    private ResourceKind newResourceDescribe;

    
    /**
     * Rejects a null for either argument. A null struct reference collection on either kind is
     * replaced with an empty list, so the update below never sets null.
     */
    public StructReferenceDescriber(final ResourceKind exResourceDescribe, final ResourceKind newResourceDescribe) {
        if (exResourceDescribe == null || newResourceDescribe == null) {
            throw new IllegalArgumentException("existing and new cannot both be null");
        }

        // if no existing collection, then make one
        if (exResourceDescribe.getStructReferenceCollection() == null) {
            exResourceDescribe.setStructReferenceCollection(new ArrayList<>());
        }
        this.exResourceDescribe = exResourceDescribe;

        // if no new collection, then make one
        if (newResourceDescribe.getStructReferenceCollection() == null) {
            newResourceDescribe.setStructReferenceCollection(new ArrayList<>());
        }
        this.newResourceDescribe = newResourceDescribe;

    }

    /**
     * Sets the existing kind's struct references to the new kind's collection. Entries missing
     * from the new describe are dropped, and an empty new collection leaves the existing kind with
     * none.
     */
    public void updateStructReferenceCollection() {
        exResourceDescribe.setStructReferenceCollection(newResourceDescribe.getStructReferenceCollection());
    }
    
}
