package com.vmware.statsplatform.persistence.his;

import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.XdbVersionDescription;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Server APIs that conform to the results of API calls.
 *
 */
public interface IHisShardServer {
	/**
	 * Retrieve a historical changelogs ID from the database based on ID.
	 *
	 * @param id The document ID.
	 * @return The historical changelogs corresponding to the document ID.
	 */
	public Result<HisChangeLogDb> retrieveHisChangelog(XDBDocumentID id);

	/**
	 * Retrieve historical changelogs from the database by timespan based on the resource UUID and the time span.
	 * 
	 * Entries retrieved are retrieved such that the entry's change time is greater than or equal to startTime and less than endTime. 
	 * The changes are loaded in order of change time.
	 * 
	 * @param uuid The resource UUID.
	 * @param startTime The earliest change time threshold for which to load changes.
	 * @param endTime The latest change time threshold for which to load changes.
	 * @return The historical changelogs corresponding to a resource UUID and in the given time interval.
	 */
	public Result<List<HisChangeLogDb>> retrieveHisChangelogs(String uuid, Date startTime, Date endTime);

	/**
	 * Retrieve all historical resource document IDs from the database.
	 *
	 * @return All historical resource document IDs.
	 */
	public Result<Collection<XDBDocumentID>> retrieveAllResourceDocumentIDs();

	/**
	 * Retrieve historical resource data from the database based on the resource UUID, and bound by a timestamp.
	 *
	 * @param uuid The resource UUID.
	 * @param timestamp The timestamp bound.
	 * @return The historical resource data corresponding to a resource UUID, with the latest data up to a timestamp.
	 */
	public Result<HisResourceData> retrieveHistoricalResourceAtTime(String uuid, Date timestamp);

	/**
	 * Retrieve the latest historical resource data ("the resource's present state") from the database based on the resource UUID.
	 * The latest historical data includes information on the resources parent and child entities.
	 * 
	 * @param uuid The resource UUID.
	 * @return The latest  historical resource data corresponding to a resource UUID.
	 */
	public Result<HisResourceData> retrieveHistoricalResource(String uuid);


	/**
	 * Retrieve historical resource data from the database based on the resource UUID, 
	 * bound by a start and end timestamps. All resources are given a last known parent ID,
	 * the list of parent IDs between startTime and endTime, and the list of child IDs between
	 * startTime and endTime.
	 * 
	 * Entries are retrieved such that the entry's endDate is greater than startTime and the 
	 * startDate is less than or equal to endTime. Entries are ordered by startDate. A result is
	 * guaranteed to contain at least one entry if and only if the resource dates between startTime and endTime.
	 * 
	 * @param uuid The resource UUID.
	 * @param startTime The earliest start time threshold for which to load resources.
	 * @param endTime The latest end time threshold for which to load resources.
	 * @return The historical resource data corresponding to a resource UUID and in the given time interval.
	 */
	public Result<Collection<HisResourceData>> retrieveHistoricalResources(String uuid, Date startTime, Date endTime);


	/**
	 * Retrieve a historical resources lifetime element and return it to the caller based on the resources UUID.
	 *
	 * @param resourceUuid The resource UUID.
	 */
	public Result<HisLifetimeDb> retrieveHistoricalResourceLifetime(String resourceUuid);


	/**
	 * Retrieve the relationships of a historical resource from the Database. By default all relationships of a historical resource need to be retrieved.
	 *
	 * @param resourceuuid The historical resources UUID.
	 * @return The relationships of a historical resource.
	 */
	public Result<HisRelationshipDb> retrieveHistoricalResourceRelationships(String resourceuuid);


	/**
	 * Load relationship results from the database based on the resource UUID, a property name and its value.
	 * 
	 * @param resourceUuid The resource UUID.
	 * @param propertyName The property name to search for.
	 * @param value The property value to search for.
	 * @return The data from the database after querying the database with the search parameters.
	 */
	public Result<List<HisRelationshipDb>> retrieveHistoricalResourcesContainingRelationship(String resourceUuid, String propertyName, String value);

