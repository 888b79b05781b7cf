package com.vmware.statsplatform.activity.persistence.v2;

import com.vmware.vcops.kvstore.exception.DBException;

/**
 * Interface for marginally required methods for data upgrade
 *
 */
public interface ActivityDataUpgradeService {
	
	/**
	 * Builds queue ID index
	 * @throws DBException
	 */
	public void buildQueueIdIndex() throws DBException;
	
	/**
	 * Tells whether the activity table from before the upgrade still exists.
	 */
	public boolean doesOldActivityTableExist();
}
