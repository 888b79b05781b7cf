package com.vmware.statsplatform.persistence;

import com.vmware.vcops.platform.common.ObjectType;

/**
 * @category IUIDGenerator
 * 
 * IUIDGenerator specifies operations that must be supported for classes that generate
 * unique ids for use in database storage.
 *
 */
public interface IUIDGenerator {
   /**
    * generateIds returns size ids for the given type in one call.
    */
   int getNextUID(ObjectType objectType);
   int[] generateIds(ObjectType objectType, int size);
}