	/**
	 * Retrieve a list of historical resources properties from the Database based on the resource UUID and propertyNames and propertyKeys passed.
	 *
	 * @param resourceUuid The resource UUID.
	 * @param propertyNames Collection using which to query the properties.
	 * @param propertyKeys Collection using which to query the properties.
	 * @param startTime Time range from which the query is to be executed.
	 * @param endTime Time range from which the query is to be executed.
	 * @return HisPropertyResult filtered from database based on resourceUuid and filters passed.
	 */
	public Result<List<HisPropertiesResult>> retrieveHistoricalResourceProperties(String resourceUuid, Collection<String> propertyNames, Collection<String> propertyKeys, Date startTime, Date endTime);

	/**
	 * Retrieve historical resource metadata from the database based on the resource UUID.
	 * The resource metadata includes the resource's metadata, but not the resource 
	 * relationship information.
	 * 
	 * @param uuid The resource UUID.
	 * @return The latest historical resource metadata corresponding to a resource UUID.
	 */
	public Result<HisResourceData> retrieveHistoricalResourceMetadata(String uuid);

	/**
	 * Insert a historical resource into the database.
	 *
	 * @param his The historical resource to be inserted to the database.
	 * @return The inserted historical resources ID.
	 */
	public Result<HisInsertResult> insertResource(HisResourceData his);

	/**
	 * Insert or update a historical resource to the database. If a UUID already exists,
	 * that history will be updated; if it does not already exist, its history
	 * will be created.
	 *
	 * @param his The historical resource to insert or update in the database..
	 * @return The inserted/updated historical resources ID.
	 */
	public Result<HisUpdateResult> insertOrUpdateResource(HisResourceData his);

	/**
	 * Update a historical resource previously stored in the database. The historical resource must have the UUID that has to be updated and will be used for the search.
	 *
	 * @param his The historical resource to update to the database.
	 * @return The updated historical resources ID.
	 */
	public Result<HisUpdateResult> updateResource(HisResourceData his);

	/**
	 * Update a historical resource previously stored in the database that has just had its UUID changed because it was migrated.
	 *
	 * @param his The historical resource to update to the database.
	 * @return The updated historical resources ID.
	 */
	public Result<HisUpdateResult> updateResourceForMigration(HisResourceData his);

	/**
	 * Delete a historical resource.
	 * 
	 * @param id The ID of the resource to delete.
	 */
	public PlatformResult deleteResource(XDBDocumentID id);

	/**
	 * Delete a historical resource with a timestamp.
	 *
	 * @param id The ID of the resource to delete.
	 * @param timestamp The signature timestamp of the delete.
	 */
	public PlatformResult deleteResourceWithTimestamp(XDBDocumentID id, Date timestamp);

	/**
	 * Removes history in the database related to a resource whose start time is less than the cutoffTime.
	 * For the rest of the entries, trim them to the cutoffTime. Delete the remaining configuration
	 * data. All changelogs and properties are removed if they are less than the cutoffTime otherwise they
	 * are trimmed to the cutoffTime.
	 *
	 * @param cutoffTime The time after which to discard resources and information.
	 * @return The platform result of the operation.
	 */
	public PlatformResult deleteHistoricalVersions(Date cutoffTime);

	/**
	 * Removes historical data before cutoffTime. Delete the data that is less than the cutoffTime and trim the
	 * recent old resources to cutoffTime.
	 * 
	 * @param cutoffTime The time when older than which the data needs to be trimmed.
	 * @return Total number of records from database.
	 */
	public Result<Long> purgeHistoricalData(Date cutoffTime);

	/**
	 * Insert or update a "resource for property action" to the database:
	 * .A "resource for property action" is defined by a resource key that is either missing or not a good match.
	 * .If no resource key was provided with the resource, try to find an ID based on the provided UUID.
	 * .If this fails, do nothing.
	 * . If the resource found has no metric IDs, get the metric IDs from the resource key.
	 * . Any properties in this "resource for property action" should replace properties in the existing resource.
	 * . No relationship or parent/child list will be provided.
	 *
	 * @param his The resource to insert or update.
	 * @param context The resource key given with the action or null. 
	 * @return The result of the operation, which provides the resource document ID.
	 */
	public Result<HisUpdateResult> insertOrUpdatePropertyActionResource(HisResourceData his, ResourceKey context);

