// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

import java.util.LinkedHashSet;
import java.util.Set;

public class BatchActionResult extends KvResult {
    private final Set<ActionResultItem> actionResultItems = new LinkedHashSet<ActionResultItem>();

    public Set<ActionResultItem> getActionResultItems() {
        return actionResultItems;
    }
}
