package com.vmware.statsplatform.persistence;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * IBasicDataService
 *
 * This responsibility of this interface is to specify operations that must
 * be supported by the document data access layer.
 *
 */
public interface IBasicDataService<T> {
    /**
     * Fetches a single IXDBSerializable object for the given ID, of class T
     *
     * @param docId XDBDocumentID
     * @return T (IXDBSerializable)
     */
    public T fetchById(XDBDocumentID docId);

    /**
     * Fetches a IXDBSerializable object of the given class T, and a document ID
     *
     * @param type integer constant
     * @param docId XDBDocument ID
     * @return T (IXDBSerializable)
     */
    public T fetchById(int type, XDBDocumentID docId);

    /**
     * fetch multiple IXBDSerializable objects of type T using a set of keys
     *
     * @param idSet A Set of DB document IDs
     * @return List of T's
     */
    public List<T> fetchByIdSet(Set<XDBDocumentID> idSet);

    /**
     * insert a new document into the DB
     *
     * @param obj An IXBDSerializable object to be inserted
     * @return the new doc's DB ID
     */
    public XDBDocumentID insert(T obj);

    /**
     * Inserts or updated a document on the DB
     *
     * @param obj An IXBDSerializable object to be inserted
     * @return the new doc's DB ID
     */
    public XDBDocumentID insertOrUpdate(T obj);

    /**
     * Inserts a new document only
     * @param obj An IXBDSerializable object to be inserted
     * @return the new doc's DB ID
     */
    public XDBDocumentID insertOnly(T obj);

    /**
     * Updates an existing document in the DB
     *
     * @param obj - the IXBDSerializable object to be inserted
     */
    public void update(T obj);

    /**
     * Deletes a single object from the DB cluster
     *
     * @param id - the DB ID of the document to be deleted
     * @return boolean true if the delete operation was successful
     */
    public boolean delete(XDBDocumentID id);

    /**
     * Delete all documents in a collection
     *
     * @param idCollection Collection of DB document IDs
     * @return int count of the number of items deleted
     */
    public int deleteByIdCollection(Collection<XDBDocumentID> idCollection);
}