	/**
	 * Retrieve the resource properties from the database for the given historical resource UUIDs.
	 *
	 * @param uuids The resource UUIDs.
	 * @return The properties in the database that are related to the resource UUIDs.
	 */
	public Result<Map<UUID, Collection<HisResourcePropertyResult>>> retrieveResourcePropertiesByUUIDs(Collection<UUID> uuids);

	/**
	 * Retrieve the resource properties from the database for the given integer resource IDs.
	 * .Duplicate resource IDs shall be ignored.
	 * .Collate results for resources with multiple properties.
	 * .Implementations should smartly and dynamically break up requests based on database access frame limits.
	 * 
	 * @param resourceIds The resource IDs.
	 * @return The results for properties, if any, for the resource IDs.
	 */
	public Result<Map<Integer, Collection<HisResourcePropertyResult>>> retrieveResourcePropertiesByIntIDs(Collection<Integer> resourceIds);

	
	/**
	 * Handle a relationship update/insert/delete action.
	 * 
	 * @param his Current resource.
	 * @param action Relationship action type (insert/update/delete).
	 * @return The result of the operation, which provides the resource document ID.
	 */
	public Result<HisUpdateResult> handleRelationshipAction(HisResourceData his, IHistoricalDataService.RelationshipAction action);

	/**
	 * Removes the specified child from each of its parents.
	 * 
	 * @param childResourceId The int id of the child.
	 * @return List of result for each updated parent.
	 */
	public Result<List<HisUpdateResult>> removeChildFromParents(int childResourceId);
	

	/**
	 * Update the relationships for the given document ID, persisting the relationships in the database.
	 *
	 * @param id The ID of the desired historical resource.
	 * @param historicalparentchildrelationship The new relationships for the historical resource.
	 * @return The result of the operation.
	 */
	public PlatformResult updateHisRelationship(XDBDocumentID id, HisRelationshipDb historicalparentchildrelationship);
   
	/**
	 * Update the relation ID for the given parent/child document.
	 * 
	 * @param parentId The parent document ID.
	 * @param childId The child document ID.
	 * @return The relation IDs.
	 */
	public Result<List<XDBDocumentID>> updateHisRelationshipIds(XDBDocumentID parentId, XDBDocumentID childId);

   /**
    * Update a historical data changelog entry to its database.
    *
    * @param ch The changelog
    * @return The document ID.
    */
   @Deprecated
   public Result<XDBDocumentID> updateHisChangeLog(HisChangeLogDb ch);

   /**
    * Update historical data changelog entries to the database.
    *
    * @param distantUUID The target distant UUID.
    * @param changelogs The changelogs.
    * @return The document IDs.
    */
   @Deprecated
   public Result<List<XDBDocumentID>> updateHisChangeLogs(String distantUUID, List<HisChangeLogDb> changelogs);

   /**
    * Write changelog batches.
    * 
    * @param changeLogs The changelogs to write.
    * @return The number written.
    */
   @Deprecated
   public Result<Long> writeHisChangelogBatch(List<HisChangeLogDb> changeLogs);

   /**
    * Get changelog batches.
    * 
    * @param uuid The UUID of the resource for which to retrieve data.
    * @param startRange The index 0-based of the first changelog to load.
    * @param endRange The index after the last 0-based changelog to load. 
    * @return The changelogs loaded.
    */
   @Deprecated
   public Result<List<HisChangeLogDb>> retrieveHisChangelogBatch(String uuid, long startRange, long endRange);

   /**
    * Get the resource version descriptions for the given time range.
    * 
    * @param uuid The resource UUID.
    * @param fromTime The lower bound time.
    * @param toTime The upper bound time.
    * @return The version descriptions.
    */
   @Deprecated
   public Result<Collection<XdbVersionDescription<XDBDocumentID>>> retrieveHistoricalResourceVersionDescriptions(String uuid, Date fromTime, Date toTime);

  /**
   * Get the resource version descriptions based on the matched resource UUIDs.
   * 
   * @param uuids The UUIDs to match.
   * @return Pair: <shard signature, <resource UUID, resource version description>>.
   */
  @Deprecated
  public Result<Pair<String, Map<UUID, XdbVersionDescription<XDBDocumentID>>>> retrieveHistoricalResourceDescriptions(Collection<UUID> uuids);
}
