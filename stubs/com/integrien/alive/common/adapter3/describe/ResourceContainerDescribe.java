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
    public Integer getNameKey() { return nameKey; }
    public String getModel() { return model; }
    public Boolean getInstanced() { return instanced; }
    public Boolean getWorkloadInstanced() { return workloadInstanced; }
    public String getInstanceAgg() { return instanceAgg; }
    public String getUnitId() { return unitId; }
    public Integer getUnitNameKey() { return unitNameKey; }
    public String getConsumerResContainerKey() { return consumerResContainerKey; }
    public String getProviderResContainerKey() { return providerResContainerKey; }
    public Boolean getPublishMetrics() { return publishMetrics; }
    public Integer getDisplayOrder() { return displayOrder; }
    public Set<ResourceKindReferenceDescribe> getConsumer() { return consumer; }
    public String getConsumerPath() { return consumerPath; }
    public Set<ResourceKindReferenceDescribe> getProvider() { return provider; }
    public Set<ResourceKindReferenceDescribe> getWorkloadBreakdownResources() { return workloadBreakdownResources; }
    public CapacityMetricsDescribe getCapacityMetricsDescribe() { return capacityMetricsDescribe; }
    public HAConfigDescribe getHAConfigDescribe() { return hAConfigDescribe; }
    public boolean isWhatIfApplicable() { return whatIfApplicable; }
    public Boolean isCapacityEstimated() { return capacityEstimated; }
    public Boolean isComputeFromConsumers() { return computeFromConsumers; }
    public Boolean isComputeFromProviders() { return computeFromProviders; }
    public Boolean isWhatIfInternal() { return whatIfInternal; }
    public Integer getPhysicalUnitNameKey() { return physicalUnitNameKey; }
    public ConsumptionCountUnitDescribe getConsumptionCountUnit() { return consumptionCountUnit; }
    public Integer getModularityForSizeRecommendation() { return modularityForSizeRecommendation; }
    public Integer getMinimumSizeRecommendation() { return minimumSizeRecommendation; }
    public List<ResourceContainerDescribe> getSubResourceContainers() { return subResourceContainers; }
}
