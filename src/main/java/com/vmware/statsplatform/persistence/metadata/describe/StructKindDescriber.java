package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.AdapterKind;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares two adapter kinds and modifies the existing struct kind collection in light of additions and deletions represented by the new.
 * 
 */
public class StructKindDescriber {
    static Logger logger = LoggerFactory.getLogger(StructKindDescriber.class);
    private AdapterKind exAdapterDescribe;
    private AdapterKind newAdapterDescribe;
    
    /**
     * Rejects a null for either adapter kind. Both kinds then always hold a non-null struct kind
     * list, and the caller's objects are changed in place.
     */
    public StructKindDescriber(final AdapterKind exAdapterDescribe, final AdapterKind newAdapterDescribe) {
        if (exAdapterDescribe == null || newAdapterDescribe == null) {
            throw new IllegalArgumentException("existing and new cannot both be null");
        }

        // if no existing struct kind collection, then make one
        if (exAdapterDescribe.getStructKinds() == null) {
            exAdapterDescribe.setStructKinds(new ArrayList<>());
        }
        this.exAdapterDescribe = exAdapterDescribe;

        // if no new struct kind collection, then make one
        if (newAdapterDescribe.getStructKinds() == null) {
            newAdapterDescribe.setStructKinds(new ArrayList<>());
        }
        this.newAdapterDescribe = newAdapterDescribe;
    }

    /**
     * Sets the existing adapter kind's struct kinds to the new kind's struct kinds. Struct kinds
     * missing from the new describe are dropped, and an empty new list clears them.
     */
    public void updateStructKinds() {
        exAdapterDescribe.setStructKinds(newAdapterDescribe.getStructKinds());
    }
}
