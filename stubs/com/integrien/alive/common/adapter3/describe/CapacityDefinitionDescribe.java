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
    public void setKey(String key) { this.key = key; }
    public Set<ResourceKindReferenceDescribe> getConsumer() { return consumer; }
    public void setConsumer(Set<ResourceKindReferenceDescribe> consumer) { this.consumer = consumer; }
    public String getConsumerPath() { return consumerPath; }
    public void setConsumerPath(String consumerPath) { this.consumerPath = consumerPath; }
    public Set<ResourceKindReferenceDescribe> getProvider() { return provider; }
    public void setProvider(Set<ResourceKindReferenceDescribe> provider) { this.provider = provider; }
    public ResourceKindReferenceDescribe getDefaultProvider() { return defaultProvider; }
    public void setDefaultProvider(ResourceKindReferenceDescribe defaultProvider) { this.defaultProvider = defaultProvider; }
    public Set<ResourceKindReferenceDescribe> getWorkloadBreakdownResourceKinds() { return workloadBreakdownResourceKinds; }
    public void setWorkloadBreakdownResourceKinds(Set<ResourceKindReferenceDescribe> workloadBreakdownResourceKinds) { this.workloadBreakdownResourceKinds = workloadBreakdownResourceKinds; }
    public CapacityDefinitionConfigDescribe getConfigDescribe() { return configDescribe; }
    public void setConfigDescribe(CapacityDefinitionConfigDescribe configDescribe) { this.configDescribe = configDescribe; }
    public boolean isWhatIfApplicable() { return whatIfApplicable; }
    public void setWhatIfApplicable(boolean whatIfApplicable) { this.whatIfApplicable = whatIfApplicable; }
    public List<ResourceContainerDescribe> getResourceContainerDescribes() { return resourceContainerDescribes; }
    public void setResourceContainerDescribes(List<ResourceContainerDescribe> resourceContainerDescribes) { this.resourceContainerDescribes = resourceContainerDescribes; }
}
