/*
 * Implements IResourceHealthDataService with no storage behind it. Each read returns an empty list
 * or null, and each write does nothing or returns null, zero or false. Callers get no health data
 * and no document ids from it.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.alert.IResourceHealthDataService;
import com.vmware.statsplatform.persistence.alert.ResourceHealthData;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ResourceHealthSqlDataServiceImpl implements IResourceHealthDataService {

   /**
    * Does nothing, and the passed object is not kept.
    */
   @Override
   public void updateIfNewer(ResourceHealthData obj) {

   }

   /**
    * Returns an empty list for any uuids and object type.
    */
   @Override
   public List<ResourceHealthData> fetchByUuid(Collection<UUID> uuids,
         ObjectType objectType) {
      return Collections.emptyList();
   }

   @Override
   public List<ResourceHealthData> fetchByUuidPrimaryAndRedundant(
         Collection<UUID> primaryUuids, ObjectType objectType) {
      return Collections.emptyList();
   }

   @Override
   public List<XDBDocumentID> getDocIdByResourceId(Integer vcopsResourceId) {
      return Collections.emptyList();
   }

   @Override
   public List<UUID> getByResourceId(Integer vcopsResourceId) {
      return Collections.emptyList();
   }

   /**
    * Returns 0 as the count of truncated entries for any kind.
    */
   @Override
   public int truncateByResource(Integer kind) {
      return 0;
   }

   /**
    * Returns null for any id, the same result as a document that does not exist.
    */
   @Override
   public ResourceHealthData fetchById(XDBDocumentID docId) {
      return null;
   }

   @Override
   public ResourceHealthData fetchById(int vcopsResourceId, XDBDocumentID docId) {
      return null;
   }

   @Override
   public List<ResourceHealthData> fetchByIdSet(Set<XDBDocumentID> docIdSet) {
      return Collections.emptyList();
   }

   /**
    * Returns null in place of a document id, as insertOrUpdate and insertOnly also do, so a caller
    * that uses the returned id must handle null.
    */
   @Override
   public XDBDocumentID insert(ResourceHealthData obj) {
      return null;
   }

   @Override
   public XDBDocumentID insertOrUpdate(ResourceHealthData obj) {
      return null;
   }

   @Override
   public XDBDocumentID insertOnly(ResourceHealthData document) {
      return null;
   }

   @Override
   public void update(ResourceHealthData obj) {

   }

   /**
    * Returns false, reporting that no document was deleted.
    */
   @Override
   public boolean delete(XDBDocumentID docId) {
      return false;
   }

   /**
    * Returns 0 deleted documents whatever ids are passed.
    */
   @Override
   public int deleteByIdCollection(Collection<XDBDocumentID> docIds) {
      return 0;
   }

   /**
    * Returns an empty list for any resource and time window.
    */
   @Override
   public List<ResourceHealthData> getResourceHealthDataInWindow(Integer publicVcopsResID,
         long startTime, long endTime) {
      return Collections.emptyList();
   }

}
