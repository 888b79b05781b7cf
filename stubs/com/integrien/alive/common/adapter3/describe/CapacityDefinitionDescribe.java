// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;
import java.util.Set;

/** A capacity definition: consumers, providers and the resource containers measured between them. */
public class CapacityDefinitionDescribe {

    private String key;
    private Set<ResourceKindReferenceDescribe> consumer;
    private String consumerPath;
    private Set<ResourceKindReferenceDescribe> provider;
    private ResourceKindReferenceDescribe defaultProvider;
    private Set<ResourceKindReferenceDescribe> workloadBreakdownResourceKinds;
    private CapacityDefinitionConfigDescribe configDescribe;
    private boolean whatIfApplicable;
    private List<ResourceContainerDescribe> resourceContainerDescribes;

    public String getKey() { return key; }
    public Set<ResourceKindReferenceDescribe> getConsumer() { return consumer; }
    public String getConsumerPath() { return consumerPath; }
    public Set<ResourceKindReferenceDescribe> getProvider() { return provider; }
    public ResourceKindReferenceDescribe getDefaultProvider() { return defaultProvider; }
    public Set<ResourceKindReferenceDescribe> getWorkloadBreakdownResourceKinds() { return workloadBreakdownResourceKinds; }
    public CapacityDefinitionConfigDescribe getConfigDescribe() { return configDescribe; }
    public boolean isWhatIfApplicable() { return whatIfApplicable; }
    public List<ResourceContainerDescribe> getResourceContainerDescribes() { return resourceContainerDescribes; }
}
