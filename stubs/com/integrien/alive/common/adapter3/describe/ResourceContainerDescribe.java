// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;
import java.util.Set;

/** A resource container (cpu, memory...) of a capacity definition, with its sub-containers. */
public class ResourceContainerDescribe {

    private String key;
    private Integer nameKey;
    private String model;
    private Boolean instanced;
    private Boolean workloadInstanced;
    private String instanceAgg;
    private String unitId;
    private Integer unitNameKey;
    private String consumerResContainerKey;
    private String providerResContainerKey;
    private Boolean publishMetrics;
    private Integer displayOrder;
    private Set<ResourceKindReferenceDescribe> consumer;
    private String consumerPath;
    private Set<ResourceKindReferenceDescribe> provider;
    private Set<ResourceKindReferenceDescribe> workloadBreakdownResources;
    private CapacityMetricsDescribe capacityMetricsDescribe;
    private HAConfigDescribe hAConfigDescribe;
    private boolean whatIfApplicable;
    private Boolean capacityEstimated;
    private Boolean computeFromConsumers;
    private Boolean computeFromProviders;
    private Boolean whatIfInternal;
    private Integer physicalUnitNameKey;
    private ConsumptionCountUnitDescribe consumptionCountUnit;
    private Integer modularityForSizeRecommendation;
    private Integer minimumSizeRecommendation;
    private List<ResourceContainerDescribe> subResourceContainers;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public Boolean getInstanced() { return instanced; }
    public void setInstanced(Boolean instanced) { this.instanced = instanced; }
    public Boolean getWorkloadInstanced() { return workloadInstanced; }
    public void setWorkloadInstanced(Boolean workloadInstanced) { this.workloadInstanced = workloadInstanced; }
    public String getInstanceAgg() { return instanceAgg; }
    public void setInstanceAgg(String instanceAgg) { this.instanceAgg = instanceAgg; }
    public String getUnitId() { return unitId; }
    public void setUnitId(String unitId) { this.unitId = unitId; }
    public Integer getUnitNameKey() { return unitNameKey; }
    public void setUnitNameKey(Integer unitNameKey) { this.unitNameKey = unitNameKey; }
    public String getConsumerResContainerKey() { return consumerResContainerKey; }
    public void setConsumerResContainerKey(String consumerResContainerKey) { this.consumerResContainerKey = consumerResContainerKey; }
    public String getProviderResContainerKey() { return providerResContainerKey; }
    public void setProviderResContainerKey(String providerResContainerKey) { this.providerResContainerKey = providerResContainerKey; }
    public Boolean getPublishMetrics() { return publishMetrics; }
    public void setPublishMetrics(Boolean publishMetrics) { this.publishMetrics = publishMetrics; }
    public Integer getDisplayOrder() { return displayOrder; }
    public void setDisplayOrder(Integer displayOrder) { this.displayOrder = displayOrder; }
    public Set<ResourceKindReferenceDescribe> getConsumer() { return consumer; }
    public void setConsumer(Set<ResourceKindReferenceDescribe> consumer) { this.consumer = consumer; }
    public String getConsumerPath() { return consumerPath; }
    public void setConsumerPath(String consumerPath) { this.consumerPath = consumerPath; }
    public Set<ResourceKindReferenceDescribe> getProvider() { return provider; }
    public void setProvider(Set<ResourceKindReferenceDescribe> provider) { this.provider = provider; }
    public Set<ResourceKindReferenceDescribe> getWorkloadBreakdownResources() { return workloadBreakdownResources; }
    public void setWorkloadBreakdownResources(Set<ResourceKindReferenceDescribe> workloadBreakdownResources) { this.workloadBreakdownResources = workloadBreakdownResources; }
    public CapacityMetricsDescribe getCapacityMetricsDescribe() { return capacityMetricsDescribe; }
    public void setCapacityMetricsDescribe(CapacityMetricsDescribe capacityMetricsDescribe) { this.capacityMetricsDescribe = capacityMetricsDescribe; }
    public HAConfigDescribe getHAConfigDescribe() { return hAConfigDescribe; }
    public void setHAConfigDescribe(HAConfigDescribe hAConfigDescribe) { this.hAConfigDescribe = hAConfigDescribe; }
    public boolean isWhatIfApplicable() { return whatIfApplicable; }
    public void setWhatIfApplicable(boolean whatIfApplicable) { this.whatIfApplicable = whatIfApplicable; }
    public Boolean isCapacityEstimated() { return capacityEstimated; }
    public void setCapacityEstimated(Boolean capacityEstimated) { this.capacityEstimated = capacityEstimated; }
    public Boolean isComputeFromConsumers() { return computeFromConsumers; }
    public void setComputeFromConsumers(Boolean computeFromConsumers) { this.computeFromConsumers = computeFromConsumers; }
    public Boolean isComputeFromProviders() { return computeFromProviders; }
    public void setComputeFromProviders(Boolean computeFromProviders) { this.computeFromProviders = computeFromProviders; }
    public Boolean isWhatIfInternal() { return whatIfInternal; }
    public void setWhatIfInternal(Boolean whatIfInternal) { this.whatIfInternal = whatIfInternal; }
    public Integer getPhysicalUnitNameKey() { return physicalUnitNameKey; }
    public void setPhysicalUnitNameKey(Integer physicalUnitNameKey) { this.physicalUnitNameKey = physicalUnitNameKey; }
    public ConsumptionCountUnitDescribe getConsumptionCountUnit() { return consumptionCountUnit; }
    public void setConsumptionCountUnit(ConsumptionCountUnitDescribe consumptionCountUnit) { this.consumptionCountUnit = consumptionCountUnit; }
    public Integer getModularityForSizeRecommendation() { return modularityForSizeRecommendation; }
    public void setModularityForSizeRecommendation(Integer modularityForSizeRecommendation) { this.modularityForSizeRecommendation = modularityForSizeRecommendation; }
    public Integer getMinimumSizeRecommendation() { return minimumSizeRecommendation; }
    public void setMinimumSizeRecommendation(Integer minimumSizeRecommendation) { this.minimumSizeRecommendation = minimumSizeRecommendation; }
    public List<ResourceContainerDescribe> getSubResourceContainers() { return subResourceContainers; }
    public void setSubResourceContainers(List<ResourceContainerDescribe> subResourceContainers) { this.subResourceContainers = subResourceContainers; }
}
