/*
 * Stores, reads and deletes a single resource violation record through the injected user data
 * service, under a namespace that the constructor creates before any other call. Saves pass the
 * given object through unchanged, while reads and deletes use one fixed key string. A failed
 * lookup is logged and rethrown unchecked, and a missing record yields null.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.ResourceViolationInfo;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.resource.IResourceViolationInfoDataService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceViolationInfoDataService implements
		IResourceViolationInfoDataService {
	static Logger logger = LoggerFactory.getLogger(ResourceViolationInfoDataService.class);

	private IUserDataService userDataService;

	public static final String RESOURCE_VIOLATION_NAME_SPACE = "ResourceViolation";

	public ResourceViolationInfoDataService(IUserDataService userDataService) {
		this.userDataService = userDataService;
		// set up name space
		this.userDataService.createNamespace(RESOURCE_VIOLATION_NAME_SPACE);
	}

	@Override
	public ResourceViolationInfo createOrUpdateResourceViolationInfo(
			ResourceViolationInfo resViolationInfo) {
		// A null argument is neither saved nor reported, and the caller simply gets null back.
		if (resViolationInfo == null) {
			return null;
		}
		this.userDataService.saveResourceViolationInfo(resViolationInfo);
		return resViolationInfo;
	}

	@Override
	public void deleteResourceViolationInfo() {
		// Uses the same fixed key that getResourceViolationInfo reads, so the one stored record is
		// the one removed.
		this.userDataService
				.deleteResourceViolationInfo("ResourceViolationInfo");
	}

	@Override
	public ResourceViolationInfo getResourceViolationInfo() {
		ResourceViolationInfo resViolationInfo = null;
			try {
				resViolationInfo = this.userDataService
						.getResourceViolationInfo("ResourceViolationInfo");
			} catch (Exception ex) {
				logger.error("UserDataService request failed", ex);
				// Wrapping in RuntimeException lets any checked failure escape a method that
				// declares no exceptions.
				throw new RuntimeException(ex);
			}
			if (resViolationInfo == null) {
				logger.debug("ResourceViolationInfo cannot be found: "
						+ "ResourceViolationInfo");
				return null;
			}
		return resViolationInfo;
	}

}
