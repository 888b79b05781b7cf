package com.vmware.statsplatform.persistence.his;

import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This class describes HIS inventory objects' update result.
 * When update has beed done, it has no any non-empty collection of errors
 * but, document IDs (sometimes before update and the updated one) and change logs (objects'
 * relationships changes information).
 */
public class HisUpdateResult extends HisInventoryServiceResult {
	/**
	 * Changing this breaks reading instances serialized with the current value.
	 */
	private static final long serialVersionUID = -3886068178281346559L;

	private final XDBDocumentID previousDocumentID;
	private final XDBDocumentID updatedDocumentID;
	private final Collection<HisChangeLogDb> changeLogs;
	
	/**
	 * Tracer attached to this result.
	 */
	protected PlatformTracer tracer;
	
	
	public HisUpdateResult(XDBDocumentID previousDocumentID, XDBDocumentID updatedDocumentID) {
		this.previousDocumentID = previousDocumentID;
		this.updatedDocumentID = updatedDocumentID;
		this.changeLogs = Collections.emptyList();
	}

	/**
	 * @param changeLogs - persisted objects' changes
	 */
	public HisUpdateResult(XDBDocumentID previousDocumentID, XDBDocumentID updatedDocumentID,
			Collection<HisChangeLogDb> changeLogs) {
		this.previousDocumentID = previousDocumentID;
		this.updatedDocumentID = updatedDocumentID;
		// A null collection becomes an empty list, so getChangeLogs never returns null; a non-null
		// one is kept as given.
		this.changeLogs = (changeLogs != null ? changeLogs : Collections.<HisChangeLogDb> emptyList());
	}

	/**
	 * Error results carry no document IDs; both ID getters return null.
	 */
	public HisUpdateResult(String errorMessage) {
		super(errorMessage);
		this.previousDocumentID = null;
		this.updatedDocumentID = null;
		this.changeLogs = Collections.emptyList();
	}

	public HisUpdateResult(HisInventoryServiceError error) {
		super(error);
		this.previousDocumentID = null;
		this.updatedDocumentID = null;
		this.changeLogs = Collections.emptyList();
	}

	public HisUpdateResult(List<HisInventoryServiceError> errors) {
		super(errors);
		this.previousDocumentID = null;
		this.updatedDocumentID = null;
		this.changeLogs = Collections.emptyList();
	}

	public XDBDocumentID getPreviousDocumentID() {
		return this.previousDocumentID;
	}

	public XDBDocumentID getUpdatedDocumentID() {
		return this.updatedDocumentID;
	}

	public Collection<HisChangeLogDb> getChangeLogs() {
		return this.changeLogs;
	}

	public PlatformTracer getTracer() {
		return tracer;
	}

	public void setTracer(PlatformTracer tracer) {
		this.tracer = tracer;
	}
}
