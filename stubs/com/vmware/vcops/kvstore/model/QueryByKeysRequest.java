// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the items stored under the given keys.
 */
public class QueryByKeysRequest extends QueryRequest {
    private Set<String> keys = new LinkedHashSet<String>();

    public Set<String> getKeys() {
        return keys;
    }

    public void setKeys(Set<String> keys) {
        this.keys = keys;
    }

    public static class Builder extends QueryRequest.AbstractBuilder<Builder, QueryByKeysRequest> {
        public Builder() {
            super(new QueryByKeysRequest());
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder addKey(String key) {
            request.getKeys().add(key);
            return this;
        }

        public Builder setKeys(Collection<String> keys) {
            request.setKeys(keys == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(keys));
            return this;
        }
    }
}
