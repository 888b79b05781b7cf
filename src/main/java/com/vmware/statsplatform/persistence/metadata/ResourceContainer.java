package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.List;

@XStreamAlias("ResourceContainerDescribe")
public class ResourceContainer extends BaseUnitAttributes {
	/**
	 * Changing this value breaks deserialization of instances serialized with the current one.
	 */
	private static final long serialVersionUID = -5294508577282667871L;

	@XStreamAlias("Model")
    private String model = null;

    @XStreamAlias("Key")
    private String key = null;

    /**
     * These Boolean defaults hold only until a setter runs, since every setter stores null as
     * given.
     */
    @XStreamAlias("Instanced") 
    private Boolean instanced = false;
    
    @XStreamAlias("WorkloadInstanced") 
    private Boolean workloadInstanced = false;
	
    @XStreamAlias("InstanceAgg") 
    private String instanceAgg;
    
	@XStreamAlias("ConsumerResourceContainerKey")
    private String consumerResContainerKey = null;

	@XStreamAlias("ProviderResourceContainerKey")
    private String providerResContainerKey = null;
	
    @XStreamAlias("PublishMetrics")
    private Boolean publishMetrics = true;
	
    /**
     * Implicit collections are written as repeated Consumer elements with no wrapping element.
     * Provider, WorkloadBreakdownResourceKinds and SubResourceContainersDescribe follow the same
     * pattern.
     */
    @XStreamImplicit(itemFieldName = "Consumer")
    private List<ResourceKindKey> consumer = null;

    @XStreamAlias("ConsumerPath")
    private String consumerPath = null;

    @XStreamImplicit(itemFieldName = "Provider")
    private List<ResourceKindKey> provider = null;

    @XStreamImplicit(itemFieldName = "WorkloadBreakdownResourceKinds")
    private List<ResourceKindKey> workloadBreakdownResourceKinds = null;

    @XStreamAlias("CapacityMetricsDefinitionDescribe")
    private CapacityMetricsDefinition metricsDefinition = null;

    @XStreamAlias("HAConfig")
    private HAConfig haConfig;

    /**
     * Containers nest recursively, and each sub-container carries its own full set of attributes.
     */
    @XStreamImplicit(itemFieldName = "SubResourceContainersDescribe")
    private List<ResourceContainer> subResourceContainers;

    @XStreamAlias("NameKey")
    private Integer nameKey = null;

    @XStreamAlias("DisplayOrder")
    private Integer displayOrder = null;

    @XStreamAlias("ConsumptionCountUnitInfo")
    private ConsumptionCountUnit consumptionCountUnit = null;

    /**
     * whatIfApplicable defaults to true, unlike capacityEstimated, the compute flags and
     * whatIfInternal, which default to false.
     */
    @XStreamAlias("WhatIfApplicable")
    private Boolean whatIfApplicable = true;

    @XStreamAlias("CapacityEstimated")
    private Boolean capacityEstimated = false;
	
    @XStreamAlias("ComputeFromConsumers")
    private Boolean computeFromConsumers = false;

    @XStreamAlias("ComputeFromProviders")
    private Boolean computeFromProviders = false;
	
    @XStreamAlias("WhatIfInternal")
    private Boolean whatIfInternal = false;

    @XStreamAlias("PhysicalUnitNameKey")
    private Integer physicalUnitNameKey = null;
    
    @XStreamAlias("ModularityForSizeRecommendation")
    private Integer modularityForSizeRecommendation = null;
    
    /**
     * Carries no XStreamAlias, so XStream names its element after the field itself.
     */
    private Integer minimumSizeRecommendation;

    /**
     * @return the model
     */
    public String getModel() {
        return model;
    }

