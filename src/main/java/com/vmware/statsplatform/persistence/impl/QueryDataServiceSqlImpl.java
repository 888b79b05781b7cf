/*
 * Answers property queries for resources by turning the requested attribute names into typed
 * property lookups, running one batched historical query through the support object, and pivoting
 * the returned rows into per-resource, per-property, per-instance time series.
 * retrieveResourceProperties wraps a single resource in a list and delegates to
 * retrieveProperties. retrieveProperties classifies each attribute, runs the query, groups rows by
 * resource UUID string and property instance name, and then hands each group to toDataPointList.
 * toDataPointList sorts each group by timestamp and packs it into parallel arrays. The only shared
 * state is the support object given to the constructor; retrieveIdsForPropertyFilter passes its
 * arguments straight to it.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.his.IHistoricalDataServiceQueryServiceSupport;
import com.vmware.statsplatform.persistence.query.IQueryDataService;
import com.vmware.statsplatform.persistence.query.QueryDataPointList;
import com.vmware.statsplatform.persistence.util.TimeUtils;
import com.vmware.vcops.platform.api.model.query.AttributeFilterBase;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryDataServiceSqlImpl implements IQueryDataService {

    private static final Logger logger = LoggerFactory.getLogger(
            QueryDataServiceSqlImpl.class);    

    /**
     * A separately named logger, so the timing lines written after each query can be switched on
     * without enabling the class logger.
     */
    private static final Logger qsTimerlogger = LoggerFactory.getLogger("QueryServiceTimer");

    IHistoricalDataServiceQueryServiceSupport historicalDataServiceQsSupport;

    public QueryDataServiceSqlImpl(IHistoricalDataServiceQueryServiceSupport historicalDataServiceQsSupport) {
    	this.historicalDataServiceQsSupport = historicalDataServiceQsSupport;
    }
    
    @Override
    public List<XDBDocumentID> retrieveIdsForPropertyFilter(
            List<XDBDocumentID> candidateIDs, String queryFragment) {
        logger.debug("retrieveIdsForPropertyFilter: UUIDs {}, queryFragment {}", 
                        new Object[] { candidateIDs, queryFragment });
        // The filtering is done entirely by the support object, and its list is returned
        // unchanged.
        List<XDBDocumentID> documentIds = historicalDataServiceQsSupport.retrieveResourceDocumentIDsUsingFilterQS(candidateIDs, queryFragment);
        return documentIds;
    }

    /**
     * Retrieve requested properties for a resource with time stamps and values for
     * the given period of time.
     *
     * @param resourceid
     * @param attributeInfo The elements to retrieve and their type
     * @param startTime The start period of time
     * @param endTime The end period of time.
     * @return The objects
     */
    @Override
    public Map<String, Map<String, QueryDataPointList>> retrieveResourceProperties(
            XDBDocumentID resourceid,
    		Map<String, String> attributeInfo,
    		long startTime, long endTime) {

		logger.debug("retrieveResourceProperties(): resource {}, attributeInfo {}, start time {}, end time {}", 
				new Object[] { resourceid, attributeInfo, startTime, endTime });

    	// A one-element list lets the single-resource call reuse the batch path in
    	// retrieveProperties.
    	List<XDBDocumentID> resourceIds = new ArrayList<XDBDocumentID>();
    	resourceIds.add(resourceid);
    	
    	Map<XDBDocumentID, Map<String, Map<String, QueryDataPointList>>> qryResults = retrieveProperties(resourceIds, attributeInfo, startTime, endTime);
    	
    	Map<String, Map<String, QueryDataPointList>> retResults = new HashMap<String, Map<String, QueryDataPointList>>();
    	// The batch result holds only resources that produced rows, so an empty result yields an
    	// empty map here. Otherwise the lookup works because the result is keyed by the same
    	// XDBDocumentID objects that were passed in.
    	if (!qryResults.isEmpty()) {
    		retResults.putAll(qryResults.get(resourceid));
    	}

        logger.debug("result {}", retResults);
		return retResults;

    }


    /**
     * Retrieve requested properties for multiple resources with time stamps and values for
     * the given period of time.
     *
     * @param resourceIds
     * @param attributeInfo The elements to retrieve and their type
     * @param startTime The start period of time
     * @param endTime The end period of time.
     * @return The objects
     */
    @Override
    public Map<XDBDocumentID, Map<String, Map<String, QueryDataPointList>>> retrieveProperties(
            List<XDBDocumentID> resourceIds,
    		Map<String, String> attributeInfo,
    		long startTime, long endTime) {

		logger.debug("retrieveProperties(): resources {}, attributeInfo {}, start time {}, end time {}", 
				new Object[] { resourceIds, attributeInfo, startTime, endTime });

        // no time range given: query the current point in time
        if (startTime == 0L 
                    && endTime == 0L) {
            startTime = endTime = TimeUtils.getDateNow().getTime();
        }

		// A set removes repeated resources. UUID.fromString throws IllegalArgumentException for a
		// string that is not in UUID form.
		Set<UUID> uuids = new HashSet<UUID>();
		// Keys are case-insensitive, so two requested names that differ only in case become one
		// entry, and the later put decides its query type.
		Map<String, IHistoricalDataServiceQueryServiceSupport.PropertyQueryType> propertyInfo = new TreeMap<String, IHistoricalDataServiceQueryServiceSupport.PropertyQueryType>(String.CASE_INSENSITIVE_ORDER);

		for (XDBDocumentID resource : resourceIds) {
			uuids.add(UUID.fromString(resource.getUUID()));
		}

		for (Map.Entry<String, String> property : attributeInfo.entrySet()) {

            if (property.getKey().startsWith(AttributeFilterBase.IdentifierType.DATA.toString())) {
	            // remove "Data:" from the description.
	            propertyInfo.put(property.getKey().replace(AttributeFilterBase.IdentifierType.DATA.toString(), ""), 
	            		IHistoricalDataServiceQueryServiceSupport.PropertyQueryType.RESOURCE_ELEMENT);
	            
            } else if (property.getValue() != null){
            	// A value that contains ':' is treated as naming an instance and gets the instance
            	// query. Any other non-null value gets the plain property query.
            	if (property.getValue().contains(":")) {
            		propertyInfo.put(property.getKey(), 
            				IHistoricalDataServiceQueryServiceSupport.PropertyQueryType.RESOURCE_PROPERTY_INSTANCE);
            	} else {
            		propertyInfo.put(property.getKey(), 
                			IHistoricalDataServiceQueryServiceSupport.PropertyQueryType.RESOURCE_PROPERTY);
            	}
            } else {
            	// if we have no value, we cannot guess what type it
            	// has, so just execute the instance query against the attribute info.
            	propertyInfo.put(property.getKey(), 
            			IHistoricalDataServiceQueryServiceSupport.PropertyQueryType.RESOURCE_PROPERTY_INSTANCE);
            }

		}
		// This empty list is replaced by the query's list. It only matters if that assignment is
		// never reached, and in that case the catch rethrows.
		List<HistoricalDataSqlDao.ResourcePropertyRow> queryRawResults = new ArrayList<HistoricalDataSqlDao.ResourcePropertyRow>();
				
		// Any exception from the query is logged with its inputs and rethrown unchecked with the
		// original as its cause, so callers never see a partial result.
		try {
            long timerStart = System.currentTimeMillis();
            queryRawResults = historicalDataServiceQsSupport.retrieveHistoricalResourcePropertiesQS(uuids, propertyInfo, startTime, endTime);
            
            // The guard skips building the long timing string when the timer logger is not at info
            // level.
            if (qsTimerlogger.isInfoEnabled()) {
                // Elapsed wall-clock milliseconds for the query call alone, excluding the pivot
                // below.
                long qryExecute = System.currentTimeMillis() - timerStart;
                qsTimerlogger.info("TIMER: execute,rowCount,resourceCount,propertyCount:"
                                + qryExecute + "," + queryRawResults.size() + "," + uuids.size()
                                + "," + propertyInfo.size()
                                + "  timeRange:" + ResourcePropsQueryHelper.unixTimeStampToISOString(startTime) 
                                + "," + ResourcePropsQueryHelper.unixTimeStampToISOString(endTime)
                                + "  attributeInfo:" + attributeInfo
                                + "  uuids:" + uuids);
            }

		} catch (Exception e) {
			logger.error("Error querying for resource properties: {}. {}. {}. {} - {}", new Object[] { e.toString(), 
					attributeInfo, startTime, endTime, uuids });
			throw new RuntimeException("Error Querying for resource properties", e);
		}
		
		/* The raw results have the resourceId, periodStartTime, propertyCategory, propertyName, propertyInstanceName and
		 * propertyValue.
		 * Pivot into a map of resourceId -> (propertyInstance -> list of VOs)
		 */
		Map<String, Map<String, List<ResourcePropsQueryHelper.ResourcePropertyVO>>> batchedResults = new HashMap<String, Map<String, List<ResourcePropsQueryHelper.ResourcePropertyVO>>>();
		Map<String, List<ResourcePropsQueryHelper.ResourcePropertyVO>> queryResults = null;
		for (HistoricalDataSqlDao.ResourcePropertyRow propertyRow : queryRawResults) {
			// if the property we retrieved was a RESOURCE_ELEMENT - we have to prepend "Data:"
			// to the property or propertyInstance names.
			if (propertyRow.getPropertyCategory().equals("RESOURCE_ELEMENT")) {
				propertyRow.setPropertyName(AttributeFilterBase.IdentifierType.DATA.toString() + propertyRow.getPropertyName());
				propertyRow.setPropertyInstanceName(AttributeFilterBase.IdentifierType.DATA.toString() + propertyRow.getPropertyInstanceName());
			}
			
			String resourceUUID = propertyRow.getResourceId().toString();
			if (batchedResults.containsKey(resourceUUID)) {
				queryResults = batchedResults.get(resourceUUID);
			} else {
				queryResults = new HashMap<String, List<ResourcePropsQueryHelper.ResourcePropertyVO>>();
				batchedResults.put(resourceUUID, queryResults);
			}
			
			ResourcePropsQueryHelper.ResourcePropertyVO vo = new ResourcePropsQueryHelper.ResourcePropertyVO(propertyRow.getPeriodStartTime(), 
            		propertyRow.getPropertyName(), propertyRow.getPropertyInstanceName(), propertyRow.getPropertyValue());

			// Rows are grouped by instance name, case-sensitively. Each list starts with one
			// element, which toDataPointList relies on when it reads element 0.
			if (queryResults.containsKey(vo.propertyInstance)) {
				queryResults.get(vo.propertyInstance).add(vo);
			} else {
				List<ResourcePropsQueryHelper.ResourcePropertyVO> resultList = new ArrayList<ResourcePropsQueryHelper.ResourcePropertyVO>();
				resultList.add(vo);
				queryResults.put(vo.propertyInstance, resultList);
			}
		}

        // This maps each UUID string back to the caller's XDBDocumentID. If two IDs share a UUID,
        // the later one wins.
        Map<String, XDBDocumentID> docIds = new HashMap<String, XDBDocumentID>();
        for (XDBDocumentID resourceId : resourceIds) {
        	docIds.put(resourceId.getUUID(), resourceId);
        }
        
		// Only resources that had at least one row get an entry. Resources with no data are simply
		// absent, not mapped to empty maps.
		Map<XDBDocumentID, Map<String, Map<String, QueryDataPointList>>> result = new HashMap<XDBDocumentID, Map<String, Map<String, QueryDataPointList>>>();
		for (String resourceId : batchedResults.keySet()) {
			Map<String, Map<String, QueryDataPointList>> dpList = toDataPointList(
					batchedResults.get(resourceId), attributeInfo);
			result.put(docIds.get(resourceId), dpList);
		}
		return result;

    }

    /**
     * Turns one resource's instance-name→rows map into property→instance→QueryDataPointList. Each
     * group is stored under its property name when that name was requested, and under its own
     * instance name when that name was requested and differs. Example: with attributeInfo keys
     * "mem" and "mem:1", and rows for instances "mem:1" and "mem:2" whose property is "mem", the
     * result is {"mem"→{"mem:1","mem:2"}, "mem:1"→{"mem:1"}}. A group matching neither key is
     * dropped.
     */
    private static Map<String, Map<String, QueryDataPointList>> toDataPointList(
    		Map<String, List<ResourcePropsQueryHelper.ResourcePropertyVO>> values, 
    		Map<String, String> attributeInfo) {
	
		Map<String, Map<String, QueryDataPointList>> convertedMap 
		  = new TreeMap<String, Map<String, QueryDataPointList>>(String.CASE_INSENSITIVE_ORDER);

		for (Map.Entry<String, List<ResourcePropsQueryHelper.ResourcePropertyVO>> entry : values.entrySet()) {
			// Collections.sort is stable, so rows with equal timestamps keep their query order.
			// This sort also reorders the caller's lists.
			Collections.sort(entry.getValue(), 
					new TimestampComparator());
			
			long[] timestamps = new long[entry.getValue().size()];
			String[] sValues = new String[entry.getValue().size()];
			
			for (int i=0; i<entry.getValue().size(); i++) {
				ResourcePropsQueryHelper.ResourcePropertyVO vo = entry.getValue().get(i);
				sValues[i] = vo.propertyValue;
				timestamps[i] = vo.documentTimestamp;
			}
			
			// Safe because every group has at least one row. The property name is taken from the
			// earliest row after sorting.
			String propName = entry.getValue().get(0).propertyName;
			String propInst = entry.getKey();

			if (attributeInfo.containsKey(propName)) {
				Map<String, QueryDataPointList> resultInstance = convertedMap.get(propName);
				if (resultInstance == null) {
					resultInstance = new TreeMap<String, QueryDataPointList>(String.CASE_INSENSITIVE_ORDER);
					convertedMap.put(propName, resultInstance);
				}
				
				resultInstance.put(propInst, new QueryDataPointList(timestamps, sValues));
			}
			
			if (attributeInfo.containsKey(propInst)) {
				if (!propInst.equals(propName)) {
					Map<String, QueryDataPointList> resultInstance = convertedMap.get(propInst);
					if (resultInstance == null) {
						resultInstance = new TreeMap<String, QueryDataPointList>(String.CASE_INSENSITIVE_ORDER);
						convertedMap.put(propInst, resultInstance);
					}
					
					// Both placements are built from the same timestamps and values arrays.
					resultInstance.put(propInst, new QueryDataPointList(timestamps, sValues));
				}
				
			}
									
		}
		
		return convertedMap;
		
    }
        
	/**
	 * Orders rows by ascending document timestamp. Long.compare avoids the overflow that
	 * subtracting two longs could cause.
	 */
	private static class TimestampComparator implements Comparator<ResourcePropsQueryHelper.ResourcePropertyVO> {
		@Override
		public int compare(ResourcePropsQueryHelper.ResourcePropertyVO vo1, ResourcePropsQueryHelper.ResourcePropertyVO vo2) {
			return Long.compare(vo1.documentTimestamp, vo2.documentTimestamp);
		}
	}
	
}
