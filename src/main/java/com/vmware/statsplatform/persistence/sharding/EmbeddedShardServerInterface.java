/*
 * Describes generic storage operations on documents of type T addressed by XDBDocumentID, with
 * single and batch forms of fetch and delete. Every operation except update returns its outcome
 * wrapped in a Result.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Document operations used by the embedded shard server.
 */

public interface EmbeddedShardServerInterface<T> {
    public Result<XDBDocumentID> insert(T obj);

    public Result<XDBDocumentID> insertOnly(T obj);

    public PlatformResult update(T obj);

    public Result<T> fetchById(XDBDocumentID id);

    /**
     * Takes ids as a Set, so repeated ids collapse before the fetch.
     */
    public Result<List<T>> fetchByIdSet(Set<XDBDocumentID> idSet);

    public Result<Boolean> delete(XDBDocumentID id);

    public Result<Integer> deleteByIdCollection(Collection<XDBDocumentID> idSet);
}