    /**
     * @param adapterKey
     *            the model to set
     */
    public void setModel(String adapterKey) {
        this.model = adapterKey;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param resourceKey
     *            the key to set
     */
    public void setKey(String resourceKey) {
        this.key = resourceKey;
    }

    /**
     * @return the instanced
     */
    public Boolean getInstanced() {
        // Unlike the capacity, compute and what-if getters, this returns the stored value as is,
        // so it is null if setInstanced(null) was called. The same holds for getWorkloadInstanced
        // and getPublishMetrics.
        return instanced;
    }

    /**
     * @param instanced
     *            the instanced to set
     */
    public void setInstanced(Boolean instanced) {
        this.instanced = instanced;
    }

    /**
     * @return the workloadInstanced
     */
    public Boolean getWorkloadInstanced() {
        return workloadInstanced;
    }

    /**
     * @param workloadInstanced
     *            the workloadInstanced to set
     */
    public void setWorkloadInstanced(Boolean workloadInstanced) {
        this.workloadInstanced = workloadInstanced;
    }

    /**
     * @return the instanceAgg
     */
    public String getInstanceAgg() {
        return instanceAgg;
    }

    /**
     * @param instanceAgg
     *            the instanceAgg to set
     */
    public void setInstanceAgg(String instanceAgg) {
        this.instanceAgg = instanceAgg;
    }

    /**
     * @return the providerResContainerKey
     */
    public String getProviderResContainerKey() {
        return providerResContainerKey;
    }

    /**
     * @param encapsulatorResourceKey
     *            the providerResContainerKey to set
     */
    public void setProviderResContainerKey(String encapsulatorResourceKey) {
        this.providerResContainerKey = encapsulatorResourceKey;
    }

    /**
     * @return the consumerResContainerKey
     */
    public String getConsumerResContainerKey() {
        return consumerResContainerKey;
    }

    /**
     * @param encapsulatedResourceKey
     *            the consumerResContainerKey to set
     */
    public void setConsumerResContainerKey(String encapsulatedResourceKey) {
        this.consumerResContainerKey = encapsulatedResourceKey;
    }

    /**
     * @return the publishMetrics
     */
    public Boolean getPublishMetrics() {
        return publishMetrics;
    }

    /**
     * @param publishMetrics
     *            the publishMetrics to set
     */
    public void setPublishMetrics(Boolean publishMetrics) {
        this.publishMetrics = publishMetrics;
    }

    /**
     * @return the metricsDefinition
     */
    public CapacityMetricsDefinition getMetricsDefinition() {
        return metricsDefinition;
    }

    /**
     * @param metricsDefinition
     *            the metricsDefinition to set
     */
    public void setMetricsDefinition(
            CapacityMetricsDefinition metricsDefinition) {
        this.metricsDefinition = metricsDefinition;
    }

    /**
     * @return the consumer
     */
    public List<ResourceKindKey> getConsumer() {
        // Returns the stored list itself, which is null rather than empty until set.
        return consumer;
    }

    /**
     * @param tree
     *            the consumer to set
     */
    public void setConsumer(List<ResourceKindKey> tree) {
        this.consumer = tree;
    }
    
    /**
     * @return the consumerPath
     */
    public String getConsumerPath() {
        return consumerPath;
    }

    /**
     * @param tree
     *            the consumerPath to set
     */
    public void setConsumerPath(String tree) {
        this.consumerPath = tree;
    }
    
    /**
     * @return the provider
     */
    public List<ResourceKindKey> getProvider() {
        return provider;
    }

    /**
     * @param consumer
     *            the provider to set
     */
    public void setProvider(List<ResourceKindKey> consumer) {
        this.provider = consumer;
    }
	
    /**
     * @return the workloadBreakdownResourceKinds
     */
    public List<ResourceKindKey> getWorkloadBreakdownResourceKinds() {
        return workloadBreakdownResourceKinds;
    }

    /**
     * @param workloadBreakdownResourceKinds
     *            the workloadBreakdownResourceKinds to set
     */
    public void setWorkloadBreakdownResourceKinds(
            List<ResourceKindKey> workloadBreakdownResourceKinds) {
        this.workloadBreakdownResourceKinds = workloadBreakdownResourceKinds;
    }

    /**
     * @return the HA config
     */
    public HAConfig getHAConfig() {
        return haConfig;
    }

    /**
     * @param tree
     *            the HA config to set
     */
    public void setHAConfig(HAConfig tree) {
        this.haConfig = tree;
    }

    /**
     * @return the subResourceContainers
     */
    public List<ResourceContainer> getSubResourceContainers() {
        // Returns the stored list itself, which is null when no sub-containers were set.
        return subResourceContainers;
    }

    /**
     * @param subResourceContainers
     *            the subResourceContainers to set
     */
    public void setSubResourceContainers(
            List<ResourceContainer> subResourceContainers) {
        this.subResourceContainers = subResourceContainers;
    }

    /**
     * @return the nameKey
     */
    public Integer getNameKey() {
        return nameKey;
    }

    /**
     * @param nameKey
     *            the nameKey to set
     */
    public void setNameKey(Integer nameKey) {
        this.nameKey = nameKey;
    }

    /**
     * @return the displayOrder
     */
    public Integer getDisplayOrder() {
        return displayOrder;
    }

    /**
     * @param displayOrder
     *            the displayOrder to set
     */
    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    /**
     * @param count
     *            the consumption count info to set
     */
    public void setConsumptionCountUnit(ConsumptionCountUnit count) {
        this.consumptionCountUnit = count;
    }

    /**
     * @return the count
     */
    public ConsumptionCountUnit getConsumptionCountUnit() {
        return consumptionCountUnit;
    }
    
    /**
     * @param whatIfApplicable
     *            the whatIfApplicable to set
     */
    public void setWhatIfApplicable(Boolean whatIfApplicable) {
        this.whatIfApplicable = whatIfApplicable;
    }

    /**
     * @return the whatIfApplicable
     */
    public Boolean getWhatIfApplicable() {
        // A null value reads as true, the same as the field default, so this getter never returns
        // null.
        return (whatIfApplicable == null) ? true : whatIfApplicable;
    }

    /**
     * @return the capacityEstimated
     */
    public Boolean getCapacityEstimated() {
        // A null value reads as false, matching the field default. getComputeFromConsumers,
        // getComputeFromProviders and getWhatIfInternal follow the same rule.
        return (capacityEstimated == null) ? false : capacityEstimated;
    }

    /**
     * @param capacityApplicable
     *            the capacityEstimated to set
     */
    public void setCapacityEstimated(Boolean capacityApplicable) {
        this.capacityEstimated = capacityApplicable;
    }
    
    /**
     * @return the computeFromConsumers
     */
    public Boolean getComputeFromConsumers() {
        return (computeFromConsumers == null) ? false : computeFromConsumers;
    }

    /**
     * @param computeFromConsumers
     *            the computeFromConsumers to set
     */
    public void setComputeFromConsumers(Boolean computeFromConsumers) {
        this.computeFromConsumers = computeFromConsumers;
    }
    
   /**
     * @return the computeFromProviders
     */
    public Boolean getComputeFromProviders() {
        return (computeFromProviders == null) ? false : computeFromProviders;
    }

    /**
     * @param computeFromProviders
     *            the computeFromProviders to set
     */
    public void setComputeFromProviders(Boolean computeFromProviders) {
        this.computeFromProviders = computeFromProviders;
    }
    
    /**
     * @param whatIfInternal
     *            the whatIfInternal to set
     */
    public void setWhatIfInternal(Boolean whatIfInternal) {
        this.whatIfInternal = whatIfInternal;
    }

    /**
     * @return the whatIfInternal
     */
    public Boolean getWhatIfInternal() {
        return (whatIfInternal == null) ? false : whatIfInternal;
    }
    /**
     * @return the physicalUnitNameKey
     */
    public Integer getPhysicalUnitNameKey() {
        return physicalUnitNameKey;
    }
    
    /**
     * @param physicalUnitNameKey
     *            the physicalUnitNameKey to set
     */
    public void setPhysicalUnitNameKey(Integer physicalUnitNameKey) {
        this.physicalUnitNameKey = physicalUnitNameKey;
    }
    /**
     * @return the modularityForSizeRecommendation
     */
    public Integer getModularityForSizeRecommendation() {
        return modularityForSizeRecommendation;
    }

    /**
     * @param modularity for sizes
     */
    public void setModularityForSizeRecommendation(Integer modularity) {
        this.modularityForSizeRecommendation = modularity;
    }
    
    public void setMinimumSizeRecommendation(Integer minimumSizeRecommendation){
    	this.minimumSizeRecommendation=minimumSizeRecommendation;
    }
    
    public Integer getMinimumSizeRecommendation(){
    	return this.minimumSizeRecommendation;
    }
    
    @Override
    public int hashCode() {
        // Lower-cases the key to stay consistent with the case-insensitive equals. A null key
        // hashes to 0.
        return key != null ? key.toLowerCase().hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = this == obj;
        // Identity rests on the key alone, ignoring case. Model, flags, lists, sub-containers and
        // inherited state are not compared, and a container with a null key equals only itself.
        // Changing the key of a container held in a hash set or map leaves it filed under its old
        // hash.
        if (!result && obj instanceof ResourceContainer) {
        	ResourceContainer otherKey = (ResourceContainer) obj;
                result = (key != null && key
                        .equalsIgnoreCase(otherKey.key));
            
        }
        return result;
    }
}
