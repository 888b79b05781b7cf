/*
 * Describes one capacity definition as a serializable bean for XStream: a key, consumer and
 * provider resource kind keys, a consumer path, a default provider, resource kinds for workload
 * breakdown, a config and resource containers. The implicit lists appear in XML as repeated
 * sibling elements (Consumer, Provider, WorkloadBreakdownResourceKinds, ResourceContainerDescribe)
 * with no wrapping element. Instances are built through the full constructor, or through the
 * no-arg constructor plus setters, and update() overwrites one from another. whatIfApplicable is
 * the only field with a default, and its getter reports true whenever it is null.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.List;

@XStreamAlias("CapacityDefinitionDescribe")
public class CapacityDefinition implements Serializable {

	/**
	 * Java serialization compares this fixed id, so changing it stops older serialized instances
	 * from being read back.
	 */
	private static final long serialVersionUID = -1L;

	@XStreamAlias("Key")
	private String key = null;

	/**
	 * Each Consumer element adds one ResourceKindKey to this list.
	 */
	@XStreamImplicit(itemFieldName = "Consumer")
	private List<ResourceKindKey> consumer = null;

	// consumer path
	@XStreamAlias("ConsumerPath")
	private String consumerPath = null;

	@XStreamImplicit(itemFieldName = "Provider")
	private List<ResourceKindKey> provider = null;

	@XStreamAlias("DefaultProvider")
	private ResourceKindKey defaultProvider = null;

	@XStreamImplicit(itemFieldName = "WorkloadBreakdownResourceKinds")
	private List<ResourceKindKey> workloadBreakdownResourceKinds = null;

	@XStreamAlias("Config")
	private CapacityDefinitionConfig config;

	@XStreamImplicit(itemFieldName = "ResourceContainerDescribe")
	private List<ResourceContainer> resourceContainers;

	/**
	 * The initializer makes new instances what-if applicable by default; the field can still be
	 * null after setWhatIfApplicable(null), which is why the getter falls back to true.
	 */
	@XStreamAlias("WhatIfApplicable")
	private Boolean whatIfApplicable = true;

	/**
	 * Lists are stored as given, not copied, so later changes by the caller show up here;
	 * whatIfApplicable is not a parameter and keeps its default of true.
	 */
	public CapacityDefinition(String key, List<ResourceKindKey> consumer,
			String consumerPath, List<ResourceKindKey> provider,
			ResourceKindKey defaultProvider,
			List<ResourceKindKey> workloadBreakdownResourceKinds,
			CapacityDefinitionConfig config,
			List<ResourceContainer> resourceContainers) {
		this.key = key;
		this.consumer = consumer;
		this.consumerPath = consumerPath;
		this.provider = provider;
		this.defaultProvider = defaultProvider;
		this.resourceContainers = resourceContainers;
		this.workloadBreakdownResourceKinds = workloadBreakdownResourceKinds;
		this.config = config;
	}

	/**
	 * Used with the setters when the fields are filled one by one.
	 */
	public CapacityDefinition() {
	}

	public String getKey() {
		return key;
	}

	/**
	 * @param key
	 *            the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	public List<ResourceKindKey> getConsumer() {
		return consumer;
	}

	/**
	 * @param consumer
	 *            the consumer to set
	 */
	public void setConsumer(List<ResourceKindKey> consumer) {
		this.consumer = consumer;
	}

	public String getConsumerPath() {
		return consumerPath;
	}

	/**
	 * @param consumerPath
	 *            the consumerPath to set
	 */
	public void setConsumerPath(String consumerPath) {
		this.consumerPath = consumerPath;
	}

	public List<ResourceKindKey> getProvider() {
		return provider;
	}

	/**
	 * @param provider
	 *            the provider to set
	 */
	public void setProvider(List<ResourceKindKey> provider) {
		this.provider = provider;
	}

	public CapacityDefinitionConfig getConfig() {
		return config;
	}

	/**
	 * @param config
	 *            the config to set
	 */
	public void setConfig(CapacityDefinitionConfig config) {
		this.config = config;
	}

	/**
	 * @return the resourceContainers
	 */
	public List<ResourceContainer> getResourceContainers() {
		return resourceContainers;
	}

	/**
	 * @param resourceContainers
	 *            the resourceContainers to set
	 */
	public void setResourceContainers(
			List<ResourceContainer> resourceContainers) {
		this.resourceContainers = resourceContainers;
	}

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

	public ResourceKindKey getDefaultProvider() {
		return defaultProvider;
	}

	/**
	 * @param defaultProvider
	 *            the defaultProvider to set
	 */
	public void setDefaultProvider(ResourceKindKey defaultProvider) {
		this.defaultProvider = defaultProvider;
	}

	public Boolean getWhatIfApplicable() {
		// Null is reported as true: after setWhatIfApplicable(null) this returns true, while an
		// explicit false is returned unchanged.
		return whatIfApplicable != null ? whatIfApplicable : true;
	}

	public void setWhatIfApplicable(Boolean whatIfApplicable) {
		this.whatIfApplicable = whatIfApplicable;
	}

	/**
	 * Overwrites every field, the key included, with the other definition's values; the lists and
	 * the config are shared by reference, not copied, and a null argument leaves this object
	 * unchanged.
	 */
	public void update(CapacityDefinition capacityDefinition) {
		if (capacityDefinition == null) {
			return;
		}
		this.key = capacityDefinition.getKey();
		this.consumer = capacityDefinition.getConsumer();
		this.consumerPath = capacityDefinition.getConsumerPath();
		this.provider = capacityDefinition.getProvider();
		this.defaultProvider = capacityDefinition.getDefaultProvider();
		this.workloadBreakdownResourceKinds = capacityDefinition
				.getWorkloadBreakdownResourceKinds();
		// Reads the field directly; getConfig() returns the same field, so the result is
		// identical.
		this.config = capacityDefinition.config;
		this.resourceContainers = capacityDefinition.getResourceContainers();
		// Goes through the getter, so a null flag on the source arrives here as true.
		this.setWhatIfApplicable(capacityDefinition.getWhatIfApplicable());
	}
}
