package com.vmware.statsplatform.persistence.resource;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This interface is for listening to resource relationship changes.
 */
public interface IResourceRelationshipChangeListener {
	/**
	 * Resource relationships are set.
	 * 
	 * @param resourceId
	 * @param relations
	 */
	public void handleSetRelations(XDBDocumentID resourceId, Collection<RelationResourceId> relations, Date operationTime);

	/**
	 * New resource relationships are added.
	 * 
	 * @param resourceId
	 * @param relations
	 */
	public void handleAddRelations(XDBDocumentID resourceId, Collection<RelationResourceId> relations, Date operationTime);

	/**
	 * New resource relationships are added.
	 * 
	 * @param relations
	 */
	public void handleAddRelations(Map<XDBDocumentID, List<RelationResourceId>> relations, Date operationTime);

	/**
	 * Resource relationships are removed.
	 * 
	 * @param resourceId
	 * @param relations
	 */
	public void handleRemoveRelations(XDBDocumentID resourceId, Collection<RelationResourceId> relations, Date operationTime);
}
