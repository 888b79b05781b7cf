// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** A discovery kind and its parameters. */
public class DiscoveryDescribe {

    private String key;
    private Integer nameKey;
    private List<DiscoveryParamDescribe> discoveryKindParams;

    public String getKey() { return key; }
    public Integer getNameKey() { return nameKey; }
    public List<DiscoveryParamDescribe> getDiscoveryKindParams() { return discoveryKindParams; }
}
