package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.alertnote.AlertNoteData;
import com.vmware.statsplatform.persistence.alertnote.AlertNoteSearchResult;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.alarm.query.AlertNoteQuerySpec;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.UUID;

/**
 * Alert-note operations of an embedded shard server. Resources are addressed by int ids in the
 * update and copy methods, while deletion takes the note UUID and insertion returns the new
 * document id.
 */
public interface AlertNoteShardServerInterface extends EmbeddedShardServerInterface<AlertNoteData> {

	/**
	 * Run the query spec within this server
	 */
	public Result<AlertNoteSearchResult> queryAlertNotes(AlertNoteQuerySpec query);

	/**
	 * Method to insert one Alert Note.
	 */
	public Result<XDBDocumentID> insertAlertNote(int shardIndex, AlertNoteData AlertNoteData);

	/**
	 * Method to delete an Alert Note.
	 */
	public PlatformResult deleteAlertNote(UUID alertNoteId);

	/**
	 * Method to delete all entries
	 */
	public PlatformResult truncate();

    /**
     * Method to update resource for alert notes
     */
	public PlatformResult updateByResource(int oldResourceId, int newResourceId);
    
	/**
	 * Method to insert alert notes if not already existing
	 */
	public PlatformResult insertIfNotExist(Collection<AlertNoteData> alertNotes);

	/**
	 * Method to copy alert notes and resource update for copied alert notes
	 */
	public PlatformResult copyAndUpdateResource(int targetResourceId, int stagedRuntimeResourceId, String resourceIdentifier);
	
}
