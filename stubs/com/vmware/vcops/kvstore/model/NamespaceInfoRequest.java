// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

/**
 * Asks for the class types of a namespace; with a class type set, for that one only.
 */
public class NamespaceInfoRequest {
    private String namespace;
    private String classType;
    private boolean includeMetadataInfo;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getClassType() {
        return classType;
    }

    public void setClassType(String classType) {
        this.classType = classType;
    }

    public boolean isIncludeMetadataInfo() {
        return includeMetadataInfo;
    }

    public void setIncludeMetadataInfo(boolean includeMetadataInfo) {
        this.includeMetadataInfo = includeMetadataInfo;
    }

    public static class Builder {
        private final NamespaceInfoRequest request = new NamespaceInfoRequest();

        public Builder setNamespace(String namespace) {
            request.setNamespace(namespace);
            return this;
        }

        public Builder setClassType(String classType) {
            request.setClassType(classType);
            return this;
        }

        public Builder setIncludeMetadataInfo(boolean includeMetadataInfo) {
            request.setIncludeMetadataInfo(includeMetadataInfo);
            return this;
        }

        public NamespaceInfoRequest build() {
            return request;
        }
    }
}
