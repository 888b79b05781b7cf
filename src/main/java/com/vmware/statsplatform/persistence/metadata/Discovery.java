/*
 * Describes one discovery kind read from XML: a key, a localization name key and its list of
 * DiscoveryParam entries. Two discoveries are equal only when key, name key and parameter list all
 * match, while the hash uses the key alone.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Discovery implements Serializable {

    private static final long serialVersionUID = 7069579891795797201L;

    @XStreamAlias("Key")
    private String key = null;

    @XStreamAlias("NameKey")
    private Integer nameKey = null;

    @XStreamImplicit(itemFieldName = "DiscoveryParamDescribe")
    private List<DiscoveryParam> discoveryKindParams;

    public List<DiscoveryParam> getDiscoveryKindParams() {
        return discoveryKindParams;
    }

    public void setDiscoveryKindParams(List<DiscoveryParam> discoveryKindParams) {
        this.discoveryKindParams = discoveryKindParams;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Integer getNameKey() {
        return nameKey;
    }

    public void setNameKey(Integer nameKey) {
        this.nameKey = nameKey;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Discovery)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        final Discovery rhs = (Discovery) obj;
        // Lists compare element by element in order, and DiscoveryParam equality checks only each
        // param's key. Two discoveries whose params share keys in the same order are therefore
        // equal even if other param settings differ.
        return new EqualsBuilder().append(key, rhs.key)
                .append(nameKey, rhs.nameKey)
                .append(discoveryKindParams, rhs.discoveryKindParams).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashing only the key still agrees with equals, since equal discoveries always have equal
        // keys.
        return new HashCodeBuilder(101, 201).append(key).toHashCode();
    }
}
