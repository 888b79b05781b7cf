// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;

import java.io.Serializable;
import java.util.Objects;

/**
 * What an alert affects, for example the "health" badge.
 */
public class Impact implements Serializable {

    private static final long serialVersionUID = 1L;

    private Constants.ImpactTypeEnum type;

    private String key;

    public Impact() {
    }

    public Impact(Constants.ImpactTypeEnum type, String key) {
        this.type = type;
        this.key = key;
    }

    public Constants.ImpactTypeEnum getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Impact)) {
            return false;
        }
        Impact other = (Impact) obj;
        return type == other.type && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, key);
    }

    @Override
    public String toString() {
        return type + ":" + key;
    }
}
