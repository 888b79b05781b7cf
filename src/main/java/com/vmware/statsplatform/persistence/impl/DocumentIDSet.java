package com.vmware.statsplatform.persistence.impl;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.Set;

public class DocumentIDSet implements Serializable {
	static final long seriersionUID = 4144565288896258215L;
	// The misspelled field above never took effect; this is the id the class has always had.
	private static final long serialVersionUID = 3067854090125625013L;

	private Set<XDBDocumentID> documentIds;

	/**
	 * Keeps the caller's set itself, not a copy, so later changes to it show through.
	 */
	public DocumentIDSet(Set<XDBDocumentID> documentIds) {
		this.documentIds = documentIds;
	}

	public Set<XDBDocumentID> getDocumentIds() {
		return documentIds;
	}

	public void setDocumentIds(Set<XDBDocumentID> documentIds) {
		this.documentIds = documentIds;
	}
}
