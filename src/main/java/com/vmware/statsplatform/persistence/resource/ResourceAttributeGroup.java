/*
 * Groups resource attributes under a string key for XStream. Map entries are written inline
 * without a wrapper, and on reading each ResourceAttribute is keyed by its own key field. The map
 * stays null until setResourceAttributeMap is called, and the getter and setter share it without
 * copying.
 */
package com.vmware.statsplatform.persistence.resource;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.Map;

@XStreamAlias("ResourceAttributeGroup")
public class ResourceAttributeGroup {

    @XStreamAlias("Key")
    String key;

    @XStreamImplicit(keyFieldName="key")
    Map<String, ResourceAttribute> resourceAttributeMap;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Map<String, ResourceAttribute> getResourceAttributeMap() {
        return resourceAttributeMap;
    }

    public void setResourceAttributeMap(Map<String, ResourceAttribute> resourceAttributeMap) {
        this.resourceAttributeMap = resourceAttributeMap;
    }

}
