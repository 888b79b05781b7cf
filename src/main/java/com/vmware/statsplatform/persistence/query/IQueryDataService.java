package com.vmware.statsplatform.persistence.query;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.List;
import java.util.Map;

/**
 * Reads property data points for resources over the window from starttime to endtime.
 */
public interface IQueryDataService {

	/**
	 * Retrieves properties from one resource
	 */
	public Map<String, Map<String, QueryDataPointList>> retrieveResourceProperties(XDBDocumentID resourceId, Map<String, String> stats, long starttime, long endtime);

	/**
	 * Retrieves stats and properties from multiple resources
	 */
	public Map<XDBDocumentID, Map<String, Map<String, QueryDataPointList>>> retrieveProperties(List<XDBDocumentID> resourceIds, Map<String, String> stats, long starttime, long endtime);

	/**
	 * Retrieves resourcesIds matching metric key (ANY) filter
	 */
	public List<XDBDocumentID> retrieveIdsForPropertyFilter(List<XDBDocumentID> resourceIds, String metricKey);
}
