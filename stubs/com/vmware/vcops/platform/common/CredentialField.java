// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

import java.io.Serializable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * One field of a credential: its key, its value and whether the value is a password.
 */
@XStreamAlias("CredentialField")
public class CredentialField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String credentialFieldKey;

    private String value;

    private boolean passworded;

    public CredentialField() {
    }

    public CredentialField(String credentialFieldKey, String value, boolean passworded) {
        this.credentialFieldKey = credentialFieldKey;
        this.value = value;
        this.passworded = passworded;
    }

    public String getCredentialFieldKey() {
        return credentialFieldKey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setPassworded(boolean passworded) {
        this.passworded = passworded;
    }
}
