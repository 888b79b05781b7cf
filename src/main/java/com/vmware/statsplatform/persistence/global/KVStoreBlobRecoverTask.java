/*
 * Runs a distributed task that asks the global persistence bean to sync its stored blobs, logging
 * the start and the success. A GlobalPersistenceSyncException is logged with the messages of its
 * collected errors joined by commas. Any other exception is logged with its string form.
 * isSliceReadyForThisTask reports readiness by whether the bean lookup returns non-null.
 */
package com.vmware.statsplatform.persistence.global;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.exception.GlobalPersistenceSyncException;
import com.vmware.vcops.platform.distributedtask.DistributedTask;

import org.apache.log4j.Logger;

/**
 * DistributedTask to recover KV store blobs.
 *
 */
public class KVStoreBlobRecoverTask extends DistributedTask {

    private static final long serialVersionUID = -3364981527248619276L;

    private static final Logger logger = Logger.getLogger(KVStoreBlobRecoverTask.class);

    public KVStoreBlobRecoverTask() {
        super(KVStoreBlobRecoverTask.class.getSimpleName());
    }

    @Override
    protected void run() {
        try {
            logger.info("KVStoreBlobRecoverTask is running now.");
            getGlobalPersistenceBean().sync();
            logger.info("KVStoreBlobRecoverTask ran successfully");
        } catch (GlobalPersistenceSyncException e) {
            // For example, errors with messages a and b build "a,b,", which is logged as "a,b".
            StringBuilder builder = new StringBuilder();
            if (e.getErrors() != null && !e.getErrors().isEmpty()) {
                for (Throwable t : e.getErrors()) {
                    builder.append(t.getMessage());
                    builder.append(",");
                }
            }
            String message = builder.toString();
            // drop the trailing separator, if any
            logger.error("GlobalPersistenceSyncException while performing sync blobs: " + (message.isEmpty() ? message : message.substring(0, message.length()-1)), e);
        } catch (Exception e) {
            logger.error("Exception while performing sync blobs: " + e,e);
        }
    }

    /**
     * Returns true if it's ready for executing this task. Currently, will return true when globalPersitence instance is ready
     */
    public boolean isSliceReadyForThisTask() {
        return getGlobalPersistenceBean() != null;
    }

    private KvStoreOldToNewWrapper getGlobalPersistenceBean() {
        // The cast requires the globalPersistence bean to be a KvStoreOldToNewWrapper, which
        // supplies sync; any other implementation throws ClassCastException.
        return (KvStoreOldToNewWrapper) SpringService.getInstance().getBean("globalPersistence", IGlobalPersistence.class);
    }
}
