package com.vmware.statsplatform.persistence.alarm;

import com.vmware.statsplatform.persistence.IBasicDataService;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Adds operations keyed by UUID and by internal resource id to the basic service for stored type
 * T.
 */
public interface IEmbeddedAbstractDataService<T> extends IBasicDataService<T> {

	public void updateIfNewer(T data);
	
	/** fetch objects by the UUID part of their ID
	 */
	public List<T> fetchByUuid(Collection<UUID> uuids, ObjectType objectType);

	public List<T> fetchByUuidPrimaryAndRedundant(Collection<UUID> uuids, final ObjectType objectType);
	
	/** find all the IDs of data items for a specific resource ID
	 */
	public List<XDBDocumentID> getDocIdByResourceId(Integer resourceId);
	
	/**
	 * Returns only the UUID part of each id, while getDocIdByResourceId returns full document ids.
	 */
	public List<UUID> getByResourceId(Integer resourceId);

	/** truncate all the items for this resource ID
	 * 
	 * @return the number truncated
	 */
	public int truncateByResource(Integer resourceId);
}
