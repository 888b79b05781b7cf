// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a namespace or adds class types (and metadata keys) to it.
 */
public class NamespaceRequest {
    private String namespace;
    private List<ClassType> classTypes = new ArrayList<ClassType>();

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public List<ClassType> getClassTypes() {
        return classTypes;
    }

    public static class Builder {
        private final NamespaceRequest request = new NamespaceRequest();

        public Builder setNamespace(String namespace) {
            request.setNamespace(namespace);
            return this;
        }

        public Builder addClassType(ClassType classType) {
            request.getClassTypes().add(classType);
            return this;
        }

        public NamespaceRequest build() {
            return request;
        }
    }
}
