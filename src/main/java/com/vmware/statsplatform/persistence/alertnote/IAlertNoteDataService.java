/*
 * Declares alert-note persistence on top of the generic embedded-data service. It covers querying
 * by spec into an AlertNoteSearchResult, insert under an integer resource id returning a document
 * id, delete by UUID, truncate, a resource time-window lookup, bulk insert-if-absent, and
 * operations that move or copy notes between two integer resource ids.
 */
package com.vmware.statsplatform.persistence.alertnote;

import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.vcops.platform.api.model.alarm.query.AlertNoteQuerySpec;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public interface IAlertNoteDataService extends
                                      IEmbeddedAbstractDataService<AlertNoteData> {

	AlertNoteSearchResult queryAlertNotes(AlertNoteQuerySpec querySpec);

	XDBDocumentID insertAlertNote(int resourceId, AlertNoteData alertNote);

	void deleteAlertNote(UUID uuid);

	void truncate();

	List<AlertNoteData> getAlertNotesInWindow(Integer resourceid, long startTime, long endTime);

	void updateByResource(int originResourceId, int userDefinedResourceId);

	void insertIfNotExist(Collection<AlertNoteData> alertNotes);

	void copyAndUpdateResource(int originResourceId, int userDefinedResourceId, String string);

}
