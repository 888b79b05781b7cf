package com.vmware.statsplatform.persistence;

import com.vmware.vcops.platform.common.ObjectType;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;

/**
 * 
 *
 * Represents a basic DAO on a single collection T with primary key ID
 * @param <ID>    the class of the collection's primary key
 * @param <T>     the IXDBSerializable instance class of the collection
 */
public interface IBasicDao<ID, T> {
   /**
    * ID is the collection's primary key and T is the stored document type.
    */
   T get(ID key);
   ID insert(T document);
   
   /**
    * Inserts a new document only
    */
   public ID insertOnly(final T document);
   void update(T document);

   void deleteByID(ID key);
   void deleteByIDs(Collection<ID> keyCollection);
   
   ID insertOrUpdate(T document);

   List<T> getByIds(Collection<ID> keyCollection);
   boolean exists(ID key);

   /**
    * These act on documents of the given ObjectType, not on the whole collection.
    */
   void deleteAll(ObjectType subclass);

   List<T> getAll(ObjectType subclass);
   
   void serialize(ID key, OutputStream os);
   
   void deserialize(ObjectType objectType, InputStream is);
}
