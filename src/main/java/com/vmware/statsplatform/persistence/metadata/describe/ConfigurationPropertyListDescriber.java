/*
 * Copies the configuration property list collection of a new resource kind onto an existing
 * resource kind. The constructor throws IllegalArgumentException when either argument is null and
 * gives each kind an empty list when its collection is null. Calling the update sets the existing
 * kind's collection to the new kind's, replacing it whole.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.ResourceKind;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationPropertyListDescriber {
	static Logger logger = LoggerFactory.getLogger(ConfigurationPropertyListDescriber.class);
	
	private ResourceKind exResourceDescribe;
	private ResourceKind newResourceDescribe;

	public ConfigurationPropertyListDescriber(ResourceKind exResourceDescribe, ResourceKind newResourceDescribe) {
		if (exResourceDescribe == null || newResourceDescribe == null) {
			throw new IllegalArgumentException(
					"existing and new cannot both be null");
		}
		
		if (exResourceDescribe.getConfigurationPropertyListCollection() == null) {
			exResourceDescribe.setConfigurationPropertyListCollection(new ArrayList<>());
		}
		this.exResourceDescribe = exResourceDescribe;
		
		if (newResourceDescribe.getConfigurationPropertyListCollection() == null) {
			newResourceDescribe.setConfigurationPropertyListCollection(new ArrayList<>());
		}
		this.newResourceDescribe = newResourceDescribe;
	}

	public void updateConfigurationPropertyListCollection() {
		// No merge takes place: items that only the existing kind had are lost once this setter
		// runs.
		exResourceDescribe.setConfigurationPropertyListCollection(newResourceDescribe.getConfigurationPropertyListCollection());
	}
}
