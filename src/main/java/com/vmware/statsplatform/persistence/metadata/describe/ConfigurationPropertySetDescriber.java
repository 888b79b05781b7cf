/*
 * Copies the configuration property set collection of a new resource kind onto an existing
 * resource kind. The constructor throws IllegalArgumentException when either argument is null and
 * gives each kind an empty list when its collection is null. Calling the update sets the existing
 * kind's collection to the new kind's, replacing it whole.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.ResourceKind;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationPropertySetDescriber {
	static Logger logger = LoggerFactory.getLogger(ConfigurationPropertySetDescriber.class);
	
	private ResourceKind exResourceDescribe;
	private ResourceKind newResourceDescribe;

	public ConfigurationPropertySetDescriber(ResourceKind exResourceDescribe, ResourceKind newResourceDescribe) {
		if (exResourceDescribe == null || newResourceDescribe == null) {
			throw new IllegalArgumentException(
					"existing and new cannot both be null");
		}
		
		if (exResourceDescribe.getConfigurationPropertySetCollection() == null) {
			exResourceDescribe.setConfigurationPropertySetCollection(new ArrayList<>());
		}
		this.exResourceDescribe = exResourceDescribe;
		
		if (newResourceDescribe.getConfigurationPropertySetCollection() == null) {
			newResourceDescribe.setConfigurationPropertySetCollection(new ArrayList<>());
		}
		this.newResourceDescribe = newResourceDescribe;
	}

	public void updateConfigurationPropertySetCollection() {
		// No merge takes place: items that only the existing kind had are lost once this setter
		// runs.
		exResourceDescribe.setConfigurationPropertySetCollection(newResourceDescribe.getConfigurationPropertySetCollection());
	}
}
