package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.TraversalSpecExtensionKind;
import com.vmware.statsplatform.persistence.util.AuthorizationUtils;
import com.vmware.vcops.auth.bean.TraversalSpecExtensionType;
import com.vmware.vcops.auth.exception.AuthException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that describes all TraversalSpecExtensionType and communicates them to the vcops auth services for recording. 
 * 
 */
public class TraversalSpecExtensionKindDescriber {
    static Logger logger = LoggerFactory.getLogger(TraversalSpecKindDescriber.class);
    private Collection<TraversalSpecExtensionKind> tsExtKinds;
    private String akKey;

    private AuthorizationUtils authorizationUtils = AuthorizationUtils.getSpringInstance();

    public TraversalSpecExtensionKindDescriber(final Collection<TraversalSpecExtensionKind> tsExtKinds, final String akKey) {
        assert akKey != null : "Adapter kind key cannot be null";
        // A null collection counts as empty, so every existing type of this adapter without a
        // solution id is deleted.
        this.tsExtKinds = tsExtKinds == null ? new ArrayList<TraversalSpecExtensionKind>() : tsExtKinds;
        this.akKey = akKey;
    }

    /**
     * Constructs {@link TraversalSpecExtensionType}s from {@link TraversalSpecExtensionKind}s and communicates them to the
     * object authorization service. It considers all traversal spec extensions that belong to given adapter and deletes those
     * {@link TraversalSpecExtensionType}s whose {@link TraversalSpecExtensionKind}s are no longer present in the Describe XML file.
     * 
     * @throws AuthException
     */

    public void updateTraversalSpecExtensionTypes() throws AuthException {
        // Get all existing traversal spec types from vcops auth services
        Map<String, TraversalSpecExtensionType> travSpecs = authorizationUtils.getObjectAuthorization().getAllTraversalSpecExtensionTypes();
        // This works on a copy so the filtering below leaves the service's map unchanged. A null
        // result counts as no existing types.
        Map<String, TraversalSpecExtensionType> exTravSpecTypesMap = new HashMap<String, TraversalSpecExtensionType>();

        if (travSpecs != null) {
            exTravSpecTypesMap.putAll(travSpecs);
        }

        // Filter the existing TraversalSpecExtensionTypes collection only to contain the
        // ones belonging to this particular Adapter
        for (Iterator<Map.Entry<String, TraversalSpecExtensionType>> it = exTravSpecTypesMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, TraversalSpecExtensionType> en = it.next();
            // Ownership is decided by source adapter kind, ignoring case. A null source adapter
            // kind does not match, so the entry is dropped.
            if (!akKey.equalsIgnoreCase(en.getValue().getSourceAdapterKind())) {
                it.remove();
            }
        }

        // Categorize the new describe traversal spec extension types into the ones to be added to vcops auth services,
        // to be updated and which need to be removed.
        Set<TraversalSpecExtensionType> travSpecsToAdd = new HashSet<TraversalSpecExtensionType>(5);
        Set<TraversalSpecExtensionType> travSpecsToUpdate = new HashSet<TraversalSpecExtensionType>(5);
        // This starts with every existing type of the adapter. Each type matched in the describe
        // is taken out, and whatever is left gets deleted.
        Set<TraversalSpecExtensionType> travSpecsToDelete = new HashSet<TraversalSpecExtensionType>(exTravSpecTypesMap.values());
        // Each converted type is stamped with this adapter as its source, so the filter above
        // picks it up on the next describe.
        for (TraversalSpecExtensionKind travSpecExtKind : tsExtKinds) {
            // Convert TraversalSpecExtensionKind to vcops TraversalSpecExtensionType
            TraversalSpecExtensionType tSpecExtType = AuthorizationUtils.convertToTraversalSpecExtensionType(travSpecExtKind);
            // set source adapter kind
            tSpecExtType.setSourceAdapterKind(akKey);
            // check if they already exists in old describe
            if (exTravSpecTypesMap.containsKey(tSpecExtType.getUniqueKey())) {
                // remove the old traversal spec extension type from travSpecsToDelete list
                travSpecsToDelete.remove(tSpecExtType);
                // add updated traversal spec extension type to travSpecsToUpdate list 
                travSpecsToUpdate.add(tSpecExtType);
            } else {
                travSpecsToAdd.add(tSpecExtType);
            }
        }
        
        // Update/Add/Remove traversal spec extension types
        authorizationUtils.getObjectAuthorization().addTraversalSpecExtensionTypes(travSpecsToAdd);
        // Adds and updates run before deletion. A type is never both added and deleted, because
        // added keys are absent from the existing map.
        authorizationUtils.getObjectAuthorization().updateTraversalSpecExtensionTypes(travSpecsToUpdate);
        Set<String> travSpecExtKeysToDelete = new HashSet<String>();
        
        // Only delete types that do not belong to a solution
        for (TraversalSpecExtensionType travSpecExtType : travSpecsToDelete) {
            // Types with a solution id are kept even when the describe no longer declares them.
            if (travSpecExtType.getSolutionId() == null) {
                travSpecExtKeysToDelete.add(travSpecExtType.getUniqueKey());
            }
        }
        
        // Deletion goes by unique key, not by type object.
        authorizationUtils.getObjectAuthorization().deleteTraversalSpecExtensionTypes(travSpecExtKeysToDelete);
    }
}
