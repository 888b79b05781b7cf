// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** A discovery kind and its parameters. */
public class DiscoveryDescribe {

    private String key;
    private Integer nameKey;
    private List<DiscoveryParamDescribe> discoveryKindParams;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public List<DiscoveryParamDescribe> getDiscoveryKindParams() { return discoveryKindParams; }
    public void setDiscoveryKindParams(List<DiscoveryParamDescribe> discoveryKindParams) { this.discoveryKindParams = discoveryKindParams; }
}
