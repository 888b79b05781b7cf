/*
 * Listener naming a namespace, so other namespaces' change notifications skip it.
 */
package com.vmware.statsplatform.persistence.global;

public interface KvStoreNamespaceListener extends IGlobalPersistenceLisenter {
    String getNamesapce();
}
