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
    public String getKey() { return key; }
    public Integer getNameKey() { return nameKey; }
    public Integer getVendorNameKey() { return vendorNameKey; }
    public String getParentPolicy() { return parentPolicy; }
    public List<PolicyDescribe> getPolicies() { return policies; }
    public PolicyPackageDescribe getPackages() { return packages; }
}
