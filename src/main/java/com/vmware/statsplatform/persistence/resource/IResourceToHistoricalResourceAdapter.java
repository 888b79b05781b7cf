package com.vmware.statsplatform.persistence.resource;

import com.vmware.statsplatform.activity.api.ActivityExecutionFuture;
import com.vmware.statsplatform.persistence.his.IHistoricalDataService;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * This interface exists for the adapter pattern between resource
 * relationship management and historical data management.
 */
public interface IResourceToHistoricalResourceAdapter {
	/**
	 * Resource insertion is reflected into Historical resource.
	 * 
	 * @param resourceData
	 * @param sourceIDs
	 */
	public ActivityExecutionFuture insertResource(ResourceData resourceData,
			Map<String, ResourceProperty> sourceIDs);

	/**
	 * insert, insertOrUpdate, update and delete each have an overload taking a Date startTime; the
	 * forms above take no time argument.
	 */
	public ActivityExecutionFuture insertResource(ResourceData resourceData,
			Map<String, ResourceProperty> sourceIDs, Date startTime);

	/**
	 * Try to insert if the resource doesn't exist, otherwise try to update the
	 * resource.
	 * 
	 * @param resourceData
	 */
	public ActivityExecutionFuture insertOrUpdateResource(ResourceData resourceData);

	public ActivityExecutionFuture insertOrUpdateResource(ResourceData resourceData, Date startTime);

	/**
	 * Resource update is reflected into Historical resource.
	 * 
	 * @param resourceData
	 */
	public ActivityExecutionFuture updateResource(ResourceData resourceData);

	public ActivityExecutionFuture updateResource(ResourceData resourceData, Date startTime);

	/**
	 * Resource deletion is reflected into Historical resources.
	 * 
	 * @param resourceIds
	 */
	public void deleteResources(Collection<XDBDocumentID> resourceIds);

	/**
	 * Returns void, unlike the other changes, so there is no future to wait on.
	 */
	public void deleteResources(Collection<XDBDocumentID> resourceIds, Date startTime);

	/**
	 * Property of type action on ResourceDB will get persisted from the
	 * ListProperty.
	 * 
	 * @param resourceData
	 * @param startTime
	 */
	public ActivityExecutionFuture insertOrUpdatePropertyActionResource(
			ResourceData resourceData,
			Date startTime,
			ResourceKey requestResourceKey,
			Map<String, ResourceProperty> properties);

	/**
	 * Applies a relationship action to the resource at startTime and returns a future, like the
	 * insert and update methods.
	 */
	public ActivityExecutionFuture handleRelationshipAction(ResourceData resourceData,
			IHistoricalDataService.RelationshipAction action, Date startTime);
}
