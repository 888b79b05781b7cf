package com.vmware.statsplatform.persistence;

/**
 * @category IHistoryTrackingService
 *
 * This service provide API to be used by data access layer to alert the need to generate a
 * IHistorySerializable object for record after user object modification.
 * User needs to invoke this API in the DB client when insert/update IXDBSerializable object
 *
 */
public interface IHistoryTrackingService<T extends IXDBSerializable> {
   /**
    * Call this after each insert or update of T so a history record can be produced.
    */
   void handleInsertOrUpdate(T data);
}
