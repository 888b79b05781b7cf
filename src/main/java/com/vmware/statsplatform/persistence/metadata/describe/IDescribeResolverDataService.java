package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.StructKind;

/**
 * Metadata lookups by adapter kind key. Each finder is documented to return null when nothing
 * matches, so callers must check for null.
 */
public interface IDescribeResolverDataService {
	/**
	 * Possible error class.
	 */
	public static class NotFoundException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public NotFoundException(String errMsg) {
			super(errMsg);
		}

		public NotFoundException(Exception ex) {
			super(ex);
		}
	}

	/**
	 * Finds {@link ResourceKind} by adapterKindKey and resourceKindKey.
	 * 
	 * @param adapterKindKey
	 * @param resourceKindKey
	 * @return {@link ResourceKind} or null if nothing found.
	 */
	ResourceKind findResourceKind(String adapterKindKey,
			String resourceKindKey);

	/**
	 * Finds {@link ResourceKind}'s Metric by {@link MetricKey}
	 * 
	 * @param adapterKindKey
	 * @param resourceKindKey
	 * @param metricKey
	 * @return {@link QueryResult} or null if nothing found.
	 */
	QueryResult resolve(String adapterKindKey, String resourceKindKey,
			MetricKey metricKey);

	/**
	 * Finds {@link ResourceKind}'s Metric by {@link QueryRequest}
	 * 
	 * @return {@link QueryResult} or null if nothing found.
	 */
	QueryResult resolve(QueryRequest aRequest);

	/**
	 * Finds {@link StructKind} by adapterKindKey and structKind key.
	 * 
	 * @param adapterKindKey
	 * @param structKindKey
	 * @return {@link StructKind} or null if nothing found.
	 */
	StructKind findStructKind(String adapterKindKey, String structKindKey);
}
