// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

import com.vmware.vcops.kvstore.model.data.ActionItem;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Puts and deletes for one namespace, applied in the order of the item set.
 */
public class BatchActionRequest {
    private String namespace;
    private Set<ActionItem> actionItems = new LinkedHashSet<ActionItem>();

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public Set<ActionItem> getActionItems() {
        return actionItems;
    }

    public void setActionItems(Set<ActionItem> actionItems) {
        this.actionItems = actionItems;
    }

    public static class Builder {
        private final BatchActionRequest request = new BatchActionRequest();

        public Builder setNamespace(String namespace) {
            request.setNamespace(namespace);
            return this;
        }

        public Builder addActionItem(ActionItem item) {
            request.getActionItems().add(item);
            return this;
        }

        public Builder setActionItems(Set<ActionItem> actionItems) {
            request.setActionItems(actionItems);
            return this;
        }

        public BatchActionRequest build() {
            return request;
        }
    }
}
