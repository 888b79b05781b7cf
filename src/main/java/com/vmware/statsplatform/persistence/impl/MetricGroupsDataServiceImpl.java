/*
 * Keeps metric favorite group settings per resource kind in the "metricgroup" namespace of an
 * IGlobalPersistence key-value store. Reads and deletes derive the store key from the resource
 * kind alone through MetricGroupData.getMetricGroupDataKey. The username is written only as
 * metadata on puts and is not used when reading or deleting. Every method logs any exception and
 * rethrows it wrapped in MetricGroupDataException, so store failures, casts and null arguments all
 * surface as that one checked type.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.metricgroup.MetricFavoriteGroupSettings;
import com.vmware.statsplatform.persistence.metricgroup.MetricGroupData;
import com.vmware.statsplatform.persistence.metricgroup.MetricGroupDataException;
import com.vmware.statsplatform.persistence.metricgroup.MetricGroupsDataService;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricGroupsDataServiceImpl implements MetricGroupsDataService {

	private static final Logger logger = LoggerFactory.getLogger(MetricGroupsDataServiceImpl.class);

	private static final String METRIC_GROUP_NAMESPACE = "metricgroup";
	/**
	 * Metadata entry name under which the writing user's name is stored alongside each settings
	 * value.
	 */
	private static final String USERNAME_METADATA_KEY = "username";

	private IGlobalPersistence globalPersistence;

	public MetricGroupsDataServiceImpl(IGlobalPersistence globalPersistence) {
		this.globalPersistence = globalPersistence;
	}

	/**
	 * The username parameter is not used, so every caller gets the same settings for a resource
	 * kind. Returns null when nothing is stored, and a value of another type under that key fails
	 * the cast and is rethrown wrapped.
	 */
	@Override
	public MetricFavoriteGroupSettings getUserMetricFavoriteGroupSettings(ResourceKindKey resourceKind, String username) throws MetricGroupDataException {
		try {
			MetricGroupData metricGroupData = (MetricGroupData) globalPersistence.get(METRIC_GROUP_NAMESPACE, MetricGroupData.getMetricGroupDataKey(resourceKind));
			if (metricGroupData == null) {
				return null;
			}
			return metricGroupData.getGroupSettings();
		}
		catch (Exception e) {
			logger.error("Failed to retrieve user metric group into KV store, for" + resourceKind + " resource kind", e);
			throw new MetricGroupDataException(resourceKind, e);
		}
	}

	/**
	 * A null resourceKind fails while logging its resourceKind field and is rethrown wrapped. The
	 * settings are stored with a one-entry metadata map that holds the username.
	 */
	@Override
	public void setUserMetricFavoriteGroupSettings(String username, ResourceKindKey resourceKind, MetricFavoriteGroupSettings metricFavoriteGroupSettings) throws MetricGroupDataException {
		try {
			logger.info("saving {} user's metric group for {} resource kind", username, resourceKind.resourceKind);
			MetricGroupData metricGroupData = new MetricGroupData(resourceKind, metricFavoriteGroupSettings);
			globalPersistence.putWithMetadata(METRIC_GROUP_NAMESPACE, metricGroupData, Collections.singletonMap(USERNAME_METADATA_KEY, username), false);
		}
		catch (Exception e) {
			logger.error("Failed to put user metric group into KV store, for" + resourceKind + " resource kind", e);
			throw new MetricGroupDataException(resourceKind, e);
		}
	}

	/**
	 * Passing null as the values to put and a one-key set makes the batch call a pure delete;
	 * userName is not used.
	 */
	@Override
	public void deleteUserMetricFavoriteGroupSettings(ResourceKindKey resourceKind, String userName) throws MetricGroupDataException {
		try {
			logger.info("deleting group metric for {} resource kind", resourceKind);
			Set<String> keys = Collections.singleton(MetricGroupData.getMetricGroupDataKey(resourceKind));
			globalPersistence.batchPutDeleteKeys(METRIC_GROUP_NAMESPACE, null, keys, false);
		}
		catch (Exception e) {
			logger.error("Failed to delete user metric group for " + resourceKind + " resource kind", e);
			throw new MetricGroupDataException(resourceKind, e);
		}
	}

	/**
	 * Keys are collected into a HashSet, so resource kinds with equal keys collapse to one delete.
	 * A null set fails on size() and is rethrown wrapped.
	 */
	@Override
	public void deleteUserMetricFavoriteGroupSettings(Set<ResourceKindKey> resourceKinds) throws MetricGroupDataException {
		try {
			logger.info("deleting group metric for {} resource kind", resourceKinds);
			Set<String> keys = new HashSet<>(resourceKinds.size());
			for (ResourceKindKey resourceKind : resourceKinds) {
				keys.add(MetricGroupData.getMetricGroupDataKey(resourceKind));
			}
			globalPersistence.batchPutDeleteKeys(METRIC_GROUP_NAMESPACE, null, keys, false);
		}
		catch (Exception e) {
			logger.error("Failed to delete user metric group for " + resourceKinds + " resource kind", e);
			throw new MetricGroupDataException(resourceKinds, e);
		}
	}
}
