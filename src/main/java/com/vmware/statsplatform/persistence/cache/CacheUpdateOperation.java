/*
 * Groups a resource UUID, a change value and an operation kind into one queued cache change.
 */
package com.vmware.statsplatform.persistence.cache;

import java.util.UUID;

public class CacheUpdateOperation {
    public enum OperationType {
        SET_AI_STATES,
        ADD_RELATIONS,
        REMOVE_RELATIONS,
        SET_RELATIONS,
        ADD_INVERSE_RELATIONS,
        REMOVE_INVERSE_RELATIONS,
        SET_INVERSE_RELATIONS
    }
    
    UUID resourceUUID;
    /**
     * Untyped; nothing in this class ties its runtime type to opType.
     */
    Object changeValue;
    OperationType opType;

    public CacheUpdateOperation(OperationType opType, UUID resourceUUID, Object changeValue )
    {
        this.resourceUUID = resourceUUID;
        this.changeValue = changeValue;
        this.opType = opType;
    }
}
