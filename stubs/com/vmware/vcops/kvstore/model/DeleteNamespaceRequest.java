// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

/**
 * Deletes every item of a namespace; unless truncate is set, the namespace and its class types
 * go too.
 */
public class DeleteNamespaceRequest {
    private String namespace;
    private boolean truncate;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public boolean isTruncate() {
        return truncate;
    }

    public void setTruncate(boolean truncate) {
        this.truncate = truncate;
    }

    public static class Builder {
        private final DeleteNamespaceRequest request = new DeleteNamespaceRequest();

        public Builder setNamespace(String namespace) {
            request.setNamespace(namespace);
            return this;
        }

        public Builder setTruncate(boolean truncate) {
            request.setTruncate(truncate);
            return this;
        }

        public DeleteNamespaceRequest build() {
            return request;
        }
    }
}
