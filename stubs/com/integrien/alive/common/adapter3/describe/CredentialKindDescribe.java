// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** A credential kind and its fields. */
public class CredentialKindDescribe {

    private String key;
    private Integer nameKey;
    private List<CredentialFieldDescribe> credentialFields;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public List<CredentialFieldDescribe> getCredentialFields() { return credentialFields; }
    public void setCredentialFields(List<CredentialFieldDescribe> credentialFields) { this.credentialFields = credentialFields; }
}
