// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a namespace holds: whether it exists and its class types by name.
 */
public class NamespaceInfoResult extends KvResult {
    private String namespace;
    private boolean namespaceExists;
    private final Map<String, ClassType> classTypesMap = new LinkedHashMap<String, ClassType>();

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public boolean isNamespaceExists() {
        return namespaceExists;
    }

    public void setNamespaceExists(boolean namespaceExists) {
        this.namespaceExists = namespaceExists;
    }

    public Map<String, ClassType> getClassTypesMap() {
        return classTypesMap;
    }

    public boolean checkIfClassTypeExists(String classType) {
        return classType != null && classTypesMap.containsKey(classType);
    }

    /**
     * A request that writes the class types of this result (as they are now, changes included)
     * back to the namespace.
     */
    public NamespaceRequest toNamespaceRequest() {
        NamespaceRequest.Builder builder = new NamespaceRequest.Builder().setNamespace(namespace);
        for (ClassType classType : classTypesMap.values()) {
            builder.addClassType(classType);
        }
        return builder.build();
    }
}
