// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

/**
 * Result of one item of a batch action: what was done and the item's version afterwards.
 */
public class ActionResultItem {
    private final String classType;
    private final String key;
    private final ActionResult action;
    private final long version;
    private final String error;

    public ActionResultItem(String classType, String key, ActionResult action, long version, String error) {
        this.classType = classType;
        this.key = key;
        this.action = action;
        this.version = version;
        this.error = error;
    }

    public String getKey() {
        return key;
    }

    public ActionResult getAction() {
        return action;
    }

    public long getVersion() {
        return version;
    }
}
