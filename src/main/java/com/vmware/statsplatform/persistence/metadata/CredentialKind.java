/*
 * Describes one credential kind read from XML through XStream: its key, a localization name key
 * and its list of fields. Two kinds are equal when their keys match ignoring case, so keys that
 * differ only in letter case count as the same kind in sets and maps.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

/**
 * Describes a credential.
 */
public class CredentialKind implements Serializable {
    private static final long serialVersionUID = -7670180451040644136L;

    @XStreamAlias("NameKey")
    private Integer nameKey = null;
    @XStreamAlias("Key")
    private String key = null;
    /**
     * The set of fields in the credential kind.
     */
    @XStreamImplicit(itemFieldName = "CredentialFieldDescribe")
    private List<CredentialKindField> credentialFields;

    public Integer getNameKey() {
        return nameKey;
    }

    public List<CredentialKindField> getCredentialFields() {
        return credentialFields;
    }

    public void setCredentialFields(List<CredentialKindField> credentialFields) {
        this.credentialFields = credentialFields;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setNameKey(Integer nameKey) {
        this.nameKey = nameKey;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = this == obj;
        if ((!result) && (obj instanceof CredentialKind)) {
            CredentialKind other = (CredentialKind) obj;
            // A null key never equals another instance's key, so a kind without a key is equal
            // only to itself.
            result = key != null && key.equalsIgnoreCase(other.key);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same case-insensitive key hash as CredentialKindField, so kinds that are equal
        // here also hash alike.
        return ResourceKindIdentifier.hashIgnoringCase(key);
    }

}
