// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** One entry of a policy package section; a null enabled flag leaves the state unset. */
public abstract class PolicyPackageEntryDescribe {

    private String id;
    private Boolean enabled;

    public String getId() { return id; }
    public Boolean isEnabled() { return enabled; }
}
