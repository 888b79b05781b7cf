/*
 * Adds relationship lookups to the change-listener callbacks it inherits, so one implementation
 * takes add, set and remove notifications and also answers queries about related resources.
 */
package com.vmware.statsplatform.persistence.resource;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * This interface is for managing resource relationships.
 */
public interface IResourceRelationshipManager extends IResourceRelationshipChangeListener {
	
	public Set<RelationResourceId> getRelationResourceIds(XDBDocumentID resourceId);
	
	public Map<XDBDocumentID, Set<XDBDocumentID>> queryChildRelationships(Collection<XDBDocumentID> resourceIds, 
			String kind);
	
	/**
	 * Mirrors queryChildRelationships in the parent direction, taking the same id collection and
	 * kind string.
	 */
	public Map<XDBDocumentID, Set<XDBDocumentID>> queryParentRelationships(Collection<XDBDocumentID> resourceIds, 
			String kind);
}
