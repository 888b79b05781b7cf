/*
 * Declares count queries over persisted resources. Most methods take a list of grouping keys, such
 * as collector ids, UUIDs, adapter kind names, resource kinds or resource states. They return a
 * map from each key to an integer count. getCountsByRelationship and getDataCounts return their
 * own result types instead.
 */
package com.vmware.statsplatform.persistence.querysupport;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.DataCountsParam;
import com.vmware.vcops.platform.api.model.common.result.CountsResultByRelationship;
import com.vmware.vcops.platform.api.model.common.result.DataCountsResult;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 *
 * Interface for the Persistence Query Service
 *
 *
 */
public interface IPersistenceQueryService {

    /**
     * For all given adapter collectors, find whether there are
     * adapter instances associated with the collectors respectively.
     */
    public Map<Integer, Integer> getAICountsByCollectors(List<Integer> collectorCids);
    
    /**
     * Unlike the other UUID-keyed counts, this one also takes a computeRealCount flag, which is
     * passed along with the list.
     */
    public Map<UUID, Integer> getCountsByBS(List<UUID> bsUuids, boolean computeRealCount);
	
	public Map<UUID, Integer> getCountsByTiers(List<UUID> tierUuids);
	
	public Map<UUID, Integer> getCountsBySMPackages(List<UUID> smUuids);
    
    public Map<UUID, Integer> getCountsByCredentials(List<UUID> smUuids);
    
    public Map<UUID, Integer> getCountsByAdapterInstances(List<UUID> aiUuids);
    
    public Map<String, Integer> getCountsByAdapterKinds(List<String> adapterKinds);
    
    public Map<ResourceKindKey, Integer> getCountsByResourceKinds(List<ResourceKindKey> resourceKinds);
    
    public Map<UUID, Integer> getCountsByAttrPkgs(List<UUID> apUuids);
    
	public Map<CommonConstants.ResourceStateEnum, Integer> getCountsByStates(List<CommonConstants.ResourceStateEnum> resourceStteList);
	
	/**
	 * Counts for a single resource rather than a list of keys, with relation, forward and
	 * aggregate passed through as given.
	 */
	public CountsResultByRelationship getCountsByRelationship(
			ResourceKeyUuid resourceKey, int relation,
			boolean forward, boolean aggregate) ;

    /**
     * Takes a single parameter object and returns a result object rather than a per-key map.
     */
    public DataCountsResult getDataCounts(DataCountsParam param);
}
