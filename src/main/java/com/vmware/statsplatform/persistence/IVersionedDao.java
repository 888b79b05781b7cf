package com.vmware.statsplatform.persistence;

import java.util.Collection;
import java.util.Date;

/**
 * 
 * Represents a versioned DAO for T with primary key ID
 * @param <ID>    the class of the collection's primary key
 * @param <T>     the IXDBSerializable instance class of the collection
 * 
 *
 */
public interface IVersionedDao<ID, T> extends IBasicDao<ID, T> {
   /**
    * Get a version of a document by time stamp
    * @param key
    * @param timestamp
    */
   public T get(ID key, Date timestamp);
   
   /**
    * Get a version of a document by version Id.
    */
   public T get(ID key, String versionId);

   /**
    * Get a list of versions of a document by a date range.
    */
   public Collection<T> get(ID key, Date startTimestamp, Date endTimestamp);
   
   /**
    * Get the version description of a document.
    */
   public XdbVersionDescription<ID> getVersionDescription(ID key, boolean includeDiff);
   
   /**
    * Get the version descriptions of a document by a date range.
    */
   public Collection<XdbVersionDescription<ID>> getVersionDescriptions(ID key, Date startTimestamp, Date endTimestamp, boolean includeDiff);
   
   /**
    * Set an object's version Information.
    * @param key
    * @param document
    */
   public void setVersionInformation(ID key, T document);
}
