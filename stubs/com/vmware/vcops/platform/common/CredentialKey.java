// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

import java.io.Serializable;
import java.util.Objects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Identifies a credential by adapter kind, credential kind and name.
 */
public class CredentialKey implements Serializable {

    private static final long serialVersionUID = 1L;

    @XStreamAlias("AdapterKey")
    private String adapterKey;

    @XStreamAlias("CredentialKindKey")
    private String credentialKindKey;

    @XStreamAlias("Name")
    private String name;

    public CredentialKey() {
    }

    public CredentialKey(String adapterKey, String credentialKindKey, String name) {
        this.adapterKey = adapterKey;
        this.credentialKindKey = credentialKindKey;
        this.name = name;
    }

    public String getAdapterKey() {
        return adapterKey;
    }

    public void setAdapterKey(String adapterKey) {
        this.adapterKey = adapterKey;
    }

    public String getCredentialKindKey() {
        return credentialKindKey;
    }

    public void setCredentialKindKey(String credentialKindKey) {
        this.credentialKindKey = credentialKindKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CredentialKey)) {
            return false;
        }
        CredentialKey k = (CredentialKey) o;
        return Objects.equals(adapterKey, k.adapterKey) && Objects.equals(credentialKindKey, k.credentialKindKey)
                && Objects.equals(name, k.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(adapterKey, credentialKindKey, name);
    }

    @Override
    public String toString() {
        return adapterKey + ":" + credentialKindKey + ":" + name;
    }
}
