/*
 * Pairs a string key with a set of integer ids for XStream. Each id is written as a repeated
 * MetricId element directly inside ResourceAttribute, with no wrapping collection element. The set
 * stays null until setResourceKindAttributeList is called, and the getter and setter share it
 * without copying.
 */
package com.vmware.statsplatform.persistence.resource;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.Set;

@XStreamAlias("ResourceAttribute")
public class ResourceAttribute {

    @XStreamAlias("Key")
    String key;

    @XStreamImplicit(itemFieldName = "MetricId")
    Set<Integer> resourceKindAttributeList;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Set<Integer> getResourceKindAttributeList() {
        return resourceKindAttributeList;
    }

    public void setResourceKindAttributeList(Set<Integer> resourceKindAttributeList) {
        this.resourceKindAttributeList = resourceKindAttributeList;
    }
}
