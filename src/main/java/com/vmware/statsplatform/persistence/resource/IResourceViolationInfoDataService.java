/*
 * Declares create-or-update, read and delete of a ResourceViolationInfo; the read and delete
 * methods take no identifying argument.
 */
package com.vmware.statsplatform.persistence.resource;

import com.vmware.statsplatform.persistence.ResourceViolationInfo;

/**
 * {@link com.vmware.statsplatform.persistence.ResourceViolationInfo} Service Interface for the persistence layer
 */
public interface IResourceViolationInfoDataService {

	/**
	 * Returns a ResourceViolationInfo, which can be used in place of the passed one.
	 */
	public ResourceViolationInfo createOrUpdateResourceViolationInfo (ResourceViolationInfo info);
	
	public ResourceViolationInfo getResourceViolationInfo();

	public void deleteResourceViolationInfo();
}
