/*
 * Maps an AlertNoteData to and from a flat row of column-named fields for SQL storage. Document
 * ids are stored as UUID strings and the resource is stored as its integer internal id. Turning
 * the row back into a note needs a resource caching service that maps that integer back to an
 * XDBDocumentID.
 */
package com.vmware.statsplatform.persistence.alertnote;

import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

public class AlertNoteDataSqlImpl
{
    private String        alert_note_id;
    private String        alert_id;
    private Integer       resource_id;
    private Long          creation_time;
    private Short         alert_note_type;
    private String        user_id;
    private String        user_name;
    private String        note;

    /**
     * Leaves every column null; the values are then filled through the setters.
     */
    public AlertNoteDataSqlImpl()
    {
        //default constructor
    }

    /**
     * A null note id, alert id or resource id leaves the matching column null. Creation time and
     * note type are primitives on the source, so their boxed columns are never null after this
     * constructor.
     */
    public AlertNoteDataSqlImpl(AlertNoteData alertNote)
    {
        if (alertNote.getId() != null)
        {
        	this.alert_note_id = alertNote.getId().getUUID();
        }

        if (alertNote.getAlertID() != null)
        {
        	this.alert_id = alertNote.getAlertID().getUUID();
        }
        
        if (alertNote.getResourceID() != null){
        	this.resource_id = alertNote.getResourceID().getInternalId();
        }

        this.creation_time = alertNote.getCreationTimeUTC();
        this.alert_note_type   = alertNote.getAlertNoteType();
        this.user_id = alertNote.getUserID();
        if (alertNote.getUserName() != null){
        	this.user_name = alertNote.getUserName();
        }
        this.note = alertNote.getNote();
    }

	
    /**
     * Rebuilds both document ids from the stored UUID strings with a null third argument, even
     * when a string is null. Only the resource goes through the caching service.
     */
    public AlertNoteData toAlertNoteData(IResourceDataCachingService resourceDataCachSrv){
    	
    	AlertNoteData alertNote = new AlertNoteData();
    	
    	XDBDocumentID id = new XDBDocumentID(ObjectType.ALERT_NOTE, alert_note_id, null);
    	alertNote.setId(id);
    	
    	XDBDocumentID alertId = new XDBDocumentID(ObjectType.ALERT, alert_id, null);
    	alertNote.setAlertID(alertId);
    	//set resource
    	XDBDocumentID xdbId = resourceDataCachSrv.getIdByIntegerId(resource_id);
    	// An integer id unknown to the cache makes the whole conversion return null, so callers
    	// must handle a null note.
    	if (xdbId == null) return null;
    	alertNote.setResourceID(xdbId);
    	// creation_time and alert_note_type are unboxed here, so a row with either left null
    	// throws NullPointerException.
    	alertNote.setCreationTimeUTC(creation_time);
    	alertNote.setAlertNoteType(alert_note_type);
    	alertNote.setUserID(user_id);
    	alertNote.setUserName(user_name);
    	alertNote.setNote(note);
    	
		return alertNote;
    }
    

	public String getAlert_note_id() {
		return alert_note_id;
	}

	public void setAlert_note_id(String alert_note_id) {
		this.alert_note_id = alert_note_id;
	}

	public String getAlert_id() {
		return alert_id;
	}

	public void setAlert_id(String alert_id) {
		this.alert_id = alert_id;
	}

	public Integer getResource_id() {
		return resource_id;
	}

	public void setResource_id(Integer resource_id) {
		this.resource_id = resource_id;
	}

	public Long getCreation_time() {
		return creation_time;
	}

	public void setCreation_time(Long creation_time) {
		this.creation_time = creation_time;
	}

	public Short getAlert_note_type() {
		return alert_note_type;
	}

	public void setAlert_note_type(Short alert_note_type) {
		this.alert_note_type = alert_note_type;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

    
}
