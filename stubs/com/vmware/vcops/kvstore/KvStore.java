// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore;

import com.vmware.vcops.kvstore.model.BatchActionRequest;
import com.vmware.vcops.kvstore.model.BatchActionResult;
import com.vmware.vcops.kvstore.model.DeleteNamespaceRequest;
import com.vmware.vcops.kvstore.model.DeleteNamespaceResult;
import com.vmware.vcops.kvstore.model.NamespaceInfoRequest;
import com.vmware.vcops.kvstore.model.NamespaceInfoResult;
import com.vmware.vcops.kvstore.model.NamespaceRequest;
import com.vmware.vcops.kvstore.model.NamespaceResult;
import com.vmware.vcops.kvstore.model.QueryRequest;
import com.vmware.vcops.kvstore.model.QueryResult;

/**
 * Key-value store of namespaces, class types and versioned items with metadata. Failures are
 * reported in the results, not thrown. {@link com.vmware.vcops.kvstore.cassandra.CassandraKvStore}
 * keeps it in Cassandra.
 */
public interface KvStore {

    NamespaceResult createOrUpdateNamespace(NamespaceRequest request);

    NamespaceInfoResult getNamespaceInfo(NamespaceInfoRequest request);

    DeleteNamespaceResult deleteNamespace(DeleteNamespaceRequest request);

    BatchActionResult batchAction(BatchActionRequest request);

    QueryResult query(QueryRequest request);
}
