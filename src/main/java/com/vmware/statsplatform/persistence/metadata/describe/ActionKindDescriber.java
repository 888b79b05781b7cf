package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.AdapterKind;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike ActionDescriber, this replaces the existing action kinds wholesale, with no diff and no
 * privilege changes.
 */
public class ActionKindDescriber {
    static Logger logger = LoggerFactory.getLogger(ActionKindDescriber.class);
    
    private final AdapterKind exAdapterDescribe;
    private final AdapterKind newAdapterDescribe;
    
    /**
     *
     * Constructor for action kinds describer.
     *
     * @param exAdapterDescribe
     * @param newAdapterDescribe
     */
    public ActionKindDescriber(AdapterKind exAdapterDescribe, AdapterKind newAdapterDescribe) {
        assert exAdapterDescribe != null && newAdapterDescribe != null;

        // Null lists are replaced on the passed objects, so after updateActionKinds the existing
        // describe never holds null action kinds.
        if (exAdapterDescribe.getActionKinds() == null) {
            exAdapterDescribe.setActionKinds(new ArrayList<>());
        }
        this.exAdapterDescribe = exAdapterDescribe;

        if (newAdapterDescribe.getActionKinds() == null) {
            newAdapterDescribe.setActionKinds(new ArrayList<>());
        }
        this.newAdapterDescribe = newAdapterDescribe;
        
    }
    
    
    /**
     * This method is used to check and update the collections.
     */
    public void updateActionKinds() {
        //save the new Action Kinds content into exAdapterDescribe
        exAdapterDescribe.setActionKinds(newAdapterDescribe.getActionKinds());
    }
}
