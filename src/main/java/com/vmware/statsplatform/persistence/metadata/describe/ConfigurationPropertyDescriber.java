/*
 * Copies the configuration property collection of a new resource kind onto an existing resource
 * kind. The constructor throws IllegalArgumentException when either argument is null and gives
 * each kind an empty list when its collection is null. The update replaces the existing collection
 * as a whole rather than merging it.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.ResourceKind;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationPropertyDescriber {
	static Logger logger = LoggerFactory.getLogger(ConfigurationPropertyDescriber.class);

	private ResourceKind exResourceDescribe;
	private ResourceKind newResourceDescribe;

	public ConfigurationPropertyDescriber(ResourceKind exResourceDescribe, ResourceKind newResourceDescribe) {
		if (exResourceDescribe == null || newResourceDescribe == null) {
			throw new IllegalArgumentException("existing and new cannot both be null");
		}
		if (exResourceDescribe.getConfigurationPropertyCollection() == null) {
			exResourceDescribe.setConfigurationPropertyCollection(new ArrayList<>());
		}
		this.exResourceDescribe = exResourceDescribe;
		if (newResourceDescribe.getConfigurationPropertyCollection() == null) {
			newResourceDescribe.setConfigurationPropertyCollection(new ArrayList<>());
		}
		this.newResourceDescribe = newResourceDescribe;
	}

	public void updateConfigurationPropertyCollection() {
		// Entries present only in the existing collection are dropped, since the new collection is
		// set in place of it.
		exResourceDescribe.setConfigurationPropertyCollection(newResourceDescribe.getConfigurationPropertyCollection());
	}
}
