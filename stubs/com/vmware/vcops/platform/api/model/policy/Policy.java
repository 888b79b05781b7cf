// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

import com.vmware.vcops.platform.common.ResourceKindKey;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A policy: identity, name and description, priority, parent, and its settings per resource kind.
 */
public class Policy implements Serializable {

    private static final long serialVersionUID = 1L;

    private UUID id;

    private String name;

    private String description;

    private boolean defaultPolicy;

    private int priority;

    private UUID parentPolicyId;

    private long lastModifiedTime;

    private String ootbKey;

    private Integer nameKey;

    private Integer vendorNameKey;

    private String adapterKind;

    private Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> settings = new HashMap<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>>();

    public Policy() {
    }

    public Policy(String name) {
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDefaultPolicy() {
        return defaultPolicy;
    }

    public void setDefaultPolicy(boolean defaultPolicy) {
        this.defaultPolicy = defaultPolicy;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public UUID getParentPolicyId() {
        return parentPolicyId;
    }

    public void setParentPolicyId(UUID parentPolicyId) {
        this.parentPolicyId = parentPolicyId;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public void setOotbKey(String ootbKey) {
        this.ootbKey = ootbKey;
    }

    public Integer getNameKey() {
        return nameKey;
    }

    public void setNameKey(Integer nameKey) {
        this.nameKey = nameKey;
    }

    public void setVendorNameKey(Integer vendorNameKey) {
        this.vendorNameKey = vendorNameKey;
    }

    public void setAdapterKind(String adapterKind) {
        this.adapterKind = adapterKind;
    }

    public Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> getSettings() {
        return settings;
    }

    public void setSettings(Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> settings) {
        this.settings = settings;
    }
}
