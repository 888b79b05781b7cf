// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** An out-of-the-box policy: its identity, its per-kind settings and its package. */
public class OotbPolicyDescribe {

    private String id;
    private String key;
    private Integer nameKey;
    private Integer vendorNameKey;
    private String parentPolicy;
    private List<PolicyDescribe> policies;
    private PolicyPackageDescribe packages;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public Integer getVendorNameKey() { return vendorNameKey; }
    public void setVendorNameKey(Integer vendorNameKey) { this.vendorNameKey = vendorNameKey; }
    public String getParentPolicy() { return parentPolicy; }
    public void setParentPolicy(String parentPolicy) { this.parentPolicy = parentPolicy; }
    public List<PolicyDescribe> getPolicies() { return policies; }
    public void setPolicies(List<PolicyDescribe> policies) { this.policies = policies; }
    public PolicyPackageDescribe getPackages() { return packages; }
    public void setPackages(PolicyPackageDescribe packages) { this.packages = packages; }
}
