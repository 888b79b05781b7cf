/*
 * Carries one page of alert-note query results, optionally tagged with the shard they came from.
 */
package com.vmware.statsplatform.persistence.alertnote;

import java.io.Serializable;
import java.util.List;

public class AlertNoteSearchResult implements Serializable 
{
	private static final long	serialVersionUID	= 1L;
	
	public final String					shardName;
	public final List<AlertNoteData>		alertNotes;
	/**
	 * Passed in separately from the list, so it can differ from alertNotes.size().
	 */
	public final Integer					allAlertNotesCount;

	/**
	 * Leaves shardName null.
	 */
	public AlertNoteSearchResult(List<AlertNoteData> alertNotes, Integer allAlertNotesCount) 
	{
		this(null, alertNotes, allAlertNotesCount);
	}
	
	public AlertNoteSearchResult(String shardName, List<AlertNoteData> alertNotes, Integer allAlertNotesCount) 
	{
		this.shardName = shardName;
		this.alertNotes = alertNotes;
		this.allAlertNotesCount = allAlertNotesCount;
	}
}
